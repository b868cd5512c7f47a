/*
 * Drives a playlist screen for audio tracks. It loads or builds a playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService, while an AudioCacheService
 * tracks downloaded copies. Loading, expanding and saving the playlist go to
 * Audio320388_PlaylistManager as service intents, and the results come back as broadcasts to
 * PlaylistManagerReceiver, which replaces the playlist field and resyncs it with the player.
 * Player state, position and now-playing text arrive as AudioService broadcasts and update the
 * seek bar, time labels, title and play/pause buttons, but only while the service holds a playlist
 * that matches this screen's. Services are bound and receivers registered in onStart, then
 * released in onStop, so all of this wiring exists only while the activity is started. Shuffle and
 * repeat modes persist in a private preferences file and are reapplied to each newly loaded
 * playlist.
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
 * Implements the list's click and context-menu callbacks itself. PlaylistAdapter is built with
 * this activity as listener, so a row tap reaches onItemClick and a long press reaches
 * onCreateContextMenu, each with the row position.
 */
public class Audio320388 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Turns AudioService broadcasts into UI updates: state changes drive the play/pause buttons,
     * seek bar and blinker; position changes move the seek bar; text changes set the title; errors
     * replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds a playlist matching this
            // screen's, so playback started from another playlist never moves this seek bar or
            // rewrites this title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                // valueOf needs the extra to hold the exact name of a PlaybackState constant. The
                // switch then maps each state to its button, seek bar and blinker setup.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                switch (newState) {
                    case Stopped:
                        // Ensure seekbar is on zero
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Reset time display to zero
                        setCurrentTimeText("0:00");
                        // Show play button
                        updatePlayPauseButtons(false);
                        // Stop blinker, if there is one
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it currently shows the no-track
                        // string, which is kept. For example, a title of "Song A" becomes empty,
                        // while the no-track message stays visible.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text at once, before any
                        // position or duration is known, and resets the bar and label to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Hide play button, show pause button
                        updatePlayPauseButtons(true);
                        // Stop blinker, keeping the time visible
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Set seekbar to zero, time to 0:00
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing rereads duration and position from the service through
                        // refreshSeekBar, which also restarts the once-per-second position
                        // updates.
                        refreshSeekBar();
                        // Hide play button, show pause button
                        updatePlayPauseButtons(true);
                        // Stop blinker, keeping the time visible
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Show play
                        updatePlayPauseButtons(false);
                        // Blink the time while paused
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // All rows are redrawn after every state change, so the list reflects the new
                // player state.
                final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached. That is the case after
                // onStop clears the field, until refreshSeekBar finds the view again.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track string. A non-empty text is blanked
                // when the player is stopped and the title is not already the no-track string,
                // matching the Stopped branch so a stopped player shows no stale name.
                if ((newTrackName == null) || (newTrackName.length() == 0)) {
                    newTrackName = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                newTrackName = "";
                            }
                        }
                    }
                }
                setTrackTitle(newTrackName);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // Only a supplied message replaces the title; a null message leaves the current
                // title in place.
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no UI update
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the
     * playlist field, a missing saved playlist triggers an expansion from resources, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or already plays this one
                final boolean resync = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // resync is computed above, before playlist is replaced, because it compares the
                // service's list with the old playlist. After the assignment below, the comparison
                // would test the new list instead.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands the playlist over through its static getCurrentPlaylist rather
                // than an intent extra, so it is read while this broadcast is handled.
                final Playlist newPlaylist = Audio320388_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved repeat and shuffle modes override whatever modes the stored
                    // playlist carried, so the user's last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getSavedShuffleMode());
                    updateRepeatButton(getSavedRepeatMode());
                    // Saving right after loading writes the reapplied modes back through the
                    // manager's SAVE action.
                    savePlaylist();
                    // When the service had no playlist, or one matching the old list, it is also
                    // pointed at the new object, with startIndex reset to 0.
                    if (resync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // A paused player restarts the time blinker, since refreshSeekBar alone does
                    // not start it.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the tracks are rebuilt from resources. The
                // manager answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same resync test as the loaded case, again taken before playlist is reassigned.
                // No save is requested here, because expandPlaylist already asks the manager to
                // save after expanding.
                final boolean resync = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist newPlaylist = Audio320388_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getSavedShuffleMode());
                    updateRepeatButton(getSavedRepeatMode());
                    if (resync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back, so a null result does not
                // leave it running.
                stopRefreshAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No need for action
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only an expansion failure needs UI work: it stops the refresh spinner that
                    // expandPlaylist started. Load and save errors leave the screen unchanged.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Background pass over the playlist that reconciles each track's cache entry with the files on
     * disk and with the player's state. It returns whether any entry changed, so onPostExecute
     * redraws the list only then. It reads the activity's playlist and service fields once at the
     * start, so a field replaced during the run does not affect it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Owning activity, assigned by cacheConnection before execute is called. doInBackground
         * dereferences it without a null check, so it must be set first.
         */
        Audio320388 activity;

        @Override
        protected Boolean doInBackground(Void... unused) {
            final Playlist playlist = activity.playlist;
            final AudioCacheService cache = activity.cacheService;
            final AudioService player = activity.audioService;
            boolean updateNeeded = false;
            if ((playlist != null) && (cache != null)) {
                // Both network flags are sampled once per run, so a change during the loop takes
                // effect on the next run.
                final boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // isPlaying here means the player holds a matching playlist, not that audio is
                    // sounding. When the player holds another playlist, an empty item stands in
                    // for the current one.
                    final boolean isPlaying = playlist.matches(player.getPlaylist());
                    final AudioItem nowPlayingItem = isPlaying ? player.getCurrentItem() :
                            AudioItem.empty();
                    final int playlistLength = playlist.size();
                    // The loop also stops early when the task is cancelled, which onStop does.
                    for (int i = 0; (i < playlistLength) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(nowPlayingItem);
                            if (cache.containsItem(uri)) {
                                final CacheItem cacheItem = cache.getItem(uri);
                                // While the cache storage is available, an entry marked cached
                                // stays cached only if its file exists. When storage is
                                // unavailable, the marks are left as they are.
                                if (cacheItem.saved) {
                                    // A saved mark is cleared only when cache storage is reachable
                                    // and the file at getPath is missing. For example, with
                                    // storage available and no file, saved becomes false and
                                    // updateNeeded becomes true; with storage unavailable, nothing
                                    // changes.
                                    boolean isAvailable = false;
                                    if (cacheAvailable) {
                                        if ((cache != null)
                                                && (uri != null) && (uri.length() > 0)) {
                                            final File cacheFile =
                                                    new File(cache.getPath(uri));
                                            if (cacheFile.exists()) {
                                                isAvailable = true;
                                            }
                                        }
                                    }
                                    if (cacheAvailable && !isAvailable) {
                                        cache.setSaved(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                                final CacheItem.CacheState currentState = cacheItem.state;
                                // Unless downloads are allowed and the entry is QUEUED, a PLAYING
                                // or STREAMING mark on a track that is no longer the player's
                                // current one is reset to STOPPED. A QUEUED entry with downloads
                                // allowed is started instead, provided the item is cacheable and
                                // not a live stream.
                                if (!downloadAllowed || (currentState != CacheItem.CacheState.QUEUED)) {
                                    if ((currentState == CacheItem.CacheState.PLAYING)
                                            || (currentState == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlaying || !isCurrent) {
                                            cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            updateNeeded = true;
                                        }
                                    }
                                } else {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                            }
                            // The current track's state is rewritten from the player on each pass,
                            // even when the cache has no entry for it. It becomes STREAMING or
                            // PLAYING while sounding and PAUSED while paused, and stays unchanged
                            // otherwise.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState newState = null;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (player.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    cache.setStatus(uri, newState);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the saved marks are checked; play states are
                    // left as they are.
                    final int playlistLength = playlist.size();
                    for (int i = 0; (i < playlistLength) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cache.containsItem(uri)) {
                                final CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean isAvailable = false;
                                    if (cacheAvailable) {
                                        if ((cache != null)
                                                && (uri != null) && (uri.length() > 0)) {
                                            final File cacheFile =
                                                    new File(cache.getPath(uri));
                                            if (cacheFile.exists()) {
                                                isAvailable = true;
                                            }
                                        }
                                    }
                                    if (cacheAvailable && !isAvailable) {
                                        cache.setSaved(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return (updateNeeded);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateNeeded) {
            // A cancelled run's result is dropped. Otherwise the list redraws only when some entry
            // changed.
            if (!isCancelled()) {
                if (updateNeeded.booleanValue()) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter recyclerAdapter =
                                activity.recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Static checker, shared by all instances, that isParentReachable consults for Up navigation.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    private int toolbarColor;

    /**
     * The running cache sync task; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refresh action item. It is null until onCreateOptionsMenu finds it, and stays null when the
     * menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the framework retains a non-configuration instance; the next onPause clears it.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Root of the inflated track info layout. onCreateDialog creates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Text for each section of the track info dialog. onPrepareDialog hides any section whose
     * string is null or empty, and all of these survive recreation through the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog. It is saved on recreation and restored after the
     * description is set.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the info is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task in flight for the info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask backgroundTask;
    /**
     * Stream url whose metadata fetch last failed; isNewUrl uses it to skip a fresh fetch for that
     * url. It is volatile, so a write from one thread is seen by another.
     */
    volatile String lastBadUrl;

    /**
     * Last text passed to setTrackTitle. The receivers compare it with the no-track string to
     * decide whether a stopped player should blank the title, and it is saved across recreation.
     */
    private String statusText;
    /**
     * refreshSpinning records that the spinner should start once the refresh item exists.
     * refreshPending decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean refreshPending;

    /**
     * True when the track list comes from resources that the playlist manager must expand. Only
     * then is the playlist loaded, saved and refreshed through the manager.
     */
    private boolean playlistExpandable;

    /**
     * Request to play the first track once both a playlist and the service are present.
     * refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean autoplayPending;
    private AudioService audioService;
    /**
     * serviceBound becomes true in the connection callback. serviceBindRequested is true from
     * bindService until onStop, which keeps onStart from binding twice while the first bind is
     * still pending.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService for the cache and is set true again on connection. onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    // Receives broadcasts sent from the playlist manager.
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Lowercases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return (("Audio").toLowerCase() + "_event");
    }

    /**
     * The screen's playlist. Loaded or expanded playlists replace it, and it becomes the service's
     * own instance when the service already plays a matching list, so it may be the very object
     * the service holds.
     */
    private Playlist playlist;

    private CacheObserver pendingCacheTask;

    /**
     * Views cached on first lookup. onStop clears titleView and seekBar so they are looked up
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, used in share text. It is -1 until onCreate resolves it.
     */
    int sourceId = -1;

    /**
     * Sound type and track index waiting on the write settings or storage permission. A value of
     * -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Private preferences file holding the shuffle and repeat settings. It is separate from
     * getPreferences, which holds this activity's list position and play state.
     */
    private SharedPreferences getAppPreferences() {
        return (getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE));
    }

    /**
     * Publishes the playlist to the manager's static slot first, then asks the manager service to
     * write it to the JSON file. The order matters, because the SAVE intent carries only the
     * filename.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.action.SAVE",
                null, this, Audio320388_PlaylistManager.class);
        saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320388_playlist.json");
        Audio320388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
     * The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.action.LOAD",
                null, this, Audio320388_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320388_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Dialog ids for showDialog: the track info dialog itself, and the progress dialog shown while
     * its data is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf either returns a constant or throws, so the
     * fallback through the playlist, the service and OFF runs only when the preferences object is
     * unavailable.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final String repeatModeStr = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback order as
     * getSavedRepeatMode: playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final String shuffleModeStr = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    /**
     * Colors the shuffle button. SHUFFLE uses normalColor; SEQUENTIAL and any other value use
     * activeColor, which applyThemeColors derives through getInactiveColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's list, then updates the
     * button, saves PLAYLIST_MODE and shows ackMessage when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String ackMessage) {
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
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service list already has the same order as the screen's, for instance
            // because both fields hold the one object shuffled above, it is not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean sharedList;
                if (playlist != null) {
                    sharedList = (servicePlaylist.hasSameOrder(playlist));
                } else {
                    sharedList = false;
                }
                if (!sharedList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }
        if ((ackMessage != null) && ackMessage.length() > 0) {
            showToast(ackMessage);
        }
    }

    /**
     * Uses the same color scheme as the shuffle button. ONE_TRACK and ALL_TRACKS use normalColor
     * with their own icons; OFF and any other value use activeColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the playlist, redraws the button, saves
     * REPEAT_MODE and shows ackMessage when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String ackMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((ackMessage != null) && ackMessage.length() > 0) {
            showToast(ackMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     * cancelListener covers back presses and taps outside the dialog.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Starts a track. It records the index on the playlist, then, if the adapter has an item there
     * and the service is connected, hands the playlist to the service and sends its play action
     * with TRACK_INDEX. Nothing is sent while audioService is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must already be set; onCreate assigns it before any playlist can arrive.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            final Intent serviceIntent;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clear titleView so it gets refreshed when service binds
                titleView = null;
                // While the service is unbound, it is bound again and onServiceConnected refreshes
                // the seek bar; otherwise the bar is refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * Finds the label on first use. Calls made before the controls exist change nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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

    /**
     * Context menu group ids. onCreateContextMenu uses them as the group and the row position as
     * the item id, and onContextItemSelected switches on the group. The three sound ids also serve
     * as permission request codes.
     */
    private final static int MENU_SOUND = 1;
    private final static int MENU_NOTIFICATION_SOUND = 2;
    private final static int MENU_ALARM_SOUND = 3;
    private final static int MENU_SHARE = 4;

    private final static int MENU_START_GETTING = 11;
    private final static int MENU_START_DOWNLOADING = 12;
    private final static int MENU_QUEUE_FOR_DOWNLOAD = 13;

    private final static int MENU_PLAY_NOW = 14;
    private final static int MENU_PLAY_NEXT = 15;
    private final static int MENU_PAUSE_NOW = 16;
    private final static int MENU_STOP_NOW = 17;
    private final static int MENU_RESET_POSITION = 18;
    private final static int MENU_DELETE_FROM_CACHE = 19;

    private final static int MENU_TRACK_INFO = 6;

    /**
     * Flags that gate the ringtone, notification, alarm and share context menu entries and the
     * share toolbar action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Hands a track to SetRingtoneService for one RingtoneManager type after several checks, each
     * failing with a long toast. External storage must be mounted, a playlist and valid index must
     * exist, the item must not be a live stream, and ringtones also need a telephony radio. For
     * example, on a device whose phone type is none, TYPE_RINGTONE is refused while
     * TYPE_NOTIFICATION proceeds.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        final String errorMessage;

        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        final boolean hasService = hasPhoneService();
                        if (hasService || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Player actions go to the service as intents
     * built from the service's own action strings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final Intent serviceIntent;
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Transfer current playlist to player
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The track index is the playlist's current index, or 0 without a playlist.
                    serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service only while it plays this playlist. Otherwise
                // they only move the playlist's current index and redraw the list, so the next
                // play starts from that track.
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle is based on the saved mode, not on the playlist's own field.
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        final String singleTrackMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, singleTrackMessage);
                        break;
                    case ONE_TRACK:
                        final String allTracksMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allTracksMessage);
                        break;
                    case ALL_TRACKS:
                        final String offMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, offMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the service is connected, this screen has a playlist, and Playlist.matches accepts
     * the service's list. Two distinct objects can match, as syncServicePlaylist handles.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist()));
    }

    // Aligns the service with a newly loaded playlist, keeping the track that is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing happens.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // playlist already holds newPlaylist in both callers, so this checks whether the
                // service already holds the incoming instance itself.
                if (serviceList != newPlaylist) {
                    // A service busy with a non-matching playlist keeps it: the method returns
                    // before setPlaylist.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept when it still points at the item
                    // being played. Otherwise the playing item is looked up in the new list, first
                    // as an item and then by uri. For example, if the playing track's uri sits at
                    // index 5 of the new list, that list's index becomes 5.
                    int currentTrack = serviceList.getCurrentIndex();
                    if ((currentTrack == -1)
                            || !AudioItem.areSame(serviceList.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        final AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentTrack = newPlaylist.indexOf(nowPlayingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1, from an absent playing item or from nothing playing, leaves
                    // the new list's index as loaded.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied whenever the service had a list, including when
                // that list is the same object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, or had one that matches.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Item ids carry the row position and group ids the action, as set up in onCreateContextMenu.
     * An item id of -1 belongs to another menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return (super.onContextItemSelected(item));
        }
        switch (item.getGroupId()) {
            // Track info only records the item and opens the progress dialog; onPrepareDialog
            // starts the fetch for pendingTrackItem.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    String message = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // When the built text is empty, the share text falls back to a
                            // listening-to message naming the app.
                            message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return (true);
                    }
                }
                break;
            case MENU_SOUND:
                if (ringtoneEnabled) {
                    // From API level M, changing system sounds needs the write settings grant.
                    // Without it the user is asked first, and the request resumes in
                    // onActivityResult.
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(MENU_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_SOUND, trackIndex);
                    }
                    return (true);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                    }
                    return (true);
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(MENU_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM_SOUND, trackIndex);
                    }
                    return (true);
                }
                break;
            // Both play entries start the track immediately.
            case MENU_PLAY_NOW:
            case MENU_PLAY_NEXT:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return (true);
            case MENU_PAUSE_NOW:
                // Pause and stop act only when this row is the service's current track in a
                // matching playlist. Otherwise the switch breaks out and the method still returns
                // true.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(serviceIntent);
                                return (true);
                            }
                        }
                    }
                }
                break;
            case MENU_STOP_NOW:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(serviceIntent);
                                return (true);
                            }
                        }
                    }
                }
                break;
            case MENU_RESET_POSITION:
                // Resetting the current track seeks the player to 0 and zeroes the cached
                // progress. For any other row, only the cached progress is zeroed, and only while
                // the cache service is bound. The list redraws when either happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean positionReset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // This download also asks for playback. The direct call passes true as its third flag,
            // matching the AUTOPLAY extra that the intent fallback sends when the cache service is
            // not bound.
            case MENU_START_GETTING:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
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
            // Plain download with AUTOPLAY false, by direct call, or by intent when the cache
            // service is not bound.
            case MENU_START_DOWNLOADING:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return (true);
                        }
                    }
                }
                break;
            // onCreateContextMenu labels this group "cancel download", and it cancels a running
            // download. It needs the bound cache service.
            case MENU_QUEUE_FOR_DOWNLOAD:
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return (true);
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through the cache service's DELETE action when
            // the service is not bound.
            case MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return (true);
                    }
                }
                break;
            default:
                return (super.onContextItemSelected(item));
        }
        // Known groups that broke out of the switch still report the selection as handled.
        return (true);
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call and swapping its
     * playlist afterwards, then scrolls to the row saved by savePlaybackState. Without a
     * RecyclerView it returns early.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio320388));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // autoplayPending is cleared only once both a playlist and the service exist, so an early
        // call leaves it for onServiceConnected. Track 0 plays when the player is stopped, or when
        // it is paused on some other playlist.
        if (autoplayPending) {
            if (playlist != null && audioService != null) {
                boolean isSharedPlaylist = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused()
                        && !isSharedPlaylist)) {
                    playTrack(0);
                }
                autoplayPending = false;
            }
        }
    }

    /**
     * Sets normalColor and activeColor and tints the controls. A value of -1 means normalColor
     * comes from the toolbar theme's primary color; if that theme attribute is absent, normalColor
     * keeps its previous value. activeColor equals normalColor unless the theme lets
     * getInactiveColor derive one.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            final int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentTheme));
                normalColor = toolbarColor;
            }
        } else {
            normalColor = toolbarColor;
        }
        activeColor = normalColor;
        final int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, currentTheme), normalColor);
        }
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so the receivers and
     * saved state see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later while the service plays. Once playback stops the chain ends, until refreshSeekBar
     * posts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = (audioService.getPosition());
                    // A position of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        final String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Always looks the seek bar up again, so it works after onStop cleared the field. The bar is
     * enabled only while the service plays this playlist. When the service is prepared, the
     * maximum and total time come from getDuration and the position from getPosition, with -1
     * shown as 0:00.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    final int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // titleView is null after playTrack or onStop, so this call restores the title
                    // from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = null;
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime = null;
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    // The one-second position updates start only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag moves the player only when it plays this playlist, but the time
                // label follows the thumb whenever the service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                // The buttons follow the service's playing flag, which updatePlayPauseButtons also
                // masks with isPlayingThisPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Bound in onStart and playTrack. On connection it takes the service object from the binder,
     * refreshes the controls and reconciles the two playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Check if the playlist being used is playing, and if not then
            // pass the playlist to the audioService.
            if ((playlist != null) && (audioService != null)) {
                // Check if the audio service has a playlist already
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty matching playlist wins: this screen adopts that
                // very object, so both share one list and one current index. An empty or missing
                // service playlist is replaced with this screen's. A non-empty playlist that does
                // not match is left playing untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // The music service has a playlist already,
                    // so sync with it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay fires here, after the playlists have been reconciled above.
                if (autoplayPending) {
                    playTrack(0);
                    autoplayPending = false;
                }
            }
            updateShuffleButton(getSavedShuffleMode());
            updateRepeatButton(getSavedRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it gets this screen's cache file name through queueFile,
     * and a fresh CacheSyncTask is started for each connection to reconcile the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Audio320388_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320388.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible, which makes the time
     * blink while paused. Wherever the blinker is stopped, the label is set visible again so it is
     * not left hidden.
     */
    private Blinker progressBlinker = new Blinker(
            new Runnable() {

                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Visibility to apply on the next blinker tick; it flips on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so its posts run on the
     * UI thread; showTrackInfo relies on this.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Tint colors used until applyThemeColors replaces them. normalColor marks enabled modes and
     * text; activeColor marks off states.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;


    /**
     * True for a non-null url that differs from the last failed one.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * Before API level M there is no runtime grant for system settings, so this reports true.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return (result);
    }

    /**
     * Reports false only when a TelephonyManager exists and its phone type is none; without the
     * manager it assumes a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        final TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return (result);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (result);
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write settings screen
     * for this package with request code 50, which onActivityResult checks. Cancel, back or the
     * negative button clear both pending fields.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;
        final android.content.DialogInterface.OnClickListener clickListener =
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
        final String message = getString(R.string.write_settings_permission_request);
        // Ask the user to approve
        final android.content.DialogInterface.OnCancelListener cancelListener =
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
        showChoiceDialog(message,
                clickListener, cancelListener);
    }

    /**
     * On return from the write settings screen, the pending request continues only if the grant is
     * now present and both pending values are set. Without the grant, the pending values are
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second stage: the storage permission. When it is granted, the track is set at once and the
     * pending values are cleared. Otherwise the user either sees an explaining dialog first or is
     * asked directly, with the sound type as the request code, so onRequestPermissionsResult knows
     * which RingtoneManager type to apply. Meanwhile the pending fields keep the track index.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (soundType) {
                case Audio320388.MENU_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Audio320388.MENU_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Audio320388.MENU_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        } else {
            // Check if should give a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final android.content.DialogInterface.OnClickListener clickListener =
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds soundType here, so
                                        // this request code equals the one used by the direct
                                        // request below.
                                        ActivityCompat.requestPermissions(
                                                Audio320388.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                final String message = getString(R.string.file_save_permission_request);
                // Ask the user to approve
                final android.content.DialogInterface.OnCancelListener cancelListener =
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                showChoiceDialog(message,
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
    }

    /**
     * Request codes are the MENU sound ids. Any result, granted or not, clears the pending values
     * at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Audio320388.MENU_SOUND: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case Audio320388.MENU_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case Audio320388.MENU_ALARM_SOUND: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Reuses one Toast, so each new message replaces its text instead of creating another toast.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Called when a fetch finishes; it posts its work to uiHandler, so it may be called off the UI
     * thread. It closes the progress dialog, fills the track info fields from the item and
     * metadata, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        backgroundTask = null;
        pendingTrackItem = null;
        final Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio320388.DIALOG_GETTING_TRACK_INFO);
                    // The empty metadata is compared by reference. With real metadata, the title
                    // becomes the item title, a blank line, then the song title, so "Station" and
                    // "Song" give three lines with the middle one empty; the listener figures form
                    // the shoutcast section.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        final String lineSeparator = System.getProperty("line.separator");
                        final String title = metadata.getSongTitle();
                        // getSongTitle must not return null here, because its length is read
                        // directly.
                        if (title.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator
                                    + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String shoutcastText = getString(
                                metadata.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        ) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners
                        ) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners
                        ) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners
                        ) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                metadata.bitrate
                        );
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so those sections stay hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }

            });
        }

    }

    /**
     * Shows pause while playing and play otherwise, but playing counts only when the service plays
     * this playlist. For example, while another playlist is playing, the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying &= isPlayingThisPlaylist();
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

    /**
     * Collapses the refresh action view and clears refreshSpinning, so a recreated menu does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A skeleton playlist
     * carrying the id, the saved modes and this class name goes into the manager's static slot
     * before the intent is sent, and the manager is told to save to the JSON file after expanding.
     * The spinner starts at once and stops on PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320388_PlaylistManager.class
        );
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio320388/playlist_800052_703316_320388";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio320388_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320388_track_files);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320388_track_titles);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320388_track_descriptions);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320388_track_types);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320388_playlist.json");
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshAnimation();
    }

    /**
     * Spins the refresh item if the menu already exists. Otherwise it sets refreshSpinning, so
     * onCreateOptionsMenu starts the spin later.
     */
    private void updateRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Writes the first fully visible row, with NO_POSITION stored as 0, plus the playlist's state
     * and index, to this activity's preferences; refreshPlaylistView reads listIndex back. Nothing
     * is written without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Return the names of the parents of the activity for Up Button support.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (
                getResources().getStringArray(
                        R.array.activity_000_classes
                )
        );
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio320388_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Marks that an instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores dialog and refresh
     * state. It then either loads the playlist through the manager, builds it directly from
     * resources, or, while the manager is still loading, only restores the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320388_activity_title);
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of assigning a new one.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            final View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Get a reference to the control buttons for later toggling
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
        // Now do the other buttons
        ImageButton imgButton;
        imgButton = (ImageButton) findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = ResourceUtils.getAppNameResId(this);
        }
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote. A saved pendingTrackItem means an info fetch
        // was interrupted, which also counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoplayPending = false;
        // Do not start a new load while one is running
        if (!Audio320388_PlaylistManager.isLoading(this)) {
            // Expandable resources go through the manager: a load is requested, and refreshPending
            // keeps the refresh item in the menu.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320388_track_types,
                    R.array.Audio320388_track_files
            );
            if (playlistExpandable) {
                refreshPending = true;
                final long maxAge;
                // The maximum age is 0 when the info dialog is showing or pending, and one day
                // otherwise: 24 x 60 x 60 x 1000 = 86,400,000 ms.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                } else {
                    maxAge = 24L * 60 * 60 * 1000;
                }

                loadPlaylist(maxAge);
            } else {
                // No load needed, but still need to add the tracks to the playlist
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320388/playlist_800052_703316_320388";
                final Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio320388_track_files,
                        R.array.Audio320388_track_titles,
                        R.array.Audio320388_track_descriptions,
                        R.array.Audio320388_track_types
                );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.className = getClass().getName();
                // This build is synchronous, so the list can be shown at once without waiting for
                // a broadcast.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // When a load is already running, a fresh start recomputes refreshPending, while a
            // recreated activity keeps its restored values.
            if (savedInstanceState == null) {
                refreshPending = Playlist.isExpandable(this,
                        R.array.Audio320388_track_types,
                        R.array.Audio320388_track_files
                );
                playlistExpandable = refreshPending;
            }
            if (Audio320388_PlaylistManager.isExpanding(this)) {
                // Show the refresh in progress
                updateRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        final WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Saves dialog, title and refresh state under the keys that onCreate reads. The scroll offset
     * is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    final int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs each time a dialog is shown. For track info, it fills each section and hides the
     * heading, rule and text together when that section's string is empty. For the progress
     * dialog, it starts the fetch that fits the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        final TextView titleText = (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                        if (titleText != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        final View artistHeadingText =
                                trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLineText =
                                trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = (TextView) trackInfoView.findViewById(
                                R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeadingText != null) {
                                artistHeadingText.setVisibility(View.VISIBLE);
                            }
                            if (artistLineText != null) {
                                artistLineText.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingText != null) {
                                artistHeadingText.setVisibility(View.GONE);
                            }
                            if (artistLineText != null) {
                                artistLineText.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        final View albumHeadingText =
                                trackInfoView.findViewById(R.id.album_heading);
                        final View albumLineText =
                                trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = (TextView) trackInfoView.findViewById(
                                R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeadingText != null) {
                                albumHeadingText.setVisibility(View.VISIBLE);
                            }
                            if (albumLineText != null) {
                                albumLineText.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingText != null) {
                                albumHeadingText.setVisibility(View.GONE);
                            }
                            if (albumLineText != null) {
                                albumLineText.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        final View yearHeadingText =
                                trackInfoView.findViewById(R.id.year_heading);
                        final View yearLineText =
                                trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = (TextView) trackInfoView.findViewById(
                                R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingText != null) {
                                yearHeadingText.setVisibility(View.VISIBLE);
                            }
                            if (yearLineText != null) {
                                yearLineText.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingText != null) {
                                yearHeadingText.setVisibility(View.GONE);
                            }
                            if (yearLineText != null) {
                                yearLineText.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        final View shoutcastHeadingText =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLineText =
                                trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView) trackInfoView.findViewById(
                                R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeadingText != null) {
                                shoutcastHeadingText.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineText != null) {
                                shoutcastLineText.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingText != null) {
                                shoutcastHeadingText.setVisibility(View.GONE);
                            }
                            if (shoutcastLineText != null) {
                                shoutcastLineText.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        final View descriptionHeadingText =
                                trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLineText =
                                trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(
                                R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingText != null) {
                                descriptionHeadingText.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineText != null) {
                                descriptionLineText.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll restore is posted, so it runs after the new text is
                                // applied. It happens only when a description is shown.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            scrollView.scrollTo(
                                                    0,
                                                    trackInfoScrollY
                                            );

                                        }

                                    });
                                }

                            }
                        } else {
                            if (descriptionHeadingText != null) {
                                descriptionHeadingText.setVisibility(View.GONE);
                            }
                            if (descriptionLineText != null) {
                                descriptionLineText.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                // With no pending item, for instance after a cancel, an error task is posted
                // instead of a fetch.
                if (audioItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Audio320388TrackInfoErrorTask(this));
                    }
                    break;
                }
                // Live streams fetch stream metadata unless their url is the last one that failed.
                // In that case the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    // Stream metadata is only fetched for urls that have not failed before
                    if (isNewUrl(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        final TrackInfoListener streamListener = new Audio320388MetadataListener(this, audioItem);
                        final StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        backgroundTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                    break;
                }
                pendingTrackItem = audioItem;
                final TrackInfoListener listener = new Audio320388TrackInfoListener(this, audioItem);
                // Assets are read through a file descriptor on the asset path: folder "audio" and
                // uri "a.mp3" give "audio/a.mp3", while an empty or null folder gives "a.mp3". An
                // IOException clears the fetch state and posts Audio320388ShowTrackInfoTask for
                // the item.
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    backgroundTask = assetTask;
                    try {
                        final String fileName = audioItem.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String assetPath = (folder != null && !"".equals(folder))
                                ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        backgroundTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio320388ShowTrackInfoTask(this, audioItem));
                        }
                    }
                    break;
                }
                // Any other track is fetched from its uri by StreamInfoTask.
                final StreamInfoTask remoteTask = new StreamInfoTask(listener);
                backgroundTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                break;
            }
            default:
                break;
        }

    }

    /**
     * Creates each dialog once per id, keeping the info layout in trackInfoView for
     * onPrepareDialog. Dismissing the info dialog with OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Cancelling the progress dialog cancels the fetch and removes the
                                // dialog, so a later request builds it afresh.
                                if (backgroundTask != null) {
                                    backgroundTask.cancel(true);
                                    backgroundTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }

                            }

                        }
                );

                result = dialog;
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return (result);
    }


    /**
     * Binds the player and cache services and registers the three receivers, each step guarded so
     * a repeated onStart does not bind or register twice. It then refreshes the seek bar for a
     * service that may already be bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first is still connecting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent serviceIntent = new Intent(
                    "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }


        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshSeekBar();

    }

    /**
     * When an expandable screen comes back, it refreshes ads and resumes from the manager's last
     * status: EXPANDED triggers another expansion, and SAVED a load with a one-day maximum age.
     * Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio320388_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list position and play state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views so
     * they are found again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio320388_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // Unbinding also happens when the bind was only requested, since bindService was
            // called in that case too.
            unbindService(playerConnection);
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops the blinker and any info fetch. audioService is dropped here rather than on
     * disconnect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressBlinker.stop();
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * A color of -1 means no swatch color, which leaves the controls' background unchanged. The
     * body text color then retints the controls, with -1 again meaning derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * The share action is removed unless showShareAction is set. The refresh item stays only while
     * refreshPending is true, and a spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes. Unknown repeat modes show as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final boolean sequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
                final int selectedItemId = (sequential
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                final MenuItem selectedItem = shuffleSubmenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem selectedItem = repeatSubmenu.findItem(
                        selectedItemId
                );
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Items not marked handled go to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        String message;
        switch (itemId) {
            case R.id.goto_current_track: {
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            // Share text prefers the prepared service's now-playing name plus the uri of a
            // shareable item, then the playlist's current item, and finally a listening-to message
            // naming the app.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    final String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && trackName.length() > 0) {
                        if (!trackName.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackName);
                        }
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, sourceId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Refresh saves the list position, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // handled stays false for the shuffle entries, so after the mode changes the item is
            // also offered to the superclass.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat entries count as handled only with a playlist. Without one, the mode is left
            // unchanged and the superclass sees the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return (true);
            } else {
                return (false);
            }
        } else {
            return (true);
        }
    }

    /**
     * Builds the long-press menu for one row, using the row position as every entry's item id and
     * the action as its group id. Nothing is added for a missing playlist or an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a telephony radio, the same check setAsSound makes.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_SOUND, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
        // Cache entries appear only for cacheable, non-live items while the cache service is
        // bound: cancel while downloading, delete when saved, download otherwise.
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null) {
            final CacheItem cacheItem = cacheService.getItem(audioItem.uri);
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_QUEUE_FOR_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.saved) {
                menu.add(MENU_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(MENU_START_DOWNLOADING, position, 0, R.string.audio_context_menu_download);
            }
        }
    }


    /**
     * Tapping a row plays it; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and dropping the parentheses
     * when all three are empty. It appends the uri for shareable items, uses the uri alone when
     * there is no title, and wraps the result in the listening-to string. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                final String artists = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final int artistsLength = ((artists != null)
                        ? artists.length() : 0);
                final int albumLength = ((album != null) ? album.length() : 0);
                final int yearLength = ((year != null) ? year.length() : 0);
                boolean appendParentheses = false;
                if (artistsLength > 0) {
                    appendParentheses = true;
                }
                if (albumLength > 0) {
                    appendParentheses = true;
                }
                if (yearLength > 0) {
                    appendParentheses = true;
                }
                if (appendParentheses) {
                    nowPlayingText += " (";
                    if (artistsLength > 0) {
                        nowPlayingText += artists;
                        if (albumLength > 0) {
                            nowPlayingText += ", " + album;
                        }
                        if (yearLength > 0) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (albumLength > 0) {
                        nowPlayingText += album;
                        if (yearLength > 0) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (yearLength > 0) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return (nowPlayingText);
    }

}
