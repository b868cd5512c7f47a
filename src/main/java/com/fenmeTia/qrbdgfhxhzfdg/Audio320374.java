/*
 * Audio playlist screen that shows a playlist in a RecyclerView with play, pause, previous, next,
 * seek, shuffle and repeat controls, and drives AudioService through bound calls and intents.
 * onStart binds AudioService and AudioCacheService and registers receivers for player events,
 * ringtone results and Audio320374_PlaylistManager results; onStop undoes all of it. The playlist
 * is either built straight from resource arrays or loaded, expanded and saved by the manager
 * service, with lists passed through the manager's static current-playlist slot. Track info flows
 * from a context-menu choice through pendingItem, dialog 3's background fetch and the shared
 * trackInfo fields into dialog 2.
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
 * The activity is its own click, row-click and context-menu listener, so onClick, onItemClick,
 * onCreateContextMenu and onContextItemSelected are the entry points for user actions on the
 * controls and the list rows.
 */
public class Audio320374 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Null until the first onServiceConnected, which is why most uses check it first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from bindService in onStart or playTrackAt until onStop. onServiceConnected does not
	 * clear it, so serviceBound and serviceStarting can both be true at once.
	 */
	private boolean serviceStarting = false;
	/**
	 * On connect, this reconciles the activity's playlist with the service's, starts any playback
	 * that was waiting for the service, and restores the shuffle and repeat indicators from saved
	 * preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; audioService stays set after
			// disconnect and is cleared in onDestroy.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// bindSeekBar needs audioService, so it runs only after the field is set. It enables
			// the bar only if the service already holds this activity's list.
			bindSeekBar();

			// A service that is already paused makes the current time label blink at once, even
			// before the list comparison below.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// While the playlist is still null (being loaded), reconciliation is left to
			// PlaylistManagerReceiver, which hands the list over through syncServicePlaylist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list takes ours without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// An empty service adopts this list with setAutoPlay(false), so binding alone
					// does not start playback here.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Playback requested before the service was bound starts at the first track now.
				if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}

			// The indicators are driven by the saved preferences, not by the modes stored in
			// either playlist.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// serviceStarting stays true, so onStart will not bind again until onStop resets both
			// flags. playTrackAt does rebind, because it checks only serviceBound.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart, and again when the connection arrives.
	 */
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Connecting the cache service queues this activity's cache file; disconnecting drops
			// pendingLoader.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.queueFile("Audio320374_cache.dat");
			// Every cache-service connection starts a new PlaylistAsyncTask to reconcile cache
			// states with the player, and onStop cancels it. The activity reference is set before
			// execute because doInBackground reads its fields.
			cacheSyncTask = new PlaylistAsyncTask();
			cacheSyncTask.activity = Audio320374.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

    private AudioServiceReceiver audioReceiver;
    /**
     * Registered in onStart and unregistered in onStop, so these UI updates happen only while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// Ignore events that belong to a playlist other than ours.
			if (!isPlayingThisPlaylist()) {
				return;
			}

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						// While stopped, a real title is blanked rather than shown; the "no track"
						// text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				// setTrackTitle also records statusText, which the stopped check above compares
				// with the no_track text on later broadcasts.
				setTrackTitle(text);
            }
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
				// missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing resets the position display to 0:00. Because the receiver already
					// returned unless this list is the service's, updatePlayPauseButtons(true)
					// always shows the pause button here.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
					    // Rebinding on Playing picks up the new track's duration as the seek bar
					    // max, and it posts the progress updater because the service now reports
					    // playing.
					    bindSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused: {
						// Paused is the only state that starts blinking. The other three stop it
						// and force the label visible, so the label is never left hidden in the
						// middle of a blink.
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}

					case Stopped: {
						// seekBar is nulled in onStop, so it may have to be looked up again before
						// it can be reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
                        // The title is cleared on stop unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					}
				}

				// Rows are redrawn on every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar max, set from getDuration
					// in bindSeekBar.
					int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String progressText = TimeFormatter.format(position);
					setCurrentTimeText(progressText);
				}
			}
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Toggles the current time label while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// blinkVisible alternates on every run: when false the label is hidden, then the flag
			// flips. Starting from false, the first run hides the label and the second shows it
			// again.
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
	});
    /**
     * Created while the activity is constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    private boolean blinkVisible = false;
    /**
     * The updater reposts itself every 1000 ms only while the service reports playing. A -1
     * position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable () {
		// Reads the service's position and mirrors it on the bar and the time label.
		public void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int progressValue = audioService.getPosition();
					if (progressValue != -1) {
						seekBar.setProgress(progressValue);
						String progressText = TimeFormatter.format(progressValue);
						setCurrentTimeText(progressText);
					}
					else {
						seekBar.setProgress(progressValue);
						String progressText = "0:00";
						setCurrentTimeText(progressText);
					}
					if (audioService.isPlaying()) {
						// Each run schedules the next only while the service reports playing, so
						// the loop ends by itself after a pause or stop, and bindSeekBar starts it
						// again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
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

	private int toolbarColor;

	/**
	 * pendingRequestCode holds the context menu group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestType the list position while a settings or permission request is outstanding.
	 * -1 means no request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The item whose track info dialog 3 should fetch. It is set before showDialog(3), saved under
	 * GettingTrackInfo, and cleared when a result arrives, the request fails or the dialog is
	 * cancelled.
	 */
	AudioItem pendingItem;
	private TrackInfoTask pendingLoader;
	/**
	 * The running info or metadata task, kept so that cancelling dialog 3 or destroying the
	 * activity can stop it. showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written by the metadata listener on error and compared by isNewTrack with a stream URL. A
	 * URL equal to the stored text skips the metadata request.
	 */
	volatile String lastBadHtml;
	private Toast toast = null;

	/**
	 * Both tints start equal until applyThemeColors runs from onCreate or onToolbarSwatchReady.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Each flag both adds its context menu entry in onCreateContextMenu and lets the matching
	 * action run in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;

	private boolean retainedForConfigChange;

	/**
	 * When true, the first track plays as soon as both the service and the playlist exist.
	 * onServiceConnected and refreshList each check it and clear it.
	 */
	private boolean startPlaybackPending;

	/**
	 * The view references are found lazily by the setters. trackTitleView and seekBar are cleared
	 * in onStop and playTrackAt, so they are found again afterwards.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored across recreation, and
	 * compared with no_track to decide whether a stop blanks the title.
	 */
	private String statusText;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	/**
	 * Kept so that saveListPosition can read the first visible row and refreshList can scroll back
	 * to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshAnimating records that refresh progress is wanted before the menu item exists.
	 * refreshEnabled decides whether the refresh item is kept in the menu. playlistExpandable says
	 * whether the list goes through the manager service rather than being built directly.
	 */
	private boolean refreshAnimating;
	private boolean refreshEnabled;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * The activity's list. It can be replaced by the service's list on connect or by the manager's
	 * list on load broadcasts, and it stays null until one of those or onCreate's direct build
	 * runs.
	 */
	private Playlist playlist;
	/**
	 * The listeners and tasks fill these fields before showDialog(2). onPrepareDialog(2) reads
	 * them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be up. Its OK button and cancel clear it, and the bundle
	 * restores it.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog(2). onPrepareDialog and onSaveInstanceState look up the dialog's
	 * views through it.
	 */
	private View trackInfoView;
	/**
	 * The description's scroll offset. showTrackInfo resets it to 0 for each new result, and
	 * onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * -1 until onCreate fills it with the app name resource. It supplies the fallback share text.
	 */
	int shareTextResId = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected void onToolbarSwatchReady(int titlebarSwatch, int iconSwatch) {
        // -1 means no title bar swatch, so the bottom bar keeps its layout background.
        if (titlebarSwatch != -1) {
            toolbarColor = titlebarSwatch;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null) {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }
        // This runs even when titlebarSwatch is -1. An iconSwatch of -1 makes applyThemeColors
        // fall back to the toolbar theme's color.
        applyThemeColors(iconSwatch);
    }

    private boolean shareMenuShown = false;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
        this.setToolbarTitle(R.string.Audio320374_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// This keeps the id as it was declared:
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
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


		// The layout must contain R.id.recycler; later code uses recyclerView without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareTextResId == -1) {
			shareTextResId = ResourceUtils.getAppNameResId(this);
		}

		// Restore the state saved by onSaveInstanceState.
		boolean trackInfoPending;
		if (savedInstanceBundle != null) {
			trackInfoPending = savedInstanceBundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The bundle keys here must match those written in onSaveInstanceState, including
			// "LastBad7Html" and "GettingTrackInfo".
			lastBadHtml = savedInstanceBundle.getString("LastBad7Html");
			pendingItem = savedInstanceBundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A fetch that was running at save time also counts as showing track info, so the
				// playlist load below uses a maximum age of 0.
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceBundle.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceBundle.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceBundle.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceBundle.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceBundle.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceBundle.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceBundle.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceBundle.getString("StatusText");
            if (statusText != null) {
                // Restoring statusText through setTrackTitle shows the last known title before the
                // service reconnects and sends new text.
                setTrackTitle(statusText);
            }
			// These three flags are restored only from the bundle; on a fresh start they get their
			// values from the branches below.
			refreshAnimating = savedInstanceBundle.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceBundle.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceBundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		startPlaybackPending = false;
		if (Audio320374_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager receiver installs the playlist once it is ready.
			if (savedInstanceBundle == null) {
				// On a fresh start expandability is read from the resource arrays; after
				// recreation it comes from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320374_track_types, R.array.Audio320374_track_files);
				// The refresh action is offered only for a list the manager can expand.
				refreshEnabled = playlistExpandable;
			}
			// Only an expansion shows refresh progress; a plain load in progress runs without it.
			if (Audio320374_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320374_track_types, R.array.Audio320374_track_files);
			if (playlistExpandable) {
				// Ignore the maximum age of the saved playlist while track info is shown or fetched.
				refreshEnabled = true;
				// The maximum age is in milliseconds: 86400000 = 24 × 60 × 60 × 1000, one day. 0
				// is passed when track info is shown or was being fetched at save time.
				startPlaylistLoad(showingTrackInfo || trackInfoPending ? 0 : 86400000L);
			}
			else {
				// A list that needs no expansion is built directly from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same playlist id is used in loadPlaylistFromResources, so both ways of
				// building the list give it one id.
				expander.playlistId = "Audio320374/playlist_800052_703316_320374";
				expander = expander.fromResources(this, R.array.Audio320374_track_files, R.array.Audio320374_track_titles, R.array.Audio320374_track_descriptions, R.array.Audio320374_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from saved preferences, so a freshly built list starts with the
				// user's last shuffle and repeat choices.
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				// refreshList installs the adapter and scrolls to the saved position right away,
				// because no manager broadcast will come for a list built here.
				refreshList();
			}
		}

		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

        LinearLayout adHost = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout here, and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, adHost);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors use the toolbar theme. onToolbarSwatchReady may call it again
		// later with a real swatch.
		applyThemeColors (-1);
	}

	/**
	 * Saves the track info dialog state, the refresh action state and the status text.
	 *
	 * @param bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			// GettingTrackInfo is written only while a fetch is pending, so onCreate reads null in
			// every other case.
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is shown; otherwise the last stored
		// trackInfoScrollY is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				// TrackInfoScrollY is written only when the scroll view was found; onCreate then
				// defaults it to 0.
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", refreshEnabled);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time dialog 2 is created, so onPrepareDialog and
                // onSaveInstanceState always look up views in the current dialog's layout.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int itemId) {
								// Clearing showingTrackInfo keeps the dialog from being reopened
								// after a configuration change.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				return trackInfoDialog;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
					// Cancelling also removes dialog 3 so its next showDialog builds it afresh and
					// onPrepareDialog starts a new fetch.
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							// With pendingItem cleared, a later onPrepareDialog(3) that runs
							// without a new selection posts the error task instead of fetching
							// again.
							pendingItem = null;
							removeDialog (3);
						}
					}
				});
				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each optional field hides its heading, divider line and text together when
				// empty, so no blank section is left behind.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title shows the track_has_no_title text rather than a
						// blank line.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
					}
					else {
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
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					}
					else {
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
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					}
					else {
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
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					}
					else {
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
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							// Only a track with a description restores the scroll offset; without
							// one the scroll view stays where it was.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it is applied after the text has been
								// laid out; an earlier scrollTo would be clamped to the old
								// content height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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

			case 3: {
				// A final local copy lets the posted task in the catch below keep the item after
				// the field has been cleared.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream's metadata is fetched only when isNewTrack accepts its
						// URL. Otherwise the dialog is shown with an empty result and no network
						// request.
						if (isNewTrack(item.uri)) {
							pendingItem = item;
							StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio320374MetadataListener(this, item));
							// pendingTask lets the progress dialog's cancel listener and onDestroy
							// stop the fetch.
							pendingTask = metadataTask;
							metadataTask.execute(new String[] { item.uri });
							return;
						}
						// TrackMetadata.empty() sends showTrackInfo down its plain branch, which
						// shows the title and description with no shoutcast section. The call is
						// made while dialog 3 is still being prepared, which showTrackInfo handles
						// by posting its dialog work.
						showTrackInfo(item, TrackMetadata.empty());
						return;
					}

					pendingItem = item;
					// One listener instance serves both the asset task and the stream task below.
					TrackInfoListener infoListener = new Audio320374TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						// pendingTask is set before execute, so a cancel of dialog 3 that arrives
						// at any point can stop the task.
						pendingTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset path example: folder "audio" and url "a.mp3" give
							// "audio/a.mp3"; a null or empty folder gives "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							// openFd throws IOException when the asset cannot be opened, and the
							// catch below then shows the item's own data instead.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								// Posting runs removeDialog and showDialog after the current
								// showDialog call returns, rather than while dialog 3 is still
								// being prepared.
								uiHandler.post(new Audio320374ShowTrackInfoTask(this, item));
							}
							return;
						}
					}

					// Any item that is neither a live stream nor an asset is read from its URL by
					// StreamInfoTask.
					StreamInfoTask infoTask = new StreamInfoTask(infoListener);
					pendingTask = infoTask;
					infoTask.execute(new String[] { item.uri });
					return;
				}

				// With no item to describe, the progress dialog is dismissed on the next loop
				// pass.
				if (uiHandler != null) {
					uiHandler.post(new Audio320374TrackInfoErrorTask(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // The share action is removed unless shareMenuShown is set.
            menu.removeItem(R.id.share);
        }
		// refreshEnabled comes from onCreate or the bundle, so the refresh item appears only when
		// the list was found expandable.
		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Progress requested before the menu existed (see showRefreshProgress) is started now.
			if (refreshAnimating) {
				showRefreshProgress();
			}
		}
		else {
			// Clearing the reference makes show and hide refresh progress only record the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu (inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				// The radio item for the saved mode is checked each time the menu opens.
				boolean shufflingOff = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
				MenuItem toggleMenuItem = submenu.findItem(shufflingOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (toggleMenuItem != null) {
					toggleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				// The repeat modes OFF, ONE_TRACK and ALL_TRACKS map to the off, single and all
				// radio items, with repeat_mode_off as the starting value.
				int idToCheck = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
					case OFF: {
						idToCheck = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						idToCheck = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						idToCheck = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem toggleItem = submenu.findItem(idToCheck);
				if (toggleItem != null) {
					toggleItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				handled = true;
				// This entry only shows the no_current_track toast; it does not scroll the list.
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent to the service class as an intent carrying the service's own
                    // stop action, not as a direct method call.
                    Intent stopPlayback = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopPlayback);
                }
                handled = true;
                break;
            }

			case R.id.refresh: {
				// The scroll position is saved first, so refreshList can return to it once the
				// expansion finishes.
				saveListPosition();
				loadPlaylistFromResources();

                String event = getEventName();
                String activity = getActivityTitleForAnalytics();


				handled = true;
				break;
			}

            case R.id.share: {
                String shareMessage = "";
                // While the service has a prepared track, the message is built from its
                // now-playing text plus the URL for shareable items. Example: now-playing "Song"
                // and a shareable current item with uri "u" give listening_to applied to "Song",
                // then a space and "u". Otherwise the list's current item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the message becomes listening_to with the app name.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
                }

                Intent share = new Intent (Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity (share);
                handled = true;
                break;
            }

			case R.id.shuffle_mode_on: {
				// handled stays false so the superclass also receives the shuffle item; the return
				// below is false only if neither handles it.
				handled = false;
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				handled = false;
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat changes need a playlist. Without one, the item is left to the superclass.
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			default: {
				handled = false;
				break;
			}
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType (this);

		// serviceStarting covers the gap between bindService and onServiceConnected, so a quick
		// stop/start does not bind twice.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The return value is stored at once, so a failed bind leaves cacheBound false and
			// onStop skips the unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Instantiate the event handler (broadcast receiver) for handling audio playback events
			IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// The playlist actions carry this activity's own prefix, so only its manager's
			// broadcasts reach PlaylistManagerReceiver.
			IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// audioService can still hold the reference from before onStop, so the seek bar may be set
		// up before the new connection arrives.
		bindSeekBar();
	}

	/**
	 * The seek bar is looked up afresh on every call and is enabled only while the service plays
	 * this playlist.
	 */
	private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
				// Until the service reports prepared, the bar is only reset to 0 and no duration,
				// title or position is read.
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is taken from the service only when no title view is cached yet,
					// that is after onStop or playTrackAt has cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progressValue = audioService.getPosition();
					String progressText;
					if (progressValue != -1) {
						seekBar.setProgress (progressValue);
						progressText = TimeFormatter.format(progressValue);
					}
					else {
						seekBar.setProgress(0);
						progressText = "0:00";
					}
					setCurrentTimeText(progressText);
					int totalValue = audioService.getDuration();
					// A duration of -1 is shown as "0:00".
					String totalText = totalValue != -1 ? TimeFormatter.format (totalValue) : "0:00";
					setTotalTimeText (totalText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
                else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call, so only one is attached at a time.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list is the service's. The
						// time label follows the drag either way.
						if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
							String progressText = TimeFormatter.format(progress);
							setCurrentTimeText(progressText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seek) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seek) {
					}
				});

                // The buttons follow the service's real playing flag each time the bar is bound.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The bar is disabled while the service is unbound or holds another list, so a
                // drag cannot seek another list's track.
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row is stored on every pause, so refreshList can scroll back to
        // it.
        saveListPosition();
		// This flag is true only between onRetainCustomNonConfigurationInstance and the next
		// onPause.
		retainedForConfigChange = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A save is not started while the manager is already saving or expanding the list.
		if (playlistExpandable && !Audio320374_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync task reads activity fields in the background, so it is stopped once the
		// activity is no longer visible.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceStarting) {
			// serviceStarting alone also leads to an unbind, because bindService has already been
			// called even if onServiceConnected has not run yet.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These view references are dropped and looked up again after restart.
		trackTitleView = null;
		seekBar = null;

        // Collapsing also clears refreshAnimating, so a restart does not bring back the refresh
        // progress by itself.
        hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkController.stop();
		// A fetch still running is cancelled so its listener cannot open a dialog for a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. A list built directly from resources
		// is kept as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			// An expanded playlist is expanded again; a saved one is reloaded.
			PlaylistStatus state = Audio320374_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			}
			else if (state == PlaylistStatus.SAVED) {
				// A saved playlist older than 86400000 ms (24 hours) is not accepted by the load;
				// any status other than EXPANDED or SAVED leaves the list as it is.
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRequestType, 1);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRequestType, 2);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRequestType, 4);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Both pending values are cleared after any permission result, granted or not, so a later
		// settings round trip cannot replay an old request.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The settings screen opened with request code 50 has closed. If writing is now
				// allowed, the saved menu group and list position resume the flow. Otherwise the
				// request is dropped.
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					checkPermissionAndSet(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

        super.onActivityResult (requestCode, resultCode, results);
    }

    @Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always replaces the service's list with this one, even when the service
					// was holding a different list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent startSingle = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
					int position = 0;
					if (playlist != null) {
						// Playback starts at the list's current index, 0 when there is no
						// playlist.
						position = playlist.getCurrentIndex();
					}
					startSingle.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
					startSingle.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
					startService(startSingle);

                    String event = getEventName();
                    String activity = getActivityTitleForAnalytics();

				}
			}
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pausePlayback = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pausePlayback);
                }
            }
            else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopPlayback = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopPlayback);
				}
			}
            else if (id == R.id.prev) {
				// If the service is on another list, prev and next only move this list's cursor
				// and redraw it; nothing plays.
				if (isPlayingThisPlaylist()) {
					Intent prevTrack = new Intent (audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevTrack);
				}
                else {
					if (playlist != null) {
						// The list is redrawn after the cursor moves, so the rows show the new
						// current item.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
            else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextTrack = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextTrack);
				}
                else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
				// mode, not on the list's field, and shows a toast naming the new mode.
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
            else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				// Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF.
				switch (mode) {
					case OFF: {
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device with telephony, the same check setItemAs
			// applies before setting a ringtone.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Download entries appear only for cacheable non-live items while the cache service is
			// bound: cancel (13) while downloading, delete (19) when saved, and download (12)
			// otherwise.
			if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
				CacheItem cacheItem = cacheService.getItem(item.uri);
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
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// Menu entries use their playlist position as item id and their action as group id: 1
		// ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
		int mid = item.getItemId();
		// mid is the row position. Only -1 skips the switch and goes straight to the superclass.
		if (mid != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							// With settings writable, only the storage permission is still
							// checked. Otherwise the user is sent to the settings screen first,
							// and onActivityResult resumes.
							checkPermissionAndSet(1, mid);
						}
						else {
							requestWriteSettings(1, mid);
						}
						return true;
					}
					return true;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSet(2, mid);
						}
						else {
							requestWriteSettings(2, mid);
						}
						return true;
					}
					return true;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSet(3, mid);
						}
						else {
							requestWriteSettings(3, mid);
						}
						return true;
					}
					return true;
				}

                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // Sharing from a row describes that row's item, whatever the service
                            // is playing.
                            AudioItem audioItem = playlist.getItem(mid);
                            if (audioItem != null) {
                                String shareMessage = describeItem (audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                            return true;
                        }
                    }
                    return true;
                }

				// The item id carries the playlist position; dialog 3 reads pendingItem to start
				// the info fetch.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(mid);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				}

				// Groups 11 and 12 both queue a download of a cacheable non-live item, with and
				// without autoplay. A bound cache service is called directly; otherwise the
				// request goes through an intent.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(mid);
						if (audioItem != null) {
							boolean isCacheable = audioItem.isCacheable();
							if (isCacheable && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								}
								else {
									Intent cacheAndPlay = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheAndPlay.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
									cacheAndPlay.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
									startService(cacheAndPlay);
								}
								// This break leaves the switch and returns true below.
								break;
							}
						}
					}
					return true;
				}

				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(mid);
						if (audioItem != null) {
							boolean isCacheable = audioItem.isCacheable();
							if (isCacheable && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
									return true;
								}
								else {
									Intent download = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
									startService(download);
									return true;
								}
							}
						}
					}
					return true;
				}

				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(mid);
						if (audioItem != null) {
							// Cancelling needs the bound service; unlike download and delete,
							// there is no intent fallback.
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;
				}

				// Groups 14 and 15 both play the selected row, then leave the switch and return
				// true below.
				case 14:
				case 15: {
					playTrackAt(mid);
					break;
				}

				case 16: {
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this same list and the
						// position is playable.
						boolean found = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(mid);
						if (found) {
							audioService.startIndex = 0;

							audioService.setAutoPlay(false);
							Intent pauseAudio = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseAudio);
							return true;
						}
					}
					return true;
				}

				case 17: {
					if (audioService != null && playlist != null) {
						boolean found = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(mid);
						if (found) {
							audioService.startIndex = 0;

							audioService.setAutoPlay(false);
							Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopAudio);
							return true;
						}
					}
					return true;
				}

				case 18: {
					if (audioService != null && playlist != null) {
						boolean isSeekable = false;

						// This moves to the beginning of the track if that track is currently active.
						boolean found = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(mid);
						if (found) {
							audioService.startIndex = 0;

							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(mid), 0);
							}
							isSeekable = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(mid), 0);
							isSeekable = true;
						}

						// The list is redrawn only when something was reset.
						if (isSeekable) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				}

				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(mid);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							else {
								Intent delete = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								startService(delete);
								return true;
							}
						}
					}
					return true;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}


            String event = getEventName();
            String activity = getActivityTitleForAnalytics();

            return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		// A negative position means the click hit no row.
		if (position < 0) {
			return;
		}

		// playTrackAt also binds the service if it is not yet bound.
		playTrackAt(position);

        String event = getEventName();
        String activity = getActivityTitleForAnalytics();

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320374_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The adapter is created once; later calls only swap its playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The activity is passed three times, covering its roles as context and as the
			// adapter's click and context-menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320374));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the list position saved in the previous session.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex comes from saveListPosition; 0 is used when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start any playback that was waiting for the playlist and the service.
		if (startPlaybackPending) {
			// Pending playback waits while either the playlist or the service is missing. The flag
			// is cleared only once both exist, whether or not playback starts.
			if (playlist != null && audioService != null) {
				boolean isSame = false;
				if (audioService != null) {
					isSame = playlist.matches(audioService.getPlaylist());
				}
				// Pending playback starts only if the service is stopped, or paused on a different
				// list. A paused copy of this same list is left paused.
				boolean doPlay = (audioService != null && (audioService.isStopped() || (audioService.isPaused() && !isSame)));
				if (doPlay) {
					playTrackAt(0);
				}

				startPlaybackPending = false;
			}
		}
	}

	private void savePlaylist() {
		// The list is handed over through the manager's static slot before the SAVE intent is
		// sent, so it is already in place when the manager handles the intent.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.SAVE", null, this, Audio320374_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320374_playlist.json");
		Audio320374_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service already holds the new list itself, it is handed over without
				// moving its current index.
				if (servicePlaylist != newPlaylist) {
					// A service list that is neither ours nor the same list as the new one belongs
					// to another playlist and is left alone.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current track is located in the new list by item first, then
					// by URL. The index is applied only if it is valid there, so -1 leaves the new
					// list's own index.
					int myIndex = servicePlaylist.getCurrentIndex();
					if (myIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(myIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Example: the service's old list is at index 3, but that item differs
							// from the service's current item. The current item is then looked up
							// in the new list, say at 5, and 5 becomes the new list's index
							// because it is valid there.
							myIndex = newPlaylist.indexOf(item);
							if (myIndex == -1) {
								myIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							myIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(myIndex)) {
						newPlaylist.setCurrentIndex(myIndex);
					}
				}
				// The new list takes the service's playback state, so list rows reflect what is
				// actually playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no list at all also receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Handles the manager's results. LOADED and EXPANDED install the list from the manager's
	 * static slot, NOT_LOADED falls back to expansion, and ERROR stops the refresh progress only
	 * for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service takes the new playlist if it has none or is playing the same one.
				boolean doingPreviousPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// doingPreviousPlaylist was computed above, before playlist is replaced, so it
				// compares the service with the old list rather than the new one.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager holds the loaded list in a static slot; a null slot leaves the
				// current list and UI unchanged.
				Playlist myPlaylist = Audio320374_PlaylistManager.getCurrentPlaylist();
				if (myPlaylist != null) {
					playlist = myPlaylist;
					// Saved shuffle and repeat preferences override whatever modes were stored
					// with the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The loaded list is written back at once, so the file now carries the current
					// preference modes.
					savePlaylist();
					if (doingPreviousPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindSeekBar();
					// A paused service on this list starts the blinking time label again after the
					// list is swapped.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				return;
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no saved list could be loaded, the list is expanded from the resource arrays
				// instead.
				loadPlaylistFromResources();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as LOADED, except that nothing is saved here, since the expand
				// intent already asked the manager to save, and the refresh progress is hidden at
				// the end.
				boolean doingPreviousPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist myPlaylist = Audio320374_PlaylistManager.getCurrentPlaylist();
				if (myPlaylist != null) {
					playlist = myPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (doingPreviousPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra leaves the refresh progress running.
                String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws on
					// any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
						hideRefreshProgress();
					}
				}
			}
		}
	}

	private void loadPlaylistFromResources() {
		// The manager reads the list from its static slot, expands it and saves it to the same
		// file that startPlaylistLoad reads. Progress stops on the EXPANDED or ERROR_EXPANDING
		// broadcast.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320374_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320374/playlist_800052_703316_320374";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		// Unlike onCreate's direct build, fromResources is not called here. The resource array ids
		// travel in the intent instead.
		Playlist expandingPlaylist = expander.build();
		Audio320374_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320374_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320374_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320374_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320374_track_types);

		// Save the playlist once it has been expanded.
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320374_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shown after the intent is sent. If the menu item does not exist yet, the flag defers the
		// progress.
		showRefreshProgress();
	}

	private void startPlaylistLoad(long maxAgeMillisecs) {
		// The receiver installs the list on PLAYLIST_LOADED and expands it from resources on
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.LOAD", null, this, Audio320374_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320374_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int theColor = 0;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					// SEQUENTIAL resets the icon and uses the inactive tint.
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					theColor = inactiveColor;
					break;
				}

				// Shuffle on keeps the current drawable and differs only by the active tint.
				case SHUFFLE: {
					theColor = activeColor;
					break;
				}

				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's list is reshuffled. The service's list is shuffled only when it does not
	 * match ours, so a matching list is not shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String howToTell) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// SHUFFLE reorders the activity's list at once. Switching to SEQUENTIAL only sets
				// the mode field; no reorder call is made here.
				playlist.shuffle();
			}
		}
		Playlist myPlaylist = null;
		if (audioService != null) {
			myPlaylist = audioService.getPlaylist();
		}
		if (myPlaylist != null) {
			myPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || myPlaylist.matches(playlist) == false) {
					myPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The preference is written even without a playlist or a service, so the choice carries
		// over to the next list built with getSavedShuffleMode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", which getSavedShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (howToTell != null && howToTell.length() > 0) {
			showToast(howToTell);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = 0;
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				// Only ONE_TRACK has its own icon. OFF and ALL_TRACKS share one icon and differ by
				// tint.
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}

				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int accent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(accent);
					color = activeColor;
					break;
				}

				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat is set on the service itself rather than on its list, and nothing is
	 * reordered.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String howToTell) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Stored in the same preferences file as the shuffle mode, so both choices survive
		// restarts.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "REPEAT_MODE", which getSavedRepeatMode reads back.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (howToTell != null && howToTell.length() > 0) {
			showToast(howToTell);
		}
	}

	/**
	 * Both buttons report to okListener, which tells them apart by its which argument; a cancel
	 * goes to cancelListener.
	 */
	private void showDecisionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), okListener)
                .setNegativeButton(getString(android.R.string.cancel), okListener)
				.setOnCancelListener(cancelListener);
		alertDialogBuilder.create().show();
	}

	/**
	 * Stores the request and then asks the user. OK opens the system write-settings screen with
	 * request code 50, whose result lets onActivityResult resume. Any other choice, or a cancel,
	 * clears the stored request.
	 */
	private void requestWriteSettings(final int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		showDecisionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Start the activity so that the user can grant (or not) the permission.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						startActivityForResult(intent, 50);
						break;
					}

					default: {
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	/**
	 * requestCode is the context menu group (1 ringtone, 2 notification, 3 alarm) and requestType
	 * is the list position. Both stay in the pending fields until a permission result or dialog
	 * choice clears them.
	 */
	private void checkPermissionAndSet(final int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		final String[] PERMISSIONS_STORAGE = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		// Only WRITE_EXTERNAL_STORAGE is checked. When it is already granted, the sound is set at
		// once and the pending values are cleared.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showDecisionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The rationale path passes pendingRequestCode, so
								// onRequestPermissionsResult sees the same 1, 2 or 3 group code as
								// the direct path below.
								ActivityCompat.requestPermissions (Audio320374.this, PERMISSIONS_STORAGE, pendingRequestCode);
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				// We are allowed to ask for the permission.
				ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, requestCode);
			}
		}
		else {
			// We have permission.
			switch (requestCode) {
				case 1: {
					setItemAs(pendingRequestType, 1);
					break;
				}
				case 2: {
					setItemAs(pendingRequestType, 2);
					break;
				}
				case 3: {
					setItemAs(pendingRequestType, 4);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * id is a playlist position and type is 1, 2 or 4. Any other type makes getRingtoneTypeName
	 * throw when one of the error toasts is built.
	 */
	private void setItemAs(int id, int type) {
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage. Otherwise only a toast naming the sound
		// kind is shown.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem itemToSet = null;
				if (playlist.isValidIndex(id)) {
					itemToSet = playlist.getItem(id);
				}
				if (itemToSet != null) {
					boolean isLive = itemToSet.type.isLiveStream();
					// Live streams have no file to copy, so they are refused for every sound kind.
					if (isLive) {
						// The toast names the refused kind through getRingtoneTypeName, for
						// example the alarm_sound text for type 4.
						Toast.makeText(Audio320374.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					boolean isPhone = isPhoneCapable();
					if (!isPhone) {
						// Only the ringtone (type 1) is refused on devices without telephony;
						// notification and alarm sounds still go through.
						if (type == 1) {
							Toast.makeText(Audio320374.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent setRingtone = new Intent (Audio320374.this, SetRingtoneService.class);
					setRingtone.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", itemToSet);
					// The playlist folder goes along with the item; onPrepareDialog also prefixes
					// the same folder to asset paths.
					setRingtone.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtone.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtone);
				}
				else {
					Toast.makeText(Audio320374.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio320374.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Without mounted storage, nothing is sent to the service; only this toast appears.
			Toast.makeText(Audio320374.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		switch (type) {
			case 1: {
				return getString(R.string.ringtone);
			}

			case 2: {
				return getString(R.string.notification_sound);
			}

			case 4: {
				return getString(R.string.alarm_sound);
			}
		}
		// Only 1, 2 and 4 are valid. These match the type values passed to setItemAs and
		// SetRingtoneService.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 writing system settings needs no runtime grant, so the check always passes
		// there.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			// A missing telephony service counts as phone-capable, so the ringtone entry and
			// action stay available.
			return true;
		}
		// A device reporting PHONE_TYPE_NONE is not phone-capable, which hides the ringtone entry
		// and makes setItemAs refuse ringtones.
		return ((telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 (no item fully visible) is stored as 0. The playback state and current index are
			// saved with it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
                SharedPreferences.Editor spc = prefs.edit();
                if (spc != null) {
                    spc.putInt("listIndex", index);
                    if (playlist != null) {
						spc.putString("playerState", playlist.playbackState.name());
                        spc.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spc.commit();
                }
            }
		}
	}

	/**
	 * True whenever the service holds a list matching ours, whether or not it is actually playing.
	 * The receiver, seek bar, buttons and prev/next all use it as their gate.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * False for a null or empty name, or when the cache service is not bound.
	 */
	private boolean cachedFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getPath(filename)).exists();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and this list is the service's; the play button
		// is shown otherwise. Exactly one of them is visible.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * -1 means no swatch: the toolbar theme's text color is used. The inactive tint is derived
	 * from the active one as a secondary text color.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// We use the theme's color.
			int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// When the toolbar theme attribute does not resolve, activeColor keeps its previous
			// value.
			if (toolbar_theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}

		// inactiveColor starts equal to activeColor and is replaced only when the toolbar theme
		// resolves.
		inactiveColor = activeColor;

		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme), activeColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active tint when their mode is on.
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private boolean isNewTrack(String html) {
		// True only for a non-null value that differs from lastBadHtml. That field survives
		// configuration changes through the bundle.
		return (html != null && html.equals(lastBadHtml) == false);
	}

	private void showRefreshProgress() {
		// With no refresh menu item yet, refreshAnimating stays true so onCreateOptionsMenu starts
		// the progress once the item exists.
		boolean rescheduleProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			rescheduleProgress = false;
		}
		refreshAnimating = rescheduleProgress;
	}

	/**
	 * Collapsing also clears the pending flag, so a later onCreateOptionsMenu does not restart the
	 * progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

    /**
     * Example: title "T", artist "B", year "Y" and no album give "T (B, Y)". An empty title falls
     * back to the URL. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String songDetails = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The details in parentheses follow the order album, artist, year and skip the
                // empty ones. For example, a title "T" with only year "Y" gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    songDetails = title + " (";
                    if (hasAlbum) {
                        songDetails += album;
                        if (hasArtist) songDetails += ", " + artist;
                        if (hasYear) songDetails += ", " + year;
                    } else if (hasArtist) {
                        songDetails += artist;
                        if (hasYear) songDetails += ", " + year;
                    } else {
                        if (hasYear) songDetails += year;
                    }
                    songDetails += ")";
                } else {
                    songDetails = title;
                }
                if (item.isShareable()) {
                    if (songDetails.length() > 0) songDetails += " ";
                    songDetails += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    songDetails = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songDetails);
    }

	/**
	 * position indexes both the playlist and the adapter. Nothing plays unless the adapter has an
	 * item there and the service is bound.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The list's current index is set even when nothing ends up playing.
			playlist.setCurrentIndex(position);
		}

		// The adapter exists only after refreshList has run, so before that no item is found and
		// nothing plays.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem playableItem = null;
		if (adapter != null) {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
			playableItem = audioAdapter.getItem(position);
		}
		if (playableItem != null) {
			if (audioService != null) {
				// The service always takes this list, replacing any other list it held.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent startSingle = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
				startSingle.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
				startService(startSingle);
				// The title view is looked up again on the next setTrackTitle.
				trackTitleView = null;

				// The play intent doubles as the bind intent when the service is not yet bound;
				// serviceStarting blocks a second bind from onStart.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(startSingle, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					// Already bound, so the seek bar is rebound to the new track's duration.
					bindSeekBar();
				}
			}
		}
	}

	/**
	 * Always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    /**
     * A named preferences file, unlike the activity-private getPreferences file that holds
     * listIndex.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name must be a RepeatMode constant or valueOf throws. The fallbacks below
			// run only when prefs is null.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// With preferences available, the result is always the stored name or OFF, never the
			// list's or the service's mode.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name must be a ShuffleMode constant or valueOf throws. The fallbacks
			// below run only when prefs is null.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// As with repeat, preferences take priority; SEQUENTIAL is returned when nothing is
			// stored.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * One Toast is reused so rapid taps replace its text instead of stacking toasts.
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

	/**
	 * statusText is saved in the bundle and restored in onCreate.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			// The view is cached after the first lookup; onStop and playTrackAt clear the cache.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		// Looked up once and kept; unlike trackTitleView and seekBar, it is not cleared in onStop.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

    private int lastRotation = -1;
	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same contentAdLayout host that onCreate uses.
		super.onDelayedAdLoad();
        LinearLayout adHost = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adHost);
	}

	/**
	 * pendingTask and pendingItem are cleared at once, but all dialog work is posted to uiHandler.
	 * This matters for the live-stream path of onPrepareDialog(3), which calls this method while
	 * dialog 3 is still being prepared.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					// Stream metadata, when present, is appended to the title after a blank line.
					// Listener counts and bitrate fill the shoutcast section one line each.
					if (result != null && result != TrackMetadata.empty()) {
						// Example: item title "A" and song title "B" give "A", two line
						// separators, then "B". An empty song title leaves just "A".
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The offset resets to 0, so a new description opens at its top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrack(item.uri);
				}
			});
		}
	}

	@Override
	protected void onUserLeaveHint() {
    }

	/**
	 * Started on every cache-service connect and cancelled in onStop.
	 */
	PlaylistAsyncTask cacheSyncTask;
	// Brings the cache states of the playlist's items in line with the player.
	final class PlaylistAsyncTask extends AsyncTask {
		Audio320374 activity;

		@Override
		final protected Object doInBackground(Object[] params) {
			// The fields are read once at the start, so later changes to the activity's playlist
			// or services do not affect this run.
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean sendListUpdate = false;

			if (currentPlaylist != null && cache != null) {
				boolean validatingCache = NetworkUtils.isCacheAvailable();
				boolean autoCaching = NetworkUtils.isDownloadAllowed();

				// With the service bound, cache states are also matched to the current track.
				// Without it, only saved flags are checked.
				if (player != null) {
					boolean sameList = currentPlaylist.matches(player.getPlaylist());
					// For another list no item counts as current, because every check below also
					// tests sameList.
					AudioItem pendingTrack = sameList ? player.getCurrentItem() : AudioItem.empty();

					int size = currentPlaylist.size();
					for (int i = 0; i < size; ++i) {
						// isCancelled is checked for every item, so the cancel from onStop ends
						// the loop at the next item.
						if (isCancelled()) {
							break;
						}

						AudioItem ig88Audio = currentPlaylist.getItem(i);
						if (ig88Audio != null) {
							String filename = ig88Audio.uri;
							boolean isPending = ig88Audio.matches(pendingTrack);

							// Items with no cache entry are skipped here but can still be updated
							// as the current track below.
							if (cache.containsItem(filename)) {
								CacheItem cacheItem = cache.getItem(filename);
								// With cache validation on, a saved entry loses its flag when its
								// file is gone. With validation off, saved flags are kept.
								if (cacheItem.saved && validatingCache && !activity.cachedFileExists(filename)) {
									cache.setSaved(filename, false);
									sendListUpdate = true;
								}

								final CacheItem.CacheState MARKED = cacheItem.state;
								// With auto-caching on, queued entries for cacheable, non-live
								// items start downloading.
								if (autoCaching && MARKED == CacheItem.CacheState.QUEUED) {
									boolean isCacheable = ig88Audio.isCacheable();
									if (isCacheable && !ig88Audio.type.isLiveStream()) {
										cache.download (ig88Audio.uri, false, false);
									}
								}
								else if (MARKED == CacheItem.CacheState.PLAYING || MARKED == CacheItem.CacheState.STREAMING) {
									// Entries marked playing or streaming that are not the
									// service's current track are set to stopped.
									if (!sameList || !isPending) {
										cache.setStatus(filename, CacheItem.CacheState.STOPPED);
										sendListUpdate = true;
									}
								}
							}

							// The current track's entry mirrors the service: streaming or playing
							// while playing, paused while paused.
							if (sameList && isPending) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setStatus(filename, CacheItem.CacheState.STREAMING);
									}
									else {
										cache.setStatus(filename, CacheItem.CacheState.PLAYING);
									}
									sendListUpdate = true;
								}
								else if (player.isPaused()) {
									cache.setStatus(filename, CacheItem.CacheState.PAUSED);
									sendListUpdate = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only the saved flags are validated, and no playing or
					// streaming state is changed.
					int size = currentPlaylist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem ig88Audio = currentPlaylist.getItem(i);
						if (ig88Audio != null) {
							String filename = ig88Audio.uri;
							if (cache.containsItem(filename)
									&& cache.getItem(filename).saved
									&& validatingCache && !activity.cachedFileExists(filename)) {
								cache.setSaved(filename, false);
								sendListUpdate = true;
							}
						}
					}
				}
			}

			// The result tells onPostExecute whether any entry changed and the list must be
			// redrawn.
			return new Boolean(sendListUpdate);
		}

        @Override
        protected final void onCancelled() {
        }

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so a run that is not cancelled ends in a
			// redraw only when some entry changed.
			Boolean shouldUpdate = (Boolean) result;
			// A cancelled task leaves the list untouched.
			if (!isCancelled()) {
				if (shouldUpdate.booleanValue() == true) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
