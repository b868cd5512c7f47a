/*
 * Runs an audio playlist screen: it lists tracks, drives a bound playback service through
 * start-service intents, and mirrors that service's state in a seek bar, time labels, a title line
 * and play/pause buttons. The playlist is built from resource arrays directly, or is loaded or
 * expanded by a playlist manager service that reports back by broadcast; either way it is synced
 * into the playback service. A bound cache service and a background CacheStatusTask keep per-track
 * download and playing states current for the list rows. onStart binds both services and registers
 * three receivers, and onStop saves the playlist and releases all of them, so the two must stay
 * paired. Shuffle and repeat modes are stored in shared preferences and pushed to both the local
 * and the service playlist. Context-menu actions for track info, sounds, sharing and downloads run
 * through dialogs, permission requests and background tasks.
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

public class Audio320303 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the progress dialog
     * is what starts the metadata fetch for pendingItem.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These request codes equal the context-menu group ids 1 to 3, so a group id is passed
     * unchanged as the permission type and later comes back as the requestCode in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound assignment.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * -1 means not yet resolved; onCreate fills it once, and the share actions pass it to
     * ResourceUtils.getAppName for the fallback text.
     */
    int themeIndex = -1;

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker adChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    /**
     * True while the info dialog is open; saved and restored so the dialog's fields can be
     * refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    /**
     * The track* strings are the contents of the info dialog; showTrackInfo fills them and
     * onPrepareDialog hides any row whose value is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the info dialog has been created once.
     */
    private View infoDialogView;
    /**
     * Scroll offset of the info dialog, captured on save and reapplied after the description is
     * shown; showTrackInfo resets it to 0 for a new track.
     */
    int infoScrollY;
    /**
     * The pending sound request: the permission type (1 to 3) and the playlist position, kept
     * across the rationale dialog, the permission prompt and the settings screen; -1 in either
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneType = -1;

    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed; cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose info is being fetched; parcelled into the saved state, so a restored non-null
     * value means a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Compared with a live stream's uri by hasNewBadHtml; volatile so a write on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * Set when the resource arrays describe a list that needs expansion; such lists are loaded,
     * expanded and saved through the playlist manager service.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle, saved with the instance state and used to tell whether the
     * title already shows the no-track string.
     */
    private String statusText;
    /**
     * Set when the refresh indicator should spin but the menu item does not exist yet;
     * onCreateOptionsMenu expands it once the item is inflated.
     */
    private boolean refreshAnimating;
    private boolean refreshEnabled;
    /**
     * When set, the first track is started as soon as both the list and the service are available;
     * onCreate always clears it.
     */
    private boolean refreshPending;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB defaults with alpha 0xDF; applyTheme replaces both, plainColor for active controls and
     * tintColor for inactive indicators.
     */
    private int plainColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBindRequested marks a bind
     * already sent, so onStart does not bind twice while waiting for the connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    private boolean blinkVisible = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread where
     * the views and dialogs live.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Binding callbacks for the playback service; every control action afterwards depends on
     * audioService being set here.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service instance; get() returns it so methods
            // can be called on the service directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // The seek bar stays disabled until a service exists, so it is refreshed as soon as
            // one is bound.
            updateSeekBar();

            // A service already paused on connect gets the blinking time display, as a Paused
            // broadcast would give it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // On first time play, we need to load the saved playlist before playing anything
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list receives ours without starting playback: startIndex 0 and
                // autoplay off keep it idle until the user picks a track.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service holds an equivalent list, the activity adopts the service's
                    // instance so both share one current index and playback state, and the adapter
                    // is pointed at it.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }

                // A start requested before the service existed is carried out now, and the flag is
                // cleared so it runs once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons follow the modes stored in preferences, not the service's own values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and methods that test it
            // for null will still call it.
            serviceBound = false;
        }

    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Each connection queues the named cache file and starts a fresh status pass,
            // replacing any earlier cacheTask reference; onStop cancels the latest one.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            cacheService.queueFile("Audio320303_cache.dat");
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio320303.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            pendingLoad = null;
        }

    };

    private TrackInfoTask pendingLoad;

    /**
     * Runs on a background thread and reads the activity's playlist and services once. The
     * must be set before execute(). It returns whether any cache entry changed, so the list is
     * redrawn only when needed.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Must be set before execute(), because doInBackground reads the playlist and both
         * services through it.
         */
        Audio320303 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The three references are read once, so a field swapped on the main thread during the
            // loop does not mix two lists in one pass.
            final Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService player = activity.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Both flags come from NetworkUtils; the first gates dropping saved entries, the
                // second gates starting queued downloads.
                final boolean wifiOnly = NetworkUtils.isCacheAvailable();
                final boolean automatic = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // When the service is on another list, AudioItem.empty() stands in for the
                    // playing item, so no row counts as current and every PLAYING or STREAMING row
                    // is reset to STOPPED.
                    final boolean listActive = playlist.matches(player.getPlaylist());
                    final AudioItem playingItem = listActive ? player.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every row so a cancel from onStop ends the loop early instead
                        // of finishing the whole list.
                        if (isCancelled()) break;
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean isCurrent = item.matches(playingItem);
                            if (cacheService.containsItem(itemUri)) {
                                final CacheItem cache = cacheService.getItem(itemUri);
                                // External cache entries are dropped only in wifi-only mode
                                // when no local copy of the same URI exists on disk.
                                if (cache.saved && wifiOnly && !activity.isCachedInternal(itemUri)) {
                                    cacheService.setSaved(itemUri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cache.state;
                                // Queued entries are downloaded only for cacheable items that are
                                // not live streams; download(uri, false, false) is the same call
                                // the context menu uses for a plain download.
                                if (automatic && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked as playing or streaming is stale unless
                                    // it is the service's current item on this list.
                                    if (!listActive || !isCurrent) {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's state comes from the player: streaming if the
                            // service reports network playback, playing otherwise, paused if
                            // paused; a stopped player leaves the row's state unchanged and
                            // changed false.
                            if (listActive && isCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the saved-copy check runs; playing states are
                    // left alone because there is nothing to compare them with.
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (cacheService.containsItem(itemUri)) {
                                final CacheItem cache = cacheService.getItem(itemUri);
                                if (cache.saved && wifiOnly && !activity.isCachedInternal(itemUri)) {
                                    cacheService.setSaved(itemUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            // Boxed for AsyncTask's Object result and unboxed in onPostExecute; true means at
            // least one row's cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object v) {
            final Boolean result = (Boolean)v;
            // The whole list is redrawn only when the pass changed something and was not
            // cancelled, which avoids needless rebinding of every row.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * After a cancel AsyncTask calls onCancelled instead of onPostExecute, so a cancelled pass
         * never redraws the list.
         */
        @Override
        protected final void onCancelled() {}

    }

    private CacheStatusTask cacheTask;
    /**
     * Each tick flips the current-time label between visible and invisible; started while paused,
     * stopped when playback resumes or stops.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Refreshes the seek bar and time once, then reposts itself every 1000 ms while the service is
     * playing; the loop ends when playback stops, or when onStop nulls seekBar or onDestroy nulls
     * audioService.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int pos = audioService.getPosition();
                // A position of -1 from the service means no position is known, so the label shows
                // 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
            }
        }

    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared static checker.
        return adChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320303_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the controls, restores dialog and menu state from the bundle, then either waits for a
     * playlist already being loaded, asks the manager to load one, or builds a fixed list from
     * resource arrays at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320303_activity_title);

        // The controls are inflated from a stub; with View.NO_ID the inflated layout keeps its own
        // ids, so the findViewById calls below find its buttons.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so they are looked up only when null;
        // updatePlayPauseButtons relies on the same lazy lookup.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in refreshList's callers, so the
        // layout must contain this id.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ResourceUtils.getAppNameResId(this);
        }

        // True when the info dialog was open or a fetch was pending before recreation; it controls
        // the max age passed to the playlist load below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status line is pushed back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        refreshPending = false;

        // When the manager is already loading for this screen, for example across a rotation, no
        // second load starts; the flags are recomputed only on a fresh start, and the refresh
        // indicator spins if an expansion is running.
        if (Audio320303_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320303_track_types,
                        R.array.Audio320303_track_files);
            }
            if (Audio320303_PlaylistManager.isExpanding(this)) updateRefreshMenu();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320303_track_types,
                    R.array.Audio320303_track_files);
            // Expandable lists load asynchronously; the answer arrives as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
            if (playlistExpandable) {
                refreshEnabled = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms when no info dialog was
                // involved, and 0 when the activity was rebuilt around the info dialog.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the stored shuffle and repeat modes, and shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same playlistId and class name, so both paths produce
                // lists for the same playlist.
                builder.playlistId = "Audio320303/playlist_800052_703316_320303";
                final Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio320303_track_files, R.array.Audio320303_track_titles,
                        R.array.Audio320303_track_descriptions, R.array.Audio320303_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // Passing -1 makes applyTheme take its colors from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real color later.
        applyTheme(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker, cancels any metadata fetch and drops the service reference; the bindings
     * themselves were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * The scroll position and playback state are written on every pause, so a later onCreate or
     * refreshList can restore the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * -1 means no swatch was found; otherwise the controls bar takes the toolbar color, and the
     * contrast swatch becomes the control color.
     */
    @Override
    protected void onToolbarSwatchReady(final int primarySwatch, final int contrastSwatch) {
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyTheme(contrastSwatch);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Coming back from a stop, an expandable list is refreshed from the manager's status: EXPANDED
     * re-runs expansion, SAVED reloads the saved file if it is under 86,400,000 ms old, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio320303_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services, registers the three receivers and refreshes the seek bar; onStop
     * reverses each step, so these must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set actual player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind already sent but not yet connected is not sent again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            final Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                    null, this, AudioService.class);
            // The start action and PLAYER_TYPE 0 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value becomes cacheBound, so if the bind fails onStop does not
            // try to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // after unregistering, so each one is registered at most once per start.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // This can run before the service connects; the seek bar then stays disabled until
        // onServiceConnected calls it again.
        updateSeekBar();

    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds, unregisters every receiver, forgets cached views and collapses the refresh
     * indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio320303_PlaylistManager.isSaving(this)) savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was only requested still has to be unbound, hence the test on both flags.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Clearing trackTitleView makes the next updateSeekBar rewrite the title from the service;
        // clearing seekBar ends the progressUpdater loop at its next run.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks a configuration change, where the activity is being rebuilt rather than left.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info-dialog state, menu flags and status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // pendingItem is written only when set, so a restored null means no fetch was in progress.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is open and its scroll view
        // exists; otherwise the earlier value is not written.
        if (showingTrackInfo && infoDialogView != null) {
            final View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Handles the control bar: play and pause go to the service as start-service intents, and
     * prev/next go to the service or, if it is on another list, move only the local cursor.
     */
    @Override
    public void onClick(final View v) {

        if (v != null) {

            final int id = v.getId();

            if (id == R.id.play) {

                // Play always hands the local list to the service first, then asks it to play the
                // list's current index, or index 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));

            } else if (id == R.id.stop) {

                if (audioService != null) startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));

            } else if (id == R.id.prev) {

                // When the service is not on this list, only the local current index moves and the
                // rows are redrawn to show the new selection; nothing is played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                switch (getRepeatMode()) {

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
     * Each dialog is created once per id until removeDialog is called; closing the info dialog by
     * button or cancel clears showingTrackInfo so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    }).create();
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface d) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog,
                        // so the next request creates a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before every showing: for the info dialog it fills the rows from the track fields, and
     * for the progress dialog it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

        case DIALOG_TRACK_INFO:
            // Each of the five rows (heading, line and text) is shown only when its value is
            // non-empty and hidden with GONE otherwise; the title falls back to the no-title
            // string.
            if (showingTrackInfo && infoDialogView != null) {

                final TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) titleText.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle : getString(
                                R.string.track_has_no_title));

                final View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                final View artistLine = infoDialogView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                final View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                final View albumLine = infoDialogView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                final View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                final View yearLine = infoDialogView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                final View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so the scroll happens
                        // after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }

                        });
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }

            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // With no item to fetch, for example after a restore without a pending request, an
            // error task is posted and nothing is started.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Audio320303TrackInfoErrorTask(this));
                }
                return;
            }
            // A live stream is queried with StreamMetadataTask only when its uri differs from
            // lastBadHtml; for a matching uri the dialog opens with empty metadata instead.
            if (pendingItem.type.isLiveStream()) {
                if (hasNewBadHtml(pendingItem.uri)) {
                    final AudioItem item = pendingItem;
                    final StreamMetadataTask task = new StreamMetadataTask(new Audio320303MetadataListener(this, item));
                    pendingTask = task;
                    task.execute(new String[] {
                            item.uri });
                    return;
                }
                showTrackInfo(pendingItem, TrackMetadata.empty());
                return;
            }
            // Files use a TrackInfoListener; assets are read through an AssetFileDescriptor,
            // anything else through StreamInfoTask on the uri.
            final AudioItem item = pendingItem;
            final TrackInfoListener listener = new Audio320303TrackInfoListener(this, item);
            if (item.isAsset()) {
                final AssetInfoTask task = new AssetInfoTask(listener);
                pendingTask = task;
                try {
                    final String fileName = item.uri;
                    final String folder = playlist != null ? playlist.folder : null;
                    // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; a null
                    // or empty folder leaves "a.mp3".
                    final String assetPath = folder != null && !"".equals(folder)
                            ? folder + "/" + fileName : fileName;
                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                } catch (final IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio320303ShowTrackInfoTask(this, item));
                    }
                }
            } else {
                final StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[] { item.uri });
            }
        }

    }

    /**
     * Builds the "listening to" text for one item: title "Song" with album "A", artist "B" and an
     * empty year gives "Song (A, B)"; a shareable item appends a space and its uri; an untitled
     * item uses its uri alone. A null item still yields the formatted string with empty text.
     */
    private String listeningText(final AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String item_title = item.title;
                final String item_album = item.album;
                final String item_artist = item.artist;
                final String item_year = item.year;
                final boolean hasAlbum = item_album != null && item_album.length() > 0;
                final boolean hasArtist = item_artist != null && item_artist.length() > 0;
                final boolean hasYear = item_year != null && item_year.length() > 0;
                String title = item_title;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += item_album;
                        if (hasArtist) title += ", " + item_artist;
                        if (hasYear) title += ", " + item_year;
                    } else if (hasArtist) {
                        title += item_artist;
                        if (hasYear) title += ", " + item_year;
                    } else if (hasYear) {
                        title += item_year;
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The share action is kept only when shareVisible is set; the refresh action only when
     * refreshEnabled, and a spin requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            // refreshMenuItem is kept so updateRefreshMenu and hideRefreshMenu can expand or
            // collapse it later; it is null whenever the item was removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Cases that set handled to false pass the item on to super.onOptionsItemSelected, and its
        // answer is returned.
        boolean handled = true;

        switch (item.getItemId()) {

        // Shuffle menu choices are applied here and also reported as unhandled, so the superclass
        // sees them too.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        // Repeat choices take effect only when a playlist exists; otherwise the item goes to the
        // superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
            else handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else handled = false;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;

        // Refresh saves the scroll state and re-expands the playlist; the new list arrives by a
        // PLAYLIST_EXPANDED broadcast.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null) startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            break;

        // The share text prefers the service's now-playing text when it is prepared, skipping the
        // no-track string, and appends the uri of a shareable current item; otherwise it describes
        // the local current item; an empty result falls back to the app name.
        case R.id.share:

            String shareSubject = "";

            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    shareSubject = getString(R.string.listening_to, title);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    final String url = currentItem.uri;
                    if (shareSubject.length() > 0) shareSubject += " ";
                    shareSubject += url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareSubject = listeningText(playlist.getCurrentItem());
            }

            if (shareSubject.length() == 0) {
                shareSubject = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeIndex));
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareSubject);

            startActivity(intent);

            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }

        return true;

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                final MenuItem selectThis = subMenu.findItem(resId);
                if (selectThis != null) selectThis.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                // The starting value repeat_mode_off stays for the default branch, so an unknown
                // mode shows as off.
                switch (mode) {

                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;

                default:
                    break;

                }
                final MenuItem selectThis = subMenu.findItem(resId);
                if (selectThis != null) selectThis.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {

        if (position < 0) return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the device has phone hardware, as reported by
            // isPhoneAvailable.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for cacheable, non-live items while the cache service
            // is bound: cancel while downloading, delete when saved, download otherwise.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
                final CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position from onCreateContextMenu; -1 goes straight to the
        // superclass.
        final int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
            // Sound groups 1 to 3 need the write-settings grant first; without it the user is sent
            // to the settings screen, and onActivityResult resumes through checkPermissionAndSet.
            case 1: // Ringtone

                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            case 2: // Notification sound

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            case 3: // Alarm sound

                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            case 4: // Share

                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share entry uses the same text as listeningText and falls back
                            // to the app name if that text is empty.
                            String subjectText = listeningText(audioItem);
                            if (subjectText.length() == 0) {
                                subjectText = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subjectText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch.
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Group 11 downloads with autoplay true, group 12 without; a bound service is called
            // directly, otherwise an intent starts the cache service with the uri.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancel needs a bound cache service; without one the case breaks and still returns
            // true.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (16, 17) act only when the service is on this list and the row is its
            // current track, so a stale menu cannot pause a different track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Restart rewinds the service to 0 when the row is current on this list, and resets
            // the stored progress for the row's uri when the cache service is bound; the list is
            // redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        update = true;
                    }
                    if (update) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete removes the cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Recognised groups that fall out of their case still report the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);

    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // True when the cache service holds a local copy of the given file
    private boolean isCachedInternal(final String uri) {
        // cacheService.getPath maps the uri to a file path; a null or empty uri, or an unbound
        // service, counts as not cached.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Records the request, then asks for storage permission or assigns the sound at once. The
     * second argument carries the row position from the context menu, and types 1, 2 and 3 map to
     * ringtone, notification and alarm sounds.
     */
    private void checkPermissionAndSet(final int permissionType, final int ringtoneType) {
        pendingPermissionType = permissionType;
        pendingRingtoneType = ringtoneType;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first; OK requests the permission
            // using the pending type as request code, and cancel or dismissal clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio320303.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            switch (permissionType) {

            case PERMISSION_REQUEST_SET_RINGTONE:
                setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;

            }
            // After a direct assignment the pending pair is cleared so a later activity result
            // cannot repeat it.
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The request code is the permission type, so only codes 1 to 3 assign a sound, and only when
     * the first result is granted; every path clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

        case PERMISSION_REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        }
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores the request, then asks for confirmation before opening the system write-settings
     * screen for this package; the answer returns through onActivityResult.
     */
    private void requestWriteSettings(final int permissionType, final int ringtoneType) {
        pendingPermissionType = permissionType;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }

                });
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        final boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the grant is checked again; if given and a request is
        // pending, the storage permission step continues, otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
                    checkPermissionAndSet(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone available; only PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hands the new playlist to the playback service, keeping the track the service is on
    private void syncServicePlaylist(final Playlist newList) {
        if (audioService != null && newList != null) {
            final Playlist srvList = audioService.getPlaylist();
            if (srvList != null) {
                // The service's list is left untouched when it is another instance than the new
                // list and not the same list as the new one, because the service is playing
                // something unrelated.
                Playlist.prepare();
                if (srvList != newList) {
                    if (!srvList.matches(newList)) return;
                    // The service's index is kept when the item at it still matches its current
                    // item; otherwise the current item is looked up in the new list, first with
                    // indexOf, then by uri. For example, a service on uri X at index 3 with X at
                    // index 5 in the new list leaves the new list at index 5.
                    int newTrack = srvList.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.areSame(srvList.getItem(newTrack), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newTrack = newList.indexOf(item);
                            if (newTrack == -1) {
                                newTrack = newList.indexOfUri(item.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    if (newList.isValidIndex(newTrack)) {
                        newList.setCurrentIndex(newTrack);
                    }
                }
                // The new list takes over the service's playback state, so rows and buttons match
                // what is actually playing.
                newList.playbackState = audioService.getPlaybackState();
            }
            // With no service list the new one is handed over unchanged; in every case startIndex
            // is reset to 0.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the local one,
     * keeps the stored modes and is synced to the service; a missing saved list triggers
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: false without a service, true when
                // the service has no list, else whether its list matches the old local one.
                final boolean listActive = audioService == null ? false
                        : audioService.getPlaylist() == null ? true : audioService.getPlaylist()
                                .matches(playlist);
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newList = Audio320303_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again right away, which also gives the
                    // manager the instance holding the current modes.
                    savePlaylist();
                    if (listActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After reload, a service paused on this list gets the blinking time display
                    // again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved list the playlist is expanded from the resource arrays;
                // that answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean listActive = audioService == null ? false
                        : audioService.getPlaylist() == null ? true : audioService.getPlaylist()
                                .matches(playlist);
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newList = Audio320303_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (listActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator is collapsed whether or not the manager returned a list.
                hideRefreshMenu();
            } else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this point; the status extra must be a
                // PlaylistStatus name, because valueOf throws IllegalArgumentException for any
                // other string. ERROR_EXPANDING collapses the refresh indicator, and other
                // statuses change nothing.
                final String statusString = intent
                        .getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshMenu();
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
     * Applies playback-service broadcasts to the controls, but only while the service is on this
     * activity's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name an AudioService.PlaybackState; valueOf throws for
                    // anything else.
                    final String stateString = intent.getStringExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                    intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    final AudioService.PlaybackState state
                            = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                    // Preparing shows the new title and the pause button, stops the blinker with
                    // the time visible, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing restarts the seek-bar refresh loop through updateSeekBar and
                        // keeps the time label steadily visible.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // Stopped resets progress and time, shows the play button and blanks the
                    // title, unless the title already reads the no-track string.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the rows so their playing markers follow the
                    // service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            // The seek position is used both as seek-bar progress and for the time
                            // label, so it is in the same unit as getDuration.
                            final int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    } else {
                        if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                            // An empty text shows the no-track string; a non-empty text is blanked
                            // when the service is stopped and the title is not already the
                            // no-track string, matching the Stopped handling above.
                            if (text == null || text.length() == 0) text = getString(R.string.no_track);
                            else {
                                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                        && statusText != null && !statusText
                                            .equals(getString(R.string.no_track))) text = "";
                            }
                            setTrackTitle(text);
                        } else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                                && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                            // Error messages from the service replace the title line; a missing
                            // message leaves it unchanged.
                            final String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                            if (message != null) setTrackTitle(message);
                        }
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Yields the string "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist is passed to the manager through its static setter, then the manager service is
     * started to write it to Audio320303_playlist.json.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.action.SAVE",
                null, this, Audio320303_PlaylistManager.class);
        saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320303_playlist.json");
        Audio320303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a fresh list carrying the playlist id and stored modes, sends the
     * four resource array ids with a request to save after expanding, and starts the refresh
     * indicator until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320303_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320303/playlist_800052_703316_320303";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio320303_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320303_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320303_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320303_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320303_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320303_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * The manager reads Audio320303_playlist.json only if it is younger than maxAge milliseconds;
     * 0 is passed when the activity was rebuilt around the info dialog.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent loadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.action.LOAD",
                null, this, Audio320303_PlaylistManager.class);
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320303_playlist.json");
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the local current index, then, only if the adapter has an item at that position and a
     * service exists, gives the service the list and a play intent for that index. No adapter or
     * no service means nothing plays.
     */
    private void playTrack(final int position) {

        if (playlist != null) playlist.setCurrentIndex(position);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar reload the title once the new
            // track is prepared.
            trackTitleView = null;
            // Without a live connection the play intent is also used to bind, so the UI attaches
            // when the service connects.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playback state
     * and current index, in the activity's private preferences; commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Shuffle and repeat modes live in this named preference file, apart from the per-activity
     * preferences used for scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the saved scroll
     * position, and carries out a pending start.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        boolean sameList;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio320303);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if (listAdapter != null) listAdapter.setPlaylist(playlist);
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (refreshPending && playlist != null && audioService != null) {
            sameList = playlist.matches(audioService.getPlaylist());
            // Precedence makes this "stopped, or paused on a different list": a service paused on
            // this same list is left paused.
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL, and valueOf throws on an unknown stored name; the
     * playlist and service fallbacks apply only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) mode = Playlist.ShuffleMode
                .valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup for repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) mode = Playlist.RepeatMode
                .valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * True only when the service holds a list that matches the local one; false without a service
     * or a list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * With the menu item present the action view is expanded at once; otherwise the wish is kept
     * in refreshAnimating for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop nulls it, then enables it only
     * while the service is on this list and fills max, progress, times and title from the prepared
     * track.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // The max is the track duration, so progress and positions from the service
                    // are in the same unit.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    setTotalTime((position != -1) ? TimeFormatter.format(position) : "0:00");

                    // The refresh loop starts only while playing; Playing broadcasts call this
                    // method again to restart it.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);

                } else {

                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is on this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}

                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // A seek bar for another list or no service is disabled, so a drag cannot move
                // some other track.
                seekBar.setEnabled(false);

            }

        }

    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved with the
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Shuffle on draws the icon in the active color; sequential resets the drawable and uses the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
            case SHUFFLE:
                shuffleIcon.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the repeat icon in the
     * active color, and OFF or unknown modes the repeat icon in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                int colorPrimary = ThemeUtils.resolveColor(Audio320303.this,
                        R.attr.colorPrimary);
                repeatIcon.setColorFilter(colorPrimary);
                repeatIcon.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles the local list each time; the service's list is reshuffled
     * only when its order differs from the local list's or there is no local list. The mode is
     * persisted and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist srvList = null;
        if (audioService != null) srvList = audioService.getPlaylist();
        if (srvList != null) {
            srvList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) if (playlist != null ?
                        !srvList.hasSameOrder(playlist) : true) srvList.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) showToast(text);
    }

    /**
     * Sets the mode on the service and the local list, updates the icon, persists the mode name
     * and shows the toast when text is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) showToast(text);
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to the main thread, since the
     * listeners that call this may run on other threads.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata.empty() is compared by reference, so only real metadata adds
                    // the song title and the stream block of status, listeners, peak, maximum and
                    // bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String streamText = "";
                        final String sep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With metadata, the title becomes the item title, two line
                            // separators, then the song title.
                            trackTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        streamText += getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        streamText += sep + getString(
                                R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                                Integer.valueOf(metadata.uniqueListeners));
                        streamText += sep + getString(
                                R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                        streamText += sep + getString(
                                R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                        streamText += sep + getString(
                                R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        trackShoutcast = streamText;
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so their rows stay hidden; the
                    // description comes from the item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }

            });
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(resId);
    }

    /**
     * Needs mounted external storage and a valid row; refuses live streams and, without phone
     * hardware, ringtones; otherwise SetRingtoneService gets the item, the playlist folder and the
     * type, and does the work.
     */
    private void setAsSound(final int position, final int type) {

        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            final AudioItem item = playlist.isValidIndex(position)
                    ? playlist.getItem(position) : null;

            if (item != null) {

                if (item.type.isLiveStream()) {

                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();

                } else {
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }

            } else {

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();

            }

        } else {

            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();

        }

    }

    /**
     * With -1 the active color comes from the toolbar theme when that attribute resolves, else
     * plainColor stays as it was; the inactive tint is derived from the active color. Transport
     * buttons and time labels use the active color, and shuffle and repeat use the tint.
     */
    private void applyTheme(int colorPrimary) {
        int color = colorPrimary;
        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                plainColor = color;
            }
        } else {
            plainColor = colorPrimary;
        }

        tintColor = plainColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), plainColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setTextColor(plainColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(plainColor);

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) prevImage.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) nextImage.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(plainColor);

    }

    /**
     * The pause button shows only when playing is true and the service is on this list; for
     * example, playing on another list still shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {

        final boolean isThisList = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isThisList
                ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isThisList
                ? View.VISIBLE : View.GONE);

    }

}
