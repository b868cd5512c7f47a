/*
 * Shows an audio playlist in a RecyclerView through PlaylistAdapter and controls playback through
 * a bound AudioService, while a bound AudioCacheService tracks downloads and saved copies of
 * tracks. onStart binds both services and registers three broadcast receivers; onStop saves the
 * playlist if needed, unbinds the services and unregisters the receivers, so the service callbacks
 * and receivers drive the screen between those two calls. The activity's Playlist and the
 * service's playlist are compared with matches(): transport buttons, the seek bar and incoming
 * playback broadcasts act on the service only when the two match. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both playlists. Setting a track as a ringtone,
 * notification or alarm sound passes through a write-settings step and a storage-permission step
 * before SetRingtoneService is started.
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

public class Audio320420 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the maximum playlist age to
     * startPlaylistLoad on a normal create and on restart after a SAVED status.
     */
    private static final long ONE_DAY_MILLISECONDS = 86400000L;

    /**
     * Set only from onToolbarSwatchReady when a real colour arrives, never from -1, and then
     * painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * The trackInfo fields hold the texts shown by the track info dialog (id 2). showTrackInfo
     * fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
     * across recreation so an open dialog comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured on save while the
     * dialog shows, zeroed for each new lookup, and reapplied through a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    // Context menu group IDs
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Each entry is added with one of these values as its group id and the playlist position as
     * its item id, so onContextItemSelected switches on the group and reads the row from
     * getItemId().
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    // Track info, cache and playback context menu group IDs
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles every group below. onCreateContextMenu adds entries only from
     * TRACK_INFO, CACHE, EXPORT and DELETE_CACHE, plus the ringtone, notification, alarm and share
     * groups above.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_EXPORT = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_2 = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

    /**
     * The service reference comes from the binder in onServiceConnected and is nulled in
     * onDestroy. The three receivers are non-null only between their registration in onStart and
     * their removal in onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private View trackInfoView;
    /**
     * The item whose details the progress dialog (id 3) is fetching. It is saved as a parcelable,
     * and on re-creation onPrepareDialog runs a fresh lookup for it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup, if any. It is cancelled in onDestroy and when the user cancels
     * the progress dialog, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingInfoTask;
    private CacheRefreshTask pendingCacheTask;
    /**
     * isNewHtml compares a stream URI against this value. A live stream whose URI equals it skips
     * the metadata request and gets empty metadata instead. The value is saved under
     * "LastBad7Html" so the check survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * A new task is started on every cache service connection and cancelled in onStop, so at most
     * one task is tracked here at a time.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * The value -1 means not yet resolved. onCreate resolves it once to the app name resource,
     * which share text falls back to when no track text can be built.
     */
    int fallbackNameRes = -1;

    /**
     * Request kind of the ringtone flow: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles
     * as the runtime-permission request code, so onRequestPermissionsResult can tell the kinds
     * apart.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the playlist position chosen in the context menu, since callers
     * pass listPosition into it. setAsSound later receives it as the position argument. It is -1
     * when no request is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Set from the return value of bindService, so a bind that fails is retried on the next
     * onStart. It is cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * When true, the playlist comes from Audio320420_PlaylistManager through load and expand
     * requests instead of being built directly from the resource arrays. The refresh menu action
     * and saving in onStop depend on it.
     */
    private boolean playlistExpandable;
    /**
     * While true, the first track is played automatically once both the service and the playlist
     * view are ready. onServiceConnected or refreshPlaylistView clear it after acting.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the refresh action is in the options menu. Expanding and collapsing its
     * action view is how refresh progress is shown and hidden.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the menu item existed. onCreateOptionsMenu
     * then expands the item, and the flag is saved so the request survives recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. It is cleared by the dialog's OK button
     * or cancel, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored so the title line reappears after recreation. The Stopped handling compares it
     * with the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotalView;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint for active controls and enabled mode icons. applyThemeColors replaces it with the
     * toolbar theme's primary colour or the swatch colour.
     */
    private int onColor = 0xDFFFFFFF;
    /**
     * Tint for disabled shuffle and repeat icons. It is derived from onColor as the theme's
     * inactive shade and stays equal to onColor when no toolbar theme resolves.
     */
    private int offColor = 0xDFFFFFFF;

    /**
     * The two flags together keep onStart from issuing a second bind before the first connection
     * arrives. onStop unbinds when either is set and then clears both.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables such as
     * showTrackInfo's dialog update run on the UI thread even when the caller is a background
     * task.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Reconciles the cache service's per-track state with what the player is actually doing, on a
     * background thread. It reads the activity's playlist and both services once and returns
     * whether any cache entry changed. onPostExecute then refreshes the list rows.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute(). doInBackground reads the activity's fields through
         * it.
         */
        Audio320420 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The three references are read once into locals, so later changes to the activity's
            // fields during the loop don't affect this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean update = false;

            if (playlist != null && cache != null) {
                // Both settings are read once per pass. keepSavedFiles gates clearing the saved
                // flag, and autoCache gates downloading queued items.
                boolean keepSavedFiles = NetworkUtils.isCacheAvailable();
                boolean autoCache = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // If the player holds another playlist, currentItem becomes the empty item,
                    // which no playlist row matches. Every row is then treated as not playing.
                    boolean playlistIsPlaying = playlist.matches(player.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying
                            ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The cancellation check on each iteration lets onStop's cancel(true) end a
                    // long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentlyPlayingItem = item.matches(currentItem);
                            if (cache.containsItem(url)) {
                                // Clear saved status if the saved file is not available:
                                CacheItem meta = cache.getItem(url);
                                // A saved flag is cleared only while saved files may be kept and the
                                // cached file is gone. Both conditions are read once before
                                // the loop.
                                if (meta.saved && keepSavedFiles && !activity.cachedFileExists(url)) {
                                    cache.setSaved(url, false);
                                    update = true;
                                }
                                // Auto-cache queued items:
                                CacheItem.CacheState status = meta.state;
                                // A QUEUED entry starts downloading only when downloads are
                                // allowed and the item is cacheable and not a live stream.
                                // Otherwise the else branch handles entries still marked PLAYING
                                // or STREAMING: for example, a row left as STREAMING while the
                                // player plays a different track is reset to STOPPED.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        cache.download(item.uri, false,
                                                false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                        && (! playlistIsPlaying || ! currentlyPlayingItem)) {
                                    // Fix incorrect playing/streaming status.
                                    cache.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // Update status for the currently playing item.
                            if (playlistIsPlaying && currentlyPlayingItem) {
                                // The current row's state is taken from the player: playing and
                                // streaming gives STREAMING, playing from a local source gives
                                // PLAYING, and paused gives PAUSED.
                                AudioCacheService cacheService;
                                CacheItem.CacheState status;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService = cache;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = cache;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped or still
                                    // preparing: the row keeps whatever state it has and the loop
                                    // moves on.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    cacheService = cache;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(url, status);
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the saved-flag cleanup runs. Playing and
                    // streaming states are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url)
                                    && cache.getItem(url).saved
                                    && keepSavedFiles && !activity.cachedFileExists(url)) {
                                cache.setSaved(url, false);
                                update = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute, which
            // unboxes it again.
            return new Boolean(update);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            // A cancelled pass, or one that finishes with no recycler, doesn't touch the adapter.
            // Any change rebinds all rows, since the loop doesn't record which rows changed.
            if (!isCancelled() && update && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick of this Blinker flips the current-time label. startTimeBlink starts it on pause,
     * and stopTimeBlink stops it and forces the label visible.
     */
    private Blinker titleBlinker = new Blinker(
            new Runnable() {
                public final void run() {
                    // The label is looked up lazily by setCurrentTimeText, so a tick may arrive
                    // before it exists. The toggle is then skipped.
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Handles the player binding. It takes the service from the binder, shows its current
     * progress, and then reconciles playlists: a non-empty matching service playlist replaces the
     * activity's own, and an empty or missing one receives the activity's playlist without
     * autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            playerBound = true;

            // This runs before the playlist reconciliation below, so it uses the activity's
            // playlist as it was when the connection arrived.
            updateSeekBar();
            if (audioService.getPlaybackState()
                    == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's instance means the activity and the service share one
                    // object, so current index, shuffle order and playback state stay in step. A
                    // non-empty playlist that doesn't match is left alone, and the controls then
                    // treat the activity's list as not playing.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service gets the activity's playlist with its start index reset and
                    // autoplay off, so binding alone never starts playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A play deferred until the service was available runs now, from the first track.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here.
            playerBound = false;
        }
    };

    /**
     * Handles the cache binding. It hands the service this screen's cache file name through
     * queueFile and then starts a fresh CacheRefreshTask, so the list rows reflect the real state
     * each time the service reconnects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            // The file name is the only argument this screen gives the cache service. It is passed
            // before the refresh task runs.
            audioCacheService.queueFile("Audio320420_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio320420.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingCacheTask is cleared together with the binding flag.
            pendingCacheTask = null;
        }
    };

    // -----------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320420_activity_title);
    }

    /**
     * The result is "audio" + "_event", that is "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the seek bar and the time label to the service's position, then re-posts itself after
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop.
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 from the service is shown as "0:00".
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The superclass teardown runs first. After it, the blinker stops and any running metadata
        // lookup is cancelled so it can't post into a destroyed activity.
        super.onDestroy();
        titleBlinker.stop();
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the pause button only when the caller reports playing and the service's playlist
     * matches this one. Otherwise the play button shows. For example, while the service plays a
     * different playlist, this screen keeps showing play.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        } else {
            isPlaying = false;
        }

        // Both buttons are looked up lazily so this also works when called before onCreate's
        // lookups have run.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so a change made on another
        // screen takes effect when the user comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 is the intent used to bind. BIND_AUTO_CREATE creates
        // the service if it isn't running. The request flag is set before binding, so a second
        // onStart before the connection arrives doesn't bind again.
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service can't be bound. cacheBound then stays
            // false and the bind is retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when the field is null. onStop unregisters and
        // nulls each one, so every registration here is paired with exactly one unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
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

        // Listens for the ringtone-set and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for all playlist manager results (loaded, not loaded, saved, expanded, error).
        // PlaylistManagerReceiver swaps in the new playlist when one of these arrives.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If no service reference is held yet, this leaves the seek bar disabled.
        // onServiceConnected calls it again once the player is bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so a stop during an
        // expand doesn't race the manager's own save.
        if (playlistExpandable && ! Audio320420_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The refresh task is cancelled before the cache service is unbound, since the task reads
        // the activity's service field on its worker thread.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding is also needed when a bind was only requested, because bindService has already
        // registered the connection even before onServiceConnected arrives.
        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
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
        // The cached views are dropped so the next start looks them up again. updateSeekBar also
        // relies on a null trackTitleView to re-read the now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears progressActive, so progress isn't left
        // showing while the screen is stopped.
        stopProgressAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible list row and the playlist's state and current index in
        // this activity's private preferences. refreshPlaylistView scrolls back to that row later.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-read on restart. EXPANDED status triggers a fresh
        // expand, SAVED loads the saved JSON if it is at most one day old, and any other status
        // leaves the current list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio320420_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_MILLISECONDS);
            }
        }
    }

    // -----------------------------------------------

    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Checks against the "material" parent key through the shared static checker.
        return parentLookup.isReachable(this, "material");
    }

    // -----------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the music controls and the list, restores any saved state, then either asks the
        // playlist manager for a playlist or builds one directly from resource arrays. The bound
        // services are attached later in onStart.
        super.onCreate(savedInstanceState);
        int stringRes = R.string.Audio320420_activity_title;
        setToolbarTitle(stringRes);

        // Finish initializing the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated controls keep the id given in their own
            // layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (contentView == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // findViewById is used without a null check here, so the audio_main layout must contain
        // the recycler. Fixed size lets RecyclerView skip re-measuring itself when items change.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved only once. -1 marks the field as unset.
        if (fallbackNameRes == -1) {
            fallbackNameRes = ResourceUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;

        // restoringTrackInfo becomes true if the info dialog was open or a lookup was in progress.
        // Below, it forces a playlist load with maximum age 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was showing. Its lookup is run again when
            // onPrepareDialog handles dialog 3.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown right away, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The progress request and refresh-action flags come back here, so onCreateOptionsMenu
            // rebuilds the refresh item in the same state.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Recreation never carries over a pending autoplay.
        refreshPending = false;
        // When the manager isn't already busy, the screen decides afresh how to get its playlist.
        // When it is busy, for example after a rotation during an expand, only the flags and the
        // progress indicator are restored and the running request's broadcast supplies the
        // playlist.
        if (!Audio320420_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether playlist needs to be expanded automatically.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320420_track_types,
                    R.array.Audio320420_track_files);
            // An expandable playlist is loaded through the manager. Maximum age 0 is used while
            // track info is showing or being fetched, and one day otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = ONE_DAY_MILLISECONDS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes, then handed straight to the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320420/playlist_800052_703316_320420";
                builder = builder.fromResources(this, R.array.Audio320420_track_files,
                        R.array.Audio320420_track_titles,
                        R.array.Audio320420_track_descriptions,
                        R.array.Audio320420_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.className = getClass().getName();
                Playlist builtPlaylist = builder.build();
                playlist = builtPlaylist;
                refreshPlaylistView();
            }
        } else {
            // On a fresh create that finds the manager already working, the flags are recomputed
            // because there is no saved state to read them from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320420_track_types,
                        R.array.Audio320420_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand, not a plain load, shows refresh progress.
            if (Audio320420_PlaylistManager.isExpanding(this)) {
                refreshMenuIfNeeded();
            }
        }

        // Volume keys adjust music volume on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout. onDelayedAdLoad repeats this load later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once per create.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // With -1, the colours come from the toolbar theme. onToolbarSwatchReady repaints them
        // later with the swatch colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here must match a read in onCreate. A renamed key would silently lose
        // that piece of state.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The stored value is written even when null.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // last captured value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving progressActive lets a deferred refresh progress request survive recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        // A background of -1 means no swatch colour. The bar keeps its colour and only the control
        // tints update.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the action bar with the share icon. Otherwise
        // it is removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If progress was requested while
        // the menu didn't exist, it is started now on the new item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                refreshMenuIfNeeded();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the same inflater and menu with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemId;
        MenuItem menuItem;

        // The checked entries come from the stored preferences, not from the playlist, so the menu
        // matches the icon state that setShuffleMode and setRepeatMode last saved.
        MenuItem subShuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subShuffleMenuItem != null) {
            SubMenu subShuffleMenu = subShuffleMenuItem.getSubMenu();
            if (subShuffleMenu != null) {

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                menuItem = subShuffleMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem subRepeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (subRepeatMenuItem != null) {
            SubMenu subRepeatMenu = subRepeatMenuItem.getSubMenu();
            if (subRepeatMenu != null) {
                // The default branch covers OFF and any other value, checking the repeat-off
                // entry.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subRepeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh stores the list position first, then asks the manager to re-expand the
            // playlist, which also starts the progress indicator.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // The share text is built in order of preference. If the service has a prepared track,
            // it becomes "listening to <title>", skipped when the title is empty or equals the
            // no_track string, followed by a space and the track URI when it is shareable.
            // Otherwise the playlist's current item is formatted by buildNowPlayingText. If the
            // result is still empty, the app name is used.
            case R.id.share:
                String nowPlayingText = "";
                // For example, a title "Song" and a shareable URI u give the listening_to text for
                // "Song", a space, then u.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, and nothing is added from it.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    String fallbackName = ResourceUtils.getAppName(this, fallbackNameRes);
                    nowPlayingText = getString(R.string.listening_to, fallbackName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            // handled stays false for both shuffle entries, so after the mode is applied the item
            // also goes to super.onOptionsItemSelected, whose result is returned.
            case R.id.shuffle_mode_off:
                handled = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Stop sends the service's stop action through startService. It is ignored while no
            // service is bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the superclass, whose result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        // The activity's playlist takes the mode first and is reshuffled when switching to
        // SHUFFLE. Only after that is the service's playlist checked against it.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // When the service holds the same instance as the activity, which onServiceConnected
        // arranges for matching playlists, hasSameOrder sees the order just shuffled above and no
        // second shuffle runs.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean generateShuffleOrders = true;
                if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    // Keep the current shuffle order if the service playlist
                    // has the same content as the current playlist.
                    generateShuffleOrders = false;
                }
                if (generateShuffleOrders) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon is updated whether or not any playlist exists.
        updateShuffleIcon(shuffleMode);
        // commit() writes synchronously, so an immediate getSavedShuffleMode, for example from
        // onPrepareOptionsMenu, reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast. The shuffle button passes the on or off
        // message.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        // The mode goes to the service, to the activity's playlist and to preferences, in that
        // order, so the next track change and the next screen both see it.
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
                editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) come from rows no longer bound,
        // and nothing plays.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int selectedPosition) {
        // Each entry's item id is the row position. Out-of-range positions produce an empty menu.
        if (playlist != null && playlist.isValidIndex(selectedPosition)) {
            AudioItem item = playlist.getItem(selectedPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, selectedPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony. hasTelephony treats a device without a
            // phone type as unable to ring.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, selectedPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, selectedPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, selectedPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, selectedPosition, 0,
                        R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable, non-live items while the cache service is
            // bound. The one entry shown depends on the cached state: an active download offers
            // cancel, a saved copy offers delete, and anything else offers download.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_EXPORT, selectedPosition, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(CONTEXT_MENU_GROUP_DELETE_CACHE, selectedPosition, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_CACHE, selectedPosition, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means the entry wasn't built with a row position, so it goes to the
        // superclass.
        int listPosition = item.getItemId();
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info stores the item and shows the progress dialog. onPrepareDialog starts the
            // actual lookup for dialog 3.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // The sound entries use request kinds 1 (ringtone), 2 (notification) and 3 (alarm).
            // When the app can't write system settings yet, the settings-permission dialog comes
            // first, and onActivityResult resumes the flow into the storage check.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, listPosition);
                    } else {
                        requestWriteSettingsPermission(1, listPosition);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, listPosition);
                    } else {
                        requestWriteSettingsPermission(2, listPosition);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, listPosition);
                    } else {
                        requestWriteSettingsPermission(3, listPosition);
                    }
                }
                return true;
            // Sharing a row doesn't depend on playback. The text is built from the row's own item,
            // and a null item or playlist only shows an error toast.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, fallbackNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // With the cache service bound, the download starts directly with autoplay. Otherwise
            // the service is started with a DOWNLOAD intent carrying the URI and AUTOPLAY true.
            case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same as the entry above but without autoplay. The early return skips the intent path
            // when the bound service already took the request.
            case CONTEXT_MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancels the row's active download, and needs the bound cache service.
            case CONTEXT_MENU_GROUP_EXPORT:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both play groups play the selected row.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_2:
                playTrack(listPosition);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this playlist is the one in the service and the
            // selected row is its current track. Other rows are ignored.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            // For the track now playing, the service seeks to 0 and the cached progress is zeroed.
            // For any other row, only the cached progress is zeroed, which needs the cache
            // service. The rows are redrawn in both cases so the reset shows.
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean refreshCacheMetadata = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        }
                        refreshCacheMetadata = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        refreshCacheMetadata = true;
                    }
                    if (refreshCacheMetadata) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the saved copy through the bound cache service, or through a DELETE intent
            // when unbound.
            case CONTEXT_MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only tints it with onColor. SEQUENTIAL and any
        // other value reset the shuffle drawable and tint it with offColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Both the repeat and shuffle indicators are tinted with SRC_IN, so the icon shape keeps
        // its alpha and takes the flat tint colour. ONE_TRACK swaps in the repeat-one drawable.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        // Both icons follow the stored preferences, not the playlist's fields.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping also forces the label visible, because the blinker may have been halted on a
        // tick that left it hidden.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Puts the seek bar and current-time label back to zero. The total time is left unchanged.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTrackTitle(String title) {
        // The text is recorded before the view lookup, so it is saved and restored even when the
        // title view doesn't exist yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop nulls the field. It is
        // enabled only while this screen's playlist is the service's.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The service path runs only while the service plays this screen's playlist. Otherwise
            // the bar is disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // A track that isn't prepared yet has no duration, so only the progress is reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is re-read only when the title view reference was
                    // dropped, which onStop and playTrack do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Positions and durations of -1 are shown as "0:00". Real values go through
                    // TimeFormatter.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop starts only while playing. progressUpdater re-posts itself
                    // and stops when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. A drag seeks the service only for this
                // screen's playlist, but the time label follows the thumb either way. Progress
                // changes made in code (fromTouch false) are ignored, so updates from the service
                // don't loop back into seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play/pause buttons follow the service's playing state.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and the caller tells them apart by the which argument.
        // Dismissing the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), clickListener)
                .setNegativeButton(getString(android.R.string.cancel), clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestType, final int ringtoneType) {
        // The pending kind and position are stored before the dialog, so the settings screen's
        // result in onActivityResult can continue the same request.
        pendingPermissionRequest = requestType;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener coClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult checks.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or any other button ends the flow and clears both pending
                        // values.
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, coClickListener, cancelListener);
    }

    /**
     * Checks whether the app may write system settings.
     * @return True if permission is granted or if below Android M (23).
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this)
                : true);
    }

    private void requestStoragePermission(int requestType, final int ringtoneType) {
        // The pending values are stored first because the permission callbacks use them and don't
        // receive the position.
        pendingPermissionRequest = requestType;
        pendingRingtoneType = ringtoneType;
        // Three outcomes: permission missing with a rationale due shows an explanation and then
        // requests; permission missing without one requests directly; permission already held sets
        // the sound now.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener coClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request kind doubles as the request code, so
                                // onRequestPermissionsResult gets 1, 2 or 3 back.
                                ActivityCompat.requestPermissions(Audio320420.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, coClickListener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
                return;
            }
        } else {
            // Request kinds map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), and 3 to TYPE_ALARM, whose value is 4. For example, the alarm
            // entry ends in setAsSound(position, 4).
            switch (requestType) {
            case 1:
                setAsSound(ringtoneType, 1);
                break;
            case 2:
                setAsSound(ringtoneType, 2);
                break;
            case 3:
                setAsSound(ringtoneType, 4);
                break;
            }
            // Pending values are cleared only on the immediate path. The two request paths clear
            // them in the callbacks instead.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The same kind-to-type mapping as requestStoragePermission, with the row taken from the
        // stored pendingRingtoneType. An empty grantResults array, which occurs when the request
        // is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every code, including codes passed to the superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. The permission is checked again rather
        // than trusting the result code. If it is now granted, the storage step runs with the
        // stored values; otherwise the request ends.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 shows track info and dialog 3 shows lookup progress. The managed-dialog
        // framework creates each once, until removeDialog, and calls onPrepareDialog every time it
        // is shown.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds a new one. This happens only while a lookup task
                // exists.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional section, with its heading, divider line and text, is shown only when
            // its value is non-empty and is otherwise hidden with GONE. A missing title shows the
            // no-title string instead.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(R.string.track_has_no_title);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored in a posted runnable because the
                            // description must be laid out before scrollTo can reach the saved
                            // position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog is what starts a lookup, so each show, including one
            // after recreation, runs a new request for pendingTrackInfoItem.
            case 3:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // For a live stream, a URI different from lastBadHtml starts a
                    // StreamMetadataTask. A URI equal to it skips the request and shows the dialog
                    // with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audio320420MetadataListener metadataCallback =
                                    new Audio320420MetadataListener(this, item);
                            StreamMetadataTask metadataTask = new StreamMetadataTask(metadataCallback);
                            pendingInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio320420TrackInfoListener infoCallback =
                                new Audio320420TrackInfoListener(this, item);
                        // Bundled assets are opened from the playlist's folder when one is set.
                        // For example, folder "music" and URI "a.mp3" open "music/a.mp3". Other
                        // items are read by a StreamInfoTask using their URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            pendingInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ioe) {
                                // If the asset can't be opened, the lookup state is cleared and a
                                // task is posted to show the item's info without file metadata.
                                ioe.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio320420ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                            pendingInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, an error task is posted on the main handler instead
                    // of running inline.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio320420TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Transport buttons and the two mode indicators share this handler, which switches on the
        // view id.
        if (v == null) {
            return;
        }
        Intent intent = null;
        switch (v.getId()) {
            case R.id.play:
                // Play hands this screen's playlist to the service and starts it at the playlist's
                // current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Previous and next are forwarded to the service only while it plays this playlist.
            // Otherwise they move the local current index and redraw the rows, and nothing starts
            // playing.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // The shuffle button toggles from the stored mode, not from the playlist: SEQUENTIAL
            // becomes SHUFFLE, and anything else becomes SEQUENTIAL.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                String toastMessage = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastMessage);
                break;
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for
            // the new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                toastMessage = null;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                }
                break;
        }
    }

    // -----------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from the player service update the transport area.
            String action = intent.getAction();

            // Ignore updates unless this activity's playlist is playing.
            if ( ! isPlayingCurrentPlaylist()) {
                return;
            }

            // Preparing shows the new title and the pause button. Stopped resets progress and
            // blanks the title unless it already shows the no_track string. Playing refreshes the
            // whole seek bar, which restarts the progress loop. Paused starts the time blink.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        if (statusText != null && ! statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek extra defaults to 0 when absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. A real text arriving while
                // the service is stopped, with a title other than no_track on screen, blanks the
                // title instead.
                String nowPlayingText =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                String errorMessage = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's playlist and are synced into the service. A failed load falls back to an expand,
     * and an expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // updatePlayback is decided against the old playlist, before it is replaced. If
                // the service had no playlist or was playing the old one, the new one takes its
                // place in the service.
                boolean updatePlayback = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        updatePlayback = true;
                    }
                }

                // The freshly loaded playlist takes the modes stored in preferences, not the modes
                // it was saved with.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio320420_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist; // Need to set playlist first for refreshPlaylistView().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved again right away. The seek bar and blink then
                    // catch up with a service that may already be playing it.
                    savePlaylist();
                    if (updatePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that couldn't be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as the loaded case, but without the save, since the expand
                // request asks the manager to save afterwards, and it ends by collapsing the
                // refresh progress.
                boolean updatePlayback = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        updatePlayback = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio320420_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist; // Need to set playlist first for refreshPlaylistView().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updatePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgressAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A status that isn't a PlaylistStatus name fails in valueOf. Only ERROR_EXPANDING
                // changes the screen.
                String statusName =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the position of the
     * track that is currently playing when the service holds an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called whenever the service already holds a playlist.
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    // A playlist that doesn't match the service's returns early and is not handed
                    // over, so the service keeps what it is playing.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if that row is the item the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first with indexOf and then by URI. For example, a service at
                    // index 2 whose playing item sits at index 5 in the new list moves the new
                    // list to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when both references are the same instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This runs even when the service had no playlist, so a first playlist is always
            // delivered.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        // The adapter is created on the first call and reused later, with only its playlist
        // swapped.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio320420);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row savePlaybackPosition stored, or to 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay starts the first track only when the service is stopped, or paused on
        // a different playlist. A paused session of this playlist is left alone.
        if (refreshPending && playlist != null && audioService != null) {
            boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && ! playlistIsPlaying)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Callable from the lookup callbacks. The fields are filled and the dialog changes happen
     * inside a runnable posted to the main handler.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        pendingInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            final AudioItem item = audioItem;
            final TrackMetadata trackMetadata = metadata;
            mainHandler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // creates it again.
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");

                    // With null or empty metadata the dialog shows only the item's title and an
                    // empty stream section. With metadata, a non-empty song title is appended
                    // after two line separators, and the stream section lists status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (trackMetadata == null ||
                            trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + newLine + newLine
                                    + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(trackMetadata.online == 0 ?
                                        R.string.metadata_status_offline : R.string.metadata_status_online)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                trackMetadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                trackMetadata.bitrate);
                    }
                    // Artist, album and year are always blanked, so their sections are hidden.
                    // Only the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // fields only while it is true.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URI counts as not new. For example, with lastBadHtml "x", the URI "x" returns false
     * and "y" returns true.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the URL is empty. Otherwise the cache service
     * maps the URL to a path and the file's existence is checked.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than the given age. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.action.LOAD",
                null, this, Audio320420_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320420_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.action.SAVE",
                null, this, Audio320420_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320420_playlist.json");
        // The playlist is published through the manager's static field before the service starts,
        // since the SAVE intent carries only the file name.
        Audio320420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keys inside the shared preferences file returned by getPrefs. The values are enum names.
     */
    static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * These preferences are separate from getPreferences(MODE_PRIVATE), which holds this
     * activity's list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // When nothing is stored, the value is OFF. The fallbacks below apply only if no
            // preferences object is returned.
            savedMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same lookup as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedShuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREFS_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedShuffleMode = audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // With a playlist, its playback state name and current index are stored
                        // alongside the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The manager's static
     * playlist is first set to an empty template carrying the id, source, class name and stored
     * modes, and the request asks the manager to save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320420_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio320420/playlist_800052_703316_320420";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio320420_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320420_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320420_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320420_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320420_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320420_playlist.json");
        // The saved JSON is what startPlaylistLoad reads later.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress starts right away, or once the menu exists.
        refreshMenuIfNeeded();
    }

    /**
     * An existing refresh item is expanded now and progressActive becomes false. Without the item,
     * progressActive is set so onCreateOptionsMenu expands it later. progressActive therefore
     * records only deferred requests.
     */
    private void refreshMenuIfNeeded() {
        boolean startProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Start the progress once the menu item exists.
            startProgress = true;
        }
        progressActive = startProgress;
    }

    /**
     * Collapses the refresh action view if it exists and clears any deferred request.
     */
    private void stopProgressAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Sets the playlist's current index first, then plays that row through the service. Without a
     * row item from the adapter or a service reference, only the index moves.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        AudioItem item = null;
        // The item comes from the adapter, so a position outside its range plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackPosition);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // Dropping the title view makes updateSeekBar re-read the new now-playing text.
            trackTitleView = null;
            // If the player isn't bound yet, the same play intent is used to bind it.
            // onServiceConnected then updates the seek bar.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Computes onColor and offColor and paints all transport controls. onColor comes from the
     * argument, or from the toolbar theme's primary colour when the argument is -1.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                onColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            onColor = primaryColor;
        }
        // offColor starts as onColor and is replaced by the theme's inactive variant of it when a
        // toolbar theme resolves. Without a theme, both colours stay equal.
        offColor = onColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            offColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
                    onColor);
        }

        // Play, pause, previous, next, the title and both time labels take onColor. The two mode
        // indicators start with offColor until updateShuffleIcon or updateRepeatIcon recolours
        // them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(onColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(onColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(onColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts: TYPE_ALARM (4) to the
     * alarm string, TYPE_RINGTONE (1) to the ringtone string, TYPE_NOTIFICATION (2) to the
     * notification string.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            resourceId = R.string.alarm_sound;
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            resourceId = R.string.ringtone;
        } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            resourceId = R.string.notification_sound;
        } else {
            // Any other type value is rejected with an IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the position
     * must be valid, the item must not be a live stream, and a ringtone needs telephony. Only when
     * all pass is SetRingtoneService started with the item, the playlist's folder and the sound
     * type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone on a device without telephony gets its own message, while
                        // notification and alarm sounds go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // -----------------------------------------------

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (album, artist, year)", dropping missing parts and their commas. For
        // example, title "T" with artist "A" and year "Y" gives "T (A, Y)", and with no extras
        // just "T". A shareable item gets a space and its URI appended.
        String nowPlayingText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
                nowPlayingText = text;
            } else {
                // An item without a title is represented by its URI alone, or by an empty string
                // when the URI is empty too.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = url;
                }
            }
        }
        // Every result, including the empty case, is wrapped in the listening_to string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * True only when both exist and the service's playlist matches this screen's. Most controls
     * and broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            // One Toast instance is created on first use and reused, so each new message updates
            // its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
     * returns false, as on devices without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
