/*
 * An Android screen that lists audio tracks and drives playback through a bound playback service,
 * with caching through a second bound cache service. The track list is either built at once from
 * resource arrays or loaded from, and expanded into, a JSON file by a playlist manager service
 * that reports back through broadcasts. onStart binds both services and registers three receivers,
 * and onStop undoes all of it; receivers and service callbacks then keep the title, seek bar, play
 * and pause buttons and list rows in step with the service. Shuffle and repeat modes are stored in
 * shared preferences and pushed into both the activity's playlist and the service's playlist.
 * Per-row context actions set a track as a system sound, share it, download it or show its
 * metadata in a dialog.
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

/**
 * The activity is its own click listener, row-click listener and row context-menu listener, so the
 * control buttons and the playlist adapter all call back into this one object.
 */
public class Audio319015 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sVerbose = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * Background color taken from the toolbar swatch and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It goes into
     * the saved state, and the Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Set only by onServiceConnected and cleared in onDestroy. Binding is asynchronous, so almost
     * every control path checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart, before any connection arrives. True can
     * therefore mean a bind was requested while cacheService is still null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new refresh task is started on each cache-service connection and cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled on every showing by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved only while that dialog is showing and is
     * reset to 0 for each newly loaded result.
     */
    int trackInfoScrollY;
    /**
     * These six strings are written by fillTrackInfo and rendered by onPrepareDialog. An empty or
     * null value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value in a restored bundle makes onCreate
     * treat the start as a track-info restore.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch for the track-info dialog. Cancelling the progress dialog and onDestroy
     * both cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Read from other threads, hence volatile. isNewBadHtml compares a live-stream URI with it,
     * and it is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list needs the playlist manager to load or expand it. That in turn turns
     * on the refresh menu item and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag.
     */
    private boolean startPlaybackPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when refresh is disabled or the options menu has not been created yet;
     * updateRefreshAction and stopRefreshAnimation act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was wanted before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    private boolean refreshEnabled;
    /**
     * True while the track-info dialog is open. onCreate turns it into a forced reload, with max
     * age 0, of the saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list. It can be a different object from the service's list, so equality
     * is tested with matches() rather than with ==.
     */
    private Playlist playlist;
    private CacheObserver cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app-name resource; the share fallbacks read the app name
     * through it.
     */
    int stationId = -1;
    /**
     * Together with pendingRingtoneType this forms one pending request; -1 in either field means
     * none. The request code is 1, 2 or 3 and is turned into sound type 1, 2 or 4.
     * pendingRingtoneType holds the playlist position, not a sound type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start at a fixed ARGB constant until applyToolbarTheme replaces them. playColor
     * tints the active controls and an active mode, and accentColor tints inactive mode
     * indicators.
     */
    private int playColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only after onServiceConnected. serviceStarting marks a bind that is
     * still in flight, so onStart does not bind twice and onStop still unbinds it.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * All four flags start false, and each one gates both adding its context-menu entry and
     * handling that entry's selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item altogether.
     */
    private boolean shareMenuShown = false;
    /**
     * Phase of the blink toggle. It flips on each tick, so the time label alternates between shown
     * and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the default constructor while the activity is being constructed on the main
     * thread, so anything posted to it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Receives the playback service and reconciles the activity's playlist with the one the
     * service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or this cast throws. The service instance is
            // taken out of the binder's reference field.
            Audio319015.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio319015.this.serviceBound = true;
            // This has to run after audioService is assigned, because bindSeekBar reads the
            // service's state and position.
            Audio319015.this.bindSeekBar();
            // A service that is already paused, for example on returning to the screen, gets the
            // blinking time label again.
            if (Audio319015.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio319015.this.startBlinking();
            }
            if (Audio319015.this.playlist != null && Audio319015.this.audioService != null) {
                Playlist servicePlaylist = Audio319015.this.audioService.getPlaylist();
                // If the service holds an equivalent non-empty list, the activity adopts the
                // service's object so both share one list and its current index. A non-empty list
                // that does not match is left playing untouched. An empty or missing one is
                // replaced by the activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio319015.this.playlist.matches(servicePlaylist)) {
                        Audio319015.this.playlist = servicePlaylist;
                        // startIndex 0 and auto-play off make the handover itself start nothing;
                        // playback starts only from an explicit play request.
                        Audio319015.this.audioService.startIndex = 0;
                        Audio319015.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio319015.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio319015.this.audioService.setPlaylist(Audio319015.this.playlist);
                    Audio319015.this.audioService.startIndex = 0;
                    Audio319015.this.audioService.setAutoPlay(false);
                }
                // A start requested before the service connected is carried out now, from the
                // first track.
                if (Audio319015.this.startPlaybackPending) {
                    Audio319015.this.playTrackAt(0);
                    Audio319015.this.startPlaybackPending = false;
                }
            }
            Audio319015.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio319015.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service, queues the cache data file and starts a background pass that
     * reconciles cache entries with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio319015.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio319015.this.cacheServiceBound = true;
            Audio319015.this.cacheService.queueFile("Audio319015_cache.dat");
            Audio319015.this.cacheTask = new CacheRefreshTask();
            Audio319015.this.cacheTask.activity = Audio319015.this;
            Audio319015.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio319015.this.cacheServiceBound = false;
            // Both the bound flag and the monitor are cleared, so the context menu stops offering
            // download actions.
            Audio319015.this.cacheMonitor = null;
        }
    };
    // Toggles the current time label so that it blinks while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Before the time label has been looked up, the tick does nothing at all, including
            // flipping the phase.
            if (Audio319015.this.currentTimeView != null) {
                if (Audio319015.this.blinkVisible) {
                    Audio319015.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio319015.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio319015.this.blinkVisible = !Audio319015.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. It reschedules itself only while the service reports
     * playing, so a pause or stop ends the loop without any explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio319015.this.audioService != null) {
                if (Audio319015.this.seekBar != null) {
                    int position = Audio319015.this.audioService.getPosition();
                    // -1 means the service has no position yet. The bar is still set to -1, which
                    // the SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        Audio319015.this.seekBar.setProgress(position);
                        Audio319015.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio319015.this.seekBar.setProgress(position);
                        Audio319015.this.setCurrentTimeText("0:00");
                    }
                    if (Audio319015.this.audioService.isPlaying()) {
                        Audio319015.this.seekBar.postDelayed(Audio319015.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Mirrors playback-service broadcasts on screen. Every broadcast is ignored unless the service
     * is playing a list that matches this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio319015.this.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no known state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting. The title is taken from the service, the pause
                    // button is shown and the position is reset to zero.
                    case Preparing:
                        if (Audio319015.this.audioService != null) {
                            Audio319015.this.setTrackTitle(Audio319015.this.audioService.getNowPlayingText());
                        }
                        Audio319015.this.updatePlayPauseButtons(true);
                        Audio319015.this.stopBlinking();
                        if (Audio319015.this.seekBar != null) {
                            Audio319015.this.seekBar.setProgress(0);
                        }
                        Audio319015.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked, unless it already shows the no_track text, so
                    // the idle message survives.
                    case Stopped:
                        Audio319015.this.resetSeekBar();
                        Audio319015.this.updatePlayPauseButtons(false);
                        Audio319015.this.stopBlinking();
                        if (Audio319015.this.statusText != null && !Audio319015.this.statusText.equals(Audio319015.this.getString(R.string.no_track))) {
                            Audio319015.this.setTrackTitle("");
                        }
                        break;
                    // bindSeekBar reads the new duration and restarts the once-a-second poll.
                    case Playing:
                        Audio319015.this.bindSeekBar();
                        Audio319015.this.updatePlayPauseButtons(true);
                        Audio319015.this.stopBlinking();
                        break;
                    case Paused:
                        Audio319015.this.updatePlayPauseButtons(false);
                        Audio319015.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show each track's playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = Audio319015.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio319015.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    Audio319015.this.seekBar.setProgress(seekPosition);
                    Audio319015.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped blanks the title instead, unless no_track is already
                // shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio319015.this.getString(R.string.no_track);
                } else if (Audio319015.this.audioService != null && Audio319015.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio319015.this.statusText != null && !Audio319015.this.statusText.equals(Audio319015.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio319015.this.setTrackTitle(nowPlayingText);
            } else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action) && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio319015.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Applies playlist-manager results. A loaded or expanded list replaces the activity's list and
     * may be handed to the service, while load failure starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only if it exists and either holds no list or holds one
                // that matches the activity's previous list, so a service playing some other list
                // is not replaced.
                if (Audio319015.this.audioService == null || (Audio319015.this.audioService.getPlaylist() != null && !Audio319015.this.audioService.getPlaylist().matches(Audio319015.this.playlist))) {
                    updateService = false;
                } else {
                    updateService = true;
                }
                // Modes are read from preferences before the swap, so the new list takes the
                // user's current shuffle and repeat choice instead of what was stored with it.
                Playlist.RepeatMode repeatMode = Audio319015.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio319015.this.getShuffleMode();
                Playlist loadedPlaylist = Audio319015_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio319015.this.playlist = loadedPlaylist;
                    Audio319015.this.playlist.repeatMode = repeatMode;
                    Audio319015.this.playlist.shuffleMode = shuffleMode;
                    Audio319015.this.syncPlaylistWithService(Audio319015.this.playlist);
                    Audio319015.this.refreshList();
                    Audio319015.this.updateModeIcons();
                    // A freshly loaded list is written straight back through the manager.
                    Audio319015.this.savePlaylist();
                    if (updateService) {
                        Audio319015.this.audioService.setPlaylist(Audio319015.this.playlist);
                        Audio319015.this.audioService.startIndex = 0;
                    }
                    Audio319015.this.bindSeekBar();
                    if (Audio319015.this.audioService != null && Audio319015.this.isServicePlayingPlaylist() && Audio319015.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio319015.this.startBlinking();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio319015.this.expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio319015.this.audioService == null || (Audio319015.this.audioService.getPlaylist() != null && !Audio319015.this.audioService.getPlaylist().matches(Audio319015.this.playlist))) {
                    updateService = false;
                } else {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio319015.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio319015.this.getShuffleMode();
                Playlist expandedPlaylist = Audio319015_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio319015.this.playlist = expandedPlaylist;
                    Audio319015.this.playlist.repeatMode = repeatMode;
                    Audio319015.this.playlist.shuffleMode = shuffleMode;
                    Audio319015.this.syncPlaylistWithService(Audio319015.this.playlist);
                    Audio319015.this.refreshList();
                    Audio319015.this.updateModeIcons();
                    if (updateService) {
                        Audio319015.this.audioService.setPlaylist(Audio319015.this.playlist);
                        Audio319015.this.audioService.startIndex = 0;
                    }
                }
                Audio319015.this.stopRefreshAnimation();
            } else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio319015.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * A background pass over the list that drops "saved" flags for missing files, starts queued
     * downloads when allowed, and brings each entry's playback status in line with the player. It
     * returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute; the cache connection does so.
         */
        Audio319015 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The three references are read once, so the loop works on one consistent set even if
            // the activity's fields change during the pass.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean servicePlaying = currentPlaylist.matches(player.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, so
                    // no row matches and no entry is marked as playing.
                    AudioItem currentItem = servicePlaying ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // Cancellation is checked before every item, so the cancel in onStop ends a
                    // long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // While storage is ready, a "downloaded" flag is kept only if the
                                // file exists. When storage is not ready, the flags are left as
                                // they are, because no file can be checked.
                                if (cacheItem.saved && storageReady && !activity.isCachedFilePresent(uri)) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is downloaded only when downloads are allowed,
                                // and never for live streams or items that cannot be cached.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!servicePlaying || !isCurrent)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is set from the player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and otherwise left
                            // alone.
                            if (servicePlaying && isCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.containsItem(uri) && cache.getItem(uri).saved && storageReady && !activity.isCachedFilePresent(uri)) {
                                cache.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Title "Song" with artist "Band" and album "Live" gives
     * "Song (Band, Live)", and title alone gives "Song". A shareable item then gets " " plus its
     * URI. With no title the URI alone is used, and the result is wrapped in the listening_to
     * format.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // The title is non-empty here, so a shareable item takes the branch that appends a
                // space and then the URI.
                result = audioItem.isShareable() ? text.length() <= 0 ? text + audioItem.uri : text + " " + audioItem.uri : text;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * With request code 1, 2 or 3 and a playlist position, makes sure external-storage write
     * access is held and then sets the item as ringtone (1), notification (2) or alarm (4). The
     * pending pair lets the permission result find the request again.
     */
    private void requestRingtonePermission(final int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        // With the permission granted the action runs now and the pending pair is cleared at
        // once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setItemAsSound(position, 1);
                    break;
                case 2:
                    setItemAsSound(position, 2);
                    break;
                case 3:
                    setItemAsSound(position, 4);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // Only the positive button goes on to
                    // the system request, which uses the stored request code; every other outcome
                    // drops the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio319015.this.pendingRequestCode = -1;
                            Audio319015.this.pendingRingtoneType = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio319015.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio319015.this.pendingRequestCode);
                            return;
                        default:
                            Audio319015.this.pendingRequestCode = -1;
                            Audio319015.this.pendingRingtoneType = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio319015.this.pendingRequestCode = -1;
                    Audio319015.this.pendingRingtoneType = -1;
                }
            });
        } else {
            // A plain request; onRequestPermissionsResult finishes the job with the stored pair.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks the manager service to load the saved JSON list when it is no older than maxAgeMillis.
     * The answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.action.LOAD", null, this, Audio319015_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319015_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns fetched metadata into dialog text. Null metadata, or the very object returned by
     * TrackMetadata.empty() (compared with ==), gives just the item title and no stream section.
     * Otherwise a song title is appended after a blank line, and the stream section lists online
     * status, listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle() : audioItem.title;
            this.trackInfoShoutcast = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)});
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called back by the fetch listeners. The task state is cleared at once, and the dialog work
     * is posted to the UI handler so it runs on the main thread.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so its next showing
                    // creates a new one and runs a new fetch.
                    Audio319015.this.removeDialog(3);
                    Audio319015.this.fillTrackInfo(audioItem, trackMetadata);
                    Audio319015.this.trackInfoScrollY = 0;
                    Audio319015.this.showingTrackInfo = true;
                    Audio319015.this.showDialog(2);
                    Audio319015.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sequential mode gets the plain shuffle icon in the inactive color. Shuffle keeps the current
     * drawable and takes the active color. Any other value gets the plain icon in the inactive
     * color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = this.accentColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = this.playColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the mode into the activity's list and the service's list, reshuffling each when
     * shuffle is turned on. The choice is then stored under "PLAYLIST_MODE" and the optional
     * message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled on its own only when there is no activity list or
            // hasSameOrder reports that the two orders differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode straight afterwards reads the
                // new value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF gets the plain repeat icon in the inactive color. ONE_TRACK gets the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active color, and the last setColorFilter call sets
     * the final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = this.accentColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.playColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.playColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's list. It updates the icon, stores
     * the mode under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which therefore has to switch on the button value it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        int showPause;
        // The pause button is shown only when playing and when the service is playing this
        // screen's list; in every other case the play button is shown.
        if (playing && isServicePlayingPlaylist()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a cache service exists, the URI is non-empty and the path the cache service
     * maps it to exists as a file.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether to fetch live-stream metadata or to show the dialog straight away with empty
     * metadata.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the pending pair and asks the user to allow system-settings writes. The positive
     * button opens the system screen for this package with request code 50, and onActivityResult
     * resumes from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio319015.this.pendingRequestCode = -1;
                        Audio319015.this.pendingRingtoneType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        Audio319015.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio319015.this.pendingRequestCode = -1;
                        Audio319015.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio319015.this.pendingRequestCode = -1;
                Audio319015.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service and keeps the position in the track that is playing. If the
     * service holds a different but matching list object, the current index is carried over. A
     * non-matching service list makes the method return without handing anything over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first as
                    // an item and then by URI. For example, an index of 3 whose item now sits at 5
                    // in the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found, -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when both references are the same
                // object, so row highlighting agrees with the player.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the text instead of queueing messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * With -1, the active color is read from the toolbar theme, and if that theme is missing the
     * previous playColor stays. The inactive color is derived from the active one through the
     * theme, falling back to the active color. Both are then applied to every control present.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.playColor = color;
            }
        } else {
            this.playColor = color;
        }
        this.accentColor = this.playColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.playColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.playColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.playColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.playColor);
        }
    }

    /**
     * Runs through a chain of checks, each ending with its own toast: external storage mounted, a
     * list present, a valid position with an item, and not a live stream. It then starts the
     * ringtone service with the item, the list's folder and the sound type.
     */
    private void setItemAsSound(int position, int soundType) {
        AudioItem audioItem = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasCellularPhone() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the tapped row current and starts it through the service. Nothing happens if the
     * adapter or the service is missing. startService keeps the service running beyond the
     * binding, and a bind is started when none exists yet.
     */
    private void playTrackAt(int index) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            // The item is read from the adapter rather than the list, so the position is in the
            // adapter's terms.
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next bindSeekBar set the title again from the
            // service's now-playing text.
            this.trackTitleView = null;
            // When not yet bound, the bind reuses the play intent, and the connection callback
            // later wires up the seek bar.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            bindSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their labels and throws for any other value. The callers
     * shown pass only those three.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Registers a bare playlist, with its id, modes and owning class, as the manager's current
     * list. It then asks the manager service to fill it from the resource arrays and save the
     * result, and starts the refresh animation. The answer arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319015_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio319015/playlist_800052_703316_319015";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio319015_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319015_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319015_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319015_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319015_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319015_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use, or else swaps in the current list. It then restores the
     * saved scroll position and carries out a pending start.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio319015));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.startPlaybackPending && this.playlist != null && this.audioService != null) {
                boolean sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                // A pending start plays track 0 only if the service is stopped, or paused on some
                // other list, so it never interrupts playback of this list.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                this.startPlaybackPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. List position and player state go to
     * getPreferences(MODE_PRIVATE), a separate activity-private store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf never returns null and throws for a stored name that is no longer a constant. The
     * fallbacks to the list, then the service, then OFF therefore run only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        else
            return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the stored name, defaulting to SEQUENTIAL, and the fallbacks
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 from an empty list stored as 0, along with the
     * list's playback state and current index. refreshList reads "listIndex" back to restore the
     * scroll position.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The label is forced visible, because stopping mid-blink could otherwise leave the time
     * hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * API 23 and later need this special access to be granted at runtime; earlier versions are
     * treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is reported by devices with no cellular radio.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        } else {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * With the menu item present, expanding its action view shows the progress state and the
     * pending flag is cleared. Otherwise the flag is set so onCreateOptionsMenu can start the
     * animation later.
     */
    private void updateRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
            return;
        }
        this.refreshAnimating = true;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Brings the seek bar in line with the service. The view is looked up every time because
     * onStop drops it. The bar is disabled unless the service is playing this list. When prepared
     * it sets max, position, total time and starts polling. It always installs the drag listener
     * and updates the play and pause buttons.
     */
    private void bindSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !isServicePlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is set only after the cached title view was dropped, in playTrackAt or
            // onStop, so a text already on screen is not overwritten each time.
            if (this.trackTitleView == null) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                this.seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = this.audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressRunnable, 1000);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; the poll's own setProgress calls report fromUser as false.
                // Dragging while another list plays moves only the label.
                if (fromUser && Audio319015.this.audioService != null) {
                    if (Audio319015.this.isServicePlayingPlaylist()) {
                        Audio319015.this.audioService.seekTo(progress);
                    }
                    Audio319015.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * The list is passed through the manager's static holder, and the service then writes it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.action.SAVE", null, this, Audio319015_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319015_playlist.json");
        Audio319015_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer in the
        // adapter, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position.
     * onContextItemSelected decodes both. Group 6 is info, 1 to 3 are ringtone, notification and
     * alarm, 4 is share, and 12, 13 and 19 are download, cancel and delete.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasCellularPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries are offered only for cacheable, non-live items while the cache service
            // is connected. A running download offers cancel, a saved file offers delete, and
            // anything else offers download.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && this.cacheServiceBound && this.cacheService != null) {
                CacheItem cacheItem = this.cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319015_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable by the shared checker's rule for the "material" key.
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is now granted and a
     * request is pending, the storage-permission step continues; otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRingtoneType == -1)) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        int trackIndex;
        if (view != null) {
            switch (view.getId()) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast.
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                // When the service plays this list, the service moves to the next track. Otherwise
                // only the local current index advances and the rows redraw, without starting
                // playback.
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    // Play hands the activity's list to the service and starts from the list's
                    // current index, or from 0 when there is no list.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The item id is the playlist position and the group id is the action, as set up in
     * onCreateContextMenu. Ids of -1 and unknown groups go to the base class. Groups 11 to 19 also
     * cover download with auto-play, play, and pause, stop or rewind of the current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int updated;
        int messageId;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Info stores the item and shows the progress dialog; onPrepareDialog for dialog 3
            // starts the fetch.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Sound actions first need system-settings write access, then the storage
                        // permission. Each step can detour through a dialog or a system screen,
                        // and the pending pair carries the position along.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String describeTrack = describeTrack(item);
                                // An empty description falls back to a listening_to text with the
                                // app name.
                                if (describeTrack.length() == 0) {
                                    describeTrack = getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.stationId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", describeTrack);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        case 11:
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (!(item == null || !item.isCacheable() || item.type.isLiveStream())) {
                                    if (this.cacheService != null) {
                                        // Without a bound cache service, the same request is sent
                                        // to the service as an intent, so the download still
                                        // happens.
                                        this.cacheService.download(item.uri, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                    buildAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                            return true;
                        case 12:
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (!(item == null || !item.isCacheable() || item.type.isLiveStream())) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(item.uri, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            return true;
                        case 13:
                            if (!(this.playlist == null || this.cacheService == null)) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.cacheService.cancelDownload(item.uri);
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            playTrackAt(itemId);
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        case 16:
                            if (!(this.audioService == null || this.playlist == null)) {
                                // Pause, stop and rewind act only when the service plays this list
                                // and the row is the current track. Otherwise the selection is
                                // consumed and nothing happens.
                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                            }
                            return true;
                        case 17:
                            if (!(this.audioService == null || this.playlist == null)) {
                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                            }
                            return true;
                        case 18:
                            if (!(this.audioService == null || this.playlist == null)) {
                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    updated = 1;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    updated = 1;
                                } else {
                                    updated = 0;
                                }
                                if (updated != 0) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        case 19:
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCachedFile(item.uri);
                                    } else {
                                        Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Inflates the controls stub before looking up the buttons, wires the list, and restores
     * dialog and refresh state from the bundle. It then obtains the list: unless the manager is
     * already loading, an expandable list is loaded from JSON and a fixed one is built from
     * resources at once. The rest of the setup is volume, ads, rotation and theme.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringInfo;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio319015_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view. A null result hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip relayout on adapter
        // updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = ResourceUtils.getAppNameResId(this);
        }
        if (bundle != null) {
            // A restore counts as track-info related if the dialog was showing or a fetch was in
            // flight when state was saved.
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshEnabled = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }
        this.startPlaybackPending = false;
        // While the manager is still loading from an earlier instance, no new load starts; its
        // broadcast delivers the list once the receiver is registered in onStart.
        if (!Audio319015_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio319015_track_types, R.array.Audio319015_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                // 86400000 ms is 24 hours, so a saved list up to a day old is accepted. During a
                // track-info restore the limit is 0.
                boolean forceReload = this.showingTrackInfo || restoringInfo;
                long maxAgeMillis = 86400000;
                if (forceReload) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio319015/playlist_800052_703316_319015";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio319015_track_files, R.array.Audio319015_track_titles, R.array.Audio319015_track_descriptions, R.array.Audio319015_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio319015_track_types, R.array.Audio319015_track_files);
                // On a fresh start during a load, the expandable and refresh flags are recomputed
                // here. A restored instance keeps the values from its bundle.
                this.refreshEnabled = this.playlistExpandable;
            }
            if (Audio319015_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dialogs use the managed showDialog ids: 2 is the track-info dialog and 3 the progress dialog
     * shown while the info is fetched. Both OK and cancel on dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio319015.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio319015.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next info request builds a new one.
                        if (Audio319015.this.infoTask != null) {
                            Audio319015.this.infoTask.cancel(true);
                            Audio319015.this.infoTask = null;
                            Audio319015.this.trackInfoItem = null;
                            Audio319015.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is removed unless shareMenuShown is set. The refresh item is kept only when
     * refresh is enabled, in which case any animation requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshEnabled) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and any info fetch and drops the service reference. Unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.blinker.stop();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before re-expanding, so refreshList can scroll back after
            // the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.share: {
                String text = "";
                // With a prepared service the text is the now-playing text, unless that is empty
                // or no_track, plus the URI of a shareable current item. Otherwise the list's
                // current item is described, and empty text falls back to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.stationId)}) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            }
            // Shuffle items leave handled false, so the base class also sees the selection and its
            // result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * The scroll position, player state and current index are saved every time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainedForConfigChange = false;
    }

    /**
     * For dialog 2, shows or hides each section's heading, divider and text together based on the
     * stored strings. For dialog 3, starts the fetch that fits the item, or posts an error or a
     * plain info dialog when it cannot.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling any earlier would be clamped to zero.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio319015.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata only if isNewBadHtml accepts the URI.
                // Otherwise the info dialog opens straight away with empty metadata, showing just
                // the title.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio319015MetadataListener(this, item));
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoListener listener = new Audio319015TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live in the list's folder when it has one: folder "audio" and
                        // file "a.mp3" give "audio/a.mp3", while an empty or null folder gives
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio319015ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                this.infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, an error task is posted instead.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio319015TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 set the pending position as ringtone, notification or alarm if the
     * permission was granted. The pending pair is cleared after every result, including denied
     * ones and codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * On returning to an expandable list, ads are refreshed. If the manager last expanded the list
     * it expands again; if it last saved, the JSON is reloaded with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio319015_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the status text so onCreate can
     * rebuild the screen. The scroll offset is written only while the dialog shows; otherwise the
     * restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View scrollView;
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null && (scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshEnabled);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type may have been changed on another screen, so it is read again on every
        // start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind before onServiceConnected arrives.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The flag takes bindService's return value, so it is set before the connection
            // arrives and is reset if binding fails.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, because onStop nulls them.
        // This pairing keeps start and stop balanced.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The service is usually not connected yet, so this normally just disables the bar until
        // onServiceConnected binds it again.
        bindSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, and cancels the cache pass. It
     * unbinds both services, unregisters all receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio319015_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // An unbind is needed even while the bind is still pending, because bindService was
        // already called.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background as it is. The foreground color is always
     * applied, and -1 makes applyToolbarTheme read the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
