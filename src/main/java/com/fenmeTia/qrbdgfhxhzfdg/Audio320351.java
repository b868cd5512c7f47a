/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by starting it with play, pause, stop, previous and next action
 * intents. onStart binds the player and cache services and registers three broadcast receivers,
 * and onStop undoes each of these steps, so bindings and receivers exist only between those two
 * calls. Service callbacks and broadcasts share the fields audioService, cacheService and
 * playlist, and they refresh the seek bar, title, play and pause buttons and list rows from them.
 * Long-pressing a row opens a context menu whose group ids select ringtone, share, download and
 * track-info actions. Shuffle and repeat choices are stored in shared preferences and read back
 * each time a mode is needed.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter. A row tap therefore arrives at onItemClick, and a
 * long press arrives at onCreateContextMenu(ContextMenu, int).
 */
public class Audio320351 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved. onCreate replaces it with ResourceUtils.getAppNameResId, and both
     * share paths pass it to ResourceUtils.getAppName when they have no track text to fall back
     * on.
     */
    int themeId = -1;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about this activity with the key "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Together with pendingRequestType, this holds a ringtone, notification or alarm request while
     * a permission prompt or the write-settings screen is open. The code is 1, 2 or 3 and the type
     * field holds the playlist index. -1 in both fields means nothing is pending, and
     * onActivityResult replays the pair only when neither field is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * This starting value is replaced by applyThemeColors, which runs at the end of onCreate and
     * again from onToolbarSwatchReady. inactiveColor is always recomputed from it there.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set from onToolbarSwatchReady and applied as the background of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected. serviceStarting marks a bindService call
     * that has not connected yet. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries in the context
     * menu and their handlers in onContextItemSelected. All four start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    private boolean blinkOn = false;
    /**
     * Built on the thread that constructs the activity, the main thread, so runnables posted to it
     * run on the UI thread. showTrackInfo and the track-info error paths in onPrepareDialog post
     * through it.
     */
    private final Handler uiHandler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private int lastRotation = -1;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content view of track-info dialog 2. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text for dialog 2. showTrackInfo writes them and
     * onPrepareDialog reads them. They go through the instance-state bundle, so a recreated
     * activity can rebuild the same dialog. A null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when a
     * result is shown or the fetch is cancelled. It is saved under "GettingTrackInfo", so a
     * recreated activity still has it when dialog 3 is prepared again.
     */
    AudioItem pendingTrack;
    private TrackInfoTask pendingLoader;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * A URL stored here makes hasNewHtml return false for that URL, so dialog 3 skips the stream
     * metadata fetch and opens the info dialog with empty metadata. Being volatile, a write from
     * any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable on the track type and file arrays. It decides whether
     * onCreate asks the playlist manager to load or builds the list itself, and it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshList call starts track 0 and then clears
     * the flag. onCreate resets it to false on every create.
     */
    private boolean resumeRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu. It stays null while the menu does not exist
     * yet or has no refresh item, and showRefreshAction then records the request in
     * refreshAnimating instead of expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating records a refresh spinner requested before refreshMenuItem existed, and
     * onCreateOptionsMenu replays it. refreshEnabled keeps the refresh item in the menu. Both are
     * saved in the instance state.
     */
    private boolean refreshAnimating;
    private boolean refreshEnabled;
    /**
     * True while the info dialog should be shown. Its OK and cancel handlers clear it,
     * onPrepareDialog fills the dialog only when it is set, and onCreate uses it to load the
     * playlist with a maxAge of 0.
     */
    boolean showingTrackInfo;
    /**
     * The last title passed to setTitleText, kept even when no title view exists. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * The activity's own list. It may be a different object from the service's playlist, so
     * matches() is used throughout to decide whether the service is playing this list.
     */
    private Playlist playlist;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Unwraps the service from the binder's serviceRef so its methods can be called
            // directly. serviceBound is set only after this assignment.
            Audio320351.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio320351.this.serviceBound = true;
            // Runs after audioService is set, because refreshSeekBar reads the position, duration
            // and playback state from it.
            Audio320351.this.refreshSeekBar();
            // When the activity connects to a paused service, no Paused broadcast arrives, so the
            // time-label blink is started here instead.
            if (Audio320351.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio320351.this.blinkTimer != null) {
                    Audio320351.this.blinkTimer.start();
                }
            }
            if (Audio320351.this.playlist != null && (Audio320351.this.audioService != null)) {
                Playlist audioServicePlaylist = Audio320351.this.audioService.getPlaylist();
                // A service that already holds a non-empty playlist keeps it. Otherwise the
                // activity's list is handed over with start index 0 and auto-play off, so
                // connecting never starts playback by itself.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // When the lists match, the activity adopts the service's own object, so both
                    // fields refer to one playlist with the service's current index and state, and
                    // the adapter is repointed at it.
                    boolean needUpdate = Audio320351.this.playlist.matches(audioServicePlaylist);
                    if (needUpdate) {
                        Audio320351.this.playlist = audioServicePlaylist;
                        Audio320351.this.audioService.startIndex = 0;
                        Audio320351.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio320351.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    Audio320351.this.audioService.setPlaylist(Audio320351.this.playlist);
                    Audio320351.this.audioService.startIndex = 0;
                    Audio320351.this.audioService.setAutoPlay(false);
                }
                // resumeRefresh asks for playback from the first track once a service is
                // available. It is cleared after one use, so reconnecting does not restart
                // playback.
                if (Audio320351.this.resumeRefresh) {
                    Audio320351.this.playTrackAt(0);
                    Audio320351.this.resumeRefresh = false;
                }
            }
            // Icons are redrawn from getShuffleMode and getRepeatMode, which read the stored
            // preferences first.
            Audio320351.this.updateShuffleIcon(Audio320351.this.getShuffleMode());
            Audio320351.this.updateRepeatIcon(Audio320351.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its reference until onDestroy sets it to
            // null.
            Audio320351.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same unwrapping as the player connection. cacheServiceBound is already true when
            // onStart's bindService returned true, and it is set again here.
            Audio320351.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio320351.this.cacheServiceBound = true;
            // Passes the cache service its data file name, then starts a CacheSyncTask that
            // reconciles the stored cache states with the playlist and the player.
            Audio320351.this.cacheService.queueFile("Audio320351_cache.dat");
            Audio320351.this.cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's playlist and services through this reference, so it
            // must be set before execute().
            Audio320351.this.cacheSyncTask.activity = Audio320351.this;
            // execute() runs doInBackground off the main thread and onPostExecute back on it.
            // onStop cancels the task and drops the reference.
            Audio320351.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio320351.this.cacheServiceBound = false;
            Audio320351.this.pendingLoader = null;
        }
    };
    /**
     * Toggles the elapsed-time label between INVISIBLE and VISIBLE. blinkOn holds the
     * state for the next tick.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked up the current-time label. The
            // blinker is stopped in the Preparing, Playing and Stopped cases, which also make the
            // label visible again.
            if (Audio320351.this.currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (Audio320351.this.blinkOn) {
                    visibility = View.VISIBLE;
                }
                Audio320351.this.currentTimeView.setVisibility(visibility);
                Audio320351.this.blinkOn = !Audio320351.this.blinkOn;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            String posString;
            if (Audio320351.this.audioService != null) {
                if (Audio320351.this.seekBar != null) {
                    // A position of -1 shows "0:00". The -1 itself is still passed to setProgress,
                    // and ProgressBar clamps it to the bar's minimum.
                    int pos = Audio320351.this.audioService.getPosition();
                    if (pos != -1) {
                        Audio320351.this.seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else {
                        Audio320351.this.seekBar.setProgress(pos);
                        posString = "0:00";
                    }
                    Audio320351.this.setCurrentTimeText(posString);
                    // Reposts itself every 1000 ms only while the service reports playing, so the
                    // loop ends by itself after a pause or stop. refreshSeekBar starts it again.
                    if (Audio320351.this.audioService.isPlaying()) {
                        Audio320351.this.seekBar.postDelayed(Audio320351.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread and reads the activity's playlist and services once. Each loop
     * checks isCancelled() between items, so onStop can stop it partway through. It returns whether
     * any cache entry changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute(). doInBackground reads the activity's playlist, cache
         * service and player through it, and onPostExecute reads its recyclerView.
         */
        Audio320351 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The three fields are read once, so reassignments on the main thread during the loop
            // do not change which list or services the loop uses.
            Playlist activityPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean modified = false;
            if ((activityPlaylist != null) && (cache != null)) {
                // allowOffline turns on the check that a saved file still exists on disk.
                // autoQueue lets QUEUED entries start downloading.
                boolean allowOffline = NetworkUtils.isCacheAvailable();
                boolean autoQueue = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // When the player holds a playlist matching this one, its current item marks
                    // the playing track. Otherwise the loop compares each item with
                    // AudioItem.empty().
                    boolean matches = activityPlaylist.matches(player.getPlaylist());
                    AudioItem audioItem = matches ? player.getCurrentItem() : AudioItem.empty();
                    int count = activityPlaylist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean curMatches = item.matches(audioItem);
                            // Only URLs the cache already knows are reconciled. Unknown items are
                            // left alone here, but they can still be marked by the player block
                            // below.
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.saved) {
                                    // While offline mode is on, a saved flag is cleared when the
                                    // cached file no longer exists on disk.
                                    boolean shouldBeSaved = allowOffline && activity.isCachedFile(url);
                                    if (allowOffline && !shouldBeSaved) {
                                        cache.setSaved(url, false);
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only for a cacheable, non-live
                                // item. download(uri, false, false) is the same call that the
                                // Download context item makes.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!(matches && curMatches)) {
                                        cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's state follows the live player: STREAMING or
                            // PLAYING while it plays, depending on isStreaming, and PAUSED while
                            // it is paused. A stopped player writes nothing. modified is set on
                            // every such write, even when the state already had that value, so a
                            // playing current track always causes a redraw.
                            if (matches && curMatches) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (player.isPaused()) {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved flags are reconciled and no state is
                    // changed.
                    int count = activityPlaylist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.saved) {
                                    boolean shouldBeSaved = allowOffline && activity.isCachedFile(url);
                                    if (allowOffline && !shouldBeSaved) {
                                        cache.setSaved(url, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed, because the untyped AsyncTask passes an Object to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // isCancelled() is checked again because onStop cancels the task, and the list is
            // redrawn only when doInBackground changed an entry.
            if ((!isCancelled()) && (modified) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI when
     * the item is shareable, and wraps the result in the listening_to string. Example: title "T",
     * artist "A", year "Y" and no album give "T (A, Y)". A title with no other parts is used
     * alone. With no title only the URI is used, and a null item leaves the description empty.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription = title + " (";
                    if (hasAlbum) {
                        trackDescription = trackDescription + album;
                        if (hasArtist) {
                            trackDescription = trackDescription + ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription = trackDescription + artist;
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription = trackDescription + year;
                    }
                    trackDescription = trackDescription + ")";
                } else {
                    trackDescription = title;
                }
                // The URI is appended only in the titled branch, after a space. The untitled
                // branch already uses the URI as the whole description.
                if (item.isShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // The description always goes through listening_to, even when it is empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Stores the request and then takes one of three routes. With storage-write permission already
     * held it acts at once. When the platform asks for a rationale it shows a confirm dialog
     * first. Otherwise it requests permission directly. Codes 1, 2 and 3 map to sound types 1, 2
     * and 4, the same mapping that onRequestPermissionsResult uses. Any other code does nothing on
     * the granted path.
     */
    private void saveTrackAs(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        // The pending pair is cleared only on this synchronous path. The
        // asynchronous paths clear it in the dialog callbacks or in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(itemIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(itemIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Declining drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio320351.this.pendingRequestCode = -1;
                            Audio320351.this.pendingRequestType = -1;
                            return;
                        // The request code passed to requestPermissions is
                        // the same 1, 2 or 3 that onRequestPermissionsResult switches on.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio320351.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio320351.this.pendingRequestCode);
                            return;
                        default:
                            Audio320351.this.pendingRequestCode = -1;
                            Audio320351.this.pendingRequestType = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio320351.this.pendingRequestCode = -1;
                    Audio320351.this.pendingRequestType = -1;
                }
            });
        } else {
            // The answer arrives in onRequestPermissionsResult, which takes the item index from
            // pendingRequestType rather than from this call.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. maxAge goes in as a
     * millisecond limit. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.action.LOAD", null, this, Audio320351_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320351_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a finished fetch. It clears the task and pending item at once, then builds and
     * opens the info dialog through uiHandler, so the dialog work runs on the main thread
     * whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    // Discards progress dialog 3 before opening info dialog 2, so the spinner
                    // never stays under the result.
                    Audio320351.this.removeDialog(3);
                    String trackTitle = item.title;
                    // Without metadata, or with the shared empty instance, only the item title is
                    // shown and the stream status section stays empty, which hides it.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio320351.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        String name = metadata.getSongTitle();
                        // A non-empty song title goes below the item title after a blank line:
                        // "Station" and "Song" give "Station", eol, eol, "Song".
                        if (name.length() > 0) {
                            trackTitle = trackTitle + eol + eol + name;
                        }
                        Audio320351.this.trackInfoTitle = trackTitle;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate, each from its own string
                        // resource.
                        shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + eol + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + eol + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    Audio320351.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so that values from an earlier item do
                    // not appear. onPrepareDialog hides the empty sections.
                    Audio320351.this.trackInfoArtist = "";
                    Audio320351.this.trackInfoAlbum = "";
                    Audio320351.this.trackInfoYear = "";
                    Audio320351.this.trackInfoDescription = item.description;
                    // A new item starts at the top. Only a dialog restored from the bundle keeps a
                    // saved scroll offset.
                    Audio320351.this.trackInfoScrollY = 0;
                    Audio320351.this.showingTrackInfo = true;
                    Audio320351.this.showDialog(2);
                    Audio320351.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service playlist, redraws the icon,
     * stores the mode name under PLAYLIST_MODE, and shows the toast only for non-empty text. The
     * menu items pass null, so they change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when there is no activity list or hasSameOrder
            // reports a different order. This avoids shuffling one shared list object twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioEditor = audioPrefs.edit();
            if (audioEditor != null) {
                audioEditor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes to disk before returning, and getShuffleMode reads this key
                // first.
                audioEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS and OFF show the plain one. OFF is
     * tinted inactive, and the other two are tinted with activeColor in SRC_IN mode after the
     * switch. A missing indicator view makes this a no-op.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode. The service gets the mode through setRepeatMode instead of
     * through its playlist, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioEditor = audioPrefs.edit();
            if (audioEditor != null) {
                audioEditor.putString("REPEAT_MODE", mode.name());
                audioEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only while playing this activity's playlist. Exactly one of the two buttons
     * is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && hasTrackLoaded();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service's playlist matches the activity's. Previous and next, seek drags,
     * play/pause display and every AudioServiceReceiver broadcast depend on this.
     */
    private boolean hasTrackLoaded() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Checks the file at the path the cache service gives for the URL. An unbound cache service or
     * a null or empty URL counts as not cached.
     */
    private boolean isCachedFile(String url) {
        return (this.cacheService != null) && (url != null) && (url.length() > 0) && new File(this.cacheService.getPath(url)).exists();
    }

    /**
     * True for any non-null URL other than the last one recorded as bad. A null lastBadHtml lets
     * every non-null URL through.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(this.lastBadHtml);
    }

    /**
     * Looks the view up once and keeps it. If the layout has no time_total view, the call does
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen. The screen
     * returns to onActivityResult with code 50, which retries saveTrackAs when permission was
     * granted. Both decline paths clear the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio320351.this.pendingRequestCode = -1;
                        Audio320351.this.pendingRequestType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI opens the settings page for this package only.
                        grantIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        Audio320351.this.startActivityForResult(grantIntent, 50);
                        return;
                    default:
                        Audio320351.this.pendingRequestCode = -1;
                        Audio320351.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio320351.this.pendingRequestCode = -1;
                Audio320351.this.pendingRequestType = -1;
            }
        });
    }

    /** Hands the loaded playlist to the audio service, keeping the service's current track where possible. */
    private void sync(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    // When the lists do not match, the method returns before setPlaylist, leaving
                    // the service on its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept only while it still points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first by identity and then by URI. The index is -1 when neither lookup finds
                    // it or nothing is current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, the new list takes over its playback state,
                // even if it is the same object.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all, so the first load still
            // reaches the service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so quick repeated changes replace the text instead of stacking
     * messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means no swatch. The toolbar theme's primary color is used instead, and
     * when no toolbar theme resolves, activeColor keeps its previous value. inactiveColor equals
     * activeColor unless the toolbar theme derives a separate inactive shade. The transport
     * buttons, title and times get the active color, and the shuffle and repeat indicators start
     * inactive until their update methods run.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = swatchColor;
            }
        } else {
            this.activeColor = swatchColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable and tints it inactive. SHUFFLE only changes the tint to
     * active and keeps whatever drawable is set. A missing view makes this a no-op.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that there is a playlist, that the
     * index is valid, that the item is not a live stream, and, for ringtones, that the device has
     * telephony. The first failure shows a long toast. When every check passes, SetRingtoneService
     * is started with the item, the playlist folder and the type (1, 2 or 4).
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so removed or read-only storage
        // fails here.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
     * Moves the activity list to the index. Playback starts only if the adapter has an item at
     * that index and a service object exists. It then hands the list to the service and sends a
     * play intent carrying the index. With no service reference the list position changes but
     * nothing plays.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate before any click or connection can call this.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // Built from the service's own play action and class, so startService delivers it to
            // the running instance through onStartCommand.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshSeekBar write the now-playing title
            // again, because it sets the title only when this field is null.
            this.trackTitleView = null;
            // When not bound, the method binds with the same intent and returns.
            // onServiceConnected then calls refreshSeekBar, so it is not called here.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshSeekBar();
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification and alarm names. Any other value
     * throws IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int type) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320351_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen. If writing is now allowed and a request
     * is stored, it is replayed through saveTrackAs, which then checks storage permission. If
     * writing is still refused, the request is dropped. The superclass is called for every code,
     * 50 included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    saveTrackAs(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity playlist to the service and starts it at the list's
                    // current index, which may be -1 when no track is current. PLAYER_TYPE 0 is
                    // the same value that onStart binds with.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this list. Otherwise
                // they move the list's own current position and redraw the rows without starting
                // playback. With no list they show a toast.
                if (hasTrackLoaded()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (hasTrackLoaded()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast
                // naming the new mode.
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
            }
        }
    }

    /**
     * Each menu item carries its action in the group id and the playlist row in the item id, as
     * added by onCreateContextMenu. Every known group returns true, even when its feature flag is
     * off or the item is missing, so the superclass sees only unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 (ringtone, notification, alarm) go through saveTrackAs when system
                // settings can be written, and through the write-settings screen first otherwise.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAs(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAs(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAs(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    // Share builds its text with describeTrack. An empty result falls back to
                    // listening_to with the app name, and a missing item or playlist shows an
                    // error toast instead of sharing.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = describeTrack(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ResourceUtils.getAppName(this, this.themeId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Track info records the item and opens progress dialog 3. onPrepareDialog then starts
            // the fetch for pendingTrack.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download with auto-play. A bound cache service is called directly. Without one, a
            // DOWNLOAD intent with AUTOPLAY true starts the cache service. Live streams and items
            // that are not cacheable are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Plain download, by the same two routes as group 11 but with auto-play false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancel needs the bound cache service and has no intent fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only while the service plays this list and the row is
            // its current track.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Restart from the beginning. For the playing track, the player seeks to 0 and the
            // stored progress is zeroed. For any other track only the stored progress is zeroed,
            // which needs the cache service. Rows are redrawn only when something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete the cached file, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires the controls and the list, restores the dialog and menu state, and gets a playlist. An
     * expandable playlist is requested from the manager. A fixed one is built here from the
     * resource arrays and shown at once. While the manager is already busy, no request is sent and
     * the restored flags are kept.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320351_activity_title);
        // Inflated first, so views from the music_controls layout can be found by the lookups
        // below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        boolean postPreResume = false;
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = ResourceUtils.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was open or a fetch in flight sets postPreResume, which changes the
            // maxAge passed to loadPlaylist below.
            postPreResume = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                postPreResume = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.resumeRefresh = false;
        // If the manager is already loading, no second request is sent. PlaylistManagerReceiver
        // picks up the result when it is registered.
        if (!Audio320351_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320351_track_types, R.array.Audio320351_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                // maxAge is 86400000 ms, one day, on a normal start, and 0 when an info dialog or
                // info fetch is being restored.
                loadPlaylist(!this.showingTrackInfo && !postPreResume ? 86400000L : 0L);
            } else {
                // A fixed playlist is built in place from the files, titles, descriptions and
                // types arrays, with the stored shuffle and repeat modes, and shown by
                // refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320351/playlist_800052_703316_320351";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio320351_track_files, R.array.Audio320351_track_titles, R.array.Audio320351_track_descriptions, R.array.Audio320351_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags. A restored start keeps the values read from
            // the bundle above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320351_track_types, R.array.Audio320351_track_files);
                this.refreshEnabled = this.playlistExpandable;
            }
            // Resumes the refresh spinner while an expansion is still running. Before the menu
            // exists this only sets refreshAnimating.
            if (Audio320351_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 selects the theme colors. onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog, and its content view is kept in trackInfoView for
     * onPrepareDialog. Id 3 is the indeterminate progress dialog shown during a fetch. A managed
     * dialog is built once and reused, with onPrepareDialog running on each show, until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio320351.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio320351.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running fetch and discards
                        // the dialog, so the next request builds a new one. Without a running task
                        // nothing is cleared.
                        if (Audio320351.this.metadataTask != null) {
                            Audio320351.this.metadataTask.cancel(true);
                            Audio320351.this.metadataTask = null;
                            Audio320351.this.pendingTrack = null;
                            Audio320351.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is removed unless shareMenuShown is set.
        if (this.shareMenuShown) {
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
        // The refresh item exists only when refreshEnabled is set. A spinner requested before the
        // menu was built, recorded in refreshAnimating, starts now.
        if (this.refreshEnabled) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and cancels any info fetch. Bindings and receivers were already released
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.blinkTimer.stop();
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, then asks the manager to rebuild the playlist and
            // shows the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Each repeat item falls through to the superclass when there is no playlist.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a prepared player, the text is the now-playing text in listening_to, plus the
            // current item's URI when it is shareable. The no_track text is never shared. Without
            // a prepared player, the list's current item is described. If that leaves nothing, the
            // app name is used.
            case R.id.share:
                String shareText = "";
                if ((this.audioService != null) && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if ((current != null) && current.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, this.themeId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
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
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Writes the list scroll position and playback state on every pause, so refreshList can scroll
     * back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * For id 2, fills the sections from the trackInfo fields. For id 3, starts the fetch that
     * matches pendingTrack. Both run on each show of a managed dialog, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when showingTrackInfo is false, leaving the previous contents in place.
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                View contentView = this.trackInfoView;
                TextView titleTextView = (TextView) contentView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text = this.trackInfoTitle;
                    // A null or empty title is shown as the track_has_no_title string.
                    if ((text != null) && text.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }
                View artistHeading = contentView.findViewById(R.id.artist_heading);
                View artistLine = contentView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) contentView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, line and text when its field is non-empty, and hides all three
                // otherwise.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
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
                View albumHeading = contentView.findViewById(R.id.album_heading);
                View albumLine = contentView.findViewById(R.id.album_line);
                TextView albumText = (TextView) contentView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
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
                View yearHeading = contentView.findViewById(R.id.year_heading);
                View yearLine = contentView.findViewById(R.id.year_line);
                TextView yearText = (TextView) contentView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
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
                View shoutcastHeading = contentView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = contentView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) contentView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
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
                View descriptionHeading = contentView.findViewById(R.id.description_heading);
                View descriptionLine = contentView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) contentView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, after layout, because a
                    // scroll before the text is measured has no content to move through.
                    final ScrollView scrollview = (ScrollView) contentView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, Audio320351.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // A live stream uses StreamMetadataTask unless its URL is recorded in lastBadHtml.
                // In that case the dialog opens at once with empty metadata.
                if (track.type.isLiveStream()) {
                    if (hasNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        // A bad status page is recorded in lastBadHtml, which suppresses the next
                        // fetch for the same URL. Every path ends in showTrackInfo, which closes
                        // the progress dialog.
                        TrackInfoListener metadataListener = new Audio320351MetadataListener(this, track);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataListener);
                        this.metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackMetadata.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoListener infoListener = new Audio320351TrackInfoListener(this, track);
                // Asset tracks are read from the APK. The path is the playlist folder joined with
                // the URL: folder "f" and URL "a.mp3" give "f/a.mp3", and a null or empty folder
                // gives "a.mp3". A missing asset makes openFd throw, which closes the progress
                // dialog and shows the track's title and description.
                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    this.metadataTask = assetInfoTask;
                    try {
                        String url = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrack = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio320351ShowTrackInfoTask(this, track));
                        }
                        return;
                    }
                }
                // An item that is neither live nor an asset is fetched by URI with StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                this.metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending item, for example after a recreation that saved none, the error task
            // is posted instead of a fetch.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio320351TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu is shown. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from saveTrackAs. On a grant, the stored item index goes to
     * setTrackAsSound with type 1, 2 or 4. The pending pair is cleared afterwards whatever the
     * result, even for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * For expandable playlists only. EXPANDED builds the playlist again and SAVED reloads it with
     * the one-day limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320351_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back, so the key strings on both sides must stay
     * identical. The scroll offset is read live from the dialog only while it is showing.
     * Otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (this.pendingTrack != null) {
            outBundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outBundle.putString("LastBad7Html", this.lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", this.trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", this.trackInfoArtist);
        outBundle.putString("TrackInfoYear", this.trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", this.trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outBundle.putBoolean("NeedRefreshAction", this.refreshEnabled);
        outBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outBundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the player and cache services, and registers the three
     * receivers. Each step is guarded by its own flag or null check so a repeated start does not
     * bind or register twice, and onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bindService while the first is still waiting for
        // onServiceConnected.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // The START action rides on the bind intent. bindService with BIND_AUTO_CREATE creates
            // the service if needed but does not deliver the intent to onStartCommand.
            Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The return value of bindService is stored, so a failed bind leaves the flag false
            // and onStop does not call unbindService.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            playerFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, playerFilter);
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
            IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // This early refresh uses whatever audioService still holds. onServiceConnected refreshes
        // again once the binding completes.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless a save is already running.
        if (this.playlistExpandable && !Audio320351_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            // unbindService also withdraws a bind that has not connected yet, which is why
            // serviceStarting is checked too.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views forces new lookups, and a null title view makes the next
        // refreshSeekBar write the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 as background means no swatch, so the bar keeps its color. The text color goes to
     * applyThemeColors, where -1 also means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyBackgroundColor, int bodyTextColor) {
        if (bodyBackgroundColor != -1) {
            this.toolbarColor = bodyBackgroundColor;
            LinearLayout playBar = (LinearLayout) findViewById(R.id.music_controls);
            if (playBar != null) {
                playBar.setBackgroundColor(this.toolbarColor);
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
     * Settings.System.canWrite exists from API 23. Earlier releases grant write-settings at
     * install, so they return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * in refreshAnimating for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
            return;
        }
        this.refreshAnimating = true;
    }

    /**
     * Collapses the action view if there is one, and always drops a pending request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again and enables it only while the service plays this list. When the
     * player is prepared, it syncs the maximum, position, times, title and buttons from the
     * service, and a position or duration of -1 shows as "0:00". While unprepared the bar sits at
     * 0.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && hasTrackLoaded()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    String posString = "0:00";
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(posString);
                    String durationString = "0:00";
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationString);
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second updater, which stops reposting itself when
                        // playback stops.
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by code arrives with fromUser
                        // false. While the service holds another list, the label still follows the
                        // drag but no seek is sent.
                        if (fromUser && (Audio320351.this.audioService != null)) {
                            if (Audio320351.this.hasTrackLoaded()) {
                                Audio320351.this.audioService.seekTo(progress);
                            }
                            Audio320351.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist object goes through the static setPlaylist before the SAVE intent is sent. Only
     * the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.action.SAVE", null, this, Audio320351_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320351_playlist.json");
        Audio320351_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds items whose group id selects the action and whose item id is the row, which
     * onContextItemSelected reads back. The download entry depends on the cache state: DOWNLOADING
     * offers cancel (13), a saved file offers delete (19), and any other state offers download
     * (12). An invalid row gets no items at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, the same check that
            // setTrackAsSound repeats.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && this.cacheServiceBound && this.cacheService != null) {
                CacheItem cacheItem = this.cacheService.getItem(audioItem.uri);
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

    /**
     * Gives the manager a playlist built from the expander with the id, the stored modes and this
     * class name, and sends the resource array ids and file name with SAVE_AFTER_EXPANDING set.
     * PlaylistManagerReceiver handles the result, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320351_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320351/playlist_800052_703316_320351";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio320351_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320351_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320351_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320351_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320351_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320351_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Stores the text in statusText even when no title view is found, so it is still saved and
     * compared.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in on later calls, then scrolls
     * to the row saved by savePlaybackState (0 when none is stored).
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320351));
            } else {
                PlaylistAdapter defaultAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (defaultAdapter != null) {
                    defaultAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int scrollPos = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollPos);
                }
            }
            if (this.resumeRefresh && (this.playlist != null) && (this.audioService != null)) {
                boolean sameTracks = this.playlist.matches(this.audioService.getPlaylist());
                // Starts track 0 when the service is stopped, or when it is paused on a different
                // list. A service paused on this list is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameTracks) {
                    playTrackAt(0);
                }
                this.resumeRefresh = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. getString returns the OFF name when the key is unset and valueOf
     * never returns null, so the playlist and service fallbacks run only when getPrefs returns
     * null. A stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistRepeatMode = null;
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            playlistRepeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (playlistRepeatMode != null) {
            return playlistRepeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL, with
     * the fallbacks reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistShuffleMode = null;
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            playlistShuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistShuffleMode != null) {
            return playlistShuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores the playback state name and current index. These go to the activity's private
     * preferences, separate from the shuffle and repeat file.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist. NOT_LOADED starts an expansion. An ERROR
     * with ERROR_EXPANDING hides the spinner. SAVED and the other error statuses change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old activity list: true when a service
                // exists and holds either no list or one matching the old list.
                boolean sameTracks = Audio320351.this.audioService != null && (Audio320351.this.audioService.getPlaylist() == null || Audio320351.this.audioService.getPlaylist().matches(Audio320351.this.playlist));
                Playlist.RepeatMode repeatMode = Audio320351.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio320351.this.getShuffleMode();
                Playlist loadedPlaylist = Audio320351_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio320351.this.playlist = loadedPlaylist;
                    // The modes come from the preferences and override whatever the loaded file
                    // held.
                    Audio320351.this.playlist.repeatMode = repeatMode;
                    Audio320351.this.playlist.shuffleMode = shuffleMode;
                    Audio320351.this.sync(Audio320351.this.playlist);
                    Audio320351.this.refreshList();
                    Audio320351.this.updateShuffleIcon(Audio320351.this.getShuffleMode());
                    Audio320351.this.updateRepeatIcon(Audio320351.this.getRepeatMode());
                    Audio320351.this.savePlaylist();
                    // The new list goes to the service again even after sync. This covers a sync
                    // that returned early because the new list no longer matched the service's old
                    // one.
                    if (sameTracks) {
                        Audio320351.this.audioService.setPlaylist(Audio320351.this.playlist);
                        Audio320351.this.audioService.startIndex = 0;
                    }
                    Audio320351.this.refreshSeekBar();
                    // Restarts the blink when the service sits paused on this list, since no
                    // Paused broadcast follows a reload.
                    if ((Audio320351.this.audioService != null) && Audio320351.this.hasTrackLoaded() && Audio320351.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && (Audio320351.this.blinkTimer != null)) {
                        Audio320351.this.blinkTimer.start();
                    }
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist through the manager.
                Audio320351.this.expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameTracks = Audio320351.this.audioService != null && (Audio320351.this.audioService.getPlaylist() == null || Audio320351.this.audioService.getPlaylist().matches(Audio320351.this.playlist));
                Playlist.RepeatMode repeatMode = Audio320351.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio320351.this.getShuffleMode();
                Playlist expandedPlaylist = Audio320351_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio320351.this.playlist = expandedPlaylist;
                    Audio320351.this.playlist.repeatMode = repeatMode;
                    Audio320351.this.playlist.shuffleMode = shuffleMode;
                    Audio320351.this.sync(Audio320351.this.playlist);
                    Audio320351.this.refreshList();
                    Audio320351.this.updateShuffleIcon(Audio320351.this.getShuffleMode());
                    Audio320351.this.updateRepeatIcon(Audio320351.this.getRepeatMode());
                    if (sameTracks) {
                        Audio320351.this.audioService.setPlaylist(Audio320351.this.playlist);
                        Audio320351.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio320351.this.hideRefreshAction();
            } else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here. The STATUS extra names a PlaylistStatus, and
                // valueOf throws on a name that is not one.
                String statusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio320351.this.hideRefreshAction();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, and ignores every broadcast while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title;
            String action = intent.getAction();
            if (!Audio320351.this.hasTrackLoaded()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // zeroes the bar and time before the track's duration is known.
                    case Preparing:
                        if (Audio320351.this.audioService != null) {
                            Audio320351.this.setTitleText(Audio320351.this.audioService.getNowPlayingText());
                        }
                        Audio320351.this.updatePlayPauseButtons(true);
                        if ((Audio320351.this.blinkTimer != null) && (Audio320351.this.currentTimeView != null)) {
                            Audio320351.this.blinkTimer.stop();
                            Audio320351.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio320351.this.seekBar != null) {
                            Audio320351.this.seekBar.setProgress(0);
                        }
                        Audio320351.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing resyncs everything through refreshSeekBar, which also restarts
                        // the once-a-second updater.
                        Audio320351.this.refreshSeekBar();
                        Audio320351.this.updatePlayPauseButtons(true);
                        if ((Audio320351.this.blinkTimer != null) && (Audio320351.this.currentTimeView != null)) {
                            Audio320351.this.blinkTimer.stop();
                            Audio320351.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        Audio320351.this.updatePlayPauseButtons(false);
                        if (Audio320351.this.blinkTimer != null) {
                            Audio320351.this.blinkTimer.start();
                        }
                        break;
                    // Stopped resets the bar and time, shows play, stops the blink and blanks any
                    // title other than no_track.
                    case Stopped:
                        if (Audio320351.this.seekBar == null) {
                            Audio320351.this.seekBar = (SeekBar) Audio320351.this.findViewById(R.id.seekbar);
                        }
                        if (Audio320351.this.seekBar != null) {
                            Audio320351.this.seekBar.setProgress(0);
                        }
                        Audio320351.this.setCurrentTimeText("0:00");
                        Audio320351.this.updatePlayPauseButtons(false);
                        if ((Audio320351.this.blinkTimer != null) && (Audio320351.this.currentTimeView != null)) {
                            Audio320351.this.blinkTimer.stop();
                            Audio320351.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((Audio320351.this.statusText != null) && !Audio320351.this.statusText.equals(Audio320351.this.getString(R.string.no_track))) {
                            Audio320351.this.setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter reads the new state.
                RecyclerView.Adapter adapter = Audio320351.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and label to SEEK_POSITION, or to 0 when the
                // extra is missing.
                if (Audio320351.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    Audio320351.this.seekBar.setProgress(pos);
                    Audio320351.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, incoming text is
                // blanked unless the title already shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = Audio320351.this.getString(R.string.no_track);
                } else if ((Audio320351.this.audioService != null) && (Audio320351.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio320351.this.statusText != null) && !Audio320351.this.statusText.equals(Audio320351.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio320351.this.setTitleText(text);
            } else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)
                    && (title = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE")) != null) {
                // An ERROR broadcast that carries a message shows it in the title. One without a
                // message changes nothing.
                Audio320351.this.setTitleText(title);
            }
        }
    }
}
