/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService for downloads and a separate playlist-manager service that loads,
 * expands and saves the list. A fixed list is built from resource arrays at once; an expandable
 * one is requested from the manager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * replace the playlist field and reconcile it with the service's copy. Seek-bar updates, prev/next
 * and player broadcasts first check isPlayingThisPlaylist, which compares the activity's playlist
 * with the service's. Shuffle and repeat modes live in a named SharedPreferences file and are
 * pushed into both playlists, while the list scroll position goes to the activity's own
 * preferences. Services are bound and receivers registered in onStart and released in onStop.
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
 * Acts as its own click listener for the control buttons and as item-click and context-menu
 * listener for PlaylistAdapter rows. The row indexes those callbacks pass in are used directly as
 * playlist indexes.
 */
public class Audio320414 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstLaunch = true;

    /**
     * One checker shared by all instances; isParentReachable asks it about the key "material".
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Maximum age of a loaded playlist before it is reloaded: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    /**
     * The item id of every entry in these groups is the playlist row index, so
     * onContextItemSelected picks the action from getGroupId and the track from getItemId. The
     * download and playback groups 11 to 19 are written as literals instead of constants.
     */
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. The track info
     * dialog displays the trackInfo fields, and preparing the progress dialog is what starts the
     * metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Holds the playlist rows; its PlaylistAdapter is created once in refreshPlaylistView and
     * afterwards only handed new Playlist objects.
     */
    protected RecyclerView recyclerView;

    /**
     * The activity's own list. It is null until onCreate builds it from resources or a manager
     * broadcast delivers one, and is swapped for the service's instance on connect when the two
     * match.
     */
    private Playlist playlist;

    /**
     * Sound request (1, 2 or 3) waiting on a permission answer, or -1 when none; set by
     * setSoundWithPermission and requestWriteSettings and read again when the dialog, the settings
     * screen or the permission result comes back.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist index that goes with pendingRingtoneType; the two are reset to -1 together.
     */
    private int pendingItemIndex = -1;

    /**
     * Both defaults are the same value. applyToolbarColors, called from onCreate, replaces
     * activeColor with the toolbar theme's primary color when the theme resolves and derives
     * inactiveColor from it; the shuffle and repeat icons are tinted with one or the other.
     */
    private static final int DEFAULT_INACTIVE_COLOR = 0xDFFFFFFF;
    private static final int DEFAULT_ACTIVE_COLOR = 0xDFFFFFFF;
    private int activeColor = DEFAULT_ACTIVE_COLOR;
    private int inactiveColor = DEFAULT_INACTIVE_COLOR;

    /**
     * Last swatch background applied to the music controls; set only when onToolbarSwatchReady
     * receives a color other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Text last written to the track title; saved with the instance state and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * Refresh action item, or null before the menu exists or when refresh is removed; while it is
     * null startRefreshSpinner records the request in refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancel, saved across
     * recreation, and used in onCreate to force a zero max age on the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track info sections; onPrepareDialog shows a section only when its string is
     * non-empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's description ScrollView, captured in onSaveInstanceState and
     * replayed by a posted scrollTo in onPrepareDialog; reset to 0 for each newly fetched dialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog is up; parcelled into the saved
     * state so onCreate can tell that a fetch was in flight.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null once the results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri before a metadata request; volatile, so a value written on
     * another thread is seen by the main thread. Saved under the key "LastBad7Html", which
     * onCreate reads back.
     */
    volatile String lastBadHtml;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical list layout; savePosition reads the first fully visible row from it and
     * refreshPlaylistView scrolls it back there.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; it stays null until
     * the first connection, so most callers test it first.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected; the context menu and CacheSyncTask read it.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it to null, which prevents a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Started on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    private CacheSyncTask playlistLoadTask;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType deliveryMode = PlayerType.STREAM;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarting marks a bind that
     * was requested but has not connected; onStart binds only when both are false, and onStop
     * unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so it is true from the moment the bind is requested,
     * before cacheService is set.
     */
    private boolean cacheBound = false;
    private boolean serviceStarting = false;

    // Start playing as soon as the playlist is refreshed
    private boolean refreshPlaylistPending;

    // Playlist is refreshable from a remote source
    private boolean refreshableList;

    // Show the Refresh option on the Action Bar
    private boolean needRefreshAction;

    // Start the refresh animation once the refresh menu item exists
    private boolean refreshAnimating;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    /**
     * Gate the ringtone, notification, alarm and share context-menu entries; each flag is checked
     * when the menu is built and again when its item is chosen. All start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Keeps the share action in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = false;

    // Visibility toggle of the current time while paused
    private boolean blinkVisible = false;

    /**
     * -1 means not yet set; onCreate fills it once and the share fallback passes it to
     * ResourceUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Supplies audio_main as the content layout when the base activity asks for it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the "listening to" share text for one item. With a title, the non-empty album, artist
     * and year follow in parentheses in that order, and a shareable item adds its uri; without a
     * title the uri alone is used. Example: title "Song", album "", artist "Band", year "1999"
     * gives "Song (Band, 1999)". A null item, or no title and no uri, leaves the description
     * empty, which is still wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            boolean haveTitle = title != null && title.length() > 0;
            if (haveTitle) {
                String name = audioItem.album;
                String performer = audioItem.artist;
                String date = audioItem.year;
                boolean haveName = name != null && name.length() > 0;
                boolean havePerformer = performer != null && performer.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // Parentheses appear only when at least one of the three parts is non-empty, so a
                // lone title stays as it is.
                if (haveName || havePerformer || haveDate) {
                    title += " (";
                    if (haveName) {
                        title += name;
                        if (havePerformer)
                            title += ", " + performer;
                        if (haveDate)
                            title += ", " + date;
                    } else if (havePerformer) {
                        title += performer;
                        if (haveDate)
                            title += ", " + date;
                    } else if (haveDate)
                        title += date;
                    title += ")";
                }
                // A shareable item gets a space and then its uri after the text, for example "Song
                // (Band) " followed by the uri.
                if (audioItem.isShareable())
                    if (title.length() > 0)
                        title = title + " " + audioItem.uri;
                    else
                        title = title + audioItem.uri;
                trackDescription = title;
            } else {
                // Without a title the uri itself becomes the description; a null or empty uri
                // leaves it empty.
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0)
                    trackDescription = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Row taps arrive with the adapter index; negative values are ignored and anything else starts
     * playback at that index.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;
        playTrackAt(index);
        String action = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, using the row index as every item's id. Track info
     * is offered only for a real item; the sound and share entries follow the Allowed flags, and
     * ringtone also needs a phone radio. A cacheable, non-live item with a bound cache service
     * gets exactly one download entry: cancel while downloading, delete when saved, otherwise
     * download.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasTelephony())
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            // cacheBound turns true as soon as bindService succeeds, so cacheService itself is
            // tested too; it stays null until the connection arrives.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                else if (cacheItem.saved)
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                else
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320414_activity_title);
    }

    private static final String ACTIVITY_TYPE = "Audio";

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // This handler lets us access views in the main thread.
    private final Handler handler = new Handler();

    /**
     * Rotation read once in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Bound in onStart and playTrackAt; on connection it reconciles the activity's playlist with
     * the service's, then refreshes the seek bar and the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the merge below; while the service still holds a different playlist,
            // isPlayingThisPlaylist is false and the bar is left disabled.
            setupSeekBar();
            // A service that is already paused when the connection arrives gets the blinking
            // current time straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Should we merge the playlists?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is queued, so ours is
                // installed without starting playback: startIndex 0 and auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist yet. Populate it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same list, the activity adopts the service's instance
                    // so the current index and playback state are shared and the row highlight
                    // follows the service; the adapter is pointed at that instance as well. A
                    // non-matching list is left alone because the service is on other content.
                    if (playlist.matches(servicePlaylist)) {
                        // Populate the Activity's Playlist with the
                        // one from the service
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // refreshPlaylistPending asks for playback from the first row once a service
                // exists; clearing it makes that happen only once.
                if (refreshPlaylistPending) {
                    // Start playing ASAP
                    playTrackAt(0);
                    refreshPlaylistPending = false;
                }
            }
            // The icons read the saved modes from preferences, not from either playlist.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Bound in onStart; every connection queues this screen's cache data file and starts a fresh
     * CacheSyncTask, whose activity field must be set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) audioBinder.serviceRef.get();
            cacheBound = true;
            // The file name is handed to the cache service before the sync task below reads the
            // cache items.
            cacheService.queueFile("Audio320414_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio320414.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            playlistLoadTask = null;
        }

    };

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink while paused; the Blinker decides how often runs happen. stopBlinking leaves the
     * label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                // blinkVisible is the state applied on this run and is then inverted for the next.
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service once a second for the position while it is playing; each run reschedules
     * itself on the seek bar, so it ends by itself when playback stops or the service or seek bar
     * is gone.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the bar is given -1 and the label reads
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrentText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio320414.this.seekUpdater, 1000);
            }
        }

    };

    /**
     * Inflates the controls, wires the buttons and the list, restores saved dialog and refresh
     * state, then obtains a playlist in one of three ways: wait for a load already running in the
     * manager, ask the manager to load an expandable list, or build a fixed list from the resource
     * arrays at once. Volume stream, ad and toolbar colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320414_activity_title);

        // The ViewStub exists only on first inflation; inflate() replaces it in the hierarchy, so
        // later lookups find the controls themselves.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the music_controls layout gives its root instead of
            // overriding it.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so item updates do
        // not relayout the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id from ResourceUtils.getAppNameResId is stored only while the field still holds -1.
        if (accentColor == -1)
            accentColor = ResourceUtils.getAppNameResId(this);

        // Becomes true when a track info fetch was in flight before recreation; together with
        // showingTrackInfo it makes the playlist load use a zero max age.
        boolean shouldRetrackInfo = false;

        // These keys must match onSaveInstanceState exactly, including "LastBad7Html" and
        // "PlaylistIsExpandable".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item means the progress dialog was up; it stays in pendingTrackInfoItem,
            // which onPrepareDialog reads to start a fetch.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                shouldRetrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null status text is pushed back into the title view.
            if (statusText != null)
                setTrackTitleText(statusText);

            // Restores a spinner request that was recorded while the refresh item did not exist
            // yet.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            refreshableList = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; serviceConnection and refreshPlaylistView consult it to start
        // the first track.
        refreshPlaylistPending = false;

        // A load or expansion already running in the manager is not started again; this activity
        // waits for its broadcast instead.
        if (Audio320414_PlaylistManager.isLoading(this)) {
            // Only a fresh start recomputes the flags; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                refreshableList = Playlist.isExpandable(this, R.array.Audio320414_track_types, R.array.Audio320414_track_files);
                needRefreshAction = refreshableList;
            }
            // The spinner is shown only for an expansion, not for a plain load.
            if (Audio320414_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        } else {
            refreshableList = Playlist.isExpandable(this, R.array.Audio320414_track_types, R.array.Audio320414_track_files);
            if (refreshableList) {
                needRefreshAction = true;
                // Max age 0 instead of 86,400,000 ms is passed when the info dialog is open or its
                // fetch was pending.
                startPlaylistLoad(showingTrackInfo || shouldRetrackInfo ? 0L : DEFAULT_MAX_AGE_MILLISECS);
            } else {
                // A fixed list is built here on the main thread from the four parallel resource
                // arrays, so it exists before any service connection arrives.
                String saveLocation = "Audio320414/playlist_800052_703316_320414";
                Playlist.PlaylistExpander initializer = new Playlist.PlaylistExpander(this);
                initializer.playlistId = saveLocation;
                Playlist.PlaylistExpander loaded = initializer.fromResources(
                        this,
                        R.array.Audio320414_track_files,
                        R.array.Audio320414_track_titles,
                        R.array.Audio320414_track_descriptions,
                        R.array.Audio320414_track_types
                );
                // The saved shuffle and repeat modes are applied before build, so the new playlist
                // already follows the stored choice.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                // Creates the adapter on first use and scrolls back to the saved row.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout now and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the colors from the toolbar theme instead of a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * Asks Audio320414_PlaylistManager to load "Audio320414_playlist.json", passing maxAgeMillis
     * through unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles only while registered between onStart and onStop.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.action.LOAD",
                null, this, Audio320414_PlaylistManager.class
        );
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320414_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to the same JSON file. The playlist is not
     * put in the intent; it goes through the manager's static setPlaylist, which therefore runs
     * before startService.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.action.SAVE",
                null, this, Audio320414_PlaylistManager.class
        );
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320414_playlist.json");
        Audio320414_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the seek bar up again and syncs it with the service. It is disabled when there is no
     * service or another playlist is playing; otherwise, once the service is prepared, max,
     * position, both time labels and possibly the title are filled in, the once-a-second updater
     * starts when playing, and a listener is attached that seeks on user drags.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is written only when no title view is cached yet; playTrackAt and
                // onStop set trackTitleView to null so the next call writes the fresh title.
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String trackTime = TimeFormatter.format(position);
                    setTimeCurrentText(trackTime);
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrentText("0:00");
                }
                // A duration of -1 means unknown and shows 0:00; the bar's max was already set
                // from the same getDuration value above.
                int duration = audioService.getDuration();
                String trackTime;
                if (duration != -1)
                    trackTime = TimeFormatter.format(duration);
                else
                    trackTime = "0:00";
                setTimeTotalText(trackTime);
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            } else seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act here; setProgress calls made by the updater also
                    // arrive, with fromUser false.
                    if (fromUser) {
                        if (audioService != null) {
                            // The label follows the drag in every case, but the service seeks only
                            // while it plays this playlist.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            String trackTime = TimeFormatter.format(progress);
                            setTimeCurrentText(trackTime);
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
            // Reached on every path past the enabled check, prepared or not.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private SeekBar seekBar;

    private TextView timeCurrentView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Shows pause only when playing is true and the service is on this activity's playlist,
     * otherwise play; the two are never visible together. playing true for another playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Gate for seek handling, prev/next routing and every player broadcast the
     * AudioServiceReceiver handles.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Acts only once the time label has been found; the label is forced visible so a stop during
     * the hidden phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped: position back to 0 and the label to 0:00, while the max waits for the next
     * prepared track.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrentText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * True only with a cache service, a non-empty uri and an existing file at the path the cache
     * service gives for it; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    // Skips stream info requests for the stream that last answered with a bad page
    private boolean isUriWorthQuerying(String uri) {
        // A null uri is never worth querying; otherwise only the single uri held in lastBadHtml is
        // skipped.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. Playlist.resetSharedState runs before any comparison. If the service's playlist is
     * not newPlaylist itself and is not the same as newPlaylist either, the service is playing
     * something else, and the method returns without touching it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // The active playlist might have changed...
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very instance the index is already shared,
                // so only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int posInService = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it points at the item the service is
                    // actually on. Otherwise the current item is looked up in the new list, first
                    // as an object and then by uri; for example index 2 naming another track than
                    // getCurrentItem, with that track at row 5 of the new list, gives 5.
                    if (
                            posInService == -1 ||
                                    !AudioItem.areSame(servicePlaylist.getItem(posInService), audioService.getCurrentItem())
                            ) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            posInService = newPlaylist.indexOf(audioItem);
                            if (posInService == -1)
                                posInService = newPlaylist.indexOfUri(audioItem.uri);
                        } else posInService = -1;
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(posInService))
                        newPlaylist.setCurrentIndex(posInService);
                }
                // Copied whenever the service had a playlist, so the new list's rows show the
                // right playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the new list is then installed
            // without any index transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in this
     * activity's private preferences, a different file from getPrefs. With no fully visible row,
     * such as a single row taller than the list, 0 is stored. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", currentIndex);
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Request codes for the three sound actions; the same values serve as runtime-permission
     * request codes, and 50 marks the return from the write-settings screen.
     */
    static final private int RINGTONE_REQUEST = 1;

    static final private int NOTIFICATION_REQUEST = 2;

    static final private int ALARM_REQUEST = 3;

    static final private int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Only the write-settings screen is handled here. Its result code is ignored and the grant is
     * read from Settings.System.canWrite instead; on success the stored request continues into the
     * storage-permission step, and on refusal it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                        setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                } else {
                    // Permission denied
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below Android 6.0 (API 23) the system-settings write permission is granted at install, so
     * true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of setting a sound: stores the request, then makes sure WRITE_EXTERNAL_STORAGE
     * is granted. With the permission, setAsSound runs at once and the pending values are cleared;
     * without it, either a rationale dialog or the system prompt appears and
     * onRequestPermissionsResult finishes the job. ringtoneType is 1, 2 or 3 and doubles as the
     * permission request code.
     */
    private void setSoundWithPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString( R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -1 is DialogInterface.BUTTON_POSITIVE and -2
                                    // BUTTON_NEGATIVE; one listener serves both buttons.
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio320414.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case -2:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }

                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Maps the request code to its RingtoneManager type; any other value sets nothing,
                // and the pending values are cleared either way.
                case RINGTONE_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step when Settings.System.canWrite is false: explains the need, then opens the
     * system's write-settings page for this package. The answer returns through onActivityResult
     * with WRITE_SETTINGS_REQUEST, which resumes with the stored type and index.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                // The action string equals Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                // and the package: uri opens this app's own page.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case -2:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }

                }
        );
    }

    /**
     * Builds a two-button dialog whose buttons share clickListener and are told apart by its which
     * argument; back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), clickListener)
                .setNegativeButton(getString(android.R.string.cancel), clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Aliases with the same values as the request codes, so codes sent from setSoundWithPermission
     * land in the matching case below.
     */
    static final private int RINGTONE_PERMISSION_REQUEST = RINGTONE_REQUEST;

    static final private int NOTIFICATION_PERMISSION_REQUEST = NOTIFICATION_REQUEST;

    static final private int ALARM_PERMISSION_REQUEST = ALARM_REQUEST;

    /**
     * Completes a storage-permission request for the stored item index; a denied or cancelled
     * request sets nothing. Unknown codes go to super, and the pending pair is cleared afterwards
     * on every path, the default one included.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist and an index
     * naming a real item, and refuses live streams and, without telephony, ringtones. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
     * reports back through a broadcast. Each refusal is shown as a long toast.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    // Live streams are refused for all three sound types; the message names the
                    // sound through getSoundName.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String message = getString( R.string.error_could_not_get_selected_item );
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString( R.string.error_no_playlist );
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and setAsSound only passes those; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return getString(stringId);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title gets the stream's
     * current song after a blank line, and a multi-line block reports online status, current and
     * unique listeners, peak, maximum and bitrate from formatted string resources. Artist, album
     * and year are blanked so their sections are hidden, and the description always comes from the
     * item.
     */
    private void fillShoutcastInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcastText;
        // Compared by reference with the object TrackMetadata.empty() returns; that object, like
        // null, means no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune"; an empty song leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows a live stream's info once its metadata request ends. All view work is posted to the
     * handler, which was created on the main thread, so this can be called from any thread; the
     * task and pending item are cleared first.
     */
    void showShoutcastInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Order matters: the progress dialog goes, the fields are filled, then
                    // showDialog triggers onPrepareDialog, which reads those fields and
                    // showingTrackInfo; the zeroed scroll opens the new dialog at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillShoutcastInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isUriWorthQuerying(audioItem.uri);
                }

            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar buttons. Play hands the activity's playlist to the service and starts it
     * at the current index, or 0 without a playlist. Prev and next go to the service only when it
     * plays this playlist; otherwise they just move the local selection and repaint the rows.
     * Shuffle toggles between sequential and shuffled, and repeat cycles off, one track, all
     * tracks and back to off, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Installing this playlist first makes a press on play switch the service over
                // from whatever list it held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(intent);
                String action = getEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Without the service only the playlist's current index moves;
                // notifyDataSetChanged redraws the highlighted row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Repeat this track
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    // Repeat playlist
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    // Don't repeat
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the context-menu groups. The item id is the playlist index, and -1 goes straight to
     * super. Track info opens the progress dialog, whose preparation starts the fetch; the sound
     * groups go through requestWriteSettings when Settings.System.canWrite is false; share sends
     * plain text from describeTrack. Groups 11 to 19 download, cancel, play, pause, stop, rewind
     * or delete through the cache and audio services.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored before showDialog because onPrepareDialog reads
                    // pendingTrackInfoItem to start the fetch.
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(RINGTONE_REQUEST, itemId);
                    else requestWriteSettings(RINGTONE_REQUEST, itemId);
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(NOTIFICATION_REQUEST, itemId);
                    else requestWriteSettings(NOTIFICATION_REQUEST, itemId);
                }
                break;
            case MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(ALARM_REQUEST, itemId);
                    else requestWriteSettings(ALARM_REQUEST, itemId);
                }
                break;
            case MENU_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // With a bound cache service the call is direct; otherwise a DOWNLOAD
                        // intent starts AudioCacheService with the uri and an AUTOPLAY extra equal
                        // to the third download argument, true here and false for group 12.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        String action = getEventName();
                        String label = getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row, exactly like a tap.
            case 15: {
                playTrackAt(itemId);
                String action = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            // Pause (16) and stop (17) act only on the row the service is currently on in this
            // same playlist, and switch auto-play off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: for the current row of the playing playlist the service seeks to 0 and the
            // cached progress is reset; for any other row only the cached progress is reset, which
            // needs the cache service. Rows are repainted only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete goes through the bound cache service or, without one, a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates each managed dialog once; Android keeps it and calls onPrepareDialog before each
     * showDialog. The info dialog's view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When a task exists, cancelling the progress dialog stops it with
                        // interruption allowed and removes the dialog, so the next showDialog
                        // creates and prepares a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each display of a managed dialog. For the info dialog it fills every section
     * from the trackInfo fields. For the progress dialog it starts the fetch for
     * pendingTrackInfoItem: stream metadata for live streams, asset tags for packaged files,
     * stream tags otherwise, with results returning through the listener objects.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled while showingTrackInfo is false.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Every section follows one pattern: heading, divider and text are shown together
                // when the field is non-empty and hidden together otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The offset is restored only when the description section is shown;
                        // ScrollView.scrollTo clamps to the laid-out content height, which is why
                        // the call waits for layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get server metadata unless their uri equals lastBadHtml; then the
                // dialog is shown at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isUriWorthQuerying(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Audio320414MetadataListener(this, audioItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showShoutcastInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                TrackInfoListener tagListener = new Audio320414TrackInfoListener(this, audioItem);
                // Asset items are opened from the app's assets through a file descriptor. The path
                // is folder + "/" + uri, or just the uri when the folder is null or empty: folder
                // "audio" and uri "a.mp3" give "audio/a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio320414ShowTrackInfoTask(this, audioItem));
                        }
                        return;
                    }
                }
                // Every other item is read through its uri by StreamInfoTask.
                StreamInfoTask tagTask = new StreamInfoTask(tagListener);
                trackInfoTask = tagTask;
                tagTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item the error task is posted first and the removal of the
            // progress dialog second, both running on the handler in that order.
            if (handler != null) {
                handler.post(new Audio320414TrackInfoErrorTask(this));
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                });
            }
        }
    }

    /**
     * Inflates the list menu, keeps share only when shareMenuVisible and refresh only when
     * needRefreshAction, remembering the refresh item so a spinner can be attached. A spinner
     * requested earlier, while the item did not exist, starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; OFF and any other
     * mode map to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options actions. Refresh saves the scroll position first, so the rebuilt list returns to the
     * same row, then asks the manager to expand. Repeat entries act only with a playlist. Shuffle
     * entries change the mode but leave handled false, so their return value comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this, R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                String action = getEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers the service: its now-playing text, unless that equals the
            // no_track string, plus the uri of a shareable current item. Without a prepared
            // service the playlist's current item is described, and the app name is the last
            // fallback. Example: now-playing "Song" and a shareable item give the listening_to
            // text, a space, then the uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (
                            title != null && title.length() > 0
                                    && !title.equals(getString(R.string.no_track))
                            ) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = describeTrack(playlist.getCurrentItem());
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled)
            return true;
        else return super.onOptionsItemSelected(item);
    }

    /**
     * Reads REPEAT_MODE from the shared mode file, defaulting to OFF. Enum.valueOf never returns
     * null and throws on an unknown name, so the fallbacks to the playlist, the service and OFF
     * apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode wherever it is kept: service, local playlist, icon and REPEAT_MODE
     * preference, then toasts message when it is non-empty. Menu choices pass null and get no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the local and the service playlist and reshuffles when shuffle is turned
     * on. The service's list is reshuffled only when there is no local list or hasSameOrder
     * reports a different order, so an order the local shuffle already produced is not shuffled
     * again. The choice is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (
                        shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                        )
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Loads the content ad again when the base activity signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services, registers the three receivers and syncs the seek bar. The audio service
     * is bound with a START intent, and serviceStarting blocks a second bind while the first is
     * pending. Each receiver is created only when its field is null, which onStop restores, so it
     * is registered once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        deliveryMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class
            );
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true when the bind is under way, so cacheBound is true before
            // cacheConnection reports the connection.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // On the first start audioService is still null here, so the bar starts disabled until
        // onServiceConnected calls setupSeekBar again.
        setupSeekBar();
    }

    /**
     * Only expandable lists react. When the manager's status reads EXPANDED the list is expanded
     * again, and when it reads SAVED it is reloaded with the one-day max age; AdManager.refresh
     * also runs only for these lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (refreshableList) {
            AdManager.refresh();
            PlaylistStatus status = Audio320414_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DEFAULT_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers every way of leaving the screen, since onPause always comes before
        // onStop and destruction.
        savePosition();

        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, refresh and status state under the keys onCreate reads. The info dialog's
     * scroll offset is taken from the live view only while the dialog is shown; otherwise
     * TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when set, so its absence tells onCreate that no fetch was in flight.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", refreshableList);
        outState.putString("StatusText", statusText);
    }

    /**
     * Releases what onStart acquired. An expandable list is saved unless the manager is already
     * saving, the sync task is cancelled, both services are unbound with their flags reset, and
     * the receivers are unregistered and nulled. Cached views are set to null so they are looked
     * up again, and stopping the spinner also clears refreshAnimating.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (refreshableList && !Audio320414_PlaylistManager.isSaving(this))
            savePlaylistFile();
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // serviceStarting covers a bind that never connected, which still has to be unbound.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        stopRefreshSpinner();
    }

    /**
     * Stops the blinker and cancels any info fetch with interruption; the service reference is
     * dropped here, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * backgroundColor -1 means no swatch color and leaves the controls' background unchanged; the
     * foreground is passed on, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared by
     * the player receiver; the view lookup is cached in trackTitleView.
     */
    private void setTrackTitleText(String string) {
        statusText = string;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(string);
    }

    private TextView trackTitleView;

    private void setTimeCurrentText(String string) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(string);
    }

    private TextView timeTotalView;

    private void setTimeTotalText(String string) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(string);
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Uses the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise. The
     * setColorFilter after the switch sets the final tint: activeColor for ONE_TRACK and
     * ALL_TRACKS, inactiveColor for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor( this, R.attr.colorPrimary )
                    );
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to activeColor; SEQUENTIAL
     * resets the drawable and uses inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. A
     * playlist carrying the save location, saved modes and class name, but built without resource
     * arrays, is passed through the manager's static setter. The local variable shadows the field,
     * so the activity's list changes only when PLAYLIST_EXPANDED arrives; the spinner runs until
     * then or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320414_PlaylistManager.class
        );
        String saveLocation = "Audio320414/playlist_800052_703316_320414";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = saveLocation;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();
        Audio320414_PlaylistManager.setPlaylist(playlist);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320414_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320414_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320414_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320414_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320414_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise refreshAnimating
     * records the request and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else refreshAnimating = true;
    }

    /**
     * Collapses the action view when present and always clears the pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Gives the list its adapter on first use, or points the existing adapter at the current
     * playlist, then scrolls to the row savePosition stored, 0 if none. A pending refresh starts
     * the first track when the service is stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio320414
            );
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (refreshPlaylistPending && playlist != null && audioService != null) {
            boolean willBeShuffled = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so this reads stopped, or paused and not matching.
            if (
                        audioService.isStopped() ||
                                audioService.isPaused() && !willBeShuffled
                    )
                playTrackAt(0); // Start playing ASAP
            refreshPlaylistPending = false;
        }
    }

    /**
     * Selects index in the playlist and, when a service is connected and the adapter has an item
     * there, installs the playlist in the service and sends a play intent with TRACK_INDEX.
     * Without a service only the selection changes. The title view cache is cleared so the next
     * setupSeekBar writes the new title.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService
                                .getClass()
                );
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                // The play intent doubles as the bind intent when the service is not yet
                // connected; onServiceConnected then finishes the setup.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else
                    setupSeekBar();
            }
        }
    }

    /**
     * A named file, so every activity asking for the same name shares it, unlike getPreferences;
     * it holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * swatchColor -1 takes activeColor from the toolbar theme's primary color; any other value is
     * used directly. inactiveColor starts equal to activeColor and is derived by
     * ThemeUtils.getInactiveColor when the theme resolves. Play, pause, prev, next and the time
     * labels get activeColor, the shuffle and repeat indicators inactiveColor.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int appliedThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve; activeColor then keeps its
            // previous value.
            if (appliedThemeResId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, appliedThemeResId));
                activeColor = swatchColor;
            }
        } else activeColor = swatchColor;
        inactiveColor = activeColor;
        int appliedThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (appliedThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, appliedThemeResId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // updateShuffleIcon and updateRepeatIcon replace these tints when a mode is active.
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields once, so activity must be
     * set before execute. It reconciles the cache records with the files and with playback. Cached
     * flags are cleared when cache checking is on and the file is missing, and queued downloads
     * start when auto-caching is on. Stale PLAYING or STREAMING marks become STOPPED, and the item
     * the service is on is marked as playing, streaming or paused.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reaches the playlist, cacheService
         * and audioService through it.
         */
        Audio320414 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The three references are read once, so later changes to the activity's fields do not
            // affect a running pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean needRepaint = false;
            if (playlist != null && cache != null) {
                // usingFilesDir gates the missing-file check, doCache gates starting queued
                // downloads.
                boolean usingFilesDir = NetworkUtils.isCacheAvailable();
                boolean doCache = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean isPlaying = playlist.matches(player.getPlaylist());
                    // currentItem comes from the player only when it plays this playlist;
                    // otherwise AudioItem.empty() is what each item is compared with.
                    AudioItem currentItem = isPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked per item, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean same = audioItem.matches(currentItem);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.saved && usingFilesDir && !activity.isCachedFilePresent(uri)) {
                                    cache.setSaved(uri, false);
                                    needRepaint = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading without auto-play; live or
                                // non-cacheable items stay queued.
                                if (doCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        cache.download(audioItem.uri, false, false);
                                } else if (
                                        (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                                (!isPlaying || !same)
                                        ) {
                                    // Reached for a PLAYING or STREAMING mark when another list is
                                    // playing or the item is not the player's current one.
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRepaint = true;
                                }
                            }
                            // Runs whether or not the cache had a record for the uri, so the
                            // player's current item is always marked STREAMING, PLAYING or PAUSED
                            // as the player reports.
                            if (isPlaying && same) {
                                if (player.isPlaying()) {
                                    cache.setStatus(
                                            uri,
                                            player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
                                    );
                                    needRepaint = true;
                                } else if (player.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRepaint = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the missing-file check runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cache.containsItem(uri)
                                    && cache.getItem(uri).saved
                                    && usingFilesDir && !activity.isCachedFilePresent(uri)) {
                                cache.setSaved(uri, false);
                                needRepaint = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // needRepaint tells onPostExecute whether the rows need redrawing.
            return new Boolean(needRepaint);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean success = (Boolean) result;
            // Runs on the main thread; a cancelled pass or a pass that changed nothing leaves the
            // list alone.
            if (!isCancelled() && success && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Receives the player's broadcasts while registered between onStart and onStop, and ignores
     * every one of them unless the service is playing this activity's playlist.
     */
    public final class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries a PlaybackState name; valueOf throws for any other string.
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the position, so the
                    // controls change before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            String statusText = audioService.getNowPlayingText();
                            setTrackTitleText(statusText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    }
                    case Playing: {
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused makes the current time blink; Playing, Preparing and Stopped stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change repaints the rows so the current row's state is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0.
                    int progress = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String trackTime = TimeFormatter.format(progress);
                    setTimeCurrentText(trackTime);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; otherwise, when the service is stopped
                // and the title is not no_track, the title is blanked instead of showing the new
                // text.
                if (
                        nowPlayingText == null || nowPlayingText.length() == 0
                        ) nowPlayingText = getString(R.string.no_track);
                else if (
                        audioService != null && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))
                        ) nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves it unchanged.
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }

    }

    public final class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the activity's playlist
     * with the manager's, reapply the saved modes, reconcile with the service and redraw;
     * NOT_LOADED triggers an expansion; an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public final class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is decided against the old playlist, before it is replaced below; a
                // service with no playlist counts too, so the new list gets installed in it.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist))
                        isPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio320414_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio320414.this.playlist = playlist;
                    // The saved modes override whatever modes the loaded file carried.
                    Audio320414.this.playlist.repeatMode = repeatMode;
                    Audio320414.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio320414.this.playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The loaded list is written straight back, so the file holds the list with
                    // the reapplied modes.
                    savePlaylistFile();

                    if (isPlaying) {
                        audioService.setPlaylist(Audio320414.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // setupSeekBar and the blink check come after the service has the new list, so
                    // isPlayingThisPlaylist sees it.
                    setupSeekBar();

                    if (
                            audioService != null && isPlayingThisPlaylist() &&
                                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                            ) {
                        startBlinking();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list again from the resources.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist))
                        isPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio320414_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio320414.this.playlist = playlist;
                    Audio320414.this.playlist.repeatMode = repeatMode;
                    Audio320414.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio320414.this.playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (isPlaying) {
                        audioService.setPlaylist(Audio320414.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS"
                );
                if (status != null) {
                    // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING has a visible
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; neither
     * branch changes the screen.
     */
    public final class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action) ) {

            } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

}
