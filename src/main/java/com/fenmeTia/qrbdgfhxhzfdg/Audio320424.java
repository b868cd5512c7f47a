/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService through intents while mirroring its state from
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by Audio320424_PlaylistManager, which answers by broadcast and hands the
 * result over through its static current playlist. Each received playlist is synchronized into the
 * audio service so both sides point at the same current track. onStart binds the player and cache
 * services and registers three receivers, and onStop undoes all of it. Connecting to the cache
 * service starts CacheSyncTask, which reconciles cache entries with the playlist and the player.
 * Shuffle and repeat modes live in a named preferences file, and the list scroll position lives in
 * the activity's own preferences.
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
 * Implements the click listener for the control buttons and both adapter callbacks, so row taps
 * and long-press menus come back here with the row position.
 */
public class Audio320424 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private static boolean sFirstLaunch = true;
    /**
     * Ringtone target waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * same number doubles as the permission request code, which is how onRequestPermissionsResult
     * maps it back.
     */
    private int pendingMediaType = -1;
    /**
     * Playlist position for the pending ringtone request, or -1; it is always set and cleared
     * together with pendingMediaType.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Default tints for the control icons and text; applyThemeColors replaces both from the
     * toolbar theme or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set just
     * before bindService. Together they stop onStart from binding twice before the connection
     * callback arrives, and they let onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These four flags gate both adding the matching context menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * App-name string resource id used as fallback share text; -1 until onCreate resolves it.
     */
    int shareAppId = -1;
    /**
     * Phase of the paused-time blink: the blinker runnable applies it and then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 when no default display is available.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background reconcile started each time the cache service connects; cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask syncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the return value of bindService, so a failed bind is never unbound in onStop.
     */
    private boolean cacheBound = false;
    private TrackInfoTask cacheLoadTask;
    private MenuItem refreshMenuItem;

    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, carried across recreation through the saved
     * state.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is saved as a parcelable so that a recreated activity
     * shows dialog 3 again and restarts the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Compared against a track uri by isNewErrorPage to decide whether a live stream's metadata is
     * fetched again; saved under "LastBad7Html".
     */
    volatile String lastErrorPage;
    /**
     * True when the track arrays must be expanded through the playlist manager instead of being
     * read directly.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected starts playback at index 0 once both the
     * playlist and the service exist.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner should start as soon as onCreateOptionsMenu has created the
     * refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives
     * recreation.
     */
    private String statusText;

    /**
     * Shared across all instances; isParentReachable asks it whether a parent activity can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320424_activity_title);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and the list, restores dialog and menu state from a saved bundle,
        // then obtains the playlist either synchronously or through the playlist manager.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320424_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout instead
            // of taking the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Set up buttons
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
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Setting this true signals that the content of the list does not affect the RecyclerView size, so
        // the RecyclerView doesn't need to re-measure itself.  This improves performance.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 sentinel marks it as not yet resolved.
        if (shareAppId == -1)
        {
            shareAppId = ResourceUtils.getAppNameResId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restores the track info dialog state; showTrackInfo also turns true when an info
            // fetch was still running.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastErrorPage = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means the progress dialog was showing, so the dialog text will
            // be produced again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the previous title text back before the service reconnects and sends fresh
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated activity never inherits a pending autoplay.
        refreshPending = false;

        // When the manager is idle, this activity starts the work itself; otherwise the result
        // will arrive by broadcast to the receiver registered in onStart.
        if (! Audio320424_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320424_track_types, R.array.Audio320424_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Maximum playlist file age: 0 forces a fresh load while track info is shown or
                // being fetched, otherwise 86400000 ms, which is 24 hours.
                long maxAgeMilliseconds = (showingTrackInfo || showTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Static playlist: built from four parallel resource arrays in the order files,
                // titles, descriptions, types, with the stored shuffle and repeat modes applied
                // before build().
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320424/playlist_800052_703316_320424";
                expander = expander.fromResources(
                        this,
                        R.array.Audio320424_track_files,
                        R.array.Audio320424_track_titles,
                        R.array.Audio320424_track_descriptions,
                        R.array.Audio320424_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                String className = getClass().getName();
                expander.className = className;
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // The manager is already busy. On a fresh start the expandable flag is computed here;
            // after recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio320424_track_types, R.array.Audio320424_track_files);
            }

            // Shows the refresh spinner while an expansion started earlier is still running.
            if (Audio320424_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }
        // Lets the hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart()
    {
        // On returning to this screen an expandable playlist is refreshed: re-expanded if its last
        // status was EXPANDED, or reloaded when the saved file is older than 24 hours.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio320424_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load playlist if it is more than 24 hours out of date.
                long minAgeMilliseconds = 86400000L;
                loadPlaylist(minAgeMilliseconds);
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent playlistManagerIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.action.LOAD", null, this, Audio320424_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320424_playlist.json");
        playlistManagerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistManagerIntent);
    }

    private void expandPlaylist()
    {
        Intent playlistManagerIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320424_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320424/playlist_800052_703316_320424";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        String className = getClass().getName();
        expander.className = className;
        // Must run before startService, because the service works from this current playlist and
        // the resource ids in the extras.
        Audio320424_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320424_track_files);
        playlistManagerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320424_track_titles);
        playlistManagerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320424_track_descriptions);
        playlistManagerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320424_track_types);
        playlistManagerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320424_playlist.json");
        playlistManagerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        // Starts the spinner now, or defers it until the menu exists.
        updateRefreshMenu();
    }

    private void updateRefreshMenu()
    {
        boolean updatePending = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            updatePending = false;
        }
        startProgressWhenReady = updatePending;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // Specify an adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist , R.layout.audio_list_row_audio320424);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Read position in list
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // Defaults to row 0 when no position was ever saved.
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (refreshPending && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // A service paused on this same playlist is left alone, so its position is not lost.
            if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
            {
                // Start playing at the beginning
                playTrackAt(0);
            }
            // Cleared only when both the playlist and the service existed; otherwise the autoplay
            // stays pending for onServiceConnected.
            refreshPending = false;
        }
    }

    private SharedPreferences getSettings()
    {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the task itself reaches the activity through the
         * outer instance.
         */
        Audio320424 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Fields are read once into locals, so a service disconnecting mid-loop does not swap
            // the objects being used.
            Playlist playlist = Audio320424.this.playlist;
            AudioCacheService cache = audioCacheService;
            AudioService player = audioService;
            boolean changed = false;

            // Runs on a worker thread and reads the activity's fields once. The loops check
            // isCancelled on each item, so cancel from onStop ends them early.
            if (playlist != null && cache != null)
            {
                boolean isPlaylistActive;
                boolean reduceDiskUsageToMinimum;
                boolean autoCache;

                reduceDiskUsageToMinimum = NetworkUtils.isCacheAvailable();
                autoCache = NetworkUtils.isDownloadAllowed();

                if (player != null)
                {
                    isPlaylistActive = playlist.matches(player.getPlaylist());
                    // When the player runs another playlist, the empty item makes isCurrentMedia
                    // false for every row.
                    AudioItem currentItem = isPlaylistActive ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String filePath = item.uri;
                            boolean isCurrentMedia = item.matches(currentItem);
                            if (cache.containsItem(filePath))
                            {
                                CacheItem cacheItem = cache.getItem(filePath);

                                // A saved entry keeps its flag while its file exists or the cache
                                // is unavailable. With the cache available and the file gone, the
                                // flag is cleared.
                                boolean removeSaving = cacheItem.saved && reduceDiskUsageToMinimum && ! isSavedFilePresent(filePath);
                                if (removeSaving)
                                {
                                    cache.setSaved(filePath, false);
                                    changed = true;
                                }
                                // Queued entries start downloading when downloads are allowed.
                                // Playing or streaming entries that are no longer the player's
                                // current item are marked STOPPED, so rows do not keep stale play
                                // states.
                                CacheItem.CacheState state = cacheItem.state;
                                boolean stop = false;
                                if (autoCache && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Queue up download of saveable tracks
                                    //
                                    if (item.isCacheable() && ! item.type.isLiveStream())
                                    {
                                        // Uses the same flags as the plain download action in the
                                        // context menu.
                                        cache.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (! isPlaylistActive || ! isCurrentMedia)
                                    {
                                        stop = true;
                                    }
                                }
                                if (stop)
                                {
                                    cache.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isPlaylistActive && isCurrentMedia)
                            {
                                CacheItem.CacheState state;
                                if (player.isPlaying())
                                {
                                    state = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (player.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                cache.setStatus(filePath, state);
                                changed = true;
                            }
                        }
                    }
                }
                else // no audio service
                {
                    // Without a player only the saved-flag cleanup applies, because no play state
                    // can be judged.
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String filePath = item.uri;
                            if (cache.containsItem(filePath))
                            {
                                CacheItem cacheItem = cache.getItem(filePath);
                                boolean removeSaving = cacheItem.saved && reduceDiskUsageToMinimum && ! isSavedFilePresent(filePath);
                                if (removeSaving)
                                {
                                    cache.setSaved(filePath, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                // Cache service is not bound.
                AudioCacheService service = audioCacheService;
            }

            // Boxed because AsyncTask is used raw, and onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changedResult = (Boolean)result;
            // A task cancelled in onStop never touches the views.
            if (isCancelled())
            {
                return;
            }

            boolean changed = changedResult;
            if (changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    private boolean isSavedFilePresent(String filePath)
    {
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getPath(filePath)).exists();
    }

    // Broadcast Receivers
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlaylistActive())
            {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
            {
                String stateLabel = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // The state label must be one of the PlaybackState constant names, because valueOf
                // rejects anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateLabel);
                switch (state)
                {
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHandler != null && currentTimeText != null)
                        {
                            blinkHandler.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            // Only clear the text if it's not "(No track)"
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeText != null)
                        {
                            blinkHandler.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkHandler != null && currentTimeText != null)
                        {
                            blinkHandler.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only while the seek bar is cached, and the position
                // is in the same units as the maximum taken from getDuration.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text is changing from status message to track name or vice-versa.
                // Update status text display.
                //
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by the no-track string, which the Stopped branches treat
                // as the one text they keep.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else 
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped)
                        {
                            // While stopped, blank the title unless it shows "(No track)"
                            if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            {
                                // Keep the text as it is
                            }
                            else
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // Error text takes the title slot and is saved like any other status text; a null
                // message is ignored.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }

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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Apply the saved repeat and shuffle modes to the new playlist.
                //
                boolean servicePlaylistIsSame;

                if (audioService != null)
                {
                    servicePlaylistIsSame = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                else
                {
                    servicePlaylistIsSame = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands its result over through static state rather than through the
                // intent.
                Playlist playlistManagerPlaylist = Audio320424_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerPlaylist != null)
                {
                    playlist = playlistManagerPlaylist;
                    // Stored user modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first copies the current track index into the new instance before
                    // the list is drawn from it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the playlist back with the modes just applied.
                    savePlaylist();

                    if (servicePlaylistIsSame)
                    {
                        // Service was using the same playlist; hand it the new instance.
                        //
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service already paused on this playlist gets the blinking time again,
                    // since no state broadcast will follow.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is built from the track arrays instead.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Apply the saved repeat and shuffle modes to the new playlist.
                //
                boolean servicePlaylistIsSame;

                if (audioService != null)
                {
                    servicePlaylistIsSame = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                else
                {
                    servicePlaylistIsSame = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist playlistManagerPlaylist = Audio320424_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerPlaylist != null)
                {
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (servicePlaylistIsSame)
                    {
                        // Service was using the same playlist; hand it the new instance.
                        //
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status;
                // The status names a PlaylistStatus constant; only ERROR_EXPANDING has visible
                // work to undo, namely the spinner.
                String statusString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                if (currentPlaylist != newPlaylist)
                {
                    if (! currentPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // If the service is playing from the same new playlist with a different object
                    // instance, set the new playlist's index to the current playing track.
                    //
                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the old instance has index 3 but the service's current item is not
                    // item 3. The item is then looked up in the new list by equality, then by uri;
                    // if neither finds it, index ends as -1.
                    if (index == -1 || ! AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Also runs when both are the same object, keeping the playlist's copy of the
                // state current.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Load service's playlist.
            audioService.setPlaylist(newPlaylist);
            // Reached too when the service had no playlist at all.
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBindRequested)
        {
            serviceBindRequested = true;
            // The START action with PLAYER_TYPE 0 is delivered to the service only as the bind
            // intent.
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered at most once per start; onStop nulls them so the next start
        // registers fresh ones.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Audio320424_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With the title view uncached, the next updateSeekBar fills the title from the service.
        trackTitleText = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinkHandler.stop();

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when its view reference was
                    // dropped, as after onStop or playTrackAt.
                    if (trackTitleText == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String positionText;
                    int position = audioService.getPosition();
                    // A position of -1 marks it as unknown and shows as zero; a duration of -1
                    // likewise shows as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    String durationText;
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        durationText = TimeFormatter.format(duration);
                    }
                    else
                    {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying())
                    {
                        // progressRunnable reposts itself every 1000 ms for as long as the service
                        // reports playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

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
                        // Only user drags seek; progress set from code also fires this callback,
                        // with fromUser false.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                            {
                                // With another playlist active only the elapsed text follows the
                                // drag.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
			if (playing)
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
			if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isNewErrorPage(String pageText)
    {
        boolean result = pageText != null && ! pageText.equals(lastErrorPage);
        return result;
    }

    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                String positionText;
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    // An unknown position shows 0:00 as the elapsed text.
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is treated alike: this screen's playlist
                // becomes the service's.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // The activity adopts the service's instance rather than replacing it,
                        // which keeps the playing index intact.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A deferred autoplay runs now that both the playlist and the service exist.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.queueFile("Audio320424_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio320424.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    private void playTrackAt(int position)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view lets updateSeekBar fill in the new track's title.
            trackTitleText = null;
            if (! serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } 
            else 
            {
                updateSeekBar();
            }
        }
    }

    void onMetadataLoaded(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (this.handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastText;
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "A" and song title "B" give "A", a blank line, then
                        // "B"; an empty song title leaves just "A".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

                        // A nonzero online value selects the online text. Listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Blanked so onPrepareDialog hides those sections for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view rather than skipping
                    // it.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Each tick applies blinkVisible to the elapsed time and flips it. Starting from false, the
     * first tick hides the time and the next shows it.
     */
    private Blinker blinkHandler = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //
    // Overrides
    //
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        String eventName = getAnalyticsEventName();

        String contentTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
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
            // Ringtone setting is offered only on devices with a phone radio.
            if (ringtoneAllowed && isCellularPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries need a cacheable, non-live item and a bound cache service. The
            // entry's state picks exactly one of cancel, delete or download.
            if (item != null && item.isCacheable() && ! item.type.isLiveStream() && cacheBound && audioCacheService != null)
            {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingMediaType != -1 && pendingItemIndex != -1)
                {
                    applyToRingtoneType(pendingMediaType, pendingItemIndex);
                }
            }
            else
            {
                pendingMediaType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingMediaType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a loaded playlist; without one the item goes to the base
                // class.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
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
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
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
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.refresh:
            {
                // Saves the scroll position before expansion replaces the list.
                savePlaylistState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();

                String contentTitle = getActivityTitleForAnalytics();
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
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share:
            {
                // Share text comes from the prepared service's now-playing text plus the item uri
                // when shareable. Otherwise the playlist's current item goes through
                // describeTrack, and as a last fallback the app name is used.
                String trackInfo = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                    {
                        trackInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (trackInfo.length() > 0)
                        {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackInfo = describeTrack(currentItem);
                }

                String shareText = trackInfo;
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareAppId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        if (! handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    private String describeTrack(AudioItem item)
    {
        int hasAlbum;
        int hasArtist;
        int hasYear;
        String description = "";

        if (item != null)
        {
            String value;
            String title = item.title;
            // Without a title the uri stands in, and album, artist and year are not used.
            if (title == null || title.length() <= 0)
            {
                value = item.uri;
                if (value == null || value.length() <= 0)
                {
                    value = "";
                }
                return getString(R.string.listening_to, value);
            }

            String albumTitle = item.album;
            String artist = item.artist;
            String year = item.year;

            hasAlbum = albumTitle != null && albumTitle.length() > 0 ? 1 : 0;
            hasArtist = artist != null && artist.length() > 0 ? 1 : 0;
            hasYear = year != null && year.length() > 0 ? 1 : 0;

            // The parentheses are added only when at least one of album, artist or year is
            // present; the parts are joined by ", ".
            if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0)
            {
                value = title + " (";
                if (hasAlbum != 0)
                {
                    value = value + albumTitle;
                    if (hasArtist != 0)
                    {
                        value = value + ", " + artist;
                    }
                    if (hasYear != 0)
                    {
                        value = value + ", " + year;
                    }
                }
                else if (hasArtist != 0)
                {
                    value = value + artist;
                    if (hasYear != 0)
                    {
                        value = value + ", " + year;
                    }
                }
                else if (hasYear != 0)
                {
                    value = value + year;
                }

                value = value + ")";
                title = value;
            }
            if (item.isShareable())
            {
                description = title;
                if (description.length() > 0)
                {
                    description += " ";
                }
                description += item.uri;
            }
            else
            {
                description = title;
            }
        }
        else
        {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean equal = playlist != null ? audioServicePlaylist.hasSameOrder(playlist) : false;
                if (! equal)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSettings();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                String value = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", value);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSettings();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi)
    {
        int itemId = mi.getItemId();
        if (itemId != -1)
        {
            int id = mi.getGroupId();
            switch (id)
            {
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            applyToRingtoneType(1, itemId);
                        }
                        else
                        {
                            showWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            applyToRingtoneType(2, itemId);
                        }
                        else
                        {
                            showWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            applyToRingtoneType(3, itemId);
                        }
                        else
                        {
                            showWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null)
                            {
                                String trackInfo = describeTrack(item);

                                String shareText = trackInfo;
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareAppId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && ! item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && ! item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String eventName = getAnalyticsEventName();
                            String contentTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    playTrackAt(itemId);

                    String eventName = getAnalyticsEventName();
                    String contentTitle = getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean servicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistIsSame)
                        {
                            if (playlist.isCurrentIndex(itemId))
                            {
                                 audioService.startIndex = 0;
                                 audioService.setAutoPlay(false);

                                 Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                 startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean servicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistIsSame)
                        {
                            if (playlist.isCurrentIndex(itemId))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            reset = true;
                        }
                        if (reset)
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
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(mi);
            }
            return true;
        }
        
        return super.onContextItemSelected(mi);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner start requested while refreshMenuItem was still null.
            if (startProgressWhenReady)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu submenu = shuffleModeMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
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
                return builder.create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes dialog 3,
                        // so it is built afresh next time.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty or missing title shows the no-title text instead of a blank line.
                    titleTextView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTitleTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    if (artistTitleTextView != null)
                    {
                        artistTitleTextView.setText(trackInfoArtist);
                        artistTitleTextView.setVisibility(View.VISIBLE);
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
                    if (artistTitleTextView != null)
                    {
                        artistTitleTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastTitleTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    if (shoutcastTitleTextView != null)
                    {
                        shoutcastTitleTextView.setText(trackInfoShoutcast);
                        shoutcastTitleTextView.setVisibility(View.VISIBLE);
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
                    if (shoutcastTitleTextView != null)
                    {
                        shoutcastTitleTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll location
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's layout pass gives the
                            // view its height.
                            scrollView.post(new Runnable()
                            {
                                @Override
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
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                // Live streams get a stream metadata fetch only when isNewErrorPage reports the
                // uri as new; otherwise an empty result is delivered at once.
                if (item.type.isLiveStream())
                {
                    if (isNewErrorPage(item.uri))
                    {
                        pendingItem = item;
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio320424MetadataListener(this, item));
                        metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        onMetadataLoaded(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Non-live items are read as assets when item.isAsset(), otherwise from the
                    // uri. Both report to the same track info listener.
                    pendingItem = item;
                    final TrackInfoListener listener = new Audio320424TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;
                        try
                        {
                            String assetFileName = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" open the asset
                            // "tracks/a.mp3"; an empty or missing folder uses the uri as it is.
                            if (folderPath != null && ! "".equals(folderPath))
                            {
                                assetFileName = folderPath + "/" + assetFileName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened the fetch state is cleared and a
                            // task is posted that shows the info without metadata.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (this.handler != null)
                            {
                                handler.post(new Audio320424ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // No pending item, as after a restore without one, posts the error task instead of
                // fetching.
                if (this.handler != null)
                {
                    handler.post(new Audio320424TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                // Get swatch color
                Context themeRes = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryColor(themeRes);
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;

        // Contrasting color - algorithmic
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
            this.secondaryColor = secondaryColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.primaryColor);
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }        
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSettings();
        if (settings != null)
        {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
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

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSettings();
        if (settings != null)
        {
            String shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleText == null)
        {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(text);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent only when no playlist exists; otherwise the playlist's own
                // current index is sent as it stands.
                int index = 0;
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getAnalyticsEventName();

                String contentTitle = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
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
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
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
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void applyToRingtoneType(final int mediaType, final int itemIndex)
    {
        pendingMediaType = mediaType;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio320424.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingMediaType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingMediaType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmClickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, mediaType);
            }
        }
        else
        {
            // Maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types, then
            // clears the pending request.
            switch (mediaType)
            {
                case 1:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingMediaType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showWriteSettingsPermission(final int mediaType, final int itemIndex)
    {
        pendingMediaType = mediaType;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingMediaType = -1;
                pendingItemIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, confirmClickListener, cancelListener);
    }

    private void setRingtoneFor(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            Playlist mediaPlaylist = playlist;
            if (mediaPlaylist != null)
            {
                AudioItem item = mediaPlaylist.isValidIndex(index) ? mediaPlaylist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeLabel = getTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (! isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", mediaPlaylist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            String typeLabel = getTypeLabel(type);
            String message;
            message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type)
    {
        int messageId;
        String typeLabel;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        typeLabel = getString(messageId);
        return typeLabel;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog confirmDialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), confirmClickListener)
                .setNegativeButton(getString(android.R.string.cancel), confirmClickListener)
                .setOnCancelListener(cancelListener);
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    private boolean isCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.action.SAVE", null, Audio320424.this, Audio320424_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320424_playlist.json");
        Audio320424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            // The same file refreshList reads with getPreferences(MODE_PRIVATE).
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // and commit it
                    editor.commit();
                }
            }
        }
    }
}
