/*
 * Runs a screen that shows one audio playlist with playback controls. The list is either built at
 * once from resource arrays or, when expandable, loaded from and saved to a json file through
 * Audio320413_PlaylistManager, whose results come back as broadcasts. Playback runs in a bound
 * AudioService: controls and menu entries send it intents, and its state comes back through
 * AudioServiceReceiver broadcasts and a one-second progress poll. A bound AudioCacheService tracks
 * per-track download state, and a CacheSyncTask keeps that state in step with the player. onStart
 * binds the services and registers the receivers, and onStop reverses all of it. Repeat and
 * shuffle modes live in shared preferences and are copied into both the playlist and the service.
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
import java.util.HashMap;

/**
 * The activity handles clicks on its own control buttons and also serves as the adapter's
 * item-click and context-menu listener, so PlaylistAdapter calls onItemClick and
 * onCreateContextMenu with a row position.
 */
public class Audio320413 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstLaunch = true;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // AudioCacheServiceReceiver

    /**
     * Background pass that brings AudioCacheService entries in line with the playlist and the
     * player. cacheConnection creates and starts a new one each time the cache service connects,
     * because an AsyncTask can run only once, and onStop cancels it. The activity field must be
     * set before execute, since doInBackground reads it without checking for null.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity. cacheConnection assigns it right after construction and before execute.
         */
        Audio320413 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            // Becomes true whenever an entry's saved flag or state changes, so onPostExecute
            // redraws the list only when there is something new to show.
            boolean updateCacheUi = false;
            // The three fields are read into locals once, so the whole pass works on one set of
            // references even if the activity replaces a field during the pass.
            Playlist playlistSnapshot = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            if (playlistSnapshot != null && cache != null) {
                // Network policy is read once for the pass instead of once per track.
                boolean cacheAllowed = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                int position;
                AudioItem track;
                AudioItem currentTrack;
                String trackUrl;
                boolean isCurrentTrack;
                int positionCount;
                // With a bound player the pass also updates per-track playing states. Without one,
                // only saved flags are checked, in the else branch below.
                if (player != null) {
                    // Current-track handling applies only while the service plays this same
                    // playlist. Otherwise the comparison item is AudioItem.empty(), and the stop
                    // rule below is applied to every row that is still marked playing or
                    // streaming.
                    boolean isPlayingThisPlaylist = playlistSnapshot.matches(player.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentTrack = player.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    positionCount = playlistSnapshot.size();
                    // isCancelled is checked before each track, so onStop's cancel(true) ends the
                    // pass between tracks.
                    for (position = 0; position < positionCount && !isCancelled(); position++) {
                        track = playlistSnapshot.getItem(position);
                        // Null entries in the playlist are skipped without touching the cache.
                        if (track == null) { continue; }
                        trackUrl = track.uri;
                        isCurrentTrack = track.matches(currentTrack);
                        if (cache.containsItem(trackUrl)) {
                            CacheItem cacheItem = cache.getItem(trackUrl);
                            // While caching is allowed, a temporary entry survives only while its
                            // file is already on disk. Otherwise its entry is removed.
                            if (cacheItem.saved &&
                                    cacheAllowed && !activity.isCacheFileReady(trackUrl)) {
                                cache.setSaved(trackUrl, false);
                                updateCacheUi = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued entry starts its download only when network policy allows
                            // it and the track is cacheable and not a live stream. The third
                            // argument is false, matching the non-autoplay download used by the
                            // context menu's plain download entry.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() &&
                                        !track.type.isLiveStream()) {
                                    cache.download(track.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                cache.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                updateCacheUi = true;
                            }
                        }
                        // For the playing list, only the current track gets its state from the
                        // player: STREAMING or PLAYING depending on the source, or PAUSED. In any
                        // other player state the entry is left alone, and continue skips setting
                        // the redraw flag.
                        if (isPlayingThisPlaylist) {
                            if (!isCurrentTrack) { continue; }
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                            } else if (player.isPaused()) {
                                cache.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updateCacheUi = true;
                        }
                    } // loop through current playlist
                } else {
                    // No player is bound, so only the saved-flag rule from the first branch runs,
                    // with no state changes.
                    positionCount = playlistSnapshot.size();
                    for (position = 0; position < positionCount && !isCancelled(); position++) {
                        track = playlistSnapshot.getItem(position);
                        if (track == null) { continue; }
                        trackUrl = track.uri;
                        if (cache.containsItem(trackUrl)) {
                            CacheItem cacheItem = cache.getItem(trackUrl);
                            if (cacheItem.saved) {
                                if (cacheAllowed && !activity.isCacheFileReady(trackUrl)) {
                                    cache.setSaved(trackUrl, false);
                                    updateCacheUi = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            // The flag is boxed because the raw AsyncTask passes its result as an Object.
            return Boolean.valueOf(updateCacheUi);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A task cancelled by onStop leaves the views alone, even if
            // its background pass had finished.
            Boolean updateCacheUi = (Boolean) result;
            if (!isCancelled() && updateCacheUi) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        // A full redraw, since any number of rows may have changed during the
                        // pass.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}

    }

    /**
     * Receives the playback broadcasts registered in onStart and copies them into the controls.
     * Every broadcast is ignored unless the bound service is playing this activity's playlist, so
     * playback started from another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant. A missing or unknown
                // name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing means a new track is loading: its title is shown, the pause button
                // appears, and the seek bar and time go back to zero before any position is
                // reported.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time and shows the play button. The title is
                    // blanked only when it holds some text other than the no-track string.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing reloads the duration, position and title through updatePlaybackUi,
                    // which also starts the one-second progress poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the play button visible and makes the current-time label blink
                    // until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // updatePlaybackUi sets from getDuration, so it can be applied directly.
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A real text is also replaced
                // by an empty one while the service is stopped and the label already shows some
                // text other than no-track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // A broadcast error message takes the place of the track title, and the next title
                // update overwrites it.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    } // AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }

    } // SetRingtoneReceiver

    /**
     * Handles results from Audio320413_PlaylistManager. A loaded or expanded list is read from the
     * manager's static current-playlist slot, not from the intent, so the slot must be filled
     * before the broadcast is sent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decides whether the bound service should receive the new list object. It stays
                // true when the service has no list or holds one matching the old list. It turns
                // false when no service is bound or the service plays a different list.
                boolean isPlayingPreviousPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isPlayingPreviousPlaylist = false;
                }
                // Modes are read from preferences before the list is replaced, so the user's
                // choice carries over to the new list object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio320413_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the service's current track index and playback state
                    // into the new list before the rows are redrawn.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylistFile(); // to internal storage
                    if (isPlayingPreviousPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; // don't autoplay
                    }
                    updatePlaybackUi();
                    // If the service is paused on this list, the time label keeps blinking after
                    // the swap.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is built again through the expand
                // action, which also saves the result.
                expandPlaylistService();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that nothing is saved here, because the
                // expand request asked the manager to save after expanding. The refresh animation
                // ends even if the manager's list is null.
                boolean isPlayingPreviousPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isPlayingPreviousPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio320413_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isPlayingPreviousPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; // don't autoplay
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only an expand failure changes the UI here: it ends the refresh
                        // animation that expandPlaylistService started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    } // PlaylistManagerReceiver


    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * True while the track info dialog (id 2) is meant to be shown. It is saved across recreation
     * and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate resolves the app-name string used as the share fallback.
     */
    int shareTextResId = -1;
    private View trackInfoView;

    /**
     * Together with pendingRequestType, holds a sound request across the settings and permission
     * round trips. The code is 1 for ringtone, 2 for notification or 3 for alarm, and the type is
     * the playlist index. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * The playlist on screen. It may be the same object the service holds: onServiceConnected
     * adopts the service's list when it matches.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean retainingConfig;

    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The running cache pass, or null. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The task fetching details for the track info dialog. It is cancelled by the progress
     * dialog's cancel and by onDestroy, and showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask metadataTask;
    private CacheSyncTask metadataLoader;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default ARGB tint for the controls. applyThemeColors replaces this and inactiveColor with
     * theme or toolbar-swatch colors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested marks a bindService call
     * that may still be pending, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * These four switches control the ringtone, notification, alarm and share entries in the
     * context menu and action handler.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Flips on every blinker tick to alternate the current-time label's visibility.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler(); // for items that need immediate UI update from different thread
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Scroll offset of the track info text. It is saved on recreation and applied again when
     * dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitleText. It is kept even when the view is missing and is
     * restored in onCreate.
     */
    private String statusText;

    /**
     * hasNewErrorHtml compares urls against this value: a live stream's server info is fetched
     * only when its url differs from it. It is saved in the instance state.
     */
    volatile String lastErrorHtml;
    /**
     * The item whose details are being fetched while progress dialog 3 shows. It is saved in the
     * instance state, and a restored value marks track info as pending in onCreate.
     */
    AudioItem pendingItem;

    /**
     * These strings hold the text for the track info dialog. showTrackInfo fills them and onCreate
     * restores them. onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources must be expanded by the playlist manager. In that case the
     * list is loaded from and saved to a file, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the list and the service are ready. It is checked in
     * onServiceConnected and refreshPlaylistView and cleared after use.
     */
    private boolean pendingAutoStart;
    /**
     * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean refreshAnimating;

    private MenuItem refreshMenuItem;
    private boolean refreshEnabled;

    /**
     * The runnable alternates the current-time label between visible and invisible on each tick.
     * Blinker controls the timing, and stopBlinking makes the label visible again.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * On connect, the activity adopts the service's list if it matches its own, so the current
     * index and state come from the service. Otherwise it hands its own list to the service
     * without autoplay. It then runs any pending auto start and refreshes the mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // called once the service has been created and the connection to it established.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef, and the UI is refreshed for it at
            // once.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service list is replaced with this one. A non-empty list is
                // adopted only when it matches, and a non-matching one is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0; // don't autoplay
                    audioService.setAutoPlay(false);
                }
                if (pendingAutoStart) {
                    playTrackAt(0); // always play the first track
                    pendingAutoStart = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // called when the connection to the service is lost, typically because it was crashed or shut down
            serviceBound = false;
        }
    };

    /**
     * On connect, this stores the service reference, queues the cache state file named for this
     * activity, and starts a fresh reconcile pass that redraws rows whose cache state changed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // called once the service has been created and the connection to it established.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueFile("Audio320413_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320413.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // called when the connection to the service is lost, typically because it was crashed or shut down
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Polls the service once a second while it plays. The chain of postDelayed calls stops by
     * itself once isPlaying is false, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00. The seek bar still receives -1, which
                    // ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily, so it works whether or not the controls are inflated yet. It does
     * nothing when the view is missing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // called from the stream info loader
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3); // always OK if it's not shown: getting track info
                    // The comparison is by identity, so only the shared TrackMetadata.empty()
                    // instance counts as no data.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: an item titled "Radio" with song title "Song" gives "Radio", a
                        // blank line, then "Song". An empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator +
                                    separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Each line comes from a format string: online or offline status, current
                        // and unique listeners, peak, maximum, and bitrate, joined by the platform
                        // line separator.
                        trackInfoShoutcast = getString(metadata.online != 0 // connected status
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on every call, so dialog 2 hides those
                    // sections for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields just set
                    // into the dialog's views.
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }


    ///////////////////
    // Lifecycle
    ///////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320413_activity_title);
        // The control bar is inflated into the music_controls stub. NO_ID lets the inflated root
        // keep its own id, which onToolbarSwatchReady looks up later.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached for updatePlayPauseButtons. Every control routes
        // to onClick, which dispatches by view id.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this); // cycles modes on click
        }

        // The list has fixed-size rows. Its adapter is attached later by refreshPlaylistView, once
        // a playlist exists.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (shareTextResId == -1) {
            shareTextResId = ResourceUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores dialog and refresh state. A restored pendingItem counts as pending track info,
        // which sets the file-age limit below to 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The previous title text is shown again before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // A fresh or recreated activity never auto-starts playback on its own.
        pendingAutoStart = false;
        // If the manager is not already loading, an expandable list is loaded from file, and a
        // fixed list is built from the resource arrays right away.
        if (!Audio320413_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio320413_track_types,
                    R.array.Audio320413_track_files
            );
            if (playlistExpandable) {
                refreshEnabled = true;
                // The saved file may be up to one day old (86,400,000 ms = 24 h). A limit of 0 is
                // passed instead while track info is shown or pending.
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed list is built synchronously, with the user's saved modes and this
                // activity's class name attached.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320413/playlist_800052_703316_320413";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(
                        this,
                        R.array.Audio320413_track_files,
                        R.array.Audio320413_track_titles,
                        R.array.Audio320413_track_descriptions,
                        R.array.Audio320413_track_types
                );
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load from an earlier instance is still running. The flags are recomputed only on a
            // fresh start, since restored ones are kept, and the refresh animation is requested;
            // it waits for the menu if needed.
            if (savedInstanceState == null) {
                refreshEnabled = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio320413_track_types,
                        R.array.Audio320413_track_files
                );
            }
            if (Audio320413_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch color is known yet, so the theme's colors are used until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker and cancels any info fetch. Unbinding and unregistering already
        // happened in onStop.
        super.onDestroy();
        blinker.stop();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state every time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false; // set true in onRetainCustomNonConfigurationInstance()
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity returns from stopped with an expandable list, it rebuilds the list if
        // the manager last expanded it, or reloads the saved file (one-day limit) if the manager
        // last saved it.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320413_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistService();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // load saved playlist from internal storage
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before binding, so playTrackAt and onStop know a bind is in flight
        // before the connection callback arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes bindService's result here and is set again on connect. A
            // false result leaves it false, so the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, which keeps registration and unregistration paired.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, stateFilter);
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
            IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls for the current service state. Before the service connects, this
        // only disables the seek bar.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable list on the way out, unless the manager is already saving it.
        if (playlistExpandable &&
                !Audio320413_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true); // mayInterruptIfRunning
            cacheSyncTask = null;
        }
        // A bind still pending is unbound too. bindRequested is reset, so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Cleared view references are looked up again later. A null trackTitleView also makes the
        // next updatePlaybackUi write the service's now-playing text.
        trackTitleView = null;
        seekBar = null;
        // The refresh animation stops, and refreshAnimating is cleared so a later menu creation
        // does not restart it.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    ///////////////////
    // ActionBar/Toolbar
    ///////////////////

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int lightVibrantSwatchColor) {
        // Called with the toolbar image's swatch colors, where -1 means a color is missing. The
        // vibrant color tints the control bar background, and the light vibrant color is passed on
        // to tint the icons and text.
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(lightVibrantSwatchColor);
    }

    private void applyThemeColors(int primaryColor) {
        // When -1 is passed, the toolbar theme's primary color is used. If the theme attribute
        // does not resolve, activeColor keeps its previous value.
        if (primaryColor == -1) {
            // no color provided, so use the theme-based color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        // The inactive color starts equal to the active one and is then derived from it through
        // the toolbar theme.
        inactiveColor = activeColor;
        int inactiveTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveTheme), activeColor);
        }

        // Play, pause, prev, next and the time and title texts take the active color. Shuffle and
        // repeat start with the inactive color until updateModeIcons sets them by mode.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320413_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Returns the fixed event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names used for up navigation come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style key.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    ///////////////////
    // Content
    ///////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container onCreate used, once delayed ad loading is
        // ready.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    ///////////////////
    // Playlist item callbacks
    ///////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other tapped row
        // starts playing.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry stores its action in the group id and the row position in the item id, and
        // onContextItemSelected decodes both. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share, 12 download, 13 cancel download, 19 delete download.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio. hasTelephony also returns true when the
            // system gives no TelephonyManager.
            if (ringtoneAllowed && hasTelephony()) {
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
            // The download entries depend on the cache entry: a running download offers cancel, a
            // saved file offers delete, and anything else offers download.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the whole list to the service and asks it to start at the list's current
            // index, or 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev goes to the service. Otherwise only the
                // local selection moves back and the rows redraw. With no list at all, an error
                // toast appears.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Next works like prev but moves forward, passing MANUAL as the reason so repeat
                // handling can tell it from an automatic advance.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 goes to the superclass. Group 6 opens the track info flow in the else
        // branch, and every other group is dispatched here.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean updated = false;
                menuGroups:
                switch (groupId) {
                    // Sound changes need WRITE_SETTINGS first. With it, setSoundWithPermission
                    // moves on to the storage permission. Without it, a dialog leads to the system
                    // settings screen, and onActivityResult continues the request.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    // Shares the chosen track as plain text through the system send chooser. A
                    // missing item or missing list shows an error toast instead.
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String nowPlaying = buildNowPlayingText(selected);
                                    String text = nowPlaying.length() == 0
                                            ? getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId))
                                            : nowPlaying;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Groups 11 to 19 are handled in a nested switch. A plain break falls out to
                    // the shared analytics calls and returns true. break menuGroups leaves both
                    // switches and reaches the final return true.
                    default:
                        switch (groupId) {
                            // Group 11 downloads with autoplay. It goes directly through the bound
                            // cache service, or through a DOWNLOAD intent with AUTOPLAY true when
                            // that service is not bound.
                            case 11:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(selected.uri, false, true);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                        break;
                                    }
                                }
                                break menuGroups;
                            // Group 12 is the same download without autoplay and returns at once
                            // instead of reaching the analytics calls.
                            case 12:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(selected.uri, false, false);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 13 cancels a running download. It needs the bound cache
                            // service, because no intent fallback exists for it.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both play the chosen row.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Group 16 pauses only when the row is the current track of the list
                            // the service is playing. Any other row falls through unhandled.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Group 17 stops under the same rule as pause.
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 restarts from zero. For the playing track it seeks to 0 and
                            // clears the saved cache progress. For any other row it only clears
                            // the saved progress. The rows redraw when anything changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        updated = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        updated = true;
                                    }
                                    if (updated) {
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Group 19 deletes the cached file, through the bound service or a
                            // DELETE intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    ///////////////////
    // Menu
    ///////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept only when shareMenuVisible is set and is shown as an
        // always-visible action with a share icon.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh exists only for expandable lists. A refresh animation requested before the menu
        // existed is started now that the item is available.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items matching the saved modes are checked each time the menu opens, so they
        // follow changes made with the buttons.
        MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem subItem;
        if (mainItem != null) {
            subMenu = mainItem.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        mainItem = menu.findItem(R.id.repeat_mode);
        if (mainItem != null) {
            subMenu = mainItem.getSubMenu();
            if (subMenu != null) {
                // The repeat item defaults to off, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks the off item.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled;
        switch (mi.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast. It does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState(); // saving playing state before reloading playlist
                expandPlaylistService();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String statusMessage = "";
                // While the service has a prepared track, this shares its now-playing text and,
                // for shareable items, its url. Example: title "Song" and url u give the
                // listening_to text for "Song", a space, then u. Otherwise it falls back to the
                // list's current item.
                if (audioService != null && audioService.isPrepared()) {
                    // i.e., playing or paused but not stopped
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (statusMessage.length() > 0) {
                            statusMessage = statusMessage + " ";
                        }
                        statusMessage = statusMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no text at all, the share names the app through listening_to.
                String text = statusMessage.length() == 0
                        ? getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId))
                        : statusMessage;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is reported as handled even when no service is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(mi)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info view, filled in onPrepareDialog. 3 is the
        // indeterminate progress shown while info loads.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch. removeDialog discards the
                // cached instance, so the next showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Every section shows its heading, divider and text only when its string is non-empty,
            // and otherwise hides all three. The title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll position is applied in a posted runnable so it runs after
                        // layout, when the text has a height to scroll within.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // If getting info of the pending item, go ahead. Otherwise, there's nothing to wait for
            // anymore, so just close the dialog.
            final AudioItem itemForTrackInfo = pendingItem;
            if (itemForTrackInfo != null) {
                // For a live stream, server metadata is fetched only when the url differs from
                // lastErrorHtml. Otherwise the dialog opens straight away with empty metadata.
                if (itemForTrackInfo.type.isLiveStream()) {
                    // live stream: run stream info task on background thread
                    if (hasNewErrorHtml(itemForTrackInfo.uri)) {
                        pendingItem = itemForTrackInfo;
                        TrackInfoListener shoutcastListener = new Audio320413MetadataListener(this, itemForTrackInfo);
                        StreamMetadataTask siTask = new StreamMetadataTask(shoutcastListener);
                        metadataTask = siTask;
                        siTask.execute(new String[]{itemForTrackInfo.uri});
                        return;
                    }
                    showTrackInfo(itemForTrackInfo, TrackMetadata.empty()); // empty
                    return;
                }
                // Other items have their tag info read: assets through a file descriptor,
                // everything else through their url.
                pendingItem = itemForTrackInfo;
                TrackInfoListener listener = new Audio320413TrackInfoListener(this, itemForTrackInfo);
                if (itemForTrackInfo.isAsset()) {
                    AssetInfoTask mediaInfoTask = new AssetInfoTask(listener);
                    metadataTask = mediaInfoTask;
                    try {
                        String assetPath = itemForTrackInfo.uri; // path and file
                        // The asset path is prefixed with the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        String path = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + assetPath : assetPath;
                        mediaInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio320413ShowTrackInfoTask(this, itemForTrackInfo));
                        }
                        return;
                    }
                }
                StreamInfoTask fileInfoTask = new StreamInfoTask(listener);
                metadataTask = fileInfoTask;
                fileInfoTask.execute(new String[]{itemForTrackInfo.uri});
                return;
            }
            // With no pending item, a posted error task runs instead of a fetch.
            if (mainHandler != null) {
                mainHandler.post(new Audio320413TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. If the permission was granted, the
        // stored request goes on to the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match the sound type chosen in the menu, and pendingRequestType
        // carries the track index. The pending request is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    ///////////////////
    // Save/restore
    ///////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves everything onCreate restores. The scroll offset is read from the live view only
        // while dialog 2 is shown, otherwise the last stored value is saved.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    ///////////////////
    // Functionality
    ///////////////////


    private SharedPreferences getAppPrefs() {
        // Uses a named preferences file, separate from the per-activity file that
        // savePlaybackState writes, so every instance of this screen shares the repeat and shuffle
        // choice.
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // REPEAT_MODE defaults to OFF. valueOf throws if the stored name is not a constant.
            // The playlist, service and OFF fallbacks are reached only when prefs is null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            // PLAYLIST_MODE defaults to SEQUENTIAL and follows the same rules as getRepeatMode.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when there is none, which
            // refreshPlaylistView scrolls back to. It also stores the list's playback state and
            // current index when a list exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a bound service holds a list that matches this one according to
        // Playlist.matches.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // Selects the index first, so the row shows as current even when playback cannot
            // start.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is bound.
        // The play intent carries the index, and autoplay is turned off so the service plays only
        // what the intent asks for.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0; // don't autoplay when creating audio player
            audioService.setAutoPlay(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(playerIntent);
            // Clearing the title view makes the next updatePlaybackUi show the new track's text.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same intent follows, and
            // onServiceConnected refreshes the UI instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the list, updates the icon and saves the choice. A
        // null or empty message skips the toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles the local list, then the service's list unless it already
        // has the same order. When both are the same object, it is shuffled only once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setSoundWithPermission(int code, int type) {
        // This is the second step of a sound change and needs WRITE_EXTERNAL_STORAGE. The sound
        // code doubles as the permission request code, so onRequestPermissionsResult knows which
        // sound type to set.
        pendingRequestCode = code;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // clear original request
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio320413.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        // clear original request
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
            return;
        }
        // The permission is already held, so the sound is set right away and the pending request
        // is cleared.
        switch (code) {
            case 1:
                setRingtoneFromTrack(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private void setRingtoneFromTrack(int index, int type) {
        // Requires mounted external storage, a list and a valid index. Live streams, and ringtones
        // on devices without a phone radio, are refused with a toast. SetRingtoneService does the
        // actual work.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is missing, so the text survives into
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so rapid mode changes replace the message instead of queueing new
        // toasts.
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // When both buttons exist, exactly one is visible. Pause shows only while playing and
        // while the service plays this list.
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only when the service plays this list. With a prepared
            // player, max is set to the duration, both times are filled, and the one-second poll
            // starts while playing. A position or duration of -1 shows as 0:00.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    String currentTimeText;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only on this list. Calls to setProgress from
                // code pass fromUser as false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnCancelListener callback) {
        // The same listener serves both OK and Cancel. Callers tell them apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), positiveCallback).setNegativeButton(getString(android.R.string.cancel), positiveCallback).setOnCancelListener(callback).create().show();
    }

    private void requestWriteSettings(int code, int type) {
        // This is the first step of a sound change. It remembers the request, then offers to open
        // the write-settings screen for this package. The result comes back as request 50.
        pendingRequestCode = code;
        pendingRequestType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // clear original request
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // launch settings; the result comes back in onActivityResult()
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                // clear original request
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so there is nothing to check
        // at runtime.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private String getRingtoneTypeName(int type) {
        int name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                // Any type other than the three RingtoneManager constants used here throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(name);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when the system gives no TelephonyManager, as well as when the device
        // reports a phone type.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyPlaylist(Playlist listToApply) {
        // Does nothing without a bound service. Otherwise the new list is handed to the service
        // without autoplay, after its index and state are aligned with the service's list.
        if (audioService != null && listToApply != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not listToApply itself, the current index
                // is rebuilt. The service list's own index is used first. If that index is -1 or
                // points at a different item than the one the service plays, the service's item is
                // looked up in the new list, by identity and then by url.
                if (currentServicePlaylist != listToApply) {
                    if (!currentServicePlaylist.matches(listToApply)) {
                        // A service list that does not match is left playing, and the new list is
                        // not handed over.
                        return;
                    }
                    int trackIndex = currentServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(currentServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // no current index to carry over, so look up the service's current track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = listToApply.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = listToApply.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (listToApply.isValidIndex(trackIndex)) {
                        listToApply.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the row indicators stay correct after the swap.
                listToApply.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(listToApply);
            audioService.startIndex = 0; // don't autoplay when creating audio player
        }
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created on first use and reused after that, with only its playlist
        // swapped.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio320413));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row that savePlaybackState recorded, or to 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // auto start after loading a playlist, unless the service is already playing it
        if (pendingAutoStart && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            // Auto start plays track 0 when the service is stopped, or when it is paused on a
            // different list.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
            pendingAutoStart = false;
        }
    }

    private void startRefreshAnimation() {
        boolean waitingForMenuItem;
        // Expands the refresh item's action view when the menu exists. Otherwise it records
        // refreshAnimating so onCreateOptionsMenu can start the animation later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitingForMenuItem = false;
        } else {
            waitingForMenuItem = true;
        }
        refreshAnimating = waitingForMenuItem;
    }

    private void stopRefreshAnimation() {
        // Collapsing is skipped before the menu exists, but the flag is always cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void expandPlaylistService() {
        Intent expandIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio320413_PlaylistManager.class);
        // Seeds the manager's slot with a list carrying only the id, modes and class name. The
        // intent then names the resource arrays to expand and asks the manager to save the result
        // to the json file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio320413/playlist_800052_703316_320413";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio320413_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320413_track_files);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320413_track_titles);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320413_track_descriptions);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320413_track_types);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320413_playlist.json");
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void loadPlaylistFromFile(long maxAgeMillis) {
        // Asks the manager to load the json file within the age limit. The result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.action.LOAD",
                null,
                this,
                Audio320413_PlaylistManager.class);
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320413_playlist.json");
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager.action.SAVE",
                null,
                this,
                Audio320413_PlaylistManager.class);
        saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320413_playlist.json");
        // The list is handed over through the manager's static slot, because the save intent
        // carries only the file name.
        Audio320413_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            // ONE_TRACK gets the repeat-one drawable. ONE_TRACK and ALL_TRACKS take the active
            // color, and OFF takes the inactive one.
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            // SHUFFLE only changes the color and keeps the current drawable. SEQUENTIAL resets the
            // drawable and dims it.
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        // Reads both modes from preferences and redraws both indicators. It is called after a
        // service connects or a list is replaced.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Makes the label visible again in case it was hidden mid-blink. Nothing happens while the
        // time view has not been looked up yet.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Returns the seek bar and the time label to zero for a stopped player.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // true if the cached file for the given url exists on disk
    private boolean isCacheFileReady(String url) {
        // Needs the bound cache service to map the url to a file path. A null or empty url counts
        // as not ready.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    private boolean hasNewErrorHtml(String url) {
        // A null url never counts as new.
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Builds the share text: the track title, followed by any artist, album and year
     * in parentheses and, where allowed, the track url. Falls back to the url when
     * there is no title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added in parentheses only when at least one is present. Examples:
                // artist "A" and year "Y" give "T (A, Y)", album "B" alone gives "T (B)", and year
                // alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For shareable items the uri is appended after a space. An item with no title
                // shares its uri alone, or nothing.
                result = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, result);
    }

}
