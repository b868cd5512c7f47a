/*
 * Shows one playlist of audio tracks with play, pause, previous, next and seek controls, and
 * drives playback through a bound AudioService, with download state kept in a bound
 * AudioCacheService. onCreate builds the playlist from resource arrays, or asks
 * Audio319016_PlaylistManager to load or expand it. onStart binds both services and registers
 * broadcast receivers, and onStop undoes all of it. When the audio service connects, the activity
 * hands over or adopts a playlist, and later broadcasts from the service keep the seek bar, title,
 * buttons and list rows in step. Shuffle and repeat modes are stored in one shared preferences
 * file and read back on every use. Context-menu actions cover setting a track as a ringtone,
 * notification or alarm sound (behind storage and settings permission prompts), sharing, track
 * info dialogs and cache downloads.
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
 * Implements the click listener for the control buttons, and the adapter's item-click and
 * context-menu callbacks, so the PlaylistAdapter created in refreshTrackList calls straight back
 * into this activity.
 */
public class Audio319016
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills
     * it in before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Marks displayRotation as not yet read; onCreate replaces it when the default display is
     * available.
     */
    private static final int NO_ROTATION = -1;
    /**
     * Stays -1 until onCreate resolves the app name resource id, which the share fallback text
     * then uses.
     */
    int appId = -1;

    /**
     * These three codes serve both as the request type stored in pendingRequestType and as the
     * runtime permission request code, so onRequestPermissionsResult can switch on them to choose
     * the sound type.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM_SOUND = 3;
    /**
     * Activity result code for the system write-settings screen; it is kept apart from the
     * permission codes 1 to 3 and is handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean sFirstRun = true;

    /**
     * Holds the ringtone, notification or alarm request while a permission prompt or the settings
     * screen is open. -1 means nothing is pending, and both pending fields are always reset
     * together.
     */
    private int pendingRequestType = -1;

    /**
     * Playlist index of the track waiting on the permission flow; read by
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tint for active controls and text; it keeps this default until applyThemeColors finds a
     * theme or swatch colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from
     * primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding is set as soon as a bind
     * is requested, so onStart does not bind a second time while the first bind is still pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService instance once binding completes and reconciles the activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service object, so the activity calls it
            // directly instead of going through intents.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Called now because any earlier call found no service and left the seek bar disabled.
            updateSeekBar();

            // A service that was paused before the activity connected would otherwise show a
            // steady time; blinking marks the paused state.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes our playlist. Start index 0 and autoplay off mean this
                // hand-over alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give the service our own copy
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance, so the current index and playback state seen by the
                    // adapter are the ones the service updates.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // One-shot flag: plays the first track after connecting, then clears itself so a
                // later reconnect does not replay.
                if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            // Modes come from preferences, so the indicators match even when the service was
            // started from another screen.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Gate which context-menu entries onCreateContextMenu adds and which onContextItemSelected
     * acts on; shareInMenu decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Set false in onCreate; when true, onServiceConnected and refreshTrackList start the first
     * track once.
     */
    private boolean playFirstOnConnect;
    /**
     * True while the track info dialog is on screen. It is saved in instance state and also makes
     * onCreate reload the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
     * that need expanding.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe tracks that Audio319016_PlaylistManager must expand;
     * it switches on loading, saving and refreshing through that manager.
     */
    private boolean playlistExpandable;
    /**
     * The activity's playlist. After onServiceConnected or syncServicePlaylist it may be the very
     * object the service plays from, so changes to it reach the service.
     */
    private Playlist playlist;
    private CacheObserver serviceLoadTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * On connect, queues the cache data file and then starts a CacheSyncTask to reconcile cache
     * entries with the playlist and the player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.queueFile("Audio319016_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads its inputs from this activity's fields at run time, not from
            // parameters.
            cacheSyncTask.activity = Audio319016.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Sets the flag false so onStart will bind the cache service again.
            serviceLoadTask = null;
        }
    };

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
     * saved in instance state and compared against the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and restored by
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * Track info fields filled by setTrackInfo and shown by onPrepareDialog; an empty or null
     * field hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value in saved state means a fetch was under
     * way, so onCreate restores it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewErrorHtml; a matching uri skips the metadata fetch
     * and shows empty metadata. It is saved and restored with instance state.
     */
    volatile String lastBad7Html;

    /**
     * Created on the thread that constructs the activity, so code posted from task callbacks runs
     * on the UI thread, where dialogs may be removed and shown.
     */
    private final Handler handler = new Handler();

    private int displayRotation = NO_ROTATION;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible; the stop paths set it
     * back to VISIBLE, because stopping could leave it hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service reports playing and stops on its own once it
     * does not. A position of -1 means no position is known, so the text falls back to "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /* Ignore events from other playlists */
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // loads; the time resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updateControlButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title unless it already shows "no track"
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();

                        updateControlButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time; the seek position
                    // is left where it stopped.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Runs for every state change; the rows display the now-playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Rebind rows so the now playing state is shown
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, which resets the bar and shows
                // "0:00".
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped any other text is
                // blanked, unless the title already reads no_track; for example "Song A" arriving
                // after a stop shows as an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // A broadcast with no message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Background pass over the playlist that makes cache entries agree with files on disk and with
     * the player. doInBackground returns a Boolean that says whether any entry changed, and
     * onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio319016 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            Boolean itemsChanged = false;

            if (playlist != null && cache != null) {
                // When keepCached is off, the files cannot be checked, so saved flags are left
                // as they are.
                boolean keepCached = NetworkUtils.isCacheAvailable();
                // Queued entries are only turned into downloads when NetworkUtils allows
                // downloading.
                boolean downloadQueued = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // The player's current item counts only if the player is playing this same
                    // list; otherwise an empty item takes its place in the per-track comparison.
                    boolean isCurrentPlaylist = playlist.matches(
                            player.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                        player.getCurrentItem() : AudioItem.empty();

                    // Checks isCancelled before each item, so the cancel in onStop ends the loop
                    // after the item being processed.
                    for (int i = 0, n = playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playListItem = playlist.getItem(i);
                        if (playListItem == null) {
                            continue;
                        }

                        String uri = playListItem.uri;
                        boolean currentIsSame = playListItem.matches(currentItem);

                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.saved) {
                                // With caching on, the saved flag is cleared when the uri is
                                // null or empty, or when the cached file is gone. Entries that are
                                // not saved are never set to saved here.
                                if (keepCached && (uri == null || uri.length() == 0 ||
                                        cache == null ||
                                        !new File(cache.getPath(uri)).
                                            exists())) {
                                    cache.setSaved(uri, false);
                                    itemsChanged = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // A queued entry starts downloading only for cacheable items that are
                            // not live streams; autoplay is off here.
                            if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                if (playListItem.isCacheable() && !playListItem.type.isLiveStream()) {
                                    cache.download(
                                        playListItem.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                /* A playing item outside the current playlist
                                 * is marked as stopped.
                                 */
                                if (!isCurrentPlaylist || !currentIsSame) {
                                    cache.setStatus(
                                        uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }

                        /* Sync the cache status of the current track with the
                         * state of the audio service.
                         */
                        if (isCurrentPlaylist && currentIsSame) {
                            // STREAMING or PLAYING is chosen by the player's streaming flag. A
                            // player that is neither playing nor paused leaves the cached status
                            // unchanged.
                            if (player.isPlaying()) {
                                cache.setStatus(uri,
                                        player.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                itemsChanged = true;
                            } else if (player.isPaused()) {
                                cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    for (int i = 0, n = playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playListItem = playlist.getItem(i);
                        if (playListItem == null) {
                            continue;
                        }

                        String uri = playListItem.uri;

                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.saved) {
                                if (keepCached && (uri == null || uri.length() == 0 ||
                                        cache == null ||
                                        !new File(cache.
                                                getPath(uri)).exists())) {
                                    cache.setSaved(uri,
                                            false);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            /* Invoked on UI thread */
            if (! isCancelled() && ((Boolean) result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319016_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. With the permission now granted, the stored
     * action continues into the storage permission step; without it, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                /* Resume interrupted action, if any */
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetAs(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks up the seek bar again on each call, since onStop drops the reference. The bar is
     * enabled only when the service is bound and playing our list; otherwise it is disabled and
     * keeps its progress.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // An unprepared player has no duration, so only the progress is reset and the max
                // is left unchanged.
                if (audioService.isPrepared()) {
                    int position = -1;
                    seekBar.setMax(audioService.getDuration());

                    // playTrackAt and onStop set titleView to null, and that null is the cue to
                    // refill the title from the service.
                    if (titleView == null) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00"; otherwise TimeFormatter
                    // formats the milliseconds.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from the updater and receivers also reach
                        // this listener, so only user drags seek. The time text follows the drag
                        // even when the service is playing another list.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Chooses whether play or pause is visible from the service's current playing
                // state.
                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds share text from an item. For example title "Song", album "A", year "1999" and no
     * artist gives "Song (A, 1999)"; a shareable item then gets " " plus its uri. An item with no
     * title uses its uri alone, and the result is always passed through the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackLabel = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel += " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }

                if (item.isShareable()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            }
        }

        trackLabel = getString(R.string.listening_to, trackLabel);

        return trackLabel;
    }

    /**
     * Records the request, then checks storage permission. A missing permission leads to either an
     * explanation dialog followed by the system prompt, or the prompt directly;
     * onRequestPermissionsResult finishes the action. With permission already granted, the sound
     * is set immediately and the pending state is cleared.
     */
    private void requestStorageAndSetAs(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field at click time as the request code, which is
                                    // the type stored just above.
                                    ActivityCompat.requestPermissions(Audio319016.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // The request type doubles as the request code, so the result callback can tell
                // which sound type was asked for.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file; the result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is passed through unchanged,
     * with callers using 0 or 86400000 (24 hours).
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.action.LOAD",
                null, this, Audio319016_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319016_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the outcome of load, expand, save and error operations started through
     * Audio319016_PlaylistManager and swaps the new playlist into the activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.ShuffleMode origShuffleMode;
            Playlist.RepeatMode origRepeatMode;

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old list. The service is updated only if it had no list or was playing this
                // one.
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // The saved modes are read first and copied onto the new list, so user choices
                // survive a reload that brings its own modes.
                origRepeatMode = getRepeatMode();
                origShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319016_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends the loaded list back through the manager's SAVE action, so the file
                    // holds the carried-over modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // After the seek bar is refreshed, a paused service playing this list resumes
                    // the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the list is rebuilt from resources; that answer
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                origRepeatMode = getRepeatMode();
                origShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio319016_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Ignore
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws for a status name that matches no PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only expansion errors need handling here: they end the refresh
                        // animation, which would otherwise keep running.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * current track index and playback state of the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before any comparison whenever the service has a playlist.
                Playlist.prepare();
                // The same object needs no index carried over, but still takes the service's
                // playback state below.
                if (servicePlaylist != newPlaylist) {
                    // A different list does not reach the service here; the caller decides
                    // separately whether to replace it.
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // If the service's stored index no longer points at its current item, the
                    // current item is looked up in the new list, first as an item and then by uri.
                    // For example a track at index 3 that moved to 5 maps to 5.
                    if (serviceIndex == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    /* Give the service its own copy of the playlist */
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // With no playlist the service is told to start at track 0.
                    int trackIndex = playlist != null ?  playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows
                // its own toast.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // Ringtone is offered only when the device reports telephony; hasTelephony counts
                // a missing TelephonyManager as present.
                if (hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // Download entries need a bound cache service and a cacheable, non-live item. Exactly
            // one is added: cancel while downloading, delete when saved, otherwise download.
            if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream() && cacheServiceBound && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            AudioItem audioItem;

            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // Setting a system sound needs the write-settings permission first.
                        // Without it the settings screen opens, and onActivityResult resumes with
                        // the storage step.
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(REQUEST_WRITE_STORAGE_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsAndSetAs(REQUEST_WRITE_STORAGE_RINGTONE, itemIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsAndSetAs(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, itemIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(REQUEST_WRITE_STORAGE_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsAndSetAs(REQUEST_WRITE_STORAGE_ALARM_SOUND, itemIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        int invalidIndexErrorId = -1;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String shareText = buildTrackLabel(audioItem);
                                // Falls back to a "listening to" text that names the app.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, appId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                invalidIndexErrorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            invalidIndexErrorId = R.string.error_no_playlist;
                        }
                        if (invalidIndexErrorId != -1) {
                            Toast.makeText(this, invalidIndexErrorId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            // showDialog creates the progress dialog, and onPrepareDialog then
                            // starts the info task for pendingTrackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download with autoplay. Without a bound cache service, a DOWNLOAD intent starts
                // the service with the same uri and flag.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the chosen row is the current track of the list the service is
                // playing; the service is reset to start index 0 with autoplay off before it is
                // told to pause.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        /* Reset to start; don't start playback when done preparing */
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        /* Reset to start; don't start playback when done preparing */
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets a track's stored progress to 0. The current track in the service's list
                // also seeks to 0; other tracks only reset the cached progress, and the rows are
                // redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            /* Reset to start; don't start playback when done preparing */
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }

                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        /* Without a bound cache service, use an intent instead */
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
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
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319016_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the id given in the inflated layout on its root view.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are assumed not to change the list's size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = ResourceUtils.getAppNameResId(this);
        }

        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info fetch was interrupted; restoreTrackInfo then
            // forces a fresh load of the playlist below.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text through setTrackTitle, which also puts it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playFirstOnConnect = false;

        // When the manager is idle, the playlist is either loaded from the saved file (expandable
        // lists) or built at once from the resource arrays. While the manager is busy, its
        // broadcast will deliver the list, so nothing is built here.
        if (!Audio319016_PlaylistManager.isLoadingOrExpanding(this)) {
            /* Show UI first and expand playlist later, if needed */
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319016_track_types,
                R.array.Audio319016_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when track info is shown or being restored, otherwise
                // 86400000 ms, which is 24 hours.
                loadPlaylist(restoreTrackInfo || showingTrackInfo ? 0 : 86400000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio319016/playlist_800052_703316_319016";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio319016_track_files,
                    R.array.Audio319016_track_titles,
                    R.array.Audio319016_track_descriptions,
                    R.array.Audio319016_track_types);
                // Built synchronously, so the list is visible before any service connects.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // Fresh starts work out the flags; a recreated activity already restored them from
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio319016_track_types,
                    R.array.Audio319016_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the refresh animation for an expansion that is still running;
            // startRefreshAnimation defers it if the menu is not built yet.
            if (Audio319016_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                    }).create();
                break /* case DIALOG_TRACK_INFO */;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the worker thread. removeDialog
                            // discards the dialog so the next showDialog builds a new one.
                            trackInfoTask.cancel(true /* interrupt */);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break /* case DIALOG_GETTING_TRACK_INFO */;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handledMenu = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the handled flag and returns the final
        // result.
        handledMenu = super.onCreateOptionsMenu(inflater, menu, handledMenu);
        return handledMenu;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blinker and the info task so neither outlives the activity; audioService is
        // cleared last.
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true /* interrupt */);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the list position before the expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                AudioItem audioItem = null;
                String shareText = "";
                // Prefers the service's now-playing text (never no_track) and appends the uri of a
                // shareable current item. Without a prepared service, the label comes from the
                // playlist's current item, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            ! nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, appId));
                }

                Intent shareIntent=new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position, playback state and current track every time the activity
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    // Hide the field heading for empty fields
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    // Hide the field heading for empty fields
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    // Hide the field heading for empty fields
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    // Hide the field heading for empty fields
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    // Hide the field heading for empty fields
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        /* Restore the saved scroll position */
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out; an
                            // earlier call would have no height to scroll in.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio319016.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get a metadata task, unless their uri equals lastBad7Html; then
                // empty metadata is shown without a fetch.
                if (audioItem.type.isLiveStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener infoCallback = new Audio319016MetadataListener(this, audioItem);

                        StreamMetadataTask task = new StreamMetadataTask(infoCallback);
                        trackInfoTask = task;
                        task.execute(new String [] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener infoCallback = new Audio319016TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        trackInfoTask = task;
                        try {
                            String extractPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3". An empty or null folder keeps the
                            // uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                extractPath = folder + "/" + extractPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(extractPath);
                            task.execute(new AssetFileDescriptor [] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            /* The progress dialog has to be removed manually
                             * when the task could not be started.
                             */
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio319016.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read through
                        // StreamInfoTask using their uri.
                        StreamInfoTask task = new StreamInfoTask(infoCallback);
                        trackInfoTask = task;
                        task.execute(new String [] { audioItem.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch; the posted error task handles
                // the progress dialog.
                if (handler != null) {
                    handler.post(new Audio319016TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        switch (requestId) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestId, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on return. An EXPANDED status expands again and SAVED
        // reloads with a 24-hour max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio319016_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Handled in onCreate
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel in the binding intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            // Set from bindService's return value, so the flag turns true when the bind is
            // accepted, before onServiceConnected runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields again, so each is registered once per start.
        if (audioServiceReceiver == null) {
            // Listen for UI state
            IntentFilter intentFilter = new IntentFilter(
                "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio319016_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist reaches the manager through its static current-playlist setter, which is set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.action.SAVE",
                null, this, Audio319016_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319016_playlist.json");
        Audio319016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; all other positions go to playTrackAt.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the text still
        // survives in saved state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts the animation later.
        boolean updateNeeded = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Start once the menu item exists
            updateNeeded = true;
        }
        startProgressWhenReady = updateNeeded;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateControlButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this list; in every other
        // case play shows. For example, a playing service on another list still shows play here.
        boolean inCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        boolean playingCurrentPlaylist = inCurrentPlaylist;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service's list matches ours, whether the service is playing, paused or
        // stopped.
        boolean playing = audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
        return playing;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps the current drawable and takes the primary tint; SEQUENTIAL and other
            // modes reset the icon and take the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the
            // primary tint, while OFF and other modes end with the secondary tint.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from this activity's id, modes and class, then
        // passes the resource array ids and file name. SAVE_AFTER_EXPANDING makes the manager
        // save, so the PLAYLIST_EXPANDED handler does not. The refresh animation starts straight
        // after.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio319016_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio319016/playlist_800052_703316_319016";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.className = getClass().getName();

        Audio319016_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319016_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319016_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319016_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319016_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319016_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void refreshTrackList() {
        // The adapter is created on the first call and reused afterwards with the new list. The
        // list then scrolls to the index saved by savePlaybackState, defaulting to the top.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio319016));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playFirstOnConnect && playlist != null && audioService != null) {
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            // Starts the first track only if the service is stopped, or paused on a different
            // list; the flag is cleared either way.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && ! isCurrent)) {
                playTrackAt(0);
            }
            playFirstOnConnect = false;
        }
    }

    private void playTrackAt(int index) {
        // The index is set on the playlist first, so the adapter and the service see the same
        // current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playListItem = adapter != null ? adapter.getItem(index) : null;
        // Without an adapter row for the index, or without a service, only the local index
        // changes.
        if (playListItem == null || audioService == null) {
            return;
        }

        // Make sure service has fresh playlist and always start at first track
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so updateSeekBar refills the title from the service for the new track.
        titleView = null;

        // If the service is not yet bound, the play intent itself is used to bind, and
        // onServiceConnected refreshes the seek bar; otherwise it is refreshed at once.
        if (! serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Called with the fetch result by the info listeners, which may run off the UI thread. The
     * task references are cleared at once, and the dialog swap is posted to the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /** Fills the track info fields from the item and its stream metadata. */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata trackResult) {
        String shoutcastInfo;
        // Compared by identity with TrackMetadata.empty(), which callers pass to mean no metadata.
        if (trackResult != null && trackResult != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream is added after a blank line: item "Radio" with song
            // "Tune" gives "Radio", an empty line, then "Tune".
            trackInfoTitle = trackResult.getSongTitle().length() > 0 ?
                audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle() :
                audioItem.title;
            // Status, current and unique listeners, peak, maximum and bitrate, one per line, each
            // from its own string resource.
            shoutcastInfo = getString(trackResult.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                    trackResult.currentListeners, trackResult.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners, trackResult.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, trackResult.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared, so their rows stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isNewErrorHtml(String uri) {
        // False for a null uri or one equal to lastBad7Html; a null lastBad7Html makes every
        // non-null uri count as new.
        return uri != null && ! uri.equals(lastBad7Html);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, meaning no row is fully visible, is
            // stored as 0.
            int topOfList = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topOfList == -1) {
                topOfList = 0;
            }
            // Save index and top position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topOfList);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Named file for the shuffle and repeat modes, separate from the activity-private
        // getPreferences file that holds the list position.
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        boolean shuffle = mode == Playlist.ShuffleMode.SHUFFLE;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (shuffle) {
                // Our list is shuffled when shuffle is switched on. The service's list is shuffled
                // on its own only when it does not match ours, so a matching list is not shuffled
                // a second time.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (shuffle && (playlist == null ||
                    ! servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Enum.valueOf on the stored name, with SEQUENTIAL when nothing is stored. The
            // fallback chain below runs only if the preferences object is null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            // The service gets the mode through its setter, the local list by field, and the
            // choice is stored under REPEAT_MODE.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; the playlist, service and OFF fallbacks run
            // only when the preferences object is null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void applyThemeColors(int primaryColor) {
        // -1 takes the primary colour from the toolbar theme. If no theme attribute resolves,
        // primaryColor keeps its earlier value, such as the 0xDFFFFFFF default.
        if (primaryColor == -1) {
            // Try from theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary colour equals the primary one unless the toolbar theme supplies an
        // inactive colour derived from it.
        secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                this.primaryColor);
        }

        // Play, pause, previous, next and the time texts take the primary tint; shuffle and repeat
        // start with the secondary tint until their update methods run.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    private boolean canWriteSettings() {
        boolean allowed = true;

        // Before Android M (API 23) writing system settings needs no runtime grant, so this
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Stores the pending request, then asks the user before opening the system write-settings page
     * for this package; the result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     * Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsAndSetAs(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons and switches on which button was pressed.
        builder.setMessage(message).
            setPositiveButton(getString(android.R.string.ok), clickListener).
            setNegativeButton(getString(android.R.string.cancel), clickListener).
            setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony being present; only PHONE_TYPE_NONE
        // means no telephony.
        boolean telephonyAvailable = telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyAvailable;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick mode changes replace the shown text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackAsSound(int trackIndex, int type) {
        int toastId;
        String message;
        // Needs mounted external storage, a valid index and a non-live item. A ringtone also needs
        // telephony. If all checks pass, SetRingtoneService receives the item, the playlist folder
        // and the type; every failed check shows a toast instead.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams can't be set as a sound
                        message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean telephonyAvailable = hasTelephony();
                        if (! telephonyAvailable && type == RingtoneManager.TYPE_RINGTONE) {
                            toastId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(intent);
                        }
                    }
                } else {
                    toastId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                }
            } else {
                toastId = R.string.error_no_playlist;
                Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is required
            message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
            // Only the three RingtoneManager types used by this screen are named; any other type
            // throws IllegalArgumentException.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }
}
