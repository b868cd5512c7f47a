/*
 * Runs an Android screen that lists one playlist of audio tracks and drives a separate playback
 * service and a download-cache service on the user's behalf. It builds the playlist from resource
 * arrays or asks a playlist-manager service to load, expand and save it, and learns the outcome
 * through broadcasts. Button clicks, list taps and context-menu choices are turned into intents
 * for the playback service. A background task keeps cache states in step with what is playing.
 * Track details are fetched off the main thread and shown in a dialog. Tracks can also be set as
 * ringtone, notification or alarm sounds once the required permissions are granted.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click handler for the transport and mode buttons, which onClick tells
 * apart by view id. It also receives row taps and context-menu creation from PlaylistAdapter,
 * which it is handed in refreshList.
 */
public class Audio319035
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /* playlist data */
    private Playlist playlist;

    // Primary color used to style the music controls
    private int toolbarColor;

    /* UI references */
    private TextView trackTitleView;
    /**
     * The view references are looked up lazily and cached. onStop clears trackTitleView and
     * seekBar, so the next refresh finds them again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * playButton and pauseButton are never visible together: updatePlayPauseButtons shows exactly
     * one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /* UI indicators */
    private int activeColor = -536870913;
    /**
     * Both tint colours start at the same value and are replaced in onCreate by
     * applyToolbarColor(-1). inactiveColor is later derived from activeColor through the toolbar
     * theme.
     */
    private int inactiveColor = -536870913;

    /* services or receivers */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * stop a second registration, and onStop unregisters each one and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Started each time the cache service connects and cancelled in onStop, so a pass cannot
     * outlive a start/stop cycle.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Toggled by the Blinker runnable on every tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    // Handler for posting track info updates
    private final Handler uiHandler = new Handler();

    // RecyclerView for displaying list of audio items in playlist
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible position is saved as "listIndex" by savePreferences and
     * scrolled back to by refreshList.
     */
    protected LinearLayoutManager layoutManager;

    // Actionbar menu items
    private MenuItem refreshMenuItem;

    // Status of refresh ActionBar item
    private boolean refreshAnimating;
    /**
     * refreshEnabled decides whether onCreateOptionsMenu keeps the refresh item. It is set for
     * expandable playlists and carried across recreation as "NeedRefreshAction".
     */
    private boolean refreshEnabled;

    // Status text for this activity
    private String statusText;

    // Set while the activity is retained for a configuration change
    private boolean retainedForConfigChange;

    // Is the playlist expandable?
    private boolean playlistExpandable;

    // Should start playback as soon as playlist is ready?
    private boolean startPlaybackPending;

    // Sound types
    private static final int RINGTONE_TYPE = 1;
    /**
     * These values are sent to SetRingtoneService and mapped to display names by getSoundTypeName.
     * They differ from the menu groups and request codes 1, 2 and 3: group 3 (alarm) becomes type
     * 4.
     */
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;


    // Dialog IDs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Used with showDialog. The GETTING dialog's prepare step starts the background lookup, and
     * TRACK_INFO_DIALOG's prepare step fills the result views.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * -1 means not yet chosen. onCreate fills it with the app-name resource, which is used as
     * fallback share text.
     */
    int shareTextResId = -1;


    private static boolean sFirstRun = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity. It backs
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();


    /**
     * Holds the running lookup so the progress dialog's cancel and onDestroy can cancel it.
     * showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the key "LastBad7Html". isNewHtml compares a live stream's uri with
     * it to decide whether to fetch metadata. It is volatile, so a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched. Because it is parcelled into the saved state,
     * onCreate can tell that a lookup was in progress and load the playlist with a max age of 0.
     */
    AudioItem getTrackInfoItem;
    /**
     * These flags start false. They decide which context-menu entries are added and whether the
     * matching selections do anything.
     */
    private boolean shareEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu altogether.
     */
    private boolean shareMenuShown = false;

    /**
     * The pair records a sound request that is waiting for a permission answer, with -1 meaning
     * none. pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType holds the playlist position of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick mode changes replace the text shown instead of
     * queueing several popups.
     */
    private Toast toast = null;

    private CacheObserver cacheObserver;

    /**
     * Set when the player connection succeeds and nulled in onDestroy. Most control paths check it
     * for null before sending intents.
     */
    private AudioService audioService;

    /**
     * Creates the Activity
     *
     * @param savedInstanceState A Bundle whose name/value pairs are used to restore the state of the Activity after an interruption such as the rotation of the device
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call parent
        super.onCreate(savedInstanceState);

        // Set title for Action Bar
        setToolbarTitle(R.string.Audio319035_activity_title);

        // Inflate the music controls
        ViewStub controls = findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout. NO_ID leaves the inflated root with
        // the id its own layout gives it. If inflation yields nothing, the stub is hidden.
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        // Both buttons may already be cached by updatePlayPauseButtons, so they are only looked up
        // when still null. Every control routes clicks to onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);


        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on notifyDataSetChanged.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Get share text for this activity
        boolean trackInfoSaved = false;
        // Only resolved while still at its -1 default.
        if (shareTextResId == -1)
            shareTextResId = ResourceUtils.getAppNameResId(this);

        // Restores the track-info dialog state, status text, refresh-item state and expandability
        // that onSaveInstanceState wrote. The keys must match those written there exactly.
        if (savedInstanceState != null)
        {
            // Retrieve status of track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            getTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored item means a lookup was in progress when the activity was
            // recreated. That forces the playlist load below to use a max age of 0.
            if (getTrackInfoItem != null)
            {
                trackInfoSaved = true;
            }

            // Retrieve track info for current track
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed straight to the title view so the last message
            // survives rotation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Should refresh ActionBar item be animating
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is playlist expandable?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Playback is only started automatically when this flag is set. refreshList and the player
        // connection both clear it after acting on it.
        startPlaybackPending = false;
        // When the playlist manager is not busy loading, an expandable playlist is read from its
        // saved file. Otherwise the playlist is built on the spot from the four track resource
        // arrays.
        if (!Audio319035_PlaylistManager.isLoading(this))
        {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio319035_track_types,
                    R.array.Audio319035_track_files);
            if (playlistExpandable)
            {
                // Load saved playlist file
                refreshEnabled = true;

                // The value becomes the manager's MAX_AGE_MILLISECS extra. It is 0 while a
                // track-info dialog is showing or was being fetched, and otherwise
                // DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms.
                loadPlaylistFile(showingTrackInfo || trackInfoSaved ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id string, so both construction paths label the
                // playlist alike.
                expander.playlistId = "Audio319035/playlist_800052_703316_319035";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio319035_track_files,
                        R.array.Audio319035_track_titles,
                        R.array.Audio319035_track_descriptions,
                        R.array.Audio319035_track_types);
                // Shuffle and repeat come from the stored preferences, so a freshly built playlist
                // keeps the user's last choices.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                // Set adapter on recycler view
                refreshList();
            }
        }
        else
        {
            // The manager is already loading. Expandability is only recomputed on a fresh start,
            // because a recreated activity restored it above. If the manager is expanding, the
            // refresh animation is requested and starts once the menu item is created.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio319035_track_types,
                        R.array.Audio319035_track_files);
                refreshEnabled = playlistExpandable;
            }

            if (Audio319035_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad here
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));


        // Remember the current rotation
        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The current rotation is recorded in lastRotation whenever a default display is
        // available.
        Display display = mgr.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the active colour from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the swatch's accent colour.
        applyToolbarColor(-1);
    }


    @Override
    protected void onResume()
    {
        // Call parent
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does not call super
    }

    /**
     * The flag is set when the system retains this instance across a configuration change, and
     * onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onStart()
    {
        // Call parent
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to service
        if (!serviceBound && !serviceStarting)
        {
            // serviceStarting is set before bindService so a later onStart does not bind twice
            // while the connection is still pending. onStop clears it together with serviceBound.
            serviceStarting = true;
            // The START action with PLAYER_TYPE 0 is the bind intent, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound holds bindService's return value. If binding fails it stays false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver to get state changes from service
        if (audioReceiver == null)
        {
            // These five actions are exactly the ones AudioServiceReceiver tells apart. An action
            // added here needs a branch there too.
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register a receiver for the SetRingtoneService broadcasts
        if (ringtoneReceiver == null)
        {
            // Ringtone results arrive here after setAsSound has started SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }

        }

        // Register a receiver for playlist manager broadcasts
        if (playlistReceiver == null)
        {
            // The load, expand, save and error results of the playlist-manager requests made by
            // loadPlaylistFile, expandPlaylist and savePlaylist come back through these actions.
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }



        // Update UI
        refreshControls();
    }

    @Override
    protected void onRestart()
    {
        // Call parent
        super.onRestart();

        // Only expandable playlists are re-synced on restart. The manager's stored status decides
        // the step: EXPANDED re-expands from resources, SAVED reloads the file with a one-day max
        // age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio319035_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand playlist
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    // Load playlist (expand if >= 1 DAY_MILLIS old)
                    loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call parent
        super.onRestoreInstanceState(savedInstanceState);


    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call parent
        super.onSaveInstanceState(outState);

        // Have we been getting metadata?
        if (getTrackInfoItem != null)
        {
            // The in-flight lookup item is only written when present, so onCreate reads null
            // otherwise.
            outState.putParcelable("GettingTrackInfo", getTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of the track info dialog, if active
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is captured only while the dialog is showing. Otherwise the key is
            // absent and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The track-info strings are saved even when null, so a recreated dialog shows the same
        // content without fetching again.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Store refresh action item status
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        // Together with the refreshAnimating flag saved just before, this lets onCreate and
        // onCreateOptionsMenu rebuild the refresh item as it was.
        outState.putBoolean("NeedRefreshAction", refreshEnabled);

        // Store if playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Store status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the UI when an alert dialog is displayed to the user
     *
     * @param id An integer representing the unique ID of the alert dialog to be displayed
     * @param dlg A reference to the alert dialog to display
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        // Call parent class method
        super.onPrepareDialog(id, dlg);

        // Runs every time showDialog displays a dialog. For TRACK_INFO_DIALOG it fills the
        // inflated view from the trackInfo fields, and only while showingTrackInfo is true and the
        // view exists.
        if (id == TRACK_INFO_DIALOG)
        {
            // Show track info
            if (showingTrackInfo && trackInfoView != null)
            {
                // Update title text
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Update artist text
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each follow this pattern. The
                // heading, divider line and text are shown together when the value is non-empty
                // and are all GONE otherwise, so no empty section stays visible.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Update album name
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Update year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Update shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Update description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);


                        // restore the scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied only when a description exists. It is
                        // posted so it runs after the newly set text has been laid out. Example: a
                        // restored trackInfoScrollY of 240 scrolls the view back to y=240.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        {
            // The progress dialog's prepare step picks the lookup for getTrackInfoItem. Live
            // streams get stream metadata, assets are read through a file descriptor, and anything
            // else is read from its uri.
            if (id == GETTING_TRACK_INFO_DIALOG)
            {
                // Create and run background task(s)
                final AudioItem audioItem = getTrackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Stream metadata is fetched only when the uri is non-null and differs
                        // from lastBadHtml. Otherwise the dialog opens at once with empty
                        // metadata.
                        if (isNewHtml(audioItem.uri))
                        {
                            getTrackInfoItem = audioItem;
                            final TrackInfoListener container = new Audio319035MetadataListener(this, audioItem);

                            StreamMetadataTask metadataTask = new StreamMetadataTask(container);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});

                        }
                        else
                        {
                            // TrackMetadata.empty() makes applyTrackInfo take its plain branch:
                            // the item's title and no shoutcast block.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    { // Playing local file

                        getTrackInfoItem = audioItem;


                        final TrackInfoListener container = new Audio319035TrackInfoListener(this, audioItem);
                        // Asset tracks live under the playlist's folder inside the app assets.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                        // or empty folder opens "a.mp3".
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(container);
                            trackInfoTask = assetInfoTask;


                            try
                            {
                                String fileName = audioItem.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    fileName = playlist.folder + "/" + audioItem.uri;

                                AssetFileDescriptor assetFileDescriptor = Audio319035.this.getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // Audio319035ShowTrackInfoTask is posted to the UI handler instead
                                // of running a task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                getTrackInfoItem = null;

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Audio319035ShowTrackInfoTask(this, audioItem));
                                }

                            }

                        }
                        else
                        {
                            // The uri is passed to StreamInfoTask, and
                            // Audio319035TrackInfoListener receives its result.
                            StreamInfoTask streamTask = new StreamInfoTask(container);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, Audio319035TrackInfoErrorTask is posted instead.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Audio319035TrackInfoErrorTask(this));
                    }
                }
            }
        }
    }

    /**
     * Creates the track info dialogs.
     *
     * @return A reference to the new dialog
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        final Audio319035 activity = this;

        // Determine what type of dialog is needed
        switch (dialogId)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children after the dialog is built.
            case TRACK_INFO_DIALOG:
                // Get a layout inflater (for loading custom dialog layout)
                LayoutInflater layoutInflater = LayoutInflater.from(this);

                // Load layout from xml resource file
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                // Set the dialog title and layout
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            // Closing with OK or by cancelling clears showingTrackInfo, so the
                            // dialog is not reopened after a rotation.
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                // Create the alert dialog from the builder
                return builder.create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and clears its item. removeDialog drops the cached
                // dialog so the next showDialog creates a fresh one. Nothing happens if no task is
                // running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            getTrackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progressDialog;

            default:
                // Wasn't one of the expected dialogs (just return the default alert type)
                break;
        }

        // Any other id goes to the parent's dialog factory.
        return super.onCreateDialog(dialogId);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // When the parent signals a delayed ad load, the content ad is reloaded into the same
        // layout used in onCreate.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the current-time blinker, and any running lookup is cancelled so it does not
        // report back to a destroyed activity.
        Blinker.stop();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        getTrackInfoItem = null;

        this.audioService = null;
    }


    /**
     * The adapter reports a negative index for taps outside a track row. These are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex)
    {
        // Don't do anything if item on other line is clicked
        if (itemIndex < 0)
            return;

        // Play new selection
        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex)
    {
        // The group id of each entry encodes the action and the item id carries the playlist
        // index, and onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share, and 12, 13 and 19 are the cache actions.
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature flag and a device that reports a phone
            // type.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);

            // Cache entries are offered only for cacheable, non-live items while the cache service
            // is bound. Exactly one is added, based on the cache item: DOWNLOADING gives cancel
            // (13), saved gives delete (19), anything else gives download (12).
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null)
            {
                CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                else if (cacheItem.saved)
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                else
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the system write-settings screen started by
            // requestSettingsPermission. If writing is now allowed and a request is pending, it
            // carries on to the storage-permission step. Otherwise the pending request is dropped.
            case REQUEST_SAVING_PERMISSION:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestType != -1)
                        saveWithPermission(pendingRequestCode, pendingRequestType);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;

            default:
                break;

        }

        // The parent is always called, whichever request code arrived.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item index is object ID
        final int itemIndex = item.getItemId();

        // Don't do any action unless an item was actually chosen
        if (itemIndex == -1)
        {
            // An item id of -1 carries no playlist index, so the parent handles it.
            return super.onContextItemSelected(item);
        }

        // Get context menu type from group ID
        switch (item.getGroupId())
        {
            // Either way the item is stored in getTrackInfoItem. Opening the progress dialog then
            // makes onPrepareDialog start the lookup.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.type.isLiveStream())
                        {
                            getTrackInfoItem = audioItem;
                        }
                        else
                        {
                            getTrackInfoItem = audioItem;
                        }
                        this.showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled)
                {
                    // Setting a sound needs two permissions in turn. Write-settings is checked
                    // here, and saveWithPermission then checks storage. If write-settings is
                    // missing, the user is sent to the system screen and the flow resumes in
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        saveWithPermission(1, itemIndex);
                    }
                    else
                    {
                        requestSettingsPermission(1, itemIndex);
                    }
                    return true;
                }
                // A disabled feature breaks out to the final return true, so the selection is
                // consumed without any action.
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(2, itemIndex);
                    }
                    else
                    {
                        requestSettingsPermission(2, itemIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(3, itemIndex);
                    }
                    else
                    {
                        requestSettingsPermission(3, itemIndex);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String shareText = describeTrack(audioItem);
                            // The share text falls back to the listening_to string with the app
                            // name when describeTrack gives an empty string.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
                            }

                            // Create the share intent
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);

                        return true;
                    }
                }

                break;

            // A download with the third argument true, matching the AUTOPLAY extra of true used
            // when the service is not bound. Without a bound cache service, an explicit DOWNLOAD
            // intent starts AudioCacheService with the same uri.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // Same as group 11 except that autoplay is false in both the direct
                            // call and the intent.
                            cacheService.download(audioItem.uri, false, false);
                            return true;
                        }

                        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service. Without it the selection is not consumed.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both start playback of the chosen row.
            case 14:
            case 15:
                // Play selection
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause applies only when the service is playing this playlist and the chosen row
                // is its current track. startIndex is reset and autoplay turned off before the
                // pause intent is sent.
                if (audioService != null && playlist != null)
                {
                    if (isPlaybackActive() && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);

                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    if (isPlaybackActive() && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);

                        return true;
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    // Resets the saved progress of a track. For the track now playing, the player
                    // also seeks to 0. Any other track only has its cache progress reset, and that
                    // needs a bound cache service. The list is redrawn when something changed.
                    boolean changed = false;
                    if (isPlaybackActive() && playlist.isCurrentIndex(itemIndex))
                    {
                        // Force playback to stop
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly through the bound service or else through an
            // explicit DELETE intent with the uri.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group that breaks ends here, so those selections are consumed.
        return true;
    }

    @Override
    protected void onStop()
    {
        // Call parent
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving one.
        if (playlistExpandable)
        {
            if (!Audio319035_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceStarting)
        {
            // Unbinding also happens while a bind is still pending (serviceStarting), because
            // bindService has already been called for it.
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // See if we need to unregister broadcast receiver
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // See if we need to unregister broadcast receiver from the SetRingtoneService
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // See if we need to unregister us from the PlaylistManager
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces fresh lookups. refreshControls re-finds the seek bar, and it
        // re-reads the title from the service only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Stop animating, if active
        stopRefreshAnimation();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int buttonId = view.getId();
            if (buttonId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the service this playlist and asks it to start at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    Playlist pl = playlist;
                    int index = 0;
                    if (pl != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause)
            {
                if (audioService != null)
                {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (buttonId == R.id.stop)
            {
                if (audioService != null)
                {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (buttonId == R.id.prev)
            {
                // While the service plays this playlist, prev and next are sent to it. Otherwise
                // only the local playlist cursor moves and the list is redrawn to show the new
                // current row. isPlaybackActive being true also guarantees audioService is
                // non-null.
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.next)
            {
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.indicator_shuffle)
            {
                // Determine the next mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // The shuffle button toggles. SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with a confirming toast.
                switch (mode)
                {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;

                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            }
            else if (buttonId == R.id.indicator_repeat)
            {
                // Determine the next mode
                Playlist.RepeatMode repeat = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                switch (repeat)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create a menu inflater from this Activity
        MenuInflater inflater = this.getMenuInflater();

        // Use the inflater to inflate the options menu resource, which is added to the menu param
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure icons showing in toolbar
        if (shareMenuShown)
        {
            // The share item is forced into the toolbar with its share icon when shareMenuShown is
            // set.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    // Make share item appear
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove share item
            menu.removeItem(R.id.share);
        }


        // Configure refresh ActionBar item
        if (refreshEnabled)
        {
            // Get reference to refresh option menu item, so it can be updated later
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If an animation was requested before this menu item existed, it starts now.
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            // Without refresh support the item is removed and the reference cleared, so
            // startRefreshAnimation only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let parent add more options to ActionBar
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Get item ID
        int itemId = item.getItemId();

        // status true marks the item as handled here. When it stays false, the parent gets the
        // item.
        boolean status = false;
        switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                status = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    status = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    status = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    status = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries leave status false, so after the mode change the item is
                // also passed to the parent handler.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The list position is saved before expanding so the list can scroll back to it when
            // the new playlist arrives.
            case R.id.refresh:
                // Save playlist reference
                savePreferences();

                status = true;
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                status = true;

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                break;


            case R.id.share:
                String shareText = "";
                // A prepared service supplies the share text. Example: now-playing "Song" with a
                // shareable uri "a.mp3" gives the listening_to text for "Song", then a space, then
                // "a.mp3". A now-playing text equal to no_track is left out.
                if (audioService != null && audioService.isPrepared())
                {
                    // Add text description
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else
                {
                    int currentTrackIndex = -1;
                    if (playlist != null)
                    {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }
                    // Without a prepared service, the playlist's current track is described
                    // instead, but only when one is selected.
                    if (playlist != null && currentTrackIndex != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();

                        shareText = describeTrack(audioItem);
                    }
                }

                // The app-name fallback makes sure the share intent never carries empty text.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
                }

                // Create and start the share intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                status = true;
                break;

            default:
                break;
        }
        if (status)
        {
            return true;
        }

        // Check parent
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get parent menu
        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
        if (subMenu != null)
        {
            SubMenu shuffleMenu = subMenu.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                // The checked entry in each submenu mirrors the stored mode, read again each time
                // the menu is prepared.
                MenuItem shuffleItem = shuffleMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Get parent menu
        subMenu = menu.findItem(R.id.repeat_mode);
        if (subMenu != null)
        {
            SubMenu repeatMenu = subMenu.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                // OFF and any unlisted mode check the repeat_mode_off entry.
                int itemToSet = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemToSet = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToSet = R.id.repeat_mode_all;
                        break;
                    default:
                        break;

                }

                MenuItem repeatItem = repeatMenu.findItem(itemToSet);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onPause()
    {
        // Call parent
        super.onPause();

        // The list position and playback details are written on every pause.
        savePreferences();

        // Clear flag
        retainedForConfigChange = false;
    }

    /**
     * Called as soon as permission questions have been answered
     *
     * @param requestCode The request code passed in {@link android.support.v4.app.ActivityCompat#requestPermissions(android.app.Activity, String[], int)}
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     * @see android.support.v4.app.ActivityCompat#requestPermissions(android.app.Activity, String[], int)
     **/
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // The request code is the menu group passed to requestPermissions by saveWithPermission.
        // Codes 1, 2 and 3 map to sound types 1, 2 and 4, and the stored playlist position is
        // passed on as the track.
        switch (requestCode)
        {
            // If the first permission was granted we'll proceed.
            case READ_RINGTONE_PERMISSION:
                // Only a non-empty result whose first permission was granted goes ahead. A denial
                // or an interrupted request (an empty array) does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, RINGTONE_TYPE);
                }

                break;

            case READ_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, NOTIFICATION_SOUND_TYPE);
                }

                break;

            case READ_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, ALARM_SOUND_TYPE);
                }

                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);

        }

        // The pending request is cleared whatever the outcome, including codes handled by the
        // parent.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int AccentColor)
    {
        // -1 means no primary colour was found. Otherwise it becomes the background of the music
        // controls.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The accent colour, or -1 to fall back to the theme, becomes the active tint of the
        // controls.
        applyToolbarColor(AccentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio319035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {

        // Answers through the shared static checker, passing this activity and the "material" key.
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void setContentView()
    {
        // Set content view (controls how activity appears when launched)
        setContentView(R.layout.audio_main);
    }


    /**
     * Set when the cache connection succeeds. The disconnect callback clears cacheBound but leaves
     * this reference in place.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The view of the last created track-info dialog. onPrepareDialog and onSaveInstanceState read
     * it.
     */
    private View trackInfoView;
    /**
     * The track-info fields are filled by applyTrackInfo, shown by onPrepareDialog and carried
     * through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is dismissed. onPrepareDialog fills the view only
     * while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Marks a bind request that has not connected yet, so onStart and playTrack do not bind again.
     */
    private boolean serviceStarting = false;

    /**
     * Opens this activity's cache file on the cache service, then starts a PlaylistCacheTask to
     * sync cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // We've bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;

            // The binder exposes the service instance through serviceRef.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Open this activity's cache
            cacheService.queueFile("Audio319035_cache.dat");
            // A new sync pass starts on every connection. The task reads the activity's fields, so
            // it gets the activity reference before execute.
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = Audio319035.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag and the cache observer are reset here.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private boolean serviceBound = false;
    /**
     * On connection, brings the controls up to date and reconciles which playlist object the
     * service and the activity share.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // We've bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The player service instance comes from the binder's serviceRef, as for the cache
            // service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the playback controls
            refreshControls();

            // Blink the current time while paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // A service that is already paused starts the time blinker, as a Paused broadcast
                // would.
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // Service is already running
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service has a non-empty playlist that matches ours, the activity adopts
                // the service's instance so both see the same current index. If it has none or an
                // empty one, it is given ours. A non-matching playlist is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // Use the service's playlist if it matches ours
                    if (playlist.matches(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // Audio service is running, but hasn't loaded playlist yet
                    audioService.setPlaylist(playlist);
                    // startIndex is reset and autoplay switched off so handing over the playlist
                    // does not start playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                }

                // Do we need to start playback now?
                if (startPlaybackPending)
                {
                    // A start request that was waiting for the service begins with the first
                    // track.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators are refreshed from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;


        }
    };


    /**
     * The field shares its type's name. Java prefers a variable over a type of the same name, so
     * the Blinker.start() and Blinker.stop() calls in this class act on this instance.
     */
    private Blinker Blinker =
            new Blinker(new Runnable()
            {
                public void run()
                {
                    // The blinker will alternate the text view between being VISIBLE and INVISIBLE
                    if (currentTimeView != null)
                    {
                        // Each tick shows the label if blinkVisible is set and hides it otherwise,
                        // then flips the flag.
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * -1 until onCreate records the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Moves the seek bar once and re-posts itself every 1000 ms while the service is playing. The
     * chain ends once playback stops or seekBar is null, as it is after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                // Update seek bar
                int position = audioService.getPosition();
                // A position of -1 shows "0:00", and the same -1 goes to setProgress, which clamps
                // it to the bar's minimum.
                if (position != -1)
                {
                    // update position
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // If currently playing then update the seek bar after 1 seconds
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Runs off the main thread and brings each playlist item's cache state in line with what the
     * player is doing. It returns a Boolean telling whether anything changed, so onPostExecute can
     * redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * The activity whose playlist and service fields the task reads. It must be set before
         * execute.
         */
        Audio319035 activity;

        @Override
        protected final void onCancelled()
        {

        }


        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist and services are read once into locals, so the whole pass works on the
            // same references.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean status = false;

            // Has a playlist been initialized?
            if (playlist != null && cache != null)
            {
                // wifiOnly holds NetworkUtils.isCacheAvailable() and decides whether saved flags
                // of missing files are cleared. autoDownload holds isDownloadAllowed() and decides
                // whether queued items start downloading.
                boolean wifiOnly = NetworkUtils.isCacheAvailable();

                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                // Service launched?
                if (player != null)
                {
                    // Check if the service is playing this playlist
                    boolean matches = playlist.matches(player.getPlaylist());

                    // When the service plays a different playlist, AudioItem.empty() stands in, so
                    // no item of ours counts as current.
                    AudioItem playingItem = matches ?
                            player.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    // Checking isCancelled on each step lets onStop end a long pass early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String key = audioItem.uri;

                            // Is this the item currently being played?
                            boolean isCurrentItem = audioItem.matches(playingItem);

                            // Is item in the cache?
                            if (cache.containsItem(key))
                            {
                                CacheItem cacheItem = cache.getItem(key);

                                if (cacheItem.saved)
                                {
                                    // The saved flag is cleared only when the cache is available
                                    // and the cached file is gone. Example: wifiOnly false keeps
                                    // it.
                                    if (wifiOnly && !isCachedFile(activity, key))
                                    {
                                        cache.setSaved(key, false);

                                        status = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With downloads allowed, a QUEUED item starts downloading,
                                // provided it is cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // If file is streamable and isn't a live stream
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        cache.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // An item still marked PLAYING or STREAMING that is no longer
                                    // the current track is set to STOPPED. Example: after
                                    // switching from track 3 to track 5, this pass stops 3 and the
                                    // block below marks 5.
                                    if (!matches || !isCurrentItem)
                                    {
                                        // Set stopped playback status
                                        cache.setStatus(key, CacheItem.CacheState.STOPPED);

                                        status = true;
                                    }
                                }
                            }

                            // Update status for actively playing track
                            if (matches && isCurrentItem)
                            {
                                // The current track's state follows the player: PLAYING or
                                // STREAMING while playing, PAUSED while paused. Each of these
                                // counts as a change.
                                if (player.isPlaying())
                                {
                                    if (player.isStreaming())
                                    {
                                        cache.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    status = true;
                                }
                                else if (player.isPaused())
                                {
                                    cache.setStatus(key, CacheItem.CacheState.PAUSED);
                                    status = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the saved-flag check runs. No play states are touched.
                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String key = audioItem.uri;

                            // Is item in the cache?
                            if (cache.containsItem(key))
                            {
                                CacheItem cacheItem = cache.getItem(key);

                                // This is the same rule as the bound-service branch: clear the
                                // saved flag only when wifi-only is on and the file is not cached.
                                if (cacheItem.saved && wifiOnly && !isCachedFile(activity, key))
                                {
                                    cache.setSaved(key, false);

                                    status = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(status);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean status = ((Boolean) result).booleanValue();
            // The list is redrawn only after a pass that changed something and was not cancelled.
            if (!isCancelled() && status && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * cache path for that key.
     */
    private static boolean isCachedFile(Audio319035 activity, String key)
    {
        return activity.cacheService != null && key != null && key.length() > 0
                && new File(activity.cacheService.getPath(key)).exists();
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Handles the playback service's broadcasts, and only while that service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Receives messages from the audio service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts about another playlist are dropped, so this screen's controls only follow
            // its own playback.
            String action = intent.getAction();

            // Don't do anything if this playlist isn't the one being played
            if (!isPlaybackActive())
                return;

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
            {
                String player = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant. valueOf throws
                // an IllegalArgumentException on an unknown name and a NullPointerException on a
                // missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(player);
                switch (state)
                {
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Preparing shows the new now-playing text and the pause button, stops
                    // blinking and resets the time to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // Stopped resets progress and shows the play button. It blanks the title
                    // unless the title already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the current row's indicator follows it.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
            {

                // POSITION_CHANGED moves the seek bar and time label to the SEEK_POSITION extra,
                // default 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track. Example: "Song" arriving while
                // stopped and the title shows "Intro" gives "".
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";

                }
                setTrackTitle(text);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title. A broadcast without one is ignored.
                String errorText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }

            }
        }
    }


    /**
     * Builds "title (album, artist, year)" from the fields that are present, then appends the uri
     * for shareable items, and wraps the result in the listening_to string. Example: title "Intro"
     * with artist "Band" only gives "Intro (Band)".
     */
    private String describeTrack(AudioItem audioItem)
    {
        String format = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                // Add text description
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    // The parentheses list album, then artist, then year, joined with ", ".
                    // Example: album "LP" and artist "Band" give "(LP, Band)".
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
                        title += " ";
                    title += audioItem.uri;
                }
                format = title;
            }
            else
            {
                // Without a title, the uri alone is used. With no uri either, an empty string goes
                // into listening_to.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    format = audioItem.uri;
                }
            }
        }
        String description = getString(R.string.listening_to, format);

        return description;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results: it adopts loaded or expanded playlists, falls back
     * to expanding when nothing was loaded, and stops the refresh animation on completion or an
     * expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced. It is true when the service has no
                // playlist or its playlist matches the one being replaced, so the service is only
                // switched over when it was following this screen.
                boolean restartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319035_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The new playlist takes the current stored modes, so loading never resets the
                    // user's shuffle or repeat choice.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager right after it is
                    // adopted.
                    savePlaylist();


                    if (restartPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();
                    // If the service is paused on this playlist, the time label starts blinking
                    // again.
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, without the save, because the expand
                // request already asks the manager to save. The animation stops even when no
                // playlist came back.
                boolean restartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319035_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());


                    if (restartPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, and valueOf throws on any
                // other value. Only ERROR_EXPANDING stops the refresh animation.
                String playlistStatus = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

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


    /* analytics event name */
    private static String getEventName()
    {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * 50 identifies the write-settings screen in onActivityResult. Codes 1 to 3 go to
     * requestPermissions and equal the context-menu groups for ringtone, notification and alarm.
     */
    private static final int REQUEST_SAVING_PERMISSION = 50;
    private static final int READ_RINGTONE_PERMISSION = 1;
    private static final int READ_NOTIFICATION_PERMISSION = 2;
    private static final int READ_ALARM_PERMISSION = 3;


    /**
     * Stores the pending request, then asks for storage permission if it is missing, showing a
     * rationale dialog first when Android advises one. When the permission is already held, it
     * maps the group to a sound type and sets the sound at once. Example: group 3 at position 5
     * calls setAsSound(5, 4).
     */
    private void saveWithPermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingRequestType = position;

        // When the permission is requested, the group number is the request code, so
        // onRequestPermissionsResult can tell which sound type was wanted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; request the permission if they agree
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // the button is tapped.
                                        ActivityCompat.requestPermissions(Audio319035.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No permission to save
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the rationale drops the pending request, as the
                                // negative button does.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {

            // Group numbers 1 to 3 map to sound types 1, 2 and 4. Any other group does nothing.
            switch (type)
            {
                case READ_RINGTONE_PERMISSION:
                    setAsSound(pendingRequestType, RINGTONE_TYPE);
                    break;

                case READ_NOTIFICATION_PERMISSION:
                    setAsSound(pendingRequestType, NOTIFICATION_SOUND_TYPE);
                    break;

                case READ_ALARM_PERMISSION:
                    setAsSound(pendingRequestType, ALARM_SOUND_TYPE);
                    break;

                default:
                    break;

            }

            // Request was previously granted
            pendingRequestCode = -1;
            // The pending request is cleared after a save that needed no permission prompt.
            pendingRequestType = -1;
        }
    }


    /**
     * Asks the playlist manager to load the saved playlist file. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long cutoffAgeMs)
    {

        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.action.LOAD",
                null,
                this,
                Audio319035_PlaylistManager.class);

        // The same file name is used by savePlaylist and expandPlaylist, so all three requests act
        // on one file.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319035_playlist.json");

        // Passed as a long under MAX_AGE_MILLISECS. The callers use 0 or one day.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffAgeMs);

        startService(intent);

    }


    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest text.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);

        }
    }

    /**
     * The label is looked up on first use and kept, and calls made before it exists do nothing.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }


    /**
     * Fills the fields onPrepareDialog displays. Real metadata appends the stream's song title and
     * builds the shoutcast block. Anything else, including the identical empty() instance, gives
     * the plain title and no block. Artist, album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem audioItem,
                                TrackMetadata trackMetadata)
    {
        // The empty() check compares by reference, so only that exact instance counts as no
        // metadata.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
        {
            String lineFeed = System.getProperty("line.separator");
            String extraNewLine = lineFeed + lineFeed;

            // Append the stream's metadata title to the track title
            trackInfoTitle = audioItem.title;
            // The song title goes after a blank line. Example: title "Radio" and song "Tune" give
            // "Radio", two line separators, then "Tune".
            if (trackMetadata.getSongTitle().length() > 0)
                trackInfoTitle = trackInfoTitle + extraNewLine + trackMetadata.getSongTitle();

            // Pickup shoutcast metadata that we can display
            trackInfoShoutcast =
                    getString(trackMetadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineFeed +

                            getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineFeed +

                            getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineFeed +

                            getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineFeed +

                            getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Description comes from the item in both branches.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the lookup state at once, then does the dialog work on the UI handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
    {
        trackInfoTask = null;
        getTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    applyTrackInfo(audioItem, trackMetadata);

                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Moves the playlist to the chosen index and, when the adapter has an item there and the
     * service exists, hands the service the playlist and sends a play intent for that index.
     */
    private void playTrack(int audioIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(audioIndex);
        }

        // The item is read from the adapter at the same index, so a missing adapter or an
        // out-of-range row sends nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(audioIndex) : null;
        if (audioItem != null && audioService != null)
        {
            // Start the service if it's not already running
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", audioIndex);

            this.startService(intent);

            // Clearing the title view makes the next refreshControls read the now-playing text
            // from the service.
            trackTitleView = null;

            // If the connection was lost, the play intent is also used to bind again. Otherwise
            // the controls refresh now.
            if (!serviceBound)
            {
                // Connect to the existing service, or start a new one
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    /**
     * SHUFFLE tints the button with the active colour and keeps its current icon. Every other mode
     * sets the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Adjust shuffle indicator
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color = inactiveColor;
            Drawable icon = null;
            switch (mode)
            {
                // SRC_IN at the end paints the chosen colour over the icon's shape.
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    color = inactiveColor;
                    break;
            }

            if (icon != null)
                shuffle.setImageDrawable(icon);

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both playlists, updates the indicator, and stores the mode name under
     * "PLAYLIST_MODE", where getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String popupMessage)
    {
        // Set the shuffle mode for the current playlist and the audio service's playlist
        if (playlist != null)
        {
            // Choosing SHUFFLE reorders the local playlist each time it is applied.
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when its order differs from ours, or when we
            // have none. A shared or already shuffled matching order is not shuffled a second
            // time.
            if (audioServicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
            {
                audioServicePlaylist.shuffle();
            }
        }

        // Update visuals
        updateShuffleIndicator(mode);

        // Update shared preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored, so it must stay a valid ShuffleMode name for valueOf in
                // getShuffleMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (popupMessage != null && popupMessage.length() > 0)
            showToast(popupMessage);
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active tint, with the repeat and repeat-one icons. OFF and
     * any other mode show the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Adjust repeat indicator
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            Drawable icon = null;
            int color = inactiveColor;
            // The SRC_IN call at the end of this method sets the tint the icon is left with.
            switch (mode)
            {
                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = activeColor;
                    break;

                case OFF:
                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = inactiveColor;
                    break;
            }

            if (icon != null)
                repeat.setImageDrawable(icon);
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, then the local playlist, the indicator and the stored
     * "REPEAT_MODE" value, the same way as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String popupMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Set the repeat mode for the current playlist
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Update visuals
        updateRepeatIndicator(mode);

        // Save preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name, which getRepeatMode turns back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (popupMessage != null && popupMessage.length() > 0)
            showToast(popupMessage);
    }


    /**
     * Asks the playlist manager to save the playlist to the shared file. The result comes back as
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {

        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.action.SAVE",
                null,
                this,
                Audio319035_PlaylistManager.class);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319035_playlist.json");

        // The playlist goes over through the manager's static slot, set before startService. The
        // intent itself carries only the file name.
        Audio319035_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }

    /**
     * Records the pending request and explains why write-settings access is needed. Accepting
     * opens the system screen for this package, and its result comes back to onActivityResult as
     * REQUEST_SAVING_PERMISSION.
     */
    private void requestSettingsPermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingRequestType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the settings page
                        // for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, REQUEST_SAVING_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });

    }

    /**
     * Gives the service a newly loaded playlist while keeping its current track. A different
     * playlist already in the service that does not match is left untouched and the method returns
     * early.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {

        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.prepare();

                // Only a different object needs reconciling. The same instance already carries the
                // right index.
                if (audioServicePlaylist != newPlaylist)
                {
                    // Keep the service's playlist unless it matches the new one
                    if (!audioServicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is reused when its item at that index is the one the
                    // service is playing. Otherwise the service's current item is looked up in the
                    // new playlist by identity, then by uri. No current item leaves -1.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        // Get current audio item from service
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Select the track that is currently playing
                    if (newPlaylist.isValidIndex(index))
                    {
                        // An index is applied only when it is valid for the new playlist, so -1
                        // keeps the new playlist's own selection.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }


            // Reached both after reconciling and when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The same click listener serves both buttons. Callers tell them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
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
     * Empty or null text shows nothing. Otherwise the single cached toast gets the text and is
     * shown again.
     */
    private void showToast(String popupText)
    {
        if (popupText != null && popupText.length() > 0)
        {
            // Reuse the existing toast if one exists
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(popupText);

                toast.show();
            }
        }
    }

    /**
     * Write-settings access needs an explicit grant only from Android 6.0 (API 23). Earlier
     * versions always count as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean status;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            status = Settings.System.canWrite(this);
        else
            status = true;

        return status;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
     * means no phone.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Chooses the active colour, -1 meaning the toolbar theme's primary colour, derives the
     * inactive colour from it, and tints every control. Transport buttons, title and times use the
     * active colour; the shuffle and repeat indicators start with the inactive one.
     */
    private void applyToolbarColor(int seedColor)
    {
        // If the theme attribute does not resolve, activeColor keeps its previous value.
        if (seedColor == -1)
        {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
            }
        }
        else
        {
            activeColor = seedColor;
        }
        // Without a toolbar theme, the inactive colour equals the active one.
        inactiveColor = activeColor;
        // Blend the inactive color with the toolbar theme
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), activeColor);
        }

        // Adjust play button color
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator later set the tint that matches each mode.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

    }


    /**
     * Checks that external storage is mounted, that the position is valid, that the track is not a
     * live stream and that a ringtone has telephony. It then asks SetRingtoneService to fetch the
     * track and set it as the given sound type. Each failed check shows a toast instead.
     */
    private void setAsSound(int position, int type)
    {
        final String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState))
        {
            int ringtonePosition = position;

            if (playlist != null)
            {
                // An invalid position yields null and the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(ringtonePosition) ?
                        playlist.getItem(ringtonePosition) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RINGTONE_TYPE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Download the sound and set its type
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the numeric type 1, 2
                        // or 4.
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type)
    {
        int typeResID = R.string.ringtone;

        switch (type)
        {
            case RINGTONE_TYPE:
                typeResID = R.string.ringtone;
                break;

            case NOTIFICATION_SOUND_TYPE:
                typeResID = R.string.notification_sound;
                break;

            case ALARM_SOUND_TYPE:
                typeResID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResID);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, and starts the refresh animation. The result comes back as PLAYLIST_EXPANDED or
     * an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {

        // Launch asynchronous task to expand playlist
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio319035_PlaylistManager.class);

        // A skeleton playlist with this screen's id, stored modes and class name goes through the
        // manager's static slot before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio319035/playlist_800052_703316_319035";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio319035_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319035_track_files);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319035_track_titles);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319035_track_descriptions);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319035_track_types);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319035_playlist.json");

        // With this flag set, the receiver's expanded branch does not save again.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as listener, and otherwise only swaps in
     * the current playlist. It then scrolls to the saved row and starts playback if a start is
     * pending.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319035);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Read shared prefs and set list index appropriately
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // "listIndex" lives in the activity's own preferences, not in the shared audio preferences
        // file, and defaults to row 0.
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // A pending start plays the first track when the service is stopped, or paused on a
        // different playlist. The pending flag is cleared either way.
        if (startPlaybackPending && playlist != null && audioService != null)
        {
            boolean matches = playlist.matches(audioService.getPlaylist());

            // Starting now?
            if (audioService.isStopped() || (audioService.isPaused() && !matches))
            {
                // the first item in the playlist
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }


    /**
     * Shuffle and repeat modes are stored in this named preferences file.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, default OFF. The playlist, service or OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Load shared preferences
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
        {
            String repeatModeLabel = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException on a name that is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeLabel);
        }

        // See if a repeat mode has been previously selected
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" and
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Load shared preferences
        SharedPreferences prefs = getAudioPreferences();

        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            String shuffleModeLabel = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeLabel);
        }

        // See if a shuffle mode has been previously selected
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the list scroll row, the playlist's playback state and its current index in the
     * activity's preferences. Nothing is saved before the layout manager exists.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and it is stored as 0.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playbackState.name());

                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());

                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service and playlist both exist and our playlist matches the one the
     * service holds.
     */
    private boolean isPlaybackActive()
    {
        // Is the audio service playing this playlist?
        return !((audioService == null || playlist == null || (audioService != null && !playlist.matches(audioService.getPlaylist()))));
    }


    /**
     * Rebuilds the playback controls from the service. It re-finds the seek bar, enables it only
     * while the service plays this playlist, and copies the duration, position, times and
     * play/pause state. Otherwise the bar is disabled.
     */
    private void refreshControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaybackActive())
            {
                seekBar.setEnabled(true);

                // Duration and position are read only once the service is prepared. Before that
                // the bar sits at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playingAt = audioService.getPosition();
                    String playingAtMMSS;
                    if (playingAt != -1)
                    {
                        seekBar.setProgress(playingAt);
                        playingAtMMSS = TimeFormatter.format(playingAt);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        playingAtMMSS = "0:00";
                    }
                    setCurrentTime(playingAtMMSS);

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    String totalTimeMMSS = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";

                    setTotalTime(totalTimeMMSS);

                    // The progress chain starts one second from now and keeps itself going while
                    // playback lasts.
                    if (audioService.isPlaying())
                    {
                        // If currently playing then update the seek bar after 1 seconds
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Process seek bar touches
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is playing. The time
                        // label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackActive())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
        }
    }

    /**
     * Shows either the play or the pause button
     *
     * @param playerIsRunning true if the player is running
     */
    private void updatePlayPauseButtons(boolean playerIsRunning)
    {
        // The pause button shows only while the player runs this playlist. Otherwise play shows,
        // so exactly one of the two is visible.
        boolean active = playerIsRunning && isPlaybackActive();

        // Show pause/hide play
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Pause button visible only if playing audio
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the bar and time label to zero when playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (Blinker != null)
            Blinker.start();
    }

    /**
     * Stopping only happens once the time label exists. The label is then forced visible so it is
     * not left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (Blinker != null && currentTimeView != null)
        {
            Blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            // Start animating once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request.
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
     * True for any non-null uri other than lastBadHtml. Example: with lastBadHtml null, every
     * non-null uri is new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }
}
