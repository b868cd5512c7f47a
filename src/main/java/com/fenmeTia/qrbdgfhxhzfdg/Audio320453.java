/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a second binding to AudioCacheService for downloads and cache bookkeeping.
 * The playlist is either built at once from resource arrays or requested from the
 * Audio320453_PlaylistManager service, whose load, expand and error broadcasts reach
 * PlaylistManagerReceiver. That receiver adopts the result into the playlist field, reconciles it
 * with the service through syncPlaylistWithService, and redraws it through refreshAdapter. Player
 * broadcasts reach AudioServiceReceiver and update the seek bar, title and play/pause buttons, but
 * only while the service holds a playlist matching this one. Bindings and receivers are set up in
 * onStart and released in onStop, and repeat and shuffle modes are kept in SharedPreferences and
 * read back whenever they are needed.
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
 * A UI for browsing and playing audio files.
 */

public class Audio320453 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the three "set as" actions. They serve as permission request codes, as the
     * pendingRequestCode value, and as the switch keys in requestStoragePermissionAndSet and
     * onRequestPermissionsResult that choose the RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen started in requestWriteSettingsAndSet.
     * onActivityResult matches it to resume a pending ringtone request.
     */
    protected final static int REQUEST_LAUNCH_APP_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They only need to be
     * distinct from other dialog ids, not from the request codes above.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used only as the name of the SharedPreferences file returned by getPrefs, which holds the
     * REPEAT_MODE and PLAYLIST_MODE entries.
     */
    private static final String CALLING_ACTIVITY = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";

    /**
     * Queued with the cache service as soon as cacheConnection connects, before CacheSyncTask
     * starts.
     */
    private static final String CACHE_FILE = "Audio320453_cache.dat";
    /**
     * Passed as the FILENAME extra on every LOAD, SAVE and EXPAND request sent to the playlist
     * manager.
     */
    private static final String PLAYLIST_FILE = "Audio320453_playlist.json";
    /**
     * Given as playlistId to both PlaylistExpander instances built here: the resource-based one in
     * onCreate and the placeholder one in expandPlaylist.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio320453/playlist_800052_703316_320453";

    /**
     * 86,400,000 ms is 24 hours. It is the MAX_AGE extra for normal loads; onCreate passes 0
     * instead while a track info dialog is shown or pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Keys in the activity-private preferences from getPreferences. savePlaylistState writes them
     * next to the "listIndex" key, which refreshAdapter reads back.
     */
    private static final String PLAYER_STATE_XML_NAME = "playerState";
    private static final String CURRENT_TRACK_XML_NAME = "currentTrack";

    /**
     * Bundle keys for onSaveInstanceState. onCreate reads back each one, so the track info dialog,
     * its scroll offset, the refresh action flags and the title text survive recreation.
     */
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";

    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    private static boolean firstRun = true;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent is reachable under the
     * "material" check.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from ResourceUtils.getAppNameResId, and the
     * share paths pass it to ResourceUtils.getAppName for the fallback text.
     */
    int listeningColorIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy. Disconnection
     * clears just serviceBound, so code reaching the service checks for null, not the bound flag.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheObserver cacheObserver;
    /**
     * Background task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Both -1 when no ringtone request is pending. pendingResultCode holds the playlist index
     * chosen in the context menu; it is kept across the write-settings screen and the permission
     * prompt, and set back to -1 on denial, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast object reused by showToast, so each repeated mode toggle sends its text through
     * the same Toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColors during onCreate and again whenever
     * onToolbarSwatchReady fires; updateShuffleIcon and updateRepeatIcon read them as tints.
     */
    private int defaultIconColor = -536870913;
    private int accentIconColor = -536870913;

    /**
     * serviceBindRequested is set when bindService is called and stays set until onStop. onStart
     * then skips a second bind while a connection is pending, and onStop still unbinds a request
     * that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Takes the bindService return value in onStart and is set true again on connection, so a
     * failed bind leaves it false and the next onStart retries.
     */
    private boolean cacheBound;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in onCreateContextMenu,
     * and are checked again in onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    /**
     * Visibility the next blink tick will apply to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posts run on the thread that created it. onPrepareDialog and
     * onTrackInfoLoaded post dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the options menu has no refresh item. progressPending records an animation
     * request made while no menu item exists, and onCreateOptionsMenu starts the animation once
     * the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * The activity's own playlist. A playlist manager broadcast may replace it; it is compared
     * with the service's playlist through matches() rather than by identity, except where
     * onServiceConnected adopts the service's instance.
     */
    private Playlist playlist;

    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether a stopped state may blank the title.
     */
    private String statusText;
    /**
     * Fields for the track info dialog. setTrackInfo fills them, onPrepareDialog shows them, and
     * they are saved and restored so the dialog reappears unchanged after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * pendingItem is the item whose info is being fetched and currentTask the running fetch; the
     * dialog's cancel and onDestroy cancel it. lastBadHtml is volatile, so a write from any thread
     * is visible to isNewHtml.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    volatile String lastBadHtml;

    /**
     * playlistExpandable picks between loading through the playlist manager and building from
     * resources. pendingAutoPlay is cleared in onCreate and consumed once by onServiceConnected or
     * refreshAdapter.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    private int toolbarColor;

    /**
     * Player binding callback. It adopts the service, refreshes the seek bar and reconciles the
     * two playlists before the mode icons are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef reference yields the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar could not be set up before this point, because updateSeekBar needs a
            // non-null service.
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

            // If the service already holds a non-empty playlist matching ours, that instance is
            // adopted so both share one current index and state. If its playlist is non-empty but
            // does not match, nothing is changed and the service keeps its other playlist.
            if (playlist != null && audioService != null) {
                Playlist backgroundPlaylist = audioService.getPlaylist();
                if (backgroundPlaylist != null && backgroundPlaylist.size() != 0) {
                    if (playlist.matches(backgroundPlaylist)) {
                        playlist = backgroundPlaylist;
                        // startIndex is reset and autoplay switched off so that handing over a
                        // playlist does not start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(backgroundPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay request runs once, from track 0, now that the service exists.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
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
            // On connection, CACHE_FILE is queued and a fresh CacheSyncTask is started. The task
            // reads this activity's fields through its parent pointer on a worker thread.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.queueFile(CACHE_FILE);
            syncTask = new CacheSyncTask();
            syncTask.parent = Audio320453.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The observer is dropped with the connection.
            cacheObserver = null;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each run toggles the current-time label between visible and invisible; Blinker decides when
     * it runs. showCurrentTime stops it and forces the label visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Mirrors the service position onto the seek bar. A position of -1 shows "0:00". The runnable
     * re-posts itself every 1000 ms only while the service is playing, so the loop ends when
     * playback stops or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reacts to player broadcasts. Every action is dropped unless the service holds a playlist
     * matching this one, so playback started from another list does not alter this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                // Preparing shows the pending title, shows the pause button and resets the
                // position to 0:00 before the first POSITION_CHANGED arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControlsVisibility(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updateSeekBar();
                    updateControlsVisibility(true);
                    showCurrentTime();
                    break;
                // Paused shows the play button and starts blinking the elapsed time.
                case Paused:
                    updateControlsVisibility(false);
                    blinkCurrentTime();
                    break;
                // Stopped resets the bar and stops blinking. A no_track message already in the
                // title is kept; any other title, such as a previous song name, is blanked.
                case Stopped:
                    resetSeekBar();
                    updateControlsVisibility(false);
                    showCurrentTime();

                    String noTrackText = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrackText)) {
                        setTrackTitle("");
                    }

                    break;
                default:
                    break;
                }

                // Redraws the rows so their per-track playback state follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        String noTrackText = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    /**
     * Receives the set-ringtone service's result actions; registration in onStart and removal in
     * onStop tie it to the started period.
     */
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

    /**
     * Handles the playlist manager's outcomes: loaded from file, not loaded, expanded, saved or
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares against the old
                // playlist. The service is not given the new list when there is no service, or
                // when it holds a playlist that does not match the one shown so far.
                boolean setPlaylist = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    setPlaylist = false;
                }

                // Repeat and shuffle come from preferences and override whatever the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist fileBasedPlaylist = Audio320453_PlaylistManager.getCurrentPlaylist();

                if (fileBasedPlaylist != null) {
                    playlist = fileBasedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService may already hand the list to the service; the
                    // setPlaylist branch below repeats that only when the earlier check allowed
                    // it.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    // Writes the loaded playlist straight back with the current modes.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Blinking is restored when the service is paused on a playlist matching the
                    // new one.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }

            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable on file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, without saving here, since expandPlaylist asks
                // the manager to save after expanding. The refresh animation is stopped in every
                // case, even when no playlist is available.
                boolean setPlaylist = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    setPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist fileBasedPlaylist = Audio320453_PlaylistManager.getCurrentPlaylist();

                if (fileBasedPlaylist != null) {
                    playlist = fileBasedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusCodeText != null) {
                    // Only an expansion failure needs UI work, the stopping of the refresh
                    // spinner. An unknown status name makes valueOf throw.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeText);
                    switch (statusCode) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * The themeChecker decides reachability with the "material" check.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Builds the UI, restores saved state, then either builds the playlist from resources or asks
     * the playlist manager for it. This step is skipped when the manager is already busy from an
     * earlier instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320453_activity_title);

        // The transport controls come from a ViewStub. NO_ID leaves the inflated root with the id
        // from R.layout.music_controls, which onToolbarSwatchReady looks up later.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View panel = stub.inflate();
            if (panel == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached lazily in fields shared with updateControlsVisibility, so each
        // lookup is guarded.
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet set.
        if (listeningColorIndex == -1) {
            listeningColorIndex = ResourceUtils.getAppNameResId(this);
        }

        boolean trackInfoPending = false;

        // trackInfoPending becomes true when the info dialog was showing or a fetch was in
        // progress. It lowers the load max age to 0 below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title text through setTrackTitle, which also keeps statusText in step.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingAutoPlay = false;

        // When the manager is not already loading or expanding, the playlist type is checked
        // against the track types and files arrays. An expandable list shows the refresh action
        // and is loaded from PLAYLIST_FILE; the receiver's loaded or not-loaded branch handles the
        // answer.
        if (!Audio320453_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio320453_track_types,
                    R.array.Audio320453_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else {
                // A non-expandable list is built here from the four resource arrays, with no
                // manager round trip, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_CACHE_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio320453_track_files,
                        R.array.Audio320453_track_titles,
                        R.array.Audio320453_track_descriptions,
                        R.array.Audio320453_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is still busy from before, so its result will reach the receiver
            // registered in onStart. On a fresh start the expandable flag and refresh action are
            // recomputed; the spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio320453_track_types,
                        R.array.Audio320453_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if (Audio320453_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerAd);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The progress dialog's cancel aborts the running fetch and
     * removes the dialog, so the next show builds a new one. The info dialog keeps its inflated
     * view in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = pd;
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater adbInflater = LayoutInflater.from(this);
            trackInfoView = adbInflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or by cancel clears the flag, so a later recreation
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. The info dialog is filled from the fields; the progress dialog
     * starts the fetch here, so reshowing it after recreation restarts work for the restored
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View div;
                View heading;

                // An empty or null title falls back to the track_has_no_title string.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // The artist, album, year, status and description sections follow one pattern:
                // heading, divider and text are shown together when the value is non-empty, and
                // all three are GONE otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                div = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                div = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                div = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                div = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                div = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new text.
                        // trackInfoScrollY is 0 for a fresh dialog and the restored offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata only when the URI differs from lastBadHtml;
                // otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask task =
                        new StreamMetadataTask(new Audio320453MetadataListener(this, item));
                        currentTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio320453TrackInfoListener(this, item);
                    // An asset track is opened from the app's assets. A non-empty playlist folder
                    // is prefixed, so folder "music" with uri "a.mp3" opens "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !("".equals(folder))) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor asset = getAssets().openFd(url);
                            assetTask.execute(asset);
                        } catch (IOException e) {
                            e.printStackTrace();

                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio320453ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        // A non-asset track has its info read from its URI.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(item.uri);
                    }

                }
            }
            else
            if (uiHandler != null) {
                // No pendingItem means nothing to fetch, so an error task is posted.
                uiHandler.post(new Audio320453TrackInfoErrorTask(this));
            }
            break;
        }
    }

    /**
     * Builds the share text for an item. With a title, album, artist and year follow in brackets,
     * comma-separated, and empty parts are skipped. For example, title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". A shareable item gets its URI appended after
     * a space; an item without a title uses its URI alone. The result always passes through the
     * listening_to format string.
     */
    private String buildListeningText(AudioItem mp3Item) {
        String appText = "";

        if (mp3Item != null) {
            String songTitle = mp3Item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String albumTitle = mp3Item.album;
                String performedBy = mp3Item.artist;
                String released = mp3Item.year;

                String songInfoText = songTitle;

                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = performedBy != null && performedBy.length() > 0;
                boolean hasYear = released != null && released.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    songInfoText = songInfoText + " (";

                    if (hasAlbum) {
                        songInfoText = songInfoText + albumTitle;
                        if (hasArtist) {
                            songInfoText = songInfoText + ", " + performedBy;
                        }
                        if (hasYear) {
                            songInfoText = songInfoText + ", " + released;
                        }
                    }
                    else if (hasArtist) {
                        songInfoText = songInfoText + performedBy;
                        if (hasYear) {
                            songInfoText = songInfoText + ", " + released;
                        }
                    }
                    else if (hasYear) {
                        songInfoText = songInfoText + released;
                    }

                    songInfoText = songInfoText + ")";
                }

                appText = songInfoText;

                if (mp3Item.isShareable()) {
                    if (appText.length() > 0) {
                        appText += " ";
                    }
                    appText = appText + mp3Item.uri;
                }
            }
            else {
                String fileName = mp3Item.uri;
                if (fileName != null && fileName.length() > 0) {
                    appText = mp3Item.uri;
                }
            }
        }

        String listeningToText = getString(R.string.listening_to, appText);

        return listeningToText;
    }

    /**
     * The first argument is the playlist index, as every caller passes the context menu index.
     * Each failed check shows a long toast: external storage not mounted, no playlist, invalid
     * index, or a live stream. Only a passing item is sent to SetRingtoneService with its folder
     * and the ringtone type.
     */
    private void setAsRingtoneType(int requestCode, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(requestCode)) ?
                        playlist.getItem(requestCode) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only TYPE_RINGTONE on a device reported as lacking telephony is refused;
                        // notification and alarm sounds still proceed.
                        boolean showError = !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE;
                        if (!showError) {
                            Intent ringtoneService = new Intent(this,
                                    SetRingtoneService.class);
                            ringtoneService.putExtra(
                                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneService.putExtra(
                                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneService.putExtra(
                                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneService);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = -1;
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

    /**
     * Sends a LOAD request. The max age travels as an extra; what it means is up to the manager.
     */
    private void loadPlaylist(long maxAgeMilisecs) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.action.LOAD", null,
                this, Audio320453_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilisecs);
        startService(intent);
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with the accent colour. SHUFFLE keeps
     * the current drawable and tints it with the default colour, so the active mode stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorFilter;
            switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorFilter = accentIconColor;
                break;
            case SHUFFLE:
                colorFilter = defaultIconColor;
                break;
            default:
                imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable. OFF
     * takes the accent tint, and both active modes end with the default tint applied after the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter;
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = accentIconColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorFilter = defaultIconColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorFilter = defaultIconColor;
                break;
            default:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes are read from preferences, not from the playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The label is looked up once and cached; setting text is skipped while the view is absent.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Metadata counts only when it is non-null and not the TrackMetadata.empty() instance,
     * compared by identity. The title then gains two line breaks and the current song, so "Radio
     * X" playing "Tune" becomes "Radio X", a blank line, "Tune". The status block lists online
     * state, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are cleared every time, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        String shoutcastText;
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ?
                    item.title + newLine + newLine + trackMetadata.getSongTitle() : item.title;

            // A non-zero online value selects the online string.
            String onlineText = getString(trackMetadata.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            String currentListenersText =
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackMetadata.currentListeners),
                            Integer.valueOf(trackMetadata.uniqueListeners));
            String peakListenersText =
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackMetadata.peakListeners));
            String maxListenersText =
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackMetadata.maxListeners));
            String bitrateText = getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackMetadata.bitrate));

            shoutcastText = new StringBuilder(
                    onlineText).append(newLine).append(
                    currentListenersText).append(newLine).append(
                    peakListenersText).append(newLine).append(
                    maxListenersText).append(newLine).append(
                    bitrateText).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to uiHandler. The progress
     * dialog is removed, the fields are filled, the scroll is reset to the top and the info dialog
     * is shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata trackMetadata) {
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string differing from lastBadHtml. With lastBadHtml null, any
     * non-null URI is new; a null URI never is.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Needs a bound cache service and a non-empty URL; it then checks the file at the cache path
     * for that URL. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFilePresent(String url) {
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getPath(url)).exists();
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. The group id encodes the action and the item id carries
     * the playlist index, which onContextItemSelected decodes. An invalid index produces no
     * entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int contextMenuIndex) {

        if (playlist != null && playlist.isValidIndex(contextMenuIndex)) {
            AudioItem item = playlist.getItem(contextMenuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, contextMenuIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so it is absent wherever setAsRingtoneType
            // would refuse it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, contextMenuIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, contextMenuIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, contextMenuIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, contextMenuIndex, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable, non-live items with a bound cache. A
            // downloading item offers cancel (13), a saved one delete (19), and any other state
            // download (12).
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, contextMenuIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(19, contextMenuIndex, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(12, contextMenuIndex, 0, R.string.audio_context_menu_download);
                }
            }

        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320453_activity_title);
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Save the playlist, stop syncing and unbind from the services.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // file do not overlap.
        if (playlistExpandable && !Audio320453_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding when only a bind was requested also drops a connection still pending.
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

        // The cached title view and seek bar are dropped so they are looked up afresh after
        // restart. A null seekBar also ends the progressUpdater loop.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Save playlist position and state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list scroll position and current track are persisted each time the activity leaves
        // the foreground.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Save the track info dialog state and UI flags.
     *
     * @param outState the state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog and stored only while it is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Bind to the AudioService and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the bind result, so a failed bind is retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may already be connected when returning, so the bar is synced now instead of
        // waiting for a broadcast.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, an EXPANDED status triggers a new expansion and a SAVED
        // status a reload with the 24-hour age. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320453_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container used in onCreate once the delayed load
        // fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no swatch background. The foreground colour always goes to applyThemeColors,
        // which treats -1 as "derive from the theme".
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * The share item stays only when shareMenuShown is set; the refresh item stays only when
     * needRefreshAction is set. A spinner requested before the menu existed is started once
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission moves a pending request
        // on to the storage permission step. If the permission is still missing, the request is
        // dropped.
        if (requestCode == REQUEST_LAUNCH_APP_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingResultCode);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Items that set handled return true at once; the rest, including the shuffle entries, go on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            // The visible list position is saved before re-expanding, so refreshAdapter can scroll
            // back to it.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on ?
                    Playlist.ShuffleMode.SHUFFLE :
                    Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                Playlist.RepeatMode repeatMode;
                if (item.getItemId() == R.id.repeat_mode_off) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                else if (item.getItemId() == R.id.repeat_mode_all) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                else {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                setRepeatMode(repeatMode, null);
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
            break;

        case R.id.share:
            {
                // Prefers the service's now-playing text once it is prepared, skipping the
                // no_track text and adding the URI of a shareable item. Otherwise it uses the
                // local current item. With nothing found, the text names the app.
                String appText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            appText = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isShareable()) {
                        if (appText.length() > 0) {
                            appText += " ";
                        }
                        appText += nowPlayingItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        appText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (appText.length() == 0) {
                    appText = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, listeningColorIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, appText);
                startActivity(shareIntent);
            }
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {

            return true;
        }
        return false;
    }

    /**
     * Transport and mode buttons. Prev and next go to the service only when it holds this
     * playlist; otherwise they only move the local selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service, replacing whatever it held, and
                    // starts it at the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.prev:
                if (audioService != null &&
                        isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
                break;
            case R.id.next:
                if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use.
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
     * The item id is the playlist index written by onCreateContextMenu, and -1 falls through to
     * the superclass. Groups 1 to 3 check WRITE_SETTINGS first; either path records the request as
     * pending until the final step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();

        final int contextMenuIndex = item.getItemId();

        if (contextMenuIndex != -1) {
            switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, contextMenuIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, contextMenuIndex);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, contextMenuIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, contextMenuIndex);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, contextMenuIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, contextMenuIndex);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(contextMenuIndex);
                        if (itemToShare != null) {
                            String emailTextBody = buildListeningText(itemToShare);
                            if (emailTextBody.length() == 0) {
                                emailTextBody = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, listeningColorIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailTextBody);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case 6:
                if (playlist != null) {
                    // The fetch itself starts in onPrepareDialog once showDialog runs.
                    AudioItem trackInfoItem = playlist.getItem(contextMenuIndex);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        pendingItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuIndex);

                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {

                        // Group 11 downloads with autoplay; group 12 below downloads without it.
                        // Without a bound cache service the request is sent as a DOWNLOAD intent
                        // instead.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Context appContext = getApplicationContext();
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                    appContext, AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuIndex);

                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Context appContext = getApplicationContext();
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                    appContext, AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(contextMenuIndex);
                break;

            case 16:
                // Pause and stop apply only when the chosen index is the current track of a
                // playlist the service also holds.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextMenuIndex)) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(contextMenuIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18:
                // For the current track, this seeks to 0 and resets the stored progress; for any
                // other track, only the stored progress is reset, and only when the cache is
                // bound.
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextMenuIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(contextMenuIndex), 0);
                        }
                        updateAdapter = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(contextMenuIndex), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuIndex);
                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Context appContext = getApplicationContext();
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                                    appContext, AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
            }

            // Reached only from the cases that break out of the switch: group 11 after starting a
            // download, and groups 14 and 15.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Cancel any pending track info task.
     */
    @Override
    protected void onDestroy() {
        // Stops the blinker and cancels any running fetch, then drops the pending item and the
        // service reference.
        super.onDestroy();
        titleBlinker.stop();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Ticks the radio items in the mode submenus to match the stored modes. Any shuffle mode other
     * than SEQUENTIAL counts as on, and an unmatched repeat mode falls back to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {

            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                shuffleMode = getShuffleMode();

                int index = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    index = R.id.shuffle_mode_on;
                }
                MenuItem itemEx = shuffleModeMenu.findItem(index);
                if (itemEx != null) {
                    itemEx.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                repeatMode = getRepeatMode();

                int index = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    index = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    index = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem itemEx = repeatModeMenu.findItem(index);
                if (itemEx != null) {
                    itemEx.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index. These go to the activity-private preferences, a different file from
     * getPrefs. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_XML_NAME,
                                playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_XML_NAME,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and only swaps the playlist afterwards, then scrolls to the
     * saved list position.
     */
    private void refreshAdapter() {

        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio320453));
        }

        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay plays track 0 when the service is stopped, or when it is paused on a
        // non-matching playlist. Paused on this same list, it is left paused; the flag is cleared
        // either way.
        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean setPlaylist = playlist.matches(audioService.getPlaylist());
            if ((audioService.isStopped()) || audioService.isPaused() && !setPlaylist) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }

    }

    /**
     * Adopt the service's current track position in the given playlist and hand it to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must run before the matches calls below, which rely on it.
                Playlist.prepare();
                // A different but matching instance has its current index carried across. If the
                // service's index is -1 or no longer points at the item actually playing, the new
                // playlist is searched by item, then by URI.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !(AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied even when both playlists are the same
                // instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the position locally, then starts it through the service's play action. Nothing is
     * sent if the adapter has no item there or the service is not connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes updateSeekBar fetch the new now-playing text.
            trackTitleView = null;

            // Without a live binding, the play intent is also used to bind, and the connection
            // callback later syncs the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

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
     * Stops blinking and forces the elapsed time visible.
     */
    private void showCurrentTime() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkCurrentTime() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Looks the seek bar up anew every time, which restores it after onStop. It is enabled only
     * while the service holds this playlist; otherwise it is disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // The maximum is the track duration. A position or duration of -1 shows "0:00",
                // and the updater loop starts only while playing.
                if (audioService.isPrepared()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String timeText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        timeText = TimeFormatter.format(pos);
                    }
                    else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service still holds
                                // this playlist; the time label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {

                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {

                            }

                        }
                );

                updateControlsVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise the
     * play button shows.
     */
    private void updateControlsVisibility(boolean playing) {
        boolean showAsPlaying = false;
        if (playing && isPlayingCurrentPlaylist()) {
            showAsPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((showAsPlaying) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((showAsPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.action.SAVE", null,
                this, Audio320453_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        // The playlist reaches the manager through setCurrentPlaylist, not through the intent, and
        // is set before the service is started.
        Audio320453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the pending request first. Without storage permission, it either shows a rationale
     * dialog whose OK requests it or requests it directly; onRequestPermissionsResult finishes.
     * With permission, the item is set at once and the pending values cleared.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int contextMenuIndex) {
        pendingRequestCode = requestCode;
        pendingResultCode = contextMenuIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio320453.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingResultCode = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtoneType(contextMenuIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtoneType(contextMenuIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsRingtoneType(contextMenuIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    /**
     * Updates the service, the local playlist and the icon, then stores the mode name under
     * REPEAT_MODE. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling the local playlist happens first. The service's playlist is shuffled again only
     * when hasSameOrder reports a difference from the local one, or when no local playlist exists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist fgPlaylist = null;
        if (audioService != null) {
            fgPlaylist = audioService.getPlaylist();
        }
        if (fgPlaylist != null) {
            fgPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !fgPlaylist.hasSameOrder(playlist) : true)) {
                fgPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The stored name wins, with OFF as default, and an unknown name makes valueOf throw. The
     * fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(CALLING_ACTIVITY, MODE_PRIVATE);
    }

    /**
     * Before API 23 (M) no runtime write-settings grant exists, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request, then asks the user. OK opens the system write-settings screen
     * for this package, and onActivityResult continues the flow; cancel or back clears the pending
     * values.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int contextMenuIndex) {
        pendingRequestCode = requestCode;
        pendingResultCode = contextMenuIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                            startActivityForResult(intent, REQUEST_LAUNCH_APP_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingResultCode = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, so each listener passed in switches on the button id.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playlist index comes from pendingResultCode, and only a granted first result sets the
     * sound. The pending values are cleared for every request code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_SET_ALARM_SOUND: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingResultCode, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * statusText records every title shown, so it can be saved and compared with no_track.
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
     * -1 takes the primary colour of the toolbar theme, and a missing theme keeps the previous
     * colour. The accent is the theme's inactive variant of that colour. Transport buttons and
     * time labels use the default colour, while shuffle and repeat use the accent.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultIconColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            defaultIconColor = colorPrimary;
        }

        accentIconColor = defaultIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), defaultIconColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * With a refresh item present, its action view is expanded. Otherwise progressPending is set,
     * so onCreateOptionsMenu starts the spinner once the menu exists.
     */
    private void startRefreshAnimation() {
        boolean done = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            done = false;
        }
        progressPending = done;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Seeds the manager with a playlist built only from id, source, modes and class name, then
     * sends the four resource array ids and the file name with save-after-expanding set. The
     * receiver's expanded and error branches stop the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager.action.EXPAND", null,
                 getApplicationContext(), Audio320453_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_CACHE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio320453_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320453_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320453_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320453_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320453_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Brings the cache entries of the playlist in line with the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the worker reads the activity's fields through
         * it.
         */
        Audio320453 parent;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = parent.playlist;
            AudioCacheService cache = parent.cacheService;
            AudioService player = parent.audioService;
            boolean changed = false;
            // Returns whether any cache entry changed, and checks cancellation before each item.
            // With a player, queued entries are downloaded when allowed and stale PLAYING or
            // STREAMING entries become STOPPED; the now-playing item gets STREAMING, PLAYING or
            // PAUSED. Without a player, only the saved flags are checked.
            if (playlist != null && cache != null) {
                boolean autoCache = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean isCurrent = playlist.matches(player.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, so isCurrent && isNowPlaying stays false.
                    AudioItem nowPlaying = isCurrent ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.matches(nowPlaying);
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // The cached flag is cleared when auto-caching is on and the
                                // cached file is missing from disk.
                                if (cacheItem.saved && autoCache && !parent.isCachedFilePresent(url)) {
                                    cache.setSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                         (!isCurrent || !isNowPlaying)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrent && isNowPlaying) {
                                CacheItem.CacheState newStatus;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused leaves the now-playing entry's
                                    // status unchanged.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url) &&
                                cache.getItem(url).saved &&
                                autoCache && !parent.isCachedFilePresent(url)) {
                                cache.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only for an uncancelled run that changed something, and only
            // while the list still exists.
            if (!isCancelled() && changed && parent.recyclerView != null) {
                RecyclerView.Adapter adapter = parent.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
