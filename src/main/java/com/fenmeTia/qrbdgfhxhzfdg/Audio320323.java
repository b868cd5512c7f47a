/*
 * Presents one playlist as a scrollable track list with a bar of playback controls, and acts as
 * the front end for a separate player service and an audio cache service. onStart binds to both
 * services and registers three broadcast receivers; onStop saves, unbinds and unregisters them.
 * The playlist comes either straight from resource arrays or from a playlist manager service that
 * loads, expands and saves it in the background and answers through broadcasts. Once the player is
 * bound, the playlist held here and the one held by the service are kept in step, and the screen
 * refreshes only while the service plays this screen's playlist. Long-pressing a row opens a
 * context menu: track details fetched by background tasks into managed dialogs, setting a track as
 * a system sound behind two permission steps, sharing, and cache download controls.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu callback. Most state lives in fields that the lifecycle methods, the two service
 * connections and the receivers read and write, all on the main thread except for CacheSyncTask's
 * worker.
 */
public class Audio320323 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * One static checker serves every instance of the screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate replaces it with ResourceUtils.getAppNameResId, and both
     * share paths pass it to ResourceUtils.getAppName for the fallback text.
     */
    int themeColor = -1;
    /**
     * Stored by onToolbarSwatchReady and painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * textColor tints active controls and labels, and indicatorColor tints the shuffle and repeat
     * icons while they are off. applyToolbarTheme recomputes both.
     */
    private int textColor;
    private int indicatorColor;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide when a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * serviceBound is set only by playerConnection. bindPending marks a bindService call still
     * waiting, so onStart and playTrack do not bind twice, and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound;
    private boolean bindPending;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    /**
     * Holds the result of bindService, so it can be true before cacheConnection has connected and
     * audioCacheService is assigned.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for track-info dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. They are saved and restored with the instance
     * state so the dialog survives recreation. An empty string hides its section just as null
     * does.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Non-null means the progress dialog 3 is in use. It is
     * saved as "GettingTrackInfo" and restored by onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri that isNewBadHtml compares with. A live stream whose uri equals it skips the
     * metadata fetch and shows empty metadata. The volatile modifier makes writes visible across
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable. It decides between loading
     * through the playlist manager and building from resources, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next refreshList or player connection starts track 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set while a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds it, and null whenever the refresh action is hidden.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be open. The dialog's OK and cancel listeners
     * clear it, and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheObserver cacheLoader;
    /**
     * The seekBar and the label views are looked up lazily and cached. onStop drops seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means nothing pending. pendingRequestType is 1 (ringtone), 2 (notification) or 3 (alarm)
     * and also serves as the permission request code. pendingTrackPosition is the playlist row.
     * Both survive the settings round trip and the permission dialog.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Each flag gates one entry in the row context menu and its handler in onContextItemSelected.
     * The ringtone entry also needs telephony. The constructor sets all four to false.
     */
    private boolean ringtoneSupported;
    private boolean notificationSupported;
    private boolean alarmSupported;
    private boolean shareSupported;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the bar. Otherwise it
     * removes the item.
     */
    private boolean shareMenuVisible;
    /**
     * Blinks the current-time label while playback is paused. The Paused broadcast and the player
     * connection start it, and the other states and onStop stop it.
     */
    private Blinker blinker;
    private Runnable progressUpdater;
    /**
     * Toggled by each blink tick and decides the visibility the next tick applies.
     */
    private boolean blinkOn;
    /**
     * Built during construction, so it posts to the main thread's looper. showTrackInfo and the
     * dialog 3 error paths use it to run dialog work there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation;

    /**
     * Sets defaults and builds the service connections and runnables once. The runnables and
     * connections reach the activity through Audio320323.this.
     */
    public Audio320323() {
        this.themeColor = -1;
        this.displayRotation = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.indicatorColor = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneSupported = false;
        this.notificationSupported = false;
        this.alarmSupported = false;
        this.shareSupported = false;
        this.shareMenuVisible = false;
        this.blinkOn = false;
        // Runs on the main thread when the player service binds. It takes the service instance
        // from the binder, brings the seek bar and blink state up to date, then reconciles the
        // service's playlist with this screen's.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder. serviceRef.get() supplies the AudioService
                // instance.
                Audio320323.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio320323.this.serviceBound = true;
                // Needs audioService already assigned, because updateSeekBar reads duration and
                // position from it.
                Audio320323.this.updateSeekBar();
                if (Audio320323.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio320323.this.blinker != null) {
                        Audio320323.this.blinker.start();
                    }
                }
                if (Audio320323.this.playlist != null && Audio320323.this.audioService != null) {
                    final Playlist currentPlaylist = Audio320323.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's playlist
                    // without starting playback: start index 0 and auto-play off.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        Audio320323.this.audioService.setPlaylist(Audio320323.this.playlist);
                        Audio320323.this.audioService.startIndex = 0;
                        Audio320323.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio320323.this.playlist.matches(currentPlaylist)) {
                        Audio320323.this.playlist = currentPlaylist;
                        Audio320323.this.audioService.startIndex = 0;
                        Audio320323.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio320323.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                    // A refresh waiting for the service starts the first track now that the
                    // service is available.
                    if (Audio320323.this.refreshPending) {
                        Audio320323.this.playTrack(0);
                        Audio320323.this.refreshPending = false;
                    }
                }
                // The icons are redrawn because getShuffleMode and getRepeatMode can fall back to
                // the service when the preferences are unavailable.
                Audio320323.this.updateShuffleIcon(Audio320323.this.getShuffleMode());
                Audio320323.this.updateRepeatIcon(Audio320323.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its last reference, so later null
                // checks on it still pass.
                Audio320323.this.serviceBound = false;
            }
        };
        // When the cache service binds, it queues the cache data file and then starts a
        // CacheSyncTask pass. audioCacheService must be assigned first because the pass reads it
        // from the activity.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio320323.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio320323.this.cacheServiceBound = true;
                Audio320323.this.audioCacheService.queueFile("Audio320323_cache.dat");
                Audio320323.this.cacheSyncTask = new CacheSyncTask();
                Audio320323.this.cacheSyncTask.activity = Audio320323.this;
                Audio320323.this.cacheSyncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio320323.this.cacheServiceBound = false;
                Audio320323.this.cacheLoader = null;
            }
        };
        // Each tick flips the current-time label. blinkOn starts false, so the first tick hides
        // the label, the second shows it, and so on. onStop and several states end with the label
        // forced visible so it is not left hidden.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio320323.this.currentTimeView != null) {
                    Audio320323.this.currentTimeView.setVisibility(Audio320323.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio320323.this.blinkOn = !Audio320323.this.blinkOn;
                }
            }
        });
        // Refreshes the seek bar and elapsed time from the service once per second. It reposts
        // itself only while the service reports playing, so the loop ends by itself on pause or
        // stop, and updateSeekBar restarts it.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio320323.this.audioService != null) {
                    if (Audio320323.this.seekBar != null) {
                        final int position = Audio320323.this.audioService.getPosition();
                        // getPosition returns -1 when no position is known. The bar is then given
                        // -1 and the label shows "0:00" instead of a formatted -1.
                        if (position != -1) {
                            Audio320323.this.seekBar.setProgress(position);
                            Audio320323.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio320323.this.seekBar.setProgress(position);
                            Audio320323.this.setCurrentTimeText("0:00");
                        }
                        if (Audio320323.this.audioService.isPlaying()) {
                            Audio320323.this.seekBar.postDelayed(Audio320323.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds share text as "title (artist, album, year)", leaving out missing parts and dropping
     * the brackets when all three are missing. Example: title "Song", no artist, album "A", year
     * "1999" gives "Song (A, 1999)". A shareable item then gets " " and its uri appended. With no
     * title the uri alone is used. Every path wraps the result in the listening_to string.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                final String uri = audioItem.uri;
                if (uri == null || uri.length() <= 0) {
                    // Neither title nor uri: the format string gets an empty argument.
                    return this.getString(R.string.listening_to, text);
                }
                // With no title the uri stands in, and the shareable-uri step below is not
                // reached, so the uri is not added twice.
                text = audioItem.uri;
            }
            else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                        details = withArtist;
                    }
                    else if (hasAlbum) {
                        String withAlbum = details + album;
                        if (hasYear) {
                            withAlbum = withAlbum + ", " + year;
                        }
                        details = withAlbum;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    text = details + ")";
                }
                else {
                    text = title;
                }
                if (audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * Second permission step for setting a sound: storage write access. With it already granted,
     * it acts at once and clears the pending fields. Otherwise it asks, first explaining via a
     * dialog when the platform wants a rationale. The answer arrives in
     * onRequestPermissionsResult, which reads pendingTrackPosition.
     */
    private void requestStorageAndSetSound(final int requestType, final int position) {
        this.pendingRequestType = requestType;
        this.pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Every outcome except confirming clears both pending fields, so a later
                        // permission result cannot act on a stale position.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio320323.this.pendingRequestType = -1;
                                Audio320323.this.pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored request type, 1 to 3, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio320323.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio320323.this.pendingRequestType);
                                return;
                            default:
                                Audio320323.this.pendingRequestType = -1;
                                Audio320323.this.pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio320323.this.pendingRequestType = -1;
                        Audio320323.this.pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // Asked directly when no rationale is needed. requestType equals pendingRequestType
            // here, set just above.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            return;
        }
        // Request types map onto the sound types expected by setPlaylistItemAsSound: 1 to 1
        // (ringtone), 2 to 2 (notification), and 3 to 4 (alarm).
        switch (requestType) {
            case 1:
                this.setPlaylistItemAsSound(position, 1);
                break;
            case 2:
                this.setPlaylistItemAsSound(position, 2);
                break;
            case 3:
                this.setPlaylistItemAsSound(position, 4);
                break;
            default:
                break;
        }
        // Reached only on the already-granted path. The two asking paths return early and keep the
        // pending values for the result callback.
        this.pendingRequestType = -1;
        this.pendingTrackPosition = -1;
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is passed as
     * the MAX_AGE_MILLISECS extra, and callers use 0 or 86400000 (24 hours). The outcome comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.action.LOAD", null, this, Audio320323_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320323_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * First permission step for setting a sound. It explains the need, and on OK opens the system
     * screen where the user allows this package to modify system settings, with request code 50.
     * onActivityResult then continues with requestStorageAndSetSound using the pending values
     * stored here. Any other answer clears them.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        this.pendingRequestType = requestType;
        this.pendingTrackPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio320323.this.pendingRequestType = -1;
                        Audio320323.this.pendingTrackPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        Audio320323.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio320323.this.pendingRequestType = -1;
                        Audio320323.this.pendingTrackPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio320323.this.pendingRequestType = -1;
                Audio320323.this.pendingTrackPosition = -1;
            }
        });
    }
    
    /**
     * Rebuilds the playlist from the bundled resource arrays through the playlist manager service.
     * An empty playlist carrying this screen's id, current shuffle and repeat modes and class name
     * is installed as the manager's current playlist before the service starts. The EXPAND intent
     * names the resource arrays and asks for a save afterwards. The refresh progress is shown
     * until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320323_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio320323/playlist_800052_703316_320323";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio320323_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320323_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320323_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320323_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320323_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320323_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }
    
    /**
     * Shows this.playlist in the list. The adapter is created the first time and only given the
     * new playlist after that, so row views are not rebuilt. It then scrolls to the row saved by
     * saveListPosition, or 0 if none was saved. Nothing happens before onCreate has assigned
     * recyclerView.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320323));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist. A service paused on this same playlist keeps its place, and in
            // every case the flag is cleared here.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }
    
    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which keeps this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Reads the stored repeat mode and defaults to OFF when the key is absent. The later fallbacks
     * (playlist, then service, then OFF) are used only when prefs is null. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode value;
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            value = null;
        }
        Playlist.RepeatMode off;
        if ((off = value) == null) {
            if (this.playlist != null) {
                off = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                off = this.audioService.getRepeatMode();
            }
            else {
                off = Playlist.RepeatMode.OFF;
            }
        }
        return off;
    }
    
    /**
     * Same scheme as getRepeatMode for shuffle, stored under PLAYLIST_MODE and defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        Playlist.ShuffleMode sequential;
        if ((sequential = shuffleMode) == null) {
            if (this.playlist != null) {
                sequential = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                sequential = this.audioService.getShuffleMode();
            }
            else {
                sequential = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sequential;
    }
    
    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (the layout manager
     * reports -1). With a playlist it also saves the playback state name and current index. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            final int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = (findFirstCompletelyVisibleItemPosition != -1) ? findFirstCompletelyVisibleItemPosition : 0;
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Main gate for playback UI: true only when the service exists and its playlist matches this
     * screen's. The seek bar, play/pause buttons and service broadcasts are all handled only when
     * it holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * The runtime check exists from API 23. Earlier releases count as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * A missing TelephonyManager counts as having telephony. This keeps the ringtone entry off
     * devices without a phone radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * True for any non-null uri that differs from lastBadHtml. With lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    // True when a local copy of the given track exists in the audio cache.
    private boolean isCached(final String uri) {
        // Called from CacheSyncTask's worker thread. It maps the uri to the cache service's path
        // and checks the file system, and an empty or null uri counts as not cached.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }
    
    /**
     * Builds the key "audio_event" from the lowercased type name.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Returns the display name for sound type 1, 2 or 4 and throws IllegalArgumentException for
     * any other value. Example: request type 3 must be turned into 4 before reaching here, or it
     * throws.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }
    
    /**
     * Starts playback of the given row. The playlist's current index moves even when no item
     * exists there. The service is told only when the adapter has an item at that row and the
     * service is known: it gets this playlist and a play intent carrying the index. recyclerView
     * must be set, as it is after onCreate.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar look it up again and fill it with
            // the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                // The play intent doubles as the bind intent. onServiceConnected then calls
                // updateSeekBar, so it is skipped here.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }
    
    /**
     * Sends the current playlist to the playlist manager service to be written to the playlist
     * file. It is installed as the manager's current playlist before the SAVE intent starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.action.SAVE", null, this, Audio320323_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320323_playlist.json");
        Audio320323_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    // Hands the freshly loaded playlist to the audio service, keeping the service's current track if it is in the new list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds this very playlist instance, its index is left
                // alone and only the state and playlist below are handed over. A service playing a
                // different playlist is not touched at all.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the service's current
                    // item. Otherwise the current item is found in the new playlist, by identity
                    // first and then by uri. Example: the service was on index 3, but in the new
                    // list that track sits at 5, so indexOf returns 5 and the new playlist moves
                    // to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, meaning the track is not found or there is no current item,
                    // leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Runs even when the service had no playlist, so the service always ends up holding
            // the new one with start index 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Recolours the control bar. A colour of -1 means take the primary colour of the toolbar
     * theme. When the theme attribute is missing, textColor keeps its previous value, initially
     * the constructor default. indicatorColor is the theme's inactive variant of textColor, or
     * textColor itself without a theme.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        }
        else {
            this.textColor = color;
        }
        this.indicatorColor = this.textColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.textColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.textColor);
        }
    }
    
    /**
     * Looks the label up once and caches it. It stays silent while the view is absent.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * soundType is 1 ringtone, 2 notification or 4 alarm. Checks
     * run in order: external storage mounted, playlist present, valid position, not a live stream,
     * and telephony for ringtones. SetRingtoneService does the work and reports through
     * broadcasts.
     */
    private void setPlaylistItemAsSound(final int position, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            if ((this.playlist.shuffleMode = shuffleMode) == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            if ((currentPlaylist.shuffleMode = shuffleMode) == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !currentPlaylist.hasSameOrder(this.playlist))) {
                currentPlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * statusText is stored before the view lookup, so the text is kept and saved even when the
     * view does not exist yet.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by back or by touching outside. Callers use this so that every way
     * out clears or keeps the pending permission state.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Delivers fetched details for an item. audioItem must be non-null. The fetch is marked
     * finished here. Dialog work is posted to the main thread: it closes progress dialog 3, builds
     * the title and stream status text, and opens info dialog 2, which onPrepareDialog fills from
     * these fields.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio320323.this.removeDialog(3);
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        // With a stream song title the dialog title becomes item title, blank
                        // line, song title. Example: "Radio" and "Tune" give "Radio", two line
                        // separators, then "Tune". Without one, only the item title is used.
                        Audio320323.this.trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ? (audioItem.title + property + property + trackMetadata.getSongTitle()) : audioItem.title;
                        // Stream status block: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        Audio320323.this.trackInfoShoutcast = Audio320323.this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio320323.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + property + Audio320323.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + property + Audio320323.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + property + Audio320323.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        Audio320323.this.trackInfoTitle = audioItem.title;
                        // No metadata: the status section is left empty, which hides it in the
                        // dialog.
                        Audio320323.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked on this path, so only title,
                    // status and description sections can show.
                    Audio320323.this.trackInfoArtist = "";
                    Audio320323.this.trackInfoAlbum = "";
                    Audio320323.this.trackInfoYear = "";
                    Audio320323.this.trackInfoDescription = audioItem.description;
                    Audio320323.this.trackInfoScrollY = 0;
                    Audio320323.this.showingTrackInfo = true;
                    Audio320323.this.showDialog(2);
                    Audio320323.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * A single Toast is reused so quick successive mode changes replace the text rather than
     * queue.
     */
    private void showToast(final String text) {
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
     * Expands the refresh item's action view as a busy indicator. Before the options menu exists
     * the request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * The deferred flag is cleared even without a menu item, so a later menu build does not start
     * the indicator.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing
     * and the service is on this screen's playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE keeps whatever drawable the button already shows and tints it with the active text
     * colour. SEQUENTIAL and any other value reset the shuffle drawable and tint it with the
     * dimmer indicator colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.textColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active colour,
     * and ALL_TRACKS the plain icon in the active colour. The SRC_IN filter set after the switch
     * is the tint that remains.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.textColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.textColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Looks up the seek bar again each time and syncs it with the service. It is disabled unless
     * the service plays this screen's playlist. When the player is prepared it sets the range to
     * the duration, shows position and total time, and starts progressUpdater while playing. It
     * always reinstalls the drag listener and updates play/pause.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The bar's maximum is the service's duration, so bar progress and
                    // getPosition/seekTo use the same units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        // Fills the title from the service only when the view is not cached yet.
                        // playTrack and onStop clear the cache to force this.
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTimeText(format);
                    final int duration = this.audioService.getDuration();
                    String durationText;
                    // A duration of -1 (unknown) shows "0:00" rather than a formatted -1.
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    else {
                        durationText = "0:00";
                    }
                    this.setTotalTimeText(durationText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    // Not yet prepared: the bar is enabled but reset to the start.
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags act. A drag seeks the player only while it plays this
                        // screen's playlist, but the elapsed-time label follows the thumb either
                        // way.
                        if (fromUser && Audio320323.this.audioService != null) {
                            if (Audio320323.this.isPlayingCurrentPlaylist()) {
                                Audio320323.this.audioService.seekTo(progress);
                            }
                            Audio320323.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }
    
    /**
     * Row tap. Negative positions, such as the -1 a RecyclerView gives for a row no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected decodes. Invalid positions produce
     * an empty menu.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the sound and share entries but no info entry. Their
                // handlers then report that the item could not be read.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneSupported && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSupported) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSupported) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareSupported) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable, non-live items while the cache service is
            // bound. The entry shows cancel while downloading, delete once saved, and download
            // otherwise.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && this.cacheServiceBound && this.audioCacheService != null) {
                final CacheItem cacheItem = this.audioCacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio320323_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Class names of possible parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Reachability is delegated to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio320323.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If permission is now granted and a request is pending, it
     * moves on to the storage step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackPosition != -1) {
                    this.requestStorageAndSetSound(this.pendingRequestType, this.pendingTrackPosition);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the control bar. Play, pause and stop go to the service as start intents, and
     * nothing happens while the service is unknown. Prev and next go to the service only while it
     * plays this playlist. Otherwise they just move the playlist's current index and redraw the
     * rows, without playback.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands this playlist to the service, then asks it to play the
                    // playlist's current index. The index is 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. setShuffleMode stores the choice
                // and shows the matching toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each new
                // mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Carries out a context-menu choice. The group id selects the action and the item id is the
     * row position set in onCreateContextMenu. Item id -1 and unknown groups go to the base class,
     * and every handled group returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        Intent intent = null;
        switch (groupId) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Delete the cached copy. Without a bound cache service the request goes as a DELETE
            // intent so it still happens.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            // Download without auto-play, directly or through a DOWNLOAD intent when not bound.
            // Live streams and uncacheable items are skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Same as the plain download but with auto-play requested.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            this.startService(downloadIntent);
                        }
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Cancel needs the bound service. Without it the choice does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Sound groups 1 to 3 run the permission chain: the write-settings check first, then
            // storage. When a flag is off, the choice is consumed silently.
            case 1: {
                if (!this.ringtoneSupported) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStorageAndSetSound(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationSupported) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStorageAndSetSound(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmSupported) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStorageAndSetSound(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            case 4: {
                if (!this.shareSupported) {
                    return true;
                }
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareText;
                        // An empty description falls back to "listening to" plus the app name.
                        if ((shareText = this.describeItem(audioItem)).length() == 0) {
                            shareText = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.themeColor));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            // Reset playback progress of a row. If the row is the track the service is on, the
            // player also seeks to 0 without auto-play. The stored cache progress is zeroed either
            // way, and the rows redraw when anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Stop and pause, groups 17 and 16, act only when the chosen row is the service's
            // current track in this playlist.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventKey();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Track details: stores the item and opens progress dialog 3. onPrepareDialog for id 3
            // then starts the matching fetch task.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
        }
    }
    
    /**
     * Builds the screen. It inflates the control bar into its stub, wires the buttons and list,
     * restores saved state, then gets the playlist from the playlist manager, from resources, or
     * by waiting on a manager task already running. The toolbar colours come last.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio320323_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing it is hidden, and the lookups below find no buttons and
            // skip wiring them.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates need no full
        // re-layout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            // Not restored from the bundle, so it is resolved again on each create.
            this.themeColor = ResourceUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was open or a metadata fetch was in
        // progress. It selects the zero-age load below. Keys must match those written in
        // onSaveInstanceState, spelling included.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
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
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        // Cleared on every create, restored or not.
        this.refreshPending = false;
        // With no manager task running, an expandable playlist is loaded from its file and is
        // accepted if younger than the given age, otherwise the manager reports not loaded and it
        // is expanded. A plain playlist is built here from the resource arrays and shown at once.
        if (!Audio320323_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320323_track_types, R.array.Audio320323_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    this.loadPlaylist(86400000L);
                }
                else {
                    this.loadPlaylist(0L);
                }
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320323/playlist_800052_703316_320323";
                final Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio320323_track_files, R.array.Audio320323_track_titles, R.array.Audio320323_track_descriptions, R.array.Audio320323_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.className = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        }
        else {
            // A manager task is already running. Its broadcast will deliver the playlist. A fresh
            // start works out the refresh flags here, since there is no bundle to restore them
            // from.
            if (bundle == null) {
                final boolean hasBundledTracks = Playlist.isExpandable(this, R.array.Audio320323_track_types, R.array.Audio320323_track_files);
                this.playlistExpandable = hasBundledTracks;
                this.needRefreshAction = hasBundledTracks;
            }
            // An expansion in progress shows the busy indicator. Before the menu exists this only
            // sets the deferred flag.
            if (Audio320323_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into its layout container here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme derive colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        this.applyToolbarTheme(-1);
    }
    
    /**
     * Managed dialogs: 2 is the track-info dialog, 3 is the progress shown while details load.
     * Both buttons and cancel on dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio320323.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio320323.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task and forgets the pending item.
                // removeDialog drops the managed instance, so the next showDialog(3) builds a
                // fresh one and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio320323.this.trackInfoTask != null) {
                            Audio320323.this.trackInfoTask.cancel(true);
                            Audio320323.this.trackInfoTask = null;
                            Audio320323.this.pendingTrackItem = null;
                            Audio320323.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }
    
    /**
     * Share is pinned to the bar (SHOW_AS_ACTION_ALWAYS) only when enabled, and removed
     * otherwise. The refresh item is captured only when needed, and a deferred progress request is
     * replayed. Without it refreshMenuItem stays null.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Handed to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any running fetch so it does not report to a destroyed screen, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }
    
    /**
     * Handles options-menu choices. goto_current_track always shows the no-current-track toast.
     * Refresh saves the scroll position before expanding the playlist. The repeat items act only
     * with a playlist. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the player: its now-playing text, unless empty or equal to no_track,
            // and its item's uri when shareable. Without a prepared player it describes the
            // playlist's current item. An empty result falls back to the app name.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText;
                if ((shareText = description).length() == 0) {
                    shareText = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.themeColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply the mode without a toast and leave handled false, so the
            // base class also receives the item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        // Scroll position and playlist state are written whenever the screen leaves the
        // foreground.
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    /**
     * Fills a managed dialog each time it is shown. For 2 it copies the saved trackInfo fields
     * into the view, one section at a time. For 3 it starts the background fetch that suits the
     * pending item, and each fetch ends in showTrackInfo or an error report posted to the main
     * thread.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        }
                        else {
                            // An empty or missing title shows a fixed "no title" string rather
                            // than a blank line.
                            text = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    // Each section's heading, divider and text are shown together when the text is
                    // non-empty, and all three are set to GONE otherwise. An empty string
                    // hides a section just as null does.
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                                // The scroll is posted so it runs after the view is laid out.
                                // Scrolling earlier would have no height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio320323.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata, unless the uri equals lastBadHtml. That case
                // skips the network and shows the item with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio320323MetadataListener(this, item));
                        this.trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final TrackInfoListener callback = new Audio320323TrackInfoListener(this, item);
                // Bundled assets are read from a descriptor. The path is folder/uri when the
                // playlist has a non-empty folder, otherwise just uri. Example: folder "tracks"
                // and uri "a.mp3" give "tracks/a.mp3".
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio320323ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other track is fetched as a remote stream by uri.
                final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { item.uri });
                return;
            }
            // Preparing dialog 3 with no pending item, for example after a restore without one,
            // posts the error task.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio320323TrackInfoErrorTask(this));
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens. A repeat mode without its own entry falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleModeItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Completes the storage step. Request codes 1, 2 and 3 set the pending row as ringtone,
     * notification or alarm (sound type 4) when the first result is granted. Empty results, such
     * as an interrupted request, count as denied. Other codes go to the base class, and the
     * pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode != 3) {
            switch (requestCode) {
                case 1: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setPlaylistItemAsSound(this.pendingTrackPosition, 1);
                    }
                    break;
                }
                case 2: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setPlaylistItemAsSound(this.pendingTrackPosition, 2);
                    }
                    break;
                }
                default: {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
            }
        }
        else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setPlaylistItemAsSound(this.pendingTrackPosition, 4);
        }
        this.pendingRequestType = -1;
        this.pendingTrackPosition = -1;
    }
    
    /**
     * Coming back from the background refreshes ads and re-syncs an expandable playlist with what
     * the manager last did: EXPANDED runs a new expansion, SAVED reloads the file with a 24-hour
     * age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio320323_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the base class retains its instance. onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the state onCreate reads back, under the same keys. The dialog scroll offset is
     * captured only while the info dialog shows and its scroll view exists. Otherwise no
     * TrackInfoScrollY is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
                if (viewById != null) {
                    this.trackInfoScrollY = viewById.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Connects to the services and broadcasts each time the screen becomes visible. Each bind or
     * registration is skipped while its flag or receiver shows it already in place, so repeated
     * starts do not stack them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // The seek bar is refreshed now with whatever service reference is held. The connection
        // callback refreshes it again once binding completes.
        this.updateSeekBar();
    }
    
    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, stops the
     * cache pass, unbinds both services and unregisters all receivers. Cached views are dropped
     * and the busy indicator is stopped, so the next start begins clean.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio320323_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindPending counts too, because a bind request still waiting must also be released with
        // unbindService.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // playerConnection starts the blink again when it connects to a paused player.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }
    
    /**
     * A toolbar colour of -1 keeps the controls' background. titleColor goes to applyToolbarTheme,
     * where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(titleColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Inflates the main audio layout, which contains the stub, list and ad container that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it into the service and redraw. NOT_LOADED falls back to
     * expanding from resources. An ERROR with ERROR_EXPANDING stops the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Evaluated against the old playlist before it is replaced. The service is handed
                // the new one only when it exists and holds no playlist or one matching the old
                // list, so a service playing something else is left alone.
                if (Audio320323.this.audioService == null || Audio320323.this.audioService.getPlaylist() != null && !Audio320323.this.audioService.getPlaylist().matches(Audio320323.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio320323.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio320323.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio320323_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio320323.this.playlist = loadedPlaylist;
                    Audio320323.this.playlist.repeatMode = repeatMode;
                    Audio320323.this.playlist.shuffleMode = shuffleMode;
                    Audio320323.this.syncServicePlaylist(Audio320323.this.playlist);
                    Audio320323.this.refreshList();
                    Audio320323.this.updateShuffleIcon(Audio320323.this.getShuffleMode());
                    Audio320323.this.updateRepeatIcon(Audio320323.this.getRepeatMode());
                    // A loaded playlist is saved straight back, and the status refreshed, so the
                    // file and the manager reflect what is on screen.
                    Audio320323.this.savePlaylist();
                    if (updateService) {
                        Audio320323.this.audioService.setPlaylist(Audio320323.this.playlist);
                        Audio320323.this.audioService.startIndex = 0;
                    }
                    // Resyncs the seek bar with the service now that the screen's playlist has
                    // changed, so isPlayingCurrentPlaylist may give a new answer.
                    Audio320323.this.updateSeekBar();
                    // A paused service blinks the time label.
                    if (Audio320323.this.audioService != null && Audio320323.this.isPlayingCurrentPlaylist() && Audio320323.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio320323.this.blinker != null) {
                            Audio320323.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio320323.this.expandPlaylist();
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio320323.this.audioService == null || Audio320323.this.audioService.getPlaylist() != null && !Audio320323.this.audioService.getPlaylist().matches(Audio320323.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio320323.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio320323.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio320323_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio320323.this.playlist = expandedPlaylist;
                    Audio320323.this.playlist.repeatMode = repeatMode;
                    Audio320323.this.playlist.shuffleMode = shuffleMode;
                    Audio320323.this.syncServicePlaylist(Audio320323.this.playlist);
                    Audio320323.this.refreshList();
                    Audio320323.this.updateShuffleIcon(Audio320323.this.getShuffleMode());
                    Audio320323.this.updateRepeatIcon(Audio320323.this.getRepeatMode());
                    if (updateService) {
                        Audio320323.this.audioService.setPlaylist(Audio320323.this.playlist);
                        Audio320323.this.audioService.startIndex = 0;
                    }
                }
                // The busy indicator started by expandPlaylist stops whether or not a playlist
                // arrived.
                Audio320323.this.stopRefreshProgress();
                return;
            }
            if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio320323.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
    
    /**
     * Updates the control bar from player broadcasts. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another screen's playback does not disturb
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio320323.this.isPlayingCurrentPlaylist()) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                    intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    // Maps each player state to the bar. Preparing shows pause, stops the blink
                    // and zeroes the time. Playing resyncs the seek bar, which restarts the
                    // progress loop. Paused shows play and blinks. Stopped resets everything and
                    // blanks the title unless it already reads no_track.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        case Preparing:
                            if (Audio320323.this.audioService != null) {
                                Audio320323.this.setTrackTitle(Audio320323.this.audioService.getNowPlayingText());
                            }
                            Audio320323.this.updatePlayPauseButtons(true);
                            if (Audio320323.this.blinker != null && Audio320323.this.currentTimeView != null) {
                                Audio320323.this.blinker.stop();
                                Audio320323.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio320323.this.seekBar != null) {
                                Audio320323.this.seekBar.setProgress(0);
                            }
                            Audio320323.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            Audio320323.this.updateSeekBar();
                            Audio320323.this.updatePlayPauseButtons(true);
                            if (Audio320323.this.blinker != null && Audio320323.this.currentTimeView != null) {
                                Audio320323.this.blinker.stop();
                                Audio320323.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        case Paused:
                            Audio320323.this.updatePlayPauseButtons(false);
                            if (Audio320323.this.blinker != null) {
                                Audio320323.this.blinker.start();
                                break;
                            }
                            break;
                        case Stopped:
                            if (Audio320323.this.seekBar == null) {
                                Audio320323.this.seekBar = (SeekBar) Audio320323.this.findViewById(R.id.seekbar);
                            }
                            if (Audio320323.this.seekBar != null) {
                                Audio320323.this.seekBar.setProgress(0);
                            }
                            Audio320323.this.setCurrentTimeText("0:00");
                            Audio320323.this.updatePlayPauseButtons(false);
                            if (Audio320323.this.blinker != null && Audio320323.this.currentTimeView != null) {
                                Audio320323.this.blinker.stop();
                                Audio320323.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio320323.this.statusText != null && !Audio320323.this.statusText.equals(Audio320323.this.getString(R.string.no_track))) {
                                Audio320323.this.setTrackTitle("");
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the per-row indicators follow
                    // the player.
                    final RecyclerView.Adapter adapter = Audio320323.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio320323.this.seekBar != null) {
                        // Without a position extra the bar and label jump to 0.
                        final int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                        Audio320323.this.seekBar.setProgress(position);
                        Audio320323.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. A stopped player with a real title
                    // left on screen clears it instead of showing the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio320323.this.getString(R.string.no_track);
                    }
                    else if (Audio320323.this.audioService != null && Audio320323.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio320323.this.statusText != null && !Audio320323.this.statusText.equals(Audio320323.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio320323.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action) && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message. A missing message
                    // leaves the title as it was.
                    final String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio320323.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Background pass that brings the audio cache's per-track flags in line with the playlist and
     * the player. activity must be assigned before execute. The playlist and services are read once,
     * from the worker thread, so a playlist replaced mid-run does not change the pass.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio320323 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            // The three references are copied once. The activity may replace playlist on the main
            // thread while this runs.
            final Playlist currentPlaylist = this.activity.playlist;
            final AudioCacheService cache = this.activity.audioCacheService;
            final AudioService player = this.activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                // Two network checks. Without cache availability every saved flag is cleared, and
                // without download permission queued items stay queued.
                final boolean deletionAllowed = NetworkUtils.isCacheAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    final boolean sameAs = currentPlaylist.matches(player.getPlaylist());
                    // With a different playlist on the player, AudioItem.empty() stands in for the
                    // current item. The sameAs guard below also keeps such rows from being marked
                    // as playing.
                    final AudioItem currentItem = sameAs ? player.getCurrentItem() : AudioItem.empty();
                    final int size = currentPlaylist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled, for example by onStop.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean matches = audioItem.matches(currentItem);
                            if (cache.containsItem(uri)) {
                                final CacheItem item = cache.getItem(uri);
                                // A saved flag survives only when the cache is available and the
                                // file still exists on disk.
                                if (item.saved && !(deletionAllowed && this.activity.isCached(uri))) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = item.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row mirrors its state: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED. Any other player
                            // state leaves the row's status as is, through the continue below.
                            if (sameAs && matches) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no player bound only the saved flags are checked. Play states are left
                    // untouched.
                    final int size = currentPlaylist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem audioItem = currentPlaylist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (cache.containsItem(uri) && cache.getItem(uri).saved && !(deletionAllowed && this.activity.isCached(uri))) {
                                cache.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any cache entry was changed.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the main thread and redraws the rows only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
