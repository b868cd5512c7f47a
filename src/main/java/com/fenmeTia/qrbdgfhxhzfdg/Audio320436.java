/*
 * Drives one audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView,
 * and passes play, pause, seek, shuffle and repeat to a bound AudioService, while a bound
 * AudioCacheService tracks downloads and saved files. onStart binds both services and registers
 * three broadcast receivers, and onStop saves the list, cancels the cache sync and undoes the
 * binds and registrations. The playlist field is shared by the adapter, the service and
 * Audio320436_PlaylistManager, whose LOADED and EXPANDED broadcasts replace it and sync it into
 * the service. Track info uses dialog 3, a spinner whose preparation starts the fetch, and then
 * dialog 2 shows the result. Ringtone, notification and alarm actions pass through a
 * write-settings step and a storage-permission step before SetRingtoneService is started.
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
 * The activity is its own click listener, row-click listener and row context-menu listener, which
 * is why refreshPlaylistAdapter passes this to the adapter three times. Most controls act on the
 * service only while isServiceShowingPlaylist holds.
 */
public class Audio320436 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * One static checker serves every instance. isParentReachable asks it about this activity
     * under the key "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * This receiver is registered in onStart for five service actions and cleared in onStop. It
     * copies the service's state, position, title and error text onto the control bar.
     * TRACK_CHANGED is in its filter but matches no branch below, so that broadcast does nothing
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is dropped while the service plays some other list (or none
            // of ours), so its state, position and titles never overwrite this screen.
            if (!isServiceShowingPlaylist()) {
                return;
            }

            // The STATE extra carries the name of a PlaybackState constant, so the service and
            // this receiver must agree on the enum's names.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // A new track is starting. The title is read from the service, blinking stops,
                    // the bar and time label go back to zero, and the buttons show pause because
                    // the service holds our list here.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // updateSeekBar reads duration and position again, and if the service is
                    // playing it starts the once-a-second seekBarUpdater chain.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pause keeps the bar where it is and makes the time label blink until the
                    // next Preparing, Playing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stop zeroes the bar and the time label, but the total-time label keeps its
                    // last value.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared on stop, unless it already shows the no-track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track play state, so the whole list is redrawn on any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // A missing or empty title shows the no-track text. When the service is stopped,
                // any other title is blanked, unless no-track is already shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results are not shown in this activity.
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED take the manager's static
     * playlist as the new list. NOT_LOADED falls back to a full expansion. ERROR stops the spinner
     * only for expansion failures. PLAYLIST_SAVED is in the filter but matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasShowingPlaylist = false;

                // This must be worked out before the playlist field is replaced, because
                // isSameList compares against the list shown so far. A service with no list at all
                // also counts as showing ours, so it adopts the loaded one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    wasShowingPlaylist = true;
                }

                // The modes come from preferences rather than the loaded file, so the user's last
                // shuffle and repeat choice overrides what was saved with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // The list is not carried in the intent. The broadcast only signals that the
                // manager's static getter now holds it.
                Playlist loadedPlaylist = Audio320436_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is swapped and before savePlaylist
                    // runs, so the saved copy already carries any playback state and current index
                    // taken from the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A freshly loaded list is written straight back under the same file name, now
                    // with the preference modes applied.
                    savePlaylist();

                    if (wasShowingPlaylist) {
                        // audioService cannot be null here, because wasShowingPlaylist is only
                        // true when it was non-null above.
                        audioService.setPlaylist(playlist);
                        // startIndex is set to 0 after every setPlaylist call in this class, so
                        // the two steps always go together.
                        audioService.startIndex = 0;
                    }

                    // updateSeekBar does not start the blinker by itself, so a service that is
                    // already paused is checked here to keep the time label blinking after the
                    // list swap.
                    updateSeekBar();

                    if (audioService != null && isServiceShowingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the resource arrays. That
                // expansion's EXPANDED reply comes back through this same receiver.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasShowingPlaylist = false;

                // This is the same before-replacement check as for PLAYLIST_LOADED. Unlike that
                // branch, an expanded list is not saved from here.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    wasShowingPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // The expanded list is read from the same static getter as a loaded one.
                Playlist expandedPlaylist = Audio320436_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (wasShowingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops even when the manager handed back no playlist.
                stopRefreshAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with no STATUS extra is ignored.
                String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on any status name this enum does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        // Only an expansion failure needs the spinner stopped. Save and load
                        // failures leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /**
     * Cross-checks the cache service's per-track records against the files on disk and against the
     * audio service's real state, off the main thread. The activity field must be set before
     * execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection right after the task is built and before execute. The task
         * then reads the activity's list and both service references through it.
         */
        Audio320436 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // The three references are read once at the start. A rebind, or onDestroy clearing
            // audioService, does not change them partway through the loop.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean needAdapterUpdate = false;

            if (playlist != null && cache != null) {
                // Both checks run once per sync, not once per track, so every track in one pass
                // sees the same answers.
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    // When the service plays another list, current becomes AudioItem.empty(). Both
                    // branches below that use isCurrent also need showingPlaylist, so in that case
                    // no row is treated as the playing one.
                    boolean showingPlaylist =
                            playlist.matches(player.getPlaylist());

                    // First, fix the status in each CacheItem inside the CacheService.

                    AudioItem current = (showingPlaylist ? player.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop ends a long
                    // list early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean isCurrent = track.matches(current);

                        // Only tracks the cache already has a record for get their saved flag and
                        // state checked. The current-track branch further down is the only one
                        // that can act on a track with no record.
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);

                            if (cacheItem.saved) {
                                // With storage unavailable, saved entries are left as they are.
                                boolean exists = (storageAvailable ? activity.isCachedFileAvailable(uri) : false);
                                if (storageAvailable && !exists) {
                                    cache.setSaved(uri, false);
                                    needAdapterUpdate = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are only started when auto-download is on. Live
                            // streams and non-downloadable items stay queued.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    // The last argument matches the AUTOPLAY extra in the intent
                                    // paths of context groups 11 and 12. Background starts from
                                    // this sync pass false, so they never autoplay.
                                    cache.download(track.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // PLAYING or STREAMING left on a track that is no longer current
                                // is reset to STOPPED.
                                if (!showingPlaylist || !isCurrent) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needAdapterUpdate = true;
                                }
                            }
                        }

                        // The current track's status is set from the service even when the cache
                        // had no record for its uri.
                        if (showingPlaylist && isCurrent) {
                            // A playing service gives STREAMING or PLAYING depending on
                            // isStreaming. A current track that is neither playing nor paused
                            // keeps whatever state its record had.
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                needAdapterUpdate = true;
                            } else if (player.isPaused()) {
                                cache.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                needAdapterUpdate = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the saved-file check runs. Play states are
                    // left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;

                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);

                            if (cacheItem.saved) {
                                boolean exists = (storageAvailable ? activity.isCachedFileAvailable(uri) : false);
                                if (storageAvailable && !exists) {
                                    cache.setSaved(uri, false);
                                    needAdapterUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed so onPostExecute can cast the Object result back. It is never
            // null.
            return new Boolean(needAdapterUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds because doInBackground always returns a Boolean.
            Boolean needAdapterUpdate = (Boolean) result;
            // A cancelled task never touches the adapter, since the views may already be gone
            // after onStop.
            if (!isCancelled() && needAdapterUpdate.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The list this screen shows. After a bind or a matching sync it can be the very instance the
     * service holds, so changes to its index or modes are then seen by the service too.
     */
    private Playlist playlist;

    /**
     * Found in onCreate. Several handlers call getAdapter on it without a null check, so it must
     * exist from then on.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackState to find the first fully visible row, and by
     * refreshPlaylistAdapter to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. After onStop unbinds, it can still
     * point at the service, and the guards elsewhere test this field, not serviceBound.
     */
    private AudioService audioService;
    /**
     * Set in cacheServiceConnection. Most checks test this reference. onCreateContextMenu also
     * requires cacheBound.
     */
    private AudioCacheService audioCacheService;
    private CacheObserver playlistLoadTask;
    /**
     * Built by onCreateDialog(2) and kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The control-bar views are found on first use by their setters. onStop drops seekBar and
     * trackTitleView so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu finds it, and set back to null when the menu has no refresh
     * entry. updateRefreshMenu and stopRefreshAnimation act on it only when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 means unset. onCreate replaces it, and the result is passed back to
     * ResourceUtils.getAppName for the share text.
     */
    int themeColor = -1;
    /**
     * Kept from the last onToolbarSwatchReady call that gave a real color, and painted onto the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means no pending request. The request type and the row are always set and cleared as a
     * pair.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The row the pending ringtone, notification or alarm action applies to. Together with
     * pendingPermissionRequest it lets onActivityResult resume the flow after the settings screen.
     */
    private int pendingTrackIndex = -1;
    /**
     * True while dialog 2 is meant to show info. It is saved across recreation, onPrepareDialog(2)
     * fills the dialog only while it is set, and dialog 2's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of dialog 2's content. onSaveInstanceState captures it, a posted scrollTo
     * restores it, and showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * The text of dialog 2's sections. Each section is shown only when its string is non-empty,
     * and all of them are saved under TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean retainingConfig;
    /**
     * Whether Playlist.isExpandable says the resource arrays need expanding. It gates the manager
     * round trips in onCreate, onRestart and onStop, and it is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * A play request waiting for both a list and a service. onServiceConnected and
     * refreshPlaylistAdapter act on it and then clear it, and onCreate starts it false.
     */
    private boolean refreshPending;
    /**
     * The track whose info dialog 3 fetches. It is parcelled on save, and onCreate treats a
     * restored one as a fetch still in progress, which makes the load age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The last text given to setTrackTitle, kept even when the title view has not been found.
     * Receivers compare it with the no_track string.
     */
    private String statusText;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * True while a refresh spin is wanted but not started yet, because the menu item did not
     * exist. It is saved as StartProgressWhenActionReady so the spin can resume after recreation.
     */
    private boolean progressAnimating;
    /**
     * Whether the options menu keeps its refresh item. It goes together with playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * This is white with alpha 0xdf (223 of 255). It stays in use when the theme gives no toolbar
     * text color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Replaced in applyThemeColors. It tints only the shuffle and repeat indicators when they are
     * off.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Holds bindService's return value, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;
    /**
     * serviceStarted marks a bind in progress and serviceBound marks a live connection. onStop
     * unbinds when either is set, so a bind that has not connected yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Each flag gates one row context-menu entry, and also the matching case in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item and pins it as an action.
     */
    private boolean shareMenuVisible = false;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Built while the activity is being constructed on the main thread, so runnables posted to it
     * run there and can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * The running track-info fetch, if any. It is cancelled by onDestroy and by cancelling dialog
     * 3, and showTrackInfo or an asset-open failure clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose metadata reply was rejected. It is saved and
     * restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * One sync per cache connection. onStop cancels it and sets this back to null.
     */
    private CacheSyncTask cacheSyncTask;

    private int displayRotation = -1;

    /**
     * The visibility the next blink tick applies. It flips after each tick, so the label
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Each tick flips the time label between visible and invisible while paused. The flip waits
     * until the label has been found.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Bound from onStart, and again from playTrack when the connection has dropped. The two
     * callbacks keep serviceBound in step with the connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Both connections expect the binder to be a ServiceBinder holding the service. Any
            // other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // updateSeekBar reads audioService, so it is called only after the field has been
            // assigned.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with an empty list adopts ours. If it already holds the same list, we
                // adopt the service's instance instead, so the current index and state are shared.
                // A different list is left playing.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Handing over a list must not start playback by itself.
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // recyclerView is used without a check here, so this callback relies on
                    // onCreate having found it.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A play request that waited for the bind starts from the first track.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are drawn from the saved preferences, not from the service's modes,
            // so they keep the user's last choice after a bind.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This uses the same ServiceBinder shape as the audio connection, so the same cast
            // rules apply.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache index is reloaded from its file on every connect.
            audioCacheService.queueFile("Audio320436_cache.dat");
            // A new task is built on every connect, because an AsyncTask instance can run only
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320436.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Runs on the main thread through seekBar.postDelayed and keeps the bar and time label in step
     * with the service while it plays.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Either reference can be gone after onStop or onDestroy, and returning early ends the
            // repost chain.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // -1 means the position is unknown. The seek bar is given -1 and shows the start of
            // its range, and the label reads 0:00.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // This reposts itself once a second while playing and stops by itself on pause or
            // stop. updateSeekBar starts it again.
            if (audioService.isPlaying()) {
                // Each pass posts the next one 1000 ms later. For example, a track that plays for
                // 180 seconds gets about 180 updates.
                seekBar.postDelayed(seekBarUpdater, 1000L);
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar color was picked, so the controls keep their layout background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /*
     * Change the colors of the music-control widgets. If the given
     * color is -1, we let ThemeUtils choose the color.
     */
    private void applyThemeColors(int color) {
        // With -1, the text color comes from the toolbar theme. If the theme has none, activeColor
        // keeps its earlier value.
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The inactive color is only used for the shuffle and repeat indicator icons.
        inactiveColor = activeColor;
        // The inactive tone is derived from activeColor within the toolbar theme. With no toolbar
        // theme, the two colors stay equal.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // SRC_IN tints each icon's shape with the color, so icons of any source color take on the
        // theme tone.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320436_activity_title);

        // NO_ID leaves the inflated root with the id from its own layout, so later lookups of
        // music_controls find the inflated bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // inflate returns the inflated root. A null result hides the stub so it takes no
            // space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The two buttons are cached here so updatePlayPauseButtons can toggle them without
        // looking them up again.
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

        // Prev, next and both indicators share this activity's onClick and are told apart by view
        // id.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // This local, not the field, decides the load age below. It is also set true when a
        // track-info fetch was interrupted.
        boolean showingTrackInfo = false;
        // The recycler must be in audio_main, because it is used at once and by many later
        // handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list view itself, which lets the RecyclerView skip some
        // layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = ResourceUtils.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // The field and the local take the same saved flag. The local can still turn true
            // below when a fetch was pending.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The keys read here must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default 0 applies when onSaveInstanceState did not store a scroll offset.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is put back on the bar at once, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No play request carries over from before recreation.
        refreshPending = false;
        // While the manager is already busy, no second load is started. Its broadcast will deliver
        // the list.
        if (Audio320436_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // The refresh flags are only computed on a fresh start. After recreation they come
                // from the saved state.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio320436_track_types,
                        R.array.Audio320436_track_files);
            }

            // An expansion already running gets its spinner back. If the menu does not exist yet,
            // updateRefreshMenu only sets progressAnimating.
            if (Audio320436_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            long maxAge = 0;

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320436_track_types,
                    R.array.Audio320436_track_files);
            // An expandable list is always loaded through the manager. The receiver then takes a
            // LOADED reply or falls back to expanding on NOT_LOADED.
            if (playlistExpandable) {
                needRefreshAction = true;

                if (showingTrackInfo || pendingTrackInfoItem != null) {
                    maxAge = 0;
                } else {
                    // 86400000 ms is 24 hours.
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built directly from the resource arrays, so no
                // manager round trip is needed.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // This is the same id as in expandPlaylist, so both paths describe one list.
                pe.playlistId = "Audio320436/playlist_800052_703316_320436";
                Playlist.PlaylistExpander expanded = pe.fromResources(this, R.array.Audio320436_track_files,
                        R.array.Audio320436_track_titles, R.array.Audio320436_track_descriptions,
                        R.array.Audio320436_track_types);
                // The same fields expandPlaylist sets before building are set here after
                // fromResources, so both lists carry the same source, modes and owner class.
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleModeSetting();
                expanded.repeatMode = getRepeatModeSetting();
                expanded.className = getClass().getName();
                playlist = expanded.build();

                // refreshPlaylistAdapter also scrolls back to the row saved by savePlaybackState.
                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 lets the theme decide the control colors until onToolbarSwatchReady passes a picked
        // color.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only re-read while the info dialog is open. Otherwise it is not
        // saved and restores as 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Handled in onCreate().
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceStarted stops a second bind from starting while the first is still connecting.
        // onStop clears it.
        if (!serviceBound && !serviceStarted) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            serviceStarted = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver registered here is unregistered and cleared in onStop, so registration
        // pairs up across start and stop.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With audioService still null on a first start, this only disables the bar.
        // onServiceConnected runs it again once the service is there.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and play state are saved on every pause, so they survive even if
        // onStop is not reached.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // After a restart, a list the manager left expanded is sent for expansion again, and a
            // saved one is reloaded if under 24 hours old.
            PlaylistStatus status = Audio320436_PlaylistManager.getStatus(this);
            // Any other status leaves the list this screen already has.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is not saved again while the manager is already saving.
        if (playlistExpandable && !Audio320436_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the worker, and the loop in doInBackground checks
            // isCancelled on each pass.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // The cached views are cleared so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item if present and clears progressAnimating.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkHelper.stop();

        // A track-info fetch still running is cancelled so it does not call back into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Cleared last. From here on every guarded path treats the service as absent.
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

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
        } else {
            menu.removeItem(R.id.share);
        }

        // If a refresh spin was requested before this item existed, it is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                // Any mode other than SEQUENTIAL ticks shuffle_mode_on.
                int resid = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);

                menuItem = submenu.findItem(resid);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                int resid;

                switch (mode) {
                case ALL_TRACKS:
                    resid = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    resid = R.id.repeat_mode_single;
                    break;
                case OFF:
                default:
                    resid = R.id.repeat_mode_off;
                    break;
                }

                menuItem = submenu.findItem(resid);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventProcessed = true;

        switch (item.getItemId()) {
        // Repeat items need a loaded list. Without one, they are passed on unhandled.
        case  R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                eventProcessed = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                eventProcessed = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                eventProcessed = false;
            }
            break;
        case R.id.shuffle_mode_off:
            // Shuffle works with or without a list, because it also updates the service's list and
            // the preference.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            eventProcessed = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            eventProcessed = false;
            break;
        case R.id.stop:
            {
                // The stop action name and the target class both come from the service object, so
                // nothing is sent before it has connected.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;
        case R.id.share:
            {
                String listeningTo = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    // A title equal to the no_track text is not shared.
                    if (title != null && title.length() > 0 &&
                            !title.
                            equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // isShareable decides whether the item's uri is added after the title.
                    if (audioItem != null && audioItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildShareText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
                startActivity(shareIntent);
            }
            break;
        case R.id.refresh:
            // The scroll position and state are saved before the list is rebuilt.
            savePlaybackState();
            // expandPlaylist also asks for the refresh spin, which the EXPANDED reply or an
            // ERROR_EXPANDING status stops.
            expandPlaylist();

            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            // This item always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;
        default:
            eventProcessed = false;
            break;
        }

        if (!eventProcessed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the row position as the item id and the action as the group id. -1
        // is not a row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 are ringtone, notification and alarm. The same numbers are used as
        // permission request codes and matched in onRequestPermissionsResult.
        switch (item.getGroupId()) {
        case 1:
            // A disabled action breaks out of the switch and is still reported as handled by the
            // return at the end.
            if (!ringtoneEnabled) {
                break;
            }

            // From API 23, changing system sounds needs the write-settings grant first. The
            // storage permission is asked for after that.
            if (canWriteSettings()) {
                // The action type and row are stored as the pending pair until the permission flow
                // finishes.
                requestStoragePermissionAndSet(1, position);
            } else {
                requestWriteSettingsPermission(1, position);
            }

            return true;
        case 2:
            if (!notificationEnabled) {
                break;
            }

            if (canWriteSettings()) {
                requestStoragePermissionAndSet(2, position);
            } else {
                requestWriteSettingsPermission(2, position);
            }

            return true;
        case 3:
            if (!alarmEnabled) {
                break;
            }

            if (canWriteSettings()) {
                requestStoragePermissionAndSet(3, position);
            } else {
                requestWriteSettingsPermission(3, position);
            }

            return true;
        case 4:
            // Share
            if (!shareEnabled) {
                break;
            }

            Intent shareIntent = null;

            // A missing list or row is reported as a toast, and then no intent is started.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String listeningTo = buildShareText(audioItem);

                    if (listeningTo.length() == 0) {
                        listeningTo = this.getString(R.string.listening_to,
                                ResourceUtils.getAppName(this, themeColor));
                    }

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
                startActivity(shareIntent);
            }

            return true;
        case 6:
            // Track info.
            if (playlist != null) {
                // The row item is parked in pendingTrackInfoItem. showDialog(3) then prepares the
                // spinner, and that preparation starts the fetch.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;

        // Group 11 downloads and asks for autoplay. Group 12 downloads without it. Without a bound
        // cache service, the request goes through an intent instead.
        case 11:
            // Download.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // With the cache service bound, the call is direct. Otherwise the DOWNLOAD
                    // action starts the service with the same uri and autoplay flag.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);

                        startService(intent);
                    }

                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }

            return true;
        case 12:
            // Download.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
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

            return true;
        case 13:
            // Cancel download.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }

            return true;
        // Both play cases make the row current and send the service a play intent for that index.
        case 14: // Play track
        case 15: // Play
            playTrack(position);

            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;
        case 16: // Pause
            // Pause, stop and reset only act on the row the service is playing from our own list.
            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                // startIndex 0 and autoplay off are applied before the intent, as in the stop and
                // reset cases.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }

            return true;
        case 17: // Stop
            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }

            return true;
        case 18:
            // Reset
            if (audioService != null && playlist != null) {
                boolean needAdapterUpdate = false;

                if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // seekTo(0) rewinds the live track, and the cache's stored progress for that
                    // uri is zeroed too so the row agrees.
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }

                    needAdapterUpdate = true;
                } else {
                    // A row that is not playing only gets its stored progress cleared, and only
                    // when the cache service is bound.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needAdapterUpdate = true;
                    }
                }

                if (needAdapterUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return true;
        case 19:
            // Delete cached.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        // Deleting works with or without the bound cache service, because the
                        // DELETE intent is the other path.
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                    }
                }
            }

            return true;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress spinner shown while it loads.
     * showDialog and removeDialog use the same ids.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);

            Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear the flag, so a later recreation leaves the
                            // dialog unfilled instead of showing stale info.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
            create();

            return trackInfoDialog;
        case 3:
        {
            // The spinner has no buttons, so a cancel is the only way the user can close it before
            // the result arrives.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner only cleans up when a fetch is running. The dialog is
                    // removed so the next showDialog(3) builds a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });

            return dialog;
        }
        default:
            break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // After recreation the dialog can be restored while no info is meant to be shown, so
            // it is left empty.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
                // A null or empty title shows track_has_no_title instead.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each section's heading, line and text are shown together when the field is non-empty
            // and hidden together otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            // Album follows the same show-or-hide rule as artist.
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            // Year follows the same rule.
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View streamHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View streamLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView streamView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // fillTrackInfo fills this section with server status, listener counts and bitrate.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (streamHeading != null) {
                    streamHeading.setVisibility(View.VISIBLE);
                }

                if (streamLine != null) {
                    streamLine.setVisibility(View.VISIBLE);
                }

                if (streamView != null) {
                    streamView.setText(trackInfoShoutcast);
                    streamView.setVisibility(View.VISIBLE);
                }
            } else {
                if (streamHeading != null) {
                    streamHeading.setVisibility(View.GONE);
                }

                if (streamLine != null) {
                    streamLine.setVisibility(View.GONE);
                }

                if (streamView != null) {
                    streamView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // The saved scroll is reapplied only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has been laid out. An
                        // earlier scrollTo would be clamped to the unlaid content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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

                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }

            break;
        case 3:
            // Preparing dialog 3 is what starts the fetch for pendingTrackInfoItem. The result
            // then swaps the spinner for dialog 2.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams go to StreamMetadataTask with Audio320436MetadataListener. Other
                // tracks use AssetInfoTask for bundled assets and StreamInfoTask for anything
                // else.
                if (item.type.isLiveStream()) {
                    // A stream whose last reply was rejected is not queried again. Its info is
                    // shown from the item alone.
                    if (!isNewBadHtml(item.uri)) {
                        // break leaves the switch without starting a fetch. showTrackInfo swaps
                        // the dialogs on a later handler turn.
                        showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }

                    pendingTrackInfoItem = item;

                    TrackInfoListener streamListener = new Audio320436MetadataListener(this, item);

                    StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                    // The task is stored before execute, so dialog 3's cancel listener or
                    // onDestroy can reach it while it runs.
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new Audio320436TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            // Asset tracks live under the playlist folder when one is set. For
                            // example, folder "a" and uri "b.mp3" open "a/b.mp3".
                            String folder = (playlist != null ? playlist.folder : null);

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed, and both cases end in the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            // On failure the fetch state is cleared, and
                            // Audio320436ShowTrackInfoTask is posted for the item instead.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio320436ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the spinner is removed on a later turn rather than while
                // it is being prepared.
                if (handler != null) {
                    handler.post(new Audio320436TrackInfoErrorTask(this));
                }
            }

            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play always hands our list to the service first and starts at its current index, or 0
        // without a list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(intent);

                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop from the bar are sent whatever list the service holds, unlike prev
            // and next.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays our list, prev and next go to the service. Otherwise they
            // only move the highlighted row in the local list.
            if (isServiceShowingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                } else {
                    // previous moves only the local current index. The adapter redraw then moves
                    // the highlighted row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.next) {
            if (isServiceShowingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                } else {
                    // MANUAL tells advance that the user asked for the next row.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, not the list's, so it always flips what the
            // preference holds.
            Playlist.ShuffleMode mode = getShuffleModeSetting();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatModeSetting();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isAudioServicePlaying) {
        // The pause button shows only while the service is playing our list. Exactly one of play
        // and pause is visible.
        boolean canPlay = isAudioServicePlaying && isServiceShowingPlaylist();
        // For example, a Paused broadcast passes false, so play is shown and pause is hidden. A
        // Playing broadcast for our list passes true and swaps them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The Blinker runs blinkHelper's runnable on its ticks. This only asks it to start.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // This does nothing until the time view has been found. Otherwise the view is forced
        // visible so a stop mid-blink does not leave it hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for Stopped. It zeroes the bar and the time label but leaves the total-time label
     * alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both indicators follow the saved preferences, not the list or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    // Parent handling
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio320436_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event name from the type string. For example, "Audio" becomes "audio_event".
     */
    private static String sendAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Found by id on each call. Without the control bar, it does nothing.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton == null) {
            return;
        }

        int color;

        switch (mode) {
        case SEQUENTIAL:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;
        // SHUFFLE keeps whatever icon is already set and only switches to the active color.
        case SHUFFLE:
            color = activeColor;
            break;
        // A mode outside the two cases gets the inactive look.
        default:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Our list is reshuffled on every switch to SHUFFLE. The service's list is only reshuffled
     * when its order differs from ours, so the two stay aligned. The choice is committed
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String newStateText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When the service list and ours are the same object, the assignments above have already
        // been applied to it.
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A null local list always reshuffles the service list.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu picks pass null and show no toast. The bar buttons pass text to confirm the new
        // mode.
        if (newStateText != null && newStateText.length() > 0) {
            showToast(newStateText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ only
     * by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView == null) {
            return;
        }

        int color;

        switch (mode) {
        case OFF:
            imageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;
        case ONE_TRACK:
            imageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeColor;
            break;
        case ALL_TRACKS:
            imageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;
        default:
            imageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Repeat mode goes to both the service and the local list, and is then committed under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String newStateText) {
        // The service is told through its own setter, while shuffle writes the service list's
        // field directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (newStateText != null && newStateText.length() > 0) {
            showToast(newStateText);
        }
    }

    /**
     * The manager is given a bare playlist carrying the current modes and owner before it starts.
     * It then fills the list from the four resource arrays and saves it to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320436_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.playlistId = "Audio320436/playlist_800052_703316_320436";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleModeSetting();
        pe.repeatMode = getRepeatModeSetting();
        pe.className = getClass().getName();
        // The bare list goes into the manager's static holder before startService, so it is there
        // when the EXPAND intent arrives.
        Audio320436_PlaylistManager.setPlaylist(pe.build());

        // The four arrays are sent as resource ids, not contents, and their order of titles,
        // descriptions and types must line up with the files array.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320436_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320436_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320436_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320436_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320436_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spin starts now, and the receiver stops it on EXPANDED or on an ERROR_EXPANDING
        // status.
        updateRefreshMenu();
    }

    /**
     * maxAgeMillis bounds how old the saved file may be. onCreate passes 0 while track info is
     * pending and 86400000 (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Only the file name and age limit travel with the intent. The receiver handles the LOADED
        // and NOT_LOADED replies.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.action.LOAD",
                null, this, Audio320436_PlaylistManager.class);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320436_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * The manager reads the list through its static holder, so it must be set before the intent is
     * sent.
     */
    private void savePlaylist() {
        // Called from onStop and after each LOADED reply. It uses the same JSON file name as the
        // load and expand paths.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.action.SAVE",
                null, this, Audio320436_PlaylistManager.class);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320436_playlist.json");
        Audio320436_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list. It then scrolls back to the
     * row saved by savePlaybackState.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio320436));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position lives in the activity's own preferences, separate from the named
        // file that getPrefs uses for the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, so a first run starts at the top of the list.
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // A pending play runs once the list and the service are both present, and is cleared
        // either way.
        if (refreshPending && playlist != null && audioService != null) {
            boolean isValid = playlist.matches(audioService.getPlaylist());

            // This parses as isStopped() || (isPaused() && !isValid). A stopped service always
            // starts track 0, but a paused one only does so when it holds another list.
            if (audioService.isStopped() || audioService.isPaused() && !isValid) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    /*
     * Hands the given playlist to the audio service, carrying over the
     * service's current track and state when it holds the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the audio service. The PlaylistManagerReceiver callers assign the
        // field first, so playlist and newPlaylist are the same object there. When the service
        // holds a different list that isSameList does not match, this returns early and the
        // service keeps its own list untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (serviceList != newPlaylist) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // The service's stored index can drift from the item it is actually playing.
                    // When the two disagree, or the index is -1, the current item is looked up in
                    // the new list, first as an item and then by uri. If the current item is null,
                    // the index ends up as -1.
                    int index = serviceList.getCurrentIndex();
                    // For example, if the service's index is 2 but its current item sits at
                    // position 5 of the new list, index becomes 5 and the new list's highlight
                    // follows the playing track.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not found (-1) leaves the new list's current index as it
                    // was, rather than pointing it at a bad slot.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The list takes the service's playback state so row states match what is really
                // playing. This runs even when the lists are identical.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached both when the service had no list and when the lists matched. The service
            // then holds newPlaylist itself.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getPrefs() {
        // This named file holds REPEAT_MODE and PLAYLIST_MODE, apart from the per-activity
        // preferences used for listIndex.
        return getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws if REPEAT_MODE holds a name RepeatMode does not define. The fallbacks below
     * only apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key reads as OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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

    /**
     * The same rules apply to PLAYLIST_MODE, which defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key reads as SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Saves the first fully visible row, the play state and the current index to the activity's
     * preferences. refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // For example, with rows 3 to 9 fully visible, listIndex becomes 3.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row (an empty or tiny list) is stored as 0.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // playlist.state must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());

                        // An index of -1, meaning no current row, is stored as it is.
                        int trackIndex = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * If the refresh item does not exist yet, progressAnimating stays true. onCreateOptionsMenu
     * then calls this again once the item has been found.
     */
    private void updateRefreshMenu() {
        boolean pendingSpinBegin = true;

        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the spin.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingSpinBegin = false;
        }

        progressAnimating = pendingSpinBegin;
    }

    private void stopRefreshAnimation() {
        // With no refresh item, only the flag is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressAnimating = false;
    }

    /**
     * This is true only when both sides exist and the service holds the same list as this screen.
     */
    private boolean isServiceShowingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * This builds "title (artist, album, year)" and leaves out empty parts. For example, title
     * "Song" with artist "A" and year "1999" gives "Song (A, 1999)". The uri is appended for url
     * items, and an item with no title uses its uri alone. The result is always passed through
     * listening_to.
     */
    private String buildShareText(AudioItem audioItem) {
        String listeningTo = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String year = audioItem.year;
                String trackText = "";
                boolean haveArtistName =
                        (artistName == null || artistName.length() == 0 ? false : true);
                boolean haveAlbumName =
                        (albumName == null || albumName.length() == 0 ? false : true);
                boolean haveYear =
                        (year == null || year.length() == 0 ? false : true);

                // Commas join only the parts that are present. For example, title "Song" with only
                // album "B" gives "Song (B)".
                if (haveArtistName || haveAlbumName || haveYear) {
                    trackText = title + " (";

                    if (haveArtistName) {
                        trackText += artistName;

                        if (haveAlbumName) {
                            trackText += ", " + albumName;
                        }

                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveAlbumName) {
                        trackText += albumName;

                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveYear) {
                        trackText += year;
                    }

                    trackText += ")";
                } else {
                    trackText = title;
                }

                if (audioItem.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += audioItem.uri;
                }

                listeningTo = trackText;
            } else {
                // A missing or empty uri leaves the text empty before the listening_to template is
                // applied.
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }

        listeningTo = this.getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears the cached reference.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceShowingPlaylist()) {
                seekBar.setEnabled(true);

                // The max is the service's duration, so progress and TimeFormatter both work in
                // the service's position units.
                if (audioService.isPrepared()) {
                    // This could update the seek bar and the current/total time labels.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title has not been shown since playTrack or
                    // onStop, so it is filled in here.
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

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // A playing service starts the once-a-second updater from here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, so progress set
                // from broadcasts does not loop back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceShowingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The seek bar stays enabled while our list is loaded, even when paused or
                // stopped.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable seek bar while we are showing another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTotalTime(String text) {
        // Found lazily like the other labels, and kept after that.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The time label is looked up lazily, since the control bar may be inflated after this is
     * first called.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the last title so it survives recreation and can be compared with the
     * no-track text.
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

    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Stores the pending action and row, then explains and opens the system write-settings screen.
     * Request code 50 is matched in onActivityResult. Declining or cancelling clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package uri opens the write-settings screen for this app only.
                            intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * requestType doubles as the permission request code (1 to 3). When storage is already
     * granted, the sound is set at once and the pending pair cleared.
     */
    private void requestStoragePermissionAndSet(final int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due.
            // Otherwise the system prompt is raised directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionRequest holds requestType here, because it
                                    // was set at the top of this method.
                                    ActivityCompat.requestPermissions(
                                            Audio320436.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // We already have permission to write external storage.
            switch (requestType) {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the same
            // mapping onRequestPermissionsResult uses.
            case 1: setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The pending row is only valid for one request, so it is cleared whatever the result.
        switch (requestCode) {
        case 1:
            // An empty grantResults, which happens when the request is interrupted, counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                // Returning from the settings screen with the grant continues to the storage step
                // for the action stored earlier.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The dialog is built and shown at once. It is not one of the managed dialog ids, so
        // recreation does not bring it back.
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(getString(android.R.string.ok), onClickListener).
            setNegativeButton(getString(android.R.string.cancel), onClickListener).
            setOnCancelListener(onCancelListener).
            create().
            show();
    }

    /**
     * The current index is set before the row item is read. When the adapter has no item at pos,
     * or there is no service, nothing is sent.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // The row item comes from the adapter, not the list, and recyclerView must already exist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(pos);
        }

        if (item != null) {
            if (audioService != null) {
                // Play from a row always hands this list to the service first, replacing whatever
                // list it held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Unlike the bar's play button, the chosen row index is sent directly.
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", pos);

                startService(intent);

                // Clearing the title view makes the next updateSeekBar refill the title for the
                // new track.
                trackTitleView = null;

                // If the connection has dropped, the same play intent is used to bind again.
                // onServiceConnected then updates the seek bar.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Group ids here must match the cases in onContextItemSelected, and the row position travels
     * as the item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);

            // Track info is offered only when the row has an item.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && audioCacheService != null) {
            // The download state picks one entry: cancel while downloading, delete once saved,
            // otherwise download as group 12 with no autoplay.
            CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.saved) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, then telephony for ringtones. Only the last two report and return early.
     */
    private void setRingtoneFromItem(int position, int mode) {
        String error = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(mode)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this,
                            SetRingtoneService.class);

                    // The item, the list's folder and the RingtoneManager type travel to
                    // SetRingtoneService as extras.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", mode);

                    startService(intent);
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                error = getString(R.string.error_no_playlist);
            }
        } else {
            error = this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(mode));
        }

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        int resid;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: resid = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: resid = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: resid = R.string.alarm_sound; break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resid);
    }

    private boolean hasTelephony() {
        // Any phone type other than NONE, such as GSM or CDMA, counts as telephony.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having telephony, so the ringtone entry stays
        // offered.
        boolean result = (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * The task and pending item are cleared at once, and the dialog swap happens on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetaData) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed before dialog 2 is filled and shown.
                    removeDialog(3);

                    fillTrackInfo(item, trackMetaData);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields for a live stream. With real metadata, the song title goes under
     * the item title and a stream section is built, and otherwise only the item's title and
     * description remain.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata trackMetaData) {
        // This is compared by reference against TrackMetadata.empty(), which marks a stream with
        // no usable metadata.
        if (trackMetaData != null &&
                trackMetaData != TrackMetadata.empty()) {
            String linesep = System.getProperty("line.separator");
            String trackInfo = trackMetaData.getSongTitle();

            if (trackInfo.length() > 0) {
                // For example, item title "Radio" and song "Tune" give "Radio", two line
                // separators, then "Tune".
                trackInfoTitle = item.title + linesep + linesep +
                        trackMetaData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any nonzero serverStatus counts as online. The listener counts and bitrate follow on
            // separate lines.
            trackInfoShoutcast = getString(trackMetaData.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + linesep;

            // current_listeners takes two numbers, current first and unique second.
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackMetaData.currentListeners),
                    Integer.valueOf(trackMetaData.uniqueListeners)) + linesep;

            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackMetaData.peakListeners)) + linesep;

            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackMetaData.maxListeners)) + linesep;

            trackInfoShoutcast += getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackMetaData.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream metadata has no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns false for a null uri or for the stream whose last reply was rejected.
     */
    private boolean isNewBadHtml(String uri) {
        // For example, with lastBadHtml set to "u", the uri "u" gives false and "v" gives true.
        boolean result =
                (uri == null || uri.equals(lastBadHtml) ? false : true);

        return result;
    }

    /**
     * True only when the cache service is present, the uri is non-empty and the file at the
     * cache's path exists. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
