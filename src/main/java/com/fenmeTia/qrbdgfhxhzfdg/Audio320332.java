/*
 * Runs one audio playlist screen. It binds to the playback service and the cache service in
 * onStart and releases both in onStop. It keeps a local Playlist that it hands to the playback
 * service, and mirrors the service's state into the seek bar, the time labels, the title and the
 * play/pause, shuffle and repeat controls. The playlist is built straight from resource arrays,
 * or, when those arrays are expandable, it comes from a separate playlist manager service that
 * loads, expands and saves it and reports back through broadcasts. Playback changes arrive as
 * broadcasts to AudioServiceReceiver, backed by a runnable that re-reads the position once a
 * second while audio plays. Row context menus encode the action in the group id and the track
 * index in the item id, and a background task reconciles cache records with the playlist whenever
 * the cache service connects.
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
 * The activity is its own button listener and its own adapter click and context-menu listener, so
 * onItemClick and onCreateContextMenu receive adapter positions directly, and onClick dispatches
 * on the view id of the transport and mode buttons wired up in onCreate.
 */
public class Audio320332 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; within this class it is read
     * only by isParentReachable.
     */
    private static ParentChecker sActivityHelper = new ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and shown again in
     * onCreate, and the Stopped and now-playing broadcast handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it with the app-name resource id, which the share
     * paths use as fallback text when nothing else can be shared.
     */
    int shareTextResId = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart and again by cacheConnection; onStop
     * unbinds cacheConnection only while this is true, so it must stay false whenever no bind is
     * outstanding.
     */
    private boolean cacheBound;

    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu sees it and starts the animation then. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu; it is set only when the
     * resource arrays describe an expandable playlist.
     */
    private boolean refreshEnabled;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One sync pass is started per cache-service connection and cancelled in onStop, so a pass
     * cannot outlive the bind that supplied its cache service.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist setup starts track 0; onCreate clears it,
     * and both consumers reset it after acting.
     */
    private boolean startPlaybackPending;

    /**
     * Holds the context-menu option (1 ringtone, 2 notification, 3 alarm) across permission
     * prompts; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index for the pending sound request, paired with pendingRequestCode; both
     * are reset to -1 together whenever the request finishes or is declined.
     */
    private int pendingRequestType = -1;

    /**
     * Set when a non-configuration instance is retained and cleared again on the next onPause.
     */
    private boolean retainedForConfigChange;

    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Placeholder tint; onCreate replaces both colours through applyToolbarColor(-1) before any
     * control is shown tinted.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private View trackInfoView;
    /**
     * The fields from here to trackInfoDescription back the track-info dialog (id 2). They are
     * filled before showDialog(2), read by onPrepareDialog, and round-tripped through the
     * saved-instance bundle so a recreated activity can redraw the same dialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The fetch currently feeding the progress dialog (id 3); cancelling that dialog or destroying
     * the activity cancels it and clears the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Non-null while a track-info fetch is wanted or running. It is saved as a parcelable so that
     * after recreation onCreate treats the fetch as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * A live-stream URI whose metadata is not fetched again. It is restored from the saved bundle
     * and is volatile so that writes from another thread are seen by the UI thread.
     */
    volatile String lastBadHtml;

    private CacheObserver pendingLoader;

    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. onStop unbinds when either this or
     * serviceBound is set, so a bind that has not yet connected is still released.
     */
    private boolean serviceStarting = false;
    /**
     * The four flags below decide which context-menu entries appear and whether their handlers
     * act; they start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    /**
     * Visibility that the next blinker tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * everything posted to it runs on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The blinker drives pause feedback: each run toggles the current-time label between visible
     * and invisible, and stopBlinking forces it back to visible afterwards.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation captured in onCreate, or -1 when no default display was returned.
     */
    private int lastRotation = -1;

    /**
     * Completes the bind started in onStart or playTrack. On connect it reconciles the service's
     * playlist with the local one before refreshing the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be this app's ServiceBinder, whose serviceRef points at
            // the running AudioService; a different binder type would fail this cast.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen connects starts blinking straight
            // away, since no Paused broadcast will arrive for that earlier state.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Three outcomes: the service holds a non-empty playlist matching ours, so its
                    // instance is adopted; it holds none or an empty one, so ours is handed over;
                    // or it holds a different non-empty playlist, which is left untouched.
                    if (currentPlaylist != null && currentPlaylist.size() != 0)
                    {
                        if (playlist.matches(currentPlaylist))
                        {
                            // Adopting the service's instance makes the adapter show the service's
                            // live current index and playback state instead of a stale local copy.
                            playlist = currentPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Playback deferred until the service existed is started here, from track 0.
                    if (startPlaybackPending)
                    {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so the
            // null checks elsewhere do not notice a disconnected service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Hands the cache service this screen's cache data file name before the sync pass
            // below reads its records.
            cacheService.queueFile("Audio320332_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            // The task reads this field inside doInBackground, so it has to be assigned before
            // execute.
            cacheSyncTask.activity = Audio320332.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Self-rescheduling position poller. It reposts itself every 1000 ms only while the service
     * reports playing, so it stops on pause or stop, and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // onStop nulls seekBar, so a tick still queued after the screen stops exits here
            // instead of touching a detached view.
            if (audioService == null || seekBar == null)
            {
                return;
            }
            int curPos = audioService.getPosition();
            if (curPos != -1)
            {
                seekBar.setProgress(curPos);
                setCurrentTime(TimeFormatter.format(curPos));
            }
            else
            {
                // A position of -1 means none is known; ProgressBar clamps the value to its
                // minimum, so the bar shows empty alongside the "0:00" label.
                seekBar.setProgress(curPos);
                setCurrentTime("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying)
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Saves the track-info dialog state, the refresh-animation flags and the status text so
     * onCreate can restore them; each key here must match the key onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            // Written only while a fetch is in progress; onCreate treats a present item as a
            // refresh in progress and loads the playlist with a max age of 0.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * On coming back from stopped, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED re-expands from resources, SAVED reloads the saved file with a
     * one-day limit (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio320332_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position, the playback state and the current track in the
        // activity's own preferences; setupPlaylistView reads the scroll position back.
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state and then chooses a playlist source. When the
     * manager is idle, an expandable playlist is loaded through the manager and a fixed one is
     * built at once; when the manager is busy, this waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320332_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id the music_controls layout gives it,
            // which onToolbarSwatchReady later looks up to colour the bar.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayControls swaps their visibility
        // later; the other buttons only need a listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count changes only through adapter notifications, so fixed size lets the
        // RecyclerView skip re-measuring itself on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareTextResId == -1)
        {
            shareTextResId = ResourceUtils.getAppNameResId(this);
        }
        // True when the saved state shows the track-info dialog was open or a fetch was running;
        // it forces the playlist load below to use a max age of 0 instead of one day.
        boolean refreshInProgress = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshInProgress = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                refreshInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is pushed back into the view right away, because no now-playing
            // broadcast is sent just for a recreated screen.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startPlaybackPending = false;
        // Only an idle manager may be asked to load; while it is loading or expanding, its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio320332_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320332_track_types, R.array.Audio320332_track_files);
            if (playlistExpandable)
            {
                refreshEnabled = true;
                // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the same limit onRestart uses.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || refreshInProgress)
                {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the same four resource
                // arrays, tagged with the stored shuffle and repeat modes, and bound to the list
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320332/playlist_800052_703316_320332";
                Playlist.PlaylistExpander unexpanded = expander.fromResources(this, R.array.Audio320332_track_files, R.array.Audio320332_track_titles, R.array.Audio320332_track_descriptions, R.array.Audio320332_track_types);
                unexpanded.source = Playlist.PlaylistSource.AUTOMATIC;
                unexpanded.shuffleMode = getShuffleMode();
                unexpanded.repeatMode = getRepeatMode();
                unexpanded.className = getClass().getName();
                playlist = unexpanded.build();
                setupPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are derived from the resources; after recreation the
            // values restored from the bundle above are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320332_track_types, R.array.Audio320332_track_files);
                refreshEnabled = playlistExpandable;
            }
            // The menu is not built yet, so this only marks the animation as pending;
            // onCreateOptionsMenu starts it once the refresh item exists.
            if (Audio320332_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the active colour from the toolbar theme;
        // onToolbarSwatchReady may later replace it.
        applyToolbarColor(-1);
    }

    /**
     * Runs on every showDialog. Id 2 fills the track-info view from the trackInfo fields; id 3,
     * the progress dialog, starts the fetch that will later fill those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled unless the dialog is meant to be showing and onCreateDialog has
            // inflated trackInfoView.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String title = Audio320332.this.trackInfoTitle;
                    // A null or empty title falls back to the track_has_no_title string, so the
                    // title line is never blank.
                    if (title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line and text) is shown only when its value is
                // non-empty and hidden with GONE otherwise, so absent artist, album, year or
                // stream details leave no empty rows.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                // Same show-or-hide rule as the artist section, for the album.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                // Same rule again for the year.
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section carries the multi-line listener statistics that
                // setStreamTrackInfo builds; file tracks set no value here, so it stays hidden for
                // them.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                // Description is the last section and the longest text, so the saved scroll offset
                // is reapplied only here.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would clamp to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            if (trackInfoItem != null)
            {
                AudioItem item = trackInfoItem;
                // Live streams fetch server metadata; file tracks read tag data from an asset or
                // stream.
                if (item.type.isLiveStream())
                {
                    // A URI equal to lastBadHtml skips the network fetch, and the dialog opens at
                    // once with empty metadata.
                    boolean newHtml = isNewHtml(item.uri);
                    if (newHtml)
                    {
                        trackInfoItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new Audio320332MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showStreamTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    String filename = item.uri;
                    trackInfoItem = item;
                    // One listener serves both the asset and the stream reader, so both report
                    // results through the same callback.
                    final TrackInfoListener listener = new Audio320332TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves just "a.mp3".
                            String filePath = playlist != null ? playlist.folder : null;
                            if (filePath != null && !"".equals(filePath))
                            {
                                filePath += "/";
                            }
                            else
                            {
                                filePath = "";
                            }
                            filePath += filename;
                            // AssetManager.openFd throws when the asset is absent and also when it
                            // is stored compressed. Both cases end in the no-info dialog below.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio320332ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset files are read from their URI by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{filename});
                    }
                }
            }
            else if (uiHandler != null)
            {
                // Showing dialog 3 with no item posts the error task instead of starting any
                // fetch.
                uiHandler.post(new Audio320332TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Creates each dialog once per id; the activity caches it until removeDialog, while
     * onPrepareDialog refreshes its content on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag, so a later save does not
                                // record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog aborts the fetch and clears the pending
                        // item; removeDialog drops the cached dialog so the next request builds a
                        // fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Undoes what onStart set up. It saves the playlist if the manager is idle, cancels the cache
     * sync, unbinds both services and unregisters the three receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, since the manager already
        // handles persistence in those states.
        if (playlistExpandable && !Audio320332_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting covers a bind that has not connected yet, which also has to be unbound.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // playerConnection starts the blink again when it connects to a paused player.
        stopBlinking();

        // Dropping the cached views makes the next setTrackTitle and updateSeekBar look them up
        // again; a null trackTitleView also makes updateSeekBar reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears the pending flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The service reference is kept from stop to destroy so a restart can reuse it before
        // rebinding completes.
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reads the player type, binds the playback service with the START action and binds the cache
     * service, then registers the receivers; each step is guarded so a repeated onStart does not
     * bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, Audio320332.this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes the result of bindService, so a refused bind leaves it false and
            // onStop will not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters each receiver and nulls its field, so every start registers a fresh
        // one here.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls from whatever service reference is left from an earlier
        // connection; the new connection will refresh them again.
        updateSeekBar();
    }

    /**
     * The share action is kept, pinned to the toolbar, only when shareMenuShown is set, and the
     * refresh item only when refreshEnabled is set. A refresh animation requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuShare;
        if (shareMenuShown)
        {
            menuShare = menu.findItem(R.id.share);
            if (menuShare != null)
            {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null)
                {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshEnabled)
        {
            // Storing the item lets startRefreshAnimation and stopRefreshAnimation find it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the shuffle and repeat modes stored in preferences, so
     * the submenus reflect changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenuShuffle = shuffleItem.getSubMenu();
            if (subMenuShuffle != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemIndex;
                // Every shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleItemIndex = R.id.shuffle_mode_off;
                }
                else
                {
                    shuffleItemIndex = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenuShuffle.findItem(shuffleItemIndex);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenuRepeat = repeatItem.getSubMenu();
            if (subMenuRepeat != null)
            {
                Playlist.RepeatMode playlistMode = getRepeatMode();
                int repeatItemIndex;
                switch (playlistMode)
                {
                    case ONE_TRACK:
                    {
                        repeatItemIndex = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatItemIndex = R.id.repeat_mode_all;
                        break;
                    }
                    // Any repeat mode without its own entry checks "off", the same as OFF.
                    default:
                    case OFF:
                    {
                        repeatItemIndex = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = subMenuRepeat.findItem(repeatItemIndex);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the refresh, current-track, stop, mode and share items. handled is cleared for
     * unknown items and for the shuffle items, and those are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        String message = null;
        Intent intent;
        switch (item.getItemId())
        {
            default:
                handled = false;
                break;
            case R.id.refresh:
            {
                // Saves the scroll position first, then asks the manager to rebuild the playlist
                // from resources and starts the refresh spinner.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, Audio320332.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // The three repeat entries act only when a local playlist exists and otherwise fall
            // through to the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Shuffle changes are applied here and the item is still reported unhandled, so
                // the superclass also receives it.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share:
            {
                String textToShare = "";
                // The service's now-playing text is preferred when audio is prepared. Example:
                // text "Song A" on a shareable track gives the listening_to string for "Song A", a
                // space, then the track URI. The no_track placeholder is never quoted.
                if (audioService != null && audioService.isPrepared())
                {
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0
                            && !message.equals(getString(R.string.no_track)))
                    {
                        textToShare = getString(R.string.listening_to, message);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable())
                    {
                        if (textToShare.length() > 0)
                        {
                            textToShare += " ";
                        }
                        textToShare += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    Playlist currentPlaylist = playlist;
                    AudioItem currentTrack = currentPlaylist.getCurrentItem();
                    textToShare = getListeningText(currentTrack);
                }
                // An empty share text falls back to the listening_to string formatted with the app
                // name.
                if (textToShare.length() == 0)
                {
                    textToShare = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                break;
            }
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
            if (!handled)
            {
                handled = false;
            }
            else
            {
                handled = true;
            }
        }
        else
        {
            handled = true;
        }
        return handled;
    }

    /**
     * The transport buttons go to the service when it is playing this playlist; otherwise prev and
     * next only move the local selection, and the list is redrawn.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.next:
                {
                    boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                    if (isPlayingCurrentPlaylist)
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Without the service on this playlist, next only advances the local
                        // selection; notifyDataSetChanged redraws the highlighted row.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play always hands the local playlist to the service and starts at its
                        // current index, so pressing play also claims the service for this screen.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int position = 0;
                        if (playlist != null)
                        {
                            position = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.prev:
                {
                    boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                    if (isPlayingCurrentPlaylist)
                    {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // state.
                    Playlist.ShuffleMode newShuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
                    String modeMessage = (newShuffleMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
                    setShuffleMode(newShuffleMode, modeMessage);
                    break;
                }
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.RepeatMode newMode;
                    String modeMessage;
                    // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; an unlisted mode returns
                    // without changing anything.
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            modeMessage = getString(R.string.repeating_current_song);
                            break;
                        }
                        case ONE_TRACK:
                        {
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            modeMessage = getString(R.string.repeating_all_songs);
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            newMode = Playlist.RepeatMode.OFF;
                            modeMessage = getString(R.string.repeat_is_off);
                            break;
                        }
                        default:
                        {
                            return;
                        }
                    }
                    setRepeatMode(newMode, modeMessage);
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other
     * position starts that track.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action and its
     * item id carries the row index, and onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, since setAsSound refuses ringtones
            // on devices without one.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Only cacheable, non-live tracks with a bound cache service get a cache entry: cancel
            // while downloading, delete once saved, download otherwise.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null)
            {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved)
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Decodes the row index from the item id and the action from the group id. Sound options pass
     * through the write-settings and storage permission checks before SetRingtoneService is
     * started.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        // -1 is taken to mean the item did not come from the row menu, so it goes to the
        // superclass.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // Recording the item before showDialog(3) lets onPrepareDialog for the
                    // progress dialog find it and start the fetch.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // When settings can already be written, this goes straight to the
                    // storage-permission step; otherwise it first asks for write-settings access,
                    // and onActivityResult resumes the chain.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    // The text comes from getListeningText; the error toasts name a missing
                    // playlist or a row that has no item.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String textToShare = getListeningText(audioItem);
                            if (textToShare.length() == 0)
                            {
                                textToShare = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Group 11 downloads with autoplay on. A bound cache service is called
                        // directly; without one, an explicit DOWNLOAD intent carries the URI and
                        // the autoplay flag.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // Group 12 is the same download with autoplay off.
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // Resets the saved progress to 0: for the service's current track it also
                    // seeks playback to 0; for any other track only the cache record changes.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            // Deletes the cached copy directly, or through a DELETE intent when
                            // the cache service is not bound.
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The request code is the menu option passed to requestPermissions (1, 2 or 3), and
     * pendingRequestType holds the track index; options map to RingtoneManager types 1, 2 and 4 in
     * setAsSound.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // grantResults can be empty when the permission interaction is interrupted, so
                // length is checked before reading it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared whatever the outcome, including denial or an unrelated request
        // code.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when opening the write-settings screen. If access is now granted,
        // the chain continues with the storage-permission step; if not, the pending request is
        // dropped.
        if (requestCode == 50)
        {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
                if (pendingRequestCode != -1 && pendingRequestType != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the next recreation as a configuration change; onPause clears the flag again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable()
    {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320332_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A background of -1 leaves the controls bar untouched; the foreground goes through
     * applyToolbarColor, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1)
        {
            final LinearLayout musicControls;
            toolbarColor = bgColor;
            musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(fgColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(final String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks that the cache service maps the URI to a path with a file present on disk; the cache
     * sync task calls it off the UI thread.
     */
    private boolean isCachedFileAvailable(final String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; with only an artist "B"
     * it gives "T (B)"; a shareable item then gets a space and its URI. A missing title falls back
     * to the URI alone, and the result is always wrapped in the listening_to string.
     */
    private String getListeningText(final AudioItem audioItem)
    {
        String listeningText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isShareable())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                listeningText = title;
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Fills the dialog fields for a live stream. The title gets the current song on its own line
     * after a blank line, the stream section lists status, listeners, peak, maximum and bitrate,
     * and the artist, album and year are blanked so their sections hide.
     */
    private void setStreamTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        String info;
        // The metadata is compared with TrackMetadata.empty() by reference, so only that exact
        // instance, or null, counts as having no metadata.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            info = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callable from the fetch listener. The fetch state is cleared at once, and the dialog work is
     * posted to the main thread, which dismisses the progress dialog and opens dialog 2 scrolled
     * to the top.
     */
    void showStreamTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The type is the menu option (1, 2 or 3), used as the permission request code. Without
     * storage permission it either explains the request first or asks directly, and
     * onRequestPermissionsResult finishes; with the permission it sets the sound at once.
     */
    private void requestRingtonePermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored option is the request code, so
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio320332.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else
        {
            int radioButtonID;
            switch (type)
            {
                case 1:
                {
                    // The menu options map to RingtoneManager types: 1 ringtone, 2 notification, 3
                    // alarm (type 4).
                    radioButtonID = 1;
                    setAsSound(index, radioButtonID);
                    break;
                }
                case 2:
                {
                    radioButtonID = 2;
                    setAsSound(index, radioButtonID);
                    break;
                }
                case 3:
                {
                    radioButtonID = 4;
                    setAsSound(index, radioButtonID);
                    break;
                }
                default:
                {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the indicator,
     * persists the mode under "PLAYLIST_MODE" and toasts any message; commit writes synchronously
     * so a later read sees the new value.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newValue, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shufflePlaylist = true;
                if (playlist != null)
                {
                    // When the service already holds a list in the same order as the one just
                    // shuffled, it is not shuffled again, so both keep one order.
                    shufflePlaylist = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shufflePlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newValue);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", newValue.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, then persists it under "REPEAT_MODE"
     * so getRepeatMode reads it back.
     */
    private void setRepeatMode(final Playlist.RepeatMode newValue, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newValue);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newValue;
        }

        updateRepeatIndicator(newValue);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", newValue.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis. The result
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(final long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.action.LOAD", null, this, Audio320332_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320332_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320332_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320332/playlist_800052_703316_320332";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The skeleton playlist carries the id and modes that the manager expands into; it is
        // published through the static setter before the intent starts.
        Audio320332_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320332_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320332_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320332_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320332_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320332_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, restores the saved scroll
     * position and, when playback is pending, may start track 0.
     */
    private void setupPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320332));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        if (startPlaybackPending && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different playlist.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    // Points the service at the loaded playlist, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Only when the service holds a playlist: a different, non-matching instance
                // returns early with no change at all; a matching one keeps its current track, and
                // its playback state is copied over.
                Playlist.prepare();
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused only when it points at the item the
                    // service is actually playing; otherwise the item is searched in the new
                    // playlist, first as an item and then by URI, and -1 leaves the index unset.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks the seek bar up again, since onStop drops it, and enables it only when the service is
     * playing this playlist. With prepared audio it copies duration and position, starts the
     * progress poller if playing, and wires user seeks.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                boolean hasAudio = audioService.isPrepared();
                if (hasAudio)
                {
                    // The bar's range is the duration in the service's position units, so the
                    // setProgress values and seekTo take the same units.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view, cleared by onStop and playTrack, means the title may be
                    // stale, so it is reloaded from the service.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int curPos = audioService.getPosition();
                    String curPosString;
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        curPosString = TimeFormatter.format(curPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        curPosString = "0:00";
                    }
                    setCurrentTime(curPosString);

                    int totalTime = audioService.getDuration();
                    String totalTimeString;
                    // A duration of -1 shows as "0:00".
                    if (totalTime != -1)
                    {
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        totalTimeString = "0:00";
                    }
                    setTotalTime(totalTimeString);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. They seek the service only while it is playing
                        // this playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                            if (isPlayingCurrentPlaylist)
                            {
                                audioService.seekTo(progress);
                            }
                            String posString = TimeFormatter.format(progress);
                            setCurrentTime(posString);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Clears the position display; it looks the bar up first if onStop dropped it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // The label is forced visible after stopping, because the blinker may have stopped on an
        // invisible tick.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Enum.valueOf throws for an unknown stored name rather than returning null, so the fallbacks
     * below are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            // SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any
            // other mode reset the icon and take the inactive tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list scroll position lives
     * instead in the activity-private file from getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain icon
            // and differ only in tint.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.action.SAVE", null, this, Audio320332_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320332_playlist.json");
        Audio320332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is (-1), along with the playback state
     * name and the current track index.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Selects the track and, when the adapter has an item there and a service exists, hands the
     * playlist to the service with a PLAY intent for that index. It rebinds if the connection was
     * lost, or else refreshes the controls.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio320332.this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces updateSeekBar to reload the title for the new track.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                // The same PLAY intent is used for the bind, and serviceStarting lets onStop
                // unbind it even if it never connects.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * This and the two setters below look their view up once and cache it; a missing view makes
     * the call a no-op.
     */
    private void setTotalTime(final String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(final String title)
    {
        // The text is recorded even when no title view exists, so it is still saved and restored
        // with the instance state.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when both ends exist and the service's playlist matches the local one; most
     * service-directed actions and every service broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayControls(final boolean isPlaying)
    {
        // Pause is shown, and play hidden, only while audio plays from this screen's playlist.
        boolean showStopButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showStopButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showStopButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls. Broadcasts are ignored unless the service is
     * playing this screen's playlist, so another screen's playback cannot change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name, since valueOf throws for
                // anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Preparing shows the new title and the pause control, and zeroes the
                            // position before any audio plays.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // updateSeekBar sets the new duration and restarts the progress poller,
                        // which stopped while the audio was not playing.
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        // A stopped track blanks the title, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Rows display playback state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String posString = TimeFormatter.format(position);
                    setCurrentTime(posString);
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text blanks the
                // title unless it already shows no_track, matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; neither branch
     * changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            {
                if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }
    }

    /**
     * Receives manager results. Loaded and expanded playlists replace the local one, get the
     * stored modes, are synced into the service and rebound to the list. A missing saved file
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String serviceStatus;
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean hasPlaylist = true;
                // Worked out before the local playlist is replaced: true when the service exists
                // and either holds no playlist or holds one matching the old local playlist, so
                // only then is the new one pushed to it directly.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    hasPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio320332_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    // The stored modes overwrite those in the loaded file, so the on-screen
                    // indicators stay the source of truth.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved back through the manager, publishing the
                    // adopted instance to it.
                    savePlaylist();
                    if (hasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service already paused on this playlist gets the blinking label, since no
                    // Paused broadcast accompanies a reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, for example one older than the max age, falls back to
                // a full expansion from resources.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean hasPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    hasPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio320332_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    if (hasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.ERROR".equals(action))
            {
                serviceStatus = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (serviceStatus != null)
                {
                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has any effect, stopping the spinner that expandPlaylist
                    // started.
                    PlaylistStatus state = PlaylistStatus.valueOf(serviceStatus);
                    switch (state)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshAnimating is
     * left true, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Accepts RingtoneManager sound types 1, 2 and 4 and throws IllegalArgumentException for any
     * other value; it builds the error toasts in setAsSound.
     */
    private String getSoundTypeName(int soundType)
    {
        int titleId;
        switch (soundType)
        {
            case 1:
            {
                titleId = R.string.ringtone;
                break;
            }
            case 2:
            {
                titleId = R.string.notification_sound;
                break;
            }
            case 4:
            {
                titleId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(titleId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, the device has a phone radio. Only then does
     * it start SetRingtoneService with the item, the folder and the type; each failure shows its
     * own toast.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending option and track, then offers the system write-settings screen for this
     * package; its result comes back to onActivityResult as request 50. Declining or cancelling
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int optionId, final int trackIndex)
    {
        pendingRequestCode = optionId;
        pendingRequestType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * A single Toast is created lazily and reused, so quick repeated mode changes update its text
     * instead of queuing separate toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * back-press cancel goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), clickListener)
                .setNegativeButton(getString(android.R.string.cancel), clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so access is assumed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Sets the active tint from the argument, or, for -1, from the toolbar theme's primary colour,
     * then derives the inactive tint from it. Transport buttons and time labels take the active
     * tint; shuffle and repeat start inactive until updateModeIndicators runs.
     */
    private void applyToolbarColor(final int newActiveColor)
    {
        if (newActiveColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            activeColor = newActiveColor;
        }
        inactiveColor = activeColor;
        // Without a resolvable toolbar theme, the inactive tint stays equal to the active one.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView onScreenPlayButton = (ImageView)findViewById(R.id.play);
        if (onScreenPlayButton != null)
        {
            onScreenPlayButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView onScreenPauseButton = (ImageView)findViewById(R.id.pause);
        if (onScreenPauseButton != null)
        {
            onScreenPauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Runs once per cache-service connection to reconcile cache records with the playlist off the
     * UI thread. It returns TRUE when any record changed, so onPostExecute knows to redraw the
     * list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Read from doInBackground, so the activity's playlist, cacheService and audioService are
         * read once, off the UI thread.
         */
        Audio320332 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean anyChanges = false;
            if (playlist != null && cache != null)
            {
                // Saved flags are kept only when isCacheAvailable reports true and the cached file
                // exists; queued downloads start only when isDownloadAllowed reports true.
                boolean wifiOk = NetworkUtils.isCacheAvailable();
                boolean mobileDataOk = NetworkUtils.isDownloadAllowed();
                if (player != null)
                {
                    // When the service plays another playlist, an empty item stands in for its
                    // track, so no row here is treated as the one playing.
                    boolean serviceForCurrentPlaylist = playlist.matches(player.getPlaylist());
                    AudioItem serviceTrack = serviceForCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    // Cancellation is checked before each track, so onStop's cancel ends a long
                    // pass early.
                    for (int trackNum = 0; trackNum < numTracks && !isCancelled(); trackNum++)
                    {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isTrackPlaying = audioItem.matches(serviceTrack);
                            if (cache.containsItem(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);
                                // Example: a record marked saved whose file has been removed is
                                // unmarked, and the row redraws without its saved state.
                                if (cacheItem.saved && !(wifiOk && activity.isCachedFileAvailable(uri)))
                                {
                                    cache.setSaved(uri, false);
                                    anyChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (mobileDataOk && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        cache.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!serviceForCurrentPlaylist || !isTrackPlaying)
                                    {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The service's current track is then marked from the player's live
                            // state: STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (serviceForCurrentPlaylist && isTrackPlaying)
                            {
                                if (player.isPlaying())
                                {
                                    CacheItem.CacheState state;
                                    if (player.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    cache.setStatus(uri, state);
                                    anyChanges = true;
                                }
                                else if (player.isPaused())
                                {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only the saved flags are reconciled; play states are
                    // left as they are.
                    int numTracks = playlist.size();
                    for (int trackNum = 0; trackNum < numTracks && !isCancelled(); trackNum++)
                    {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (cache.containsItem(uri) && cache.getItem(uri).saved
                                    && !(wifiOk && activity.isCachedFileAvailable(uri)))
                            {
                                cache.setSaved(uri, false);
                                anyChanges = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            Boolean result = new Boolean(anyChanges);
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task skips the redraw, because onStop may already have torn the screen
            // down.
            if (!isCancelled())
            {
                boolean anyChanges = (Boolean)result;
                if (anyChanges)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
