/*
 * Runs a playlist audio screen: it shows tracks in a RecyclerView with play, pause, previous,
 * next, shuffle and repeat controls, and hands playback to a bound AudioService while a bound
 * AudioCacheService tracks downloads. The playlist is either built straight from resource arrays
 * or, when expandable, loaded, expanded and saved through Audio320399_PlaylistManager, which
 * answers by broadcast to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes all of it, so code that touches the service checks audioService for
 * null first. Shuffle and repeat modes persist in a shared preferences file, while scroll position
 * and playback state go to the activity's own preferences. Context-menu actions set sounds, share,
 * show track info dialogs or manage cached files, and permission round trips carry their state in
 * permissionRequestCode and permissionRequestIndex.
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

public class Audio320399 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen is
     * reachable under the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch only when its primary color is not -1, and then painted as the
     * background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored across recreation, and the Stopped state compares it with the no_track string
     * before clearing it.
     */
    private String statusText;
    /**
     * Set when the player binding connects and nulled in onDestroy; every use checks for null
     * because clicks and broadcasts can arrive before a connection or after teardown.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes bindService's return in onStart and is set again on connection, so it is true while a
     * bind is still pending; it guards the unbind in onStop and the cache entries in the context
     * menu.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private Audio320399.SetRingtoneReceiver ringtoneReceiver;
    private Audio320399.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is started on each cache-service connection and cancelled in onStop.
     */
    private Audio320399.CacheSyncTask syncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled with the trackInfo fields in
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured from the live dialog in
     * onSaveInstanceState, restored in onCreate, reset to 0 for each new info result, and applied
     * after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for the sections of dialog 2; a null or empty value
     * hides that section's heading, divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up; it is saved as a parcelable so that
     * after recreation onCreate knows a fetch was in flight and onPrepareDialog starts it again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task for dialog 3; cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoLoader;
    /**
     * Compared with item uris by isNewHtml, so a live stream whose uri equals it skips the
     * metadata fetch; volatile because fetch tasks can reach this activity from worker threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it enables loading,
     * saving, refreshing and re-expanding through the playlist manager in onCreate, onStop and
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh starts track 0; onCreate clears it
     * before any playlist is loaded.
     */
    private boolean refreshPending;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu, or null when the refresh item was removed;
     * expanding its action view is how refresh progress is shown.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found; it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it. Set
     * for expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; saved so a recreated activity knows
     * the dialog was open, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows; it may be a different object from the service's, so code
     * compares the two with matches rather than by reference.
     */
    private Playlist playlist;


    private CacheObserver cacheLoadTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, looked up once in onCreate when still -1 and used as the
     * fallback share text.
     */
    int brandId = -1;
    /**
     * Context-menu group waiting on a permission result (1 ringtone, 2 notification, 3 alarm),
     * with -1 for none; permissionRequestIndex holds the track index and both are reset together.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for each message.
     */
    private Toast toast = null;
    /**
     * Both start at the same fixed value until applyThemeColors replaces them; accentColor marks
     * transport controls and active mode indicators, iconColor marks inactive indicators.
     */
    private int accentColor = -536870913,
                iconColor = -536870913;
    /**
     * serviceBound tracks a live player connection and serviceBindRequested a bind in flight; the
     * enabled flags decide which context-menu entries appear and act, and blinkOn is the
     * visibility the blinker applies on its next tick.
     */
    private boolean serviceBound = false,
            serviceBindRequested = false,
            ringtoneEnabled = false,
            notificationEnabled = false,
            alarmEnabled = false,
            shareEnabled = false,
            shareInMenu = false,
            blinkOn = false;
    /**
     * Toggles the current-time label on each tick while playback is paused; started and stopped
     * from the service state changes.
     */
    private Blinker blinker;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity, the main
     * thread for activities; showTrackInfo and the dialog 3 fallbacks use it to touch views there.
     */
    private final Handler handler;
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Self-rescheduling position poller, started by updateSeekBar while the player is playing.
     */
    private Runnable progressUpdater;


    /**
     * Sets initial state and builds the blinker, both service connections and the progress updater
     * as anonymous classes so they can reach this instance's fields.
     */
    public Audio320399() {
        trackInfoScrollY = 0;
        retainingInstance = false;
        showingTrackInfo = false;
        audioServiceReceiver = null;
        ringtoneReceiver = null;
        playlistManagerReceiver = null;
        refreshPending = false;
        cacheLoadTask = null;
        cacheServiceBound = false;
        progressWhenReady = false;
        needRefreshAction = false;
        refreshMenuItem = null;
        syncTask = null;
        handler = new Handler();
        displayRotation = -1;
        // Each tick flips the label: with blinkOn true it is shown, otherwise hidden, and the flag
        // then toggles, so successive ticks alternate visible and invisible; nothing happens
        // before the label view has been looked up.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio320399.this.timeCurrentView != null) {
                    TextView view;
                    int visibility;
                    if (Audio320399.this.blinkOn) {
                        view = Audio320399.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Audio320399.this.timeCurrentView;
                        // INVISIBLE rather than GONE, so the time label keeps its space
                        // and the controls do not shift while it blinks.
                        visibility = View.INVISIBLE;
                    }

                    view.setVisibility(visibility);
                    Audio320399.this.blinkOn = !Audio320399.this.blinkOn;
                }

            }
        });
        // Player connection: on connect it stores the service, refreshes the seek bar, starts
        // blinking if the player is paused, reconciles the playlists and updates the mode icons.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to its service, and the cast relies on the bound
                // service being an AudioService.
                Audio320399.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio320399.this.serviceBound = true;
                // Runs before the playlist reconciliation, so the bar reflects whatever the
                // service had before this screen's playlist is considered.
                Audio320399.this.updateSeekBar();
                if (Audio320399.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio320399.this.startBlinking();
                }

                // If the service already holds a non-empty playlist that matches this one, the
                // service's object is adopted so both share the current index and state; if it
                // holds none or an empty one, it receives this playlist without auto-play; a
                // non-matching service playlist is left as it is.
                if (Audio320399.this.playlist != null && Audio320399.this.audioService != null) {
                    Playlist oldPlaylist = Audio320399.this.audioService.getPlaylist();
                    if (oldPlaylist != null && oldPlaylist.size() != 0) {
                        if (Audio320399.this.playlist.matches(oldPlaylist)) {
                            Audio320399.this.playlist = oldPlaylist;
                            Audio320399.this.audioService.startIndex = 0;
                            Audio320399.this.audioService.setAutoPlay(false);
                            RecyclerView.Adapter adapter = Audio320399.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                                playlistAdapter.setPlaylist(oldPlaylist);
                            }
                        }
                    } else {
                        Audio320399.this.audioService.setPlaylist(Audio320399.this.playlist);
                        Audio320399.this.audioService.startIndex = 0;
                        Audio320399.this.audioService.setAutoPlay(false);
                    }

                    // A refresh request made before the service was bound is served here by
                    // starting track 0, then cleared.
                    if (Audio320399.this.refreshPending) {
                        Audio320399.this.playTrackAt(0);
                        Audio320399.this.refreshPending = false;
                    }
                }

                Audio320399.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio320399.this.serviceBound = false;
            }
        };

        // Cache connection: once bound it queues the cache data file and starts a CacheSyncTask
        // that reconciles cache entries with the playlist in the background.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio320399.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Audio320399.this.cacheServiceBound = true;
                Audio320399.this.audioCacheService.queueFile("Audio320399_cache.dat");
                Audio320399.this.syncTask = new CacheSyncTask();
                // The task reads the activity's fields from its worker thread, so the reference
                // must be set before execute.
                Audio320399.this.syncTask.activity = Audio320399.this;
                Audio320399.this.syncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio320399.this.cacheServiceBound = false;
                Audio320399.this.cacheLoadTask = null;
            }
        };
        // Polls the position every 1000 ms; a position of -1 means the player has none and the
        // label shows 0:00. It reposts itself only while the player is playing, so the chain ends
        // on its own when playback stops.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio320399.this.audioService != null) {
                    if (Audio320399.this.seekBar != null) {
                        int seekPos = Audio320399.this.audioService.getPosition();
                        if (seekPos != -1) {
                            Audio320399.this.seekBar.setProgress(seekPos);
                            Audio320399.this.setCurrentTime(TimeFormatter.format(seekPos));
                        } else {
                            Audio320399.this.seekBar.setProgress(seekPos);
                            Audio320399.this.setCurrentTime("0:00");
                        }

                        if (Audio320399.this.audioService.isPlaying()) {
                            Audio320399.this.seekBar.postDelayed(this, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * Builds share text as "title (artist, album, year)", skipping empty parts and parentheses
     * when all three are empty, appends the uri for shareable items, and wraps the result in the
     * listening_to string. Example: title "Song", artist "X", no album, year "2001" gives "Song
     * (X, 2001)".
     */
    private String formatTrackTitle(AudioItem trackToFormat) {
        String result = "";
        if (trackToFormat != null) {
            String trackTitle = trackToFormat.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = trackToFormat.artist;
                String trackAlbum = trackToFormat.album;
                String trackYear = trackToFormat.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0,
                        hasAlbum = trackAlbum != null && trackAlbum.length() > 0,
                        hasYear = trackYear != null && trackYear.length() > 0;
                // Example without an artist: album "A" and year "1999" give "Song (A, 1999)"; only
                // a year gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle = trackTitle + trackAlbum;
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackTitle = trackTitle + trackYear;
                        }
                    }

                    trackTitle = trackTitle + ")";
                }
                // A space separates the title from the appended uri when there is any title text.
                if (trackToFormat.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackToFormat.uri;
                }

                result = trackTitle;
            } else {
                // With no title the uri stands alone, and the shareable check is not applied; a
                // null item or an empty uri leaves result as the empty string.
                String trackFilename = trackToFormat.uri;
                if (trackFilename != null && trackFilename.length() > 0) {
                    result = trackToFormat.uri;
                }
            }
        }

        // The result is always passed through listening_to, including an empty result.
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE, showing an
     * explanatory dialog first when the system says a rationale is due, or, if already granted,
     * maps group 1, 2 or 3 to the RingtoneManager ringtone, notification or alarm type and starts
     * the job. On the granted path the pending state is cleared at once; otherwise
     * onRequestPermissionsResult clears it.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        this.permissionRequestIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // The request code passed to requestPermissions is the group code, which
        // onRequestPermissionsResult maps back to a sound type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks through a confirm dialog; only OK goes on to the system
            // request, using the stored group as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which){
                                // Cancel and any other button drop the pending request, so a later
                                // permission result has nothing to act on.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio320399.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio320399.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio320399.this.permissionRequestCode = -1;
                                        Audio320399.this.permissionRequestIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio320399.this.permissionRequestCode = -1;
                                Audio320399.this.permissionRequestIndex = -1;
                            }
                        });
            } else {
                // The group code 1, 2 or 3 is passed as the request code, which
                // onRequestPermissionsResult maps back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Group values other than 1 to 3 start nothing, and the pending state is still cleared
            // below.
            int soundType;
            switch(ringtoneType) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    this.startSetRingtone(trackIndex, soundType);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    this.startSetRingtone(trackIndex, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    this.startSetRingtone(trackIndex, soundType);
            }

            this.permissionRequestCode = -1;
            this.permissionRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Audio320399_playlist.json, passing maxAgeMillis as the
     * max-age extra; onCreate passes 86400000 ms (24 h) normally and 0 when a track info dialog or
     * fetch is being restored. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.action.LOAD", null, this, Audio320399_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320399_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with a fetched result for a pending item; it clears the loader state at once, then on
     * the handler's thread closes the progress dialog, fills the trackInfo fields and shows dialog
     * 2. Posting keeps the view work on the handler's thread even when the caller runs elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoLoader = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio320399.this.removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    String infoText;
                    // Metadata that is null or the shared empty instance is treated as no
                    // metadata: the title is the item's alone and the stream section is empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        infoText = metadata.getSongTitle();
                        // A non-empty song title is appended after a blank line, e.g. "Station"
                        // and "Song" become "Station", an empty line, then "Song".
                        if (infoText.length() > 0) {
                            infoText = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            infoText = item.title;
                        }

                        Audio320399.this.trackInfoTitle = infoText;
                        String status;
                        // Any non-zero online value counts as online; the section then lists
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        if (metadata.online != 0) {
                            status = Audio320399.this.getString(R.string.metadata_status_online);
                        } else {
                            status = Audio320399.this.getString(R.string.metadata_status_offline);
                        }

                        infoText = Audio320399.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        StringBuilder sb = new StringBuilder();
                        infoText = sb.append(status).append(nl).append(infoText).append(nl).append(Audio320399.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(nl).append(Audio320399.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(nl).toString();
                        infoText += Audio320399.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        Audio320399.this.trackInfoShoutcast = infoText;
                    } else {
                        Audio320399.this.trackInfoTitle = item.title;
                        Audio320399.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every result shown this way.
                    Audio320399.this.trackInfoArtist = "";
                    Audio320399.this.trackInfoAlbum = "";
                    Audio320399.this.trackInfoYear = "";
                    Audio320399.this.trackInfoDescription = item.description;
                    Audio320399.this.trackInfoScrollY = 0;
                    Audio320399.this.showingTrackInfo = true;
                    Audio320399.this.showDialog(2);
                    Audio320399.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with the inactive icon color; SHUFFLE
     * keeps the current drawable and tints it with the accent color; any other mode resets, tints
     * inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, persists the mode under PLAYLIST_MODE and shows the optional toast; menu selections
     * pass null so no toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceCurrentPlaylist;
        if (this.audioService != null) {
            serviceCurrentPlaylist = this.audioService.getPlaylist();
        } else {
            serviceCurrentPlaylist = null;
        }

        // The service's playlist is reshuffled only when its order differs from the local one;
        // when both are the same object the local shuffle above already covered it, so it is not
        // shuffled a second time.
        if (serviceCurrentPlaylist != null) {
            serviceCurrentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !serviceCurrentPlaylist.hasSameOrder(this.playlist))) {
                serviceCurrentPlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color; any other mode resets to
     * the plain inactive icon and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon and persists
     * it under REPEAT_MODE; a null or empty toastText shows nothing, as menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OK and Cancel share one click listener, which tells them apart by
     * DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; dismissal by back or an outside touch
     * goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The caller's playing flag is combined with isPlayingPlaylist, so when the service plays
     * another screen's playlist this screen still shows the play button. The button views are
     * looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only while this activity's playlist is playing
        boolean playingPlaylist = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingPlaylist) {
                // Only one of play and pause takes space.
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null string that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new, and a null uri is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not write system settings: after confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * with the sound once writing is allowed. Cancel or dismissal clears the pending request.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        this.permissionRequestIndex = trackIndex;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri tells the settings screen which app the grant is for.
                        Intent requestPermissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        requestPermissionIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        Audio320399.this.startActivityForResult(requestPermissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio320399.this.permissionRequestCode = -1;
                        Audio320399.this.permissionRequestIndex = -1;
                }
            }}, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio320399.this.permissionRequestCode = -1;
                Audio320399.this.permissionRequestIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track and state
    private void setCurrentPlaylistState(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very playlist object, it is handed over
                // without remapping the index. Otherwise the service's playlist must
                // represent the new one (isSameAs), or the method returns and the service keeps
                // its own playlist.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // If the service playlist's current index is -1 or no longer points at the
                    // service's current item, the item is looked up in the new playlist, first
                    // with indexOf and then by uri. Example: the service plays uri U, and U sits
                    // at index 2 in the new list, so the index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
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

                    // An index of -1 or out of range is not applied, so the new playlist keeps
                    // whatever current index it had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so the list rows show it as
                // playing or paused as before.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached when the service has no playlist, holds this same object, or holds a
            // matching one; a non-matching service playlist returned earlier.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so quick taps replace the text instead of queueing several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }

    }

    /**
     * colorPrimary -1 means no color was given, so the accent comes from the primary color of the
     * toolbar theme when that attribute resolves to a non-zero resource; otherwise the accent
     * keeps its previous value.
     */
    private void applyThemeColors(int colorPrimary) {
        int toolbarTheme;
        if (colorPrimary == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = colorPrimary;
        }

        // The icon color starts equal to the accent and becomes the toolbar theme's inactive
        // variant of it when that theme exists.
        this.iconColor = this.accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // Transport buttons and time labels get the accent; the shuffle and repeat indicators get
        // the icon color until updateShuffleIcon or updateRepeatIcon retints them for their mode.
        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)this.findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        trackTitle = (TextView)this.findViewById(R.id.time_current);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        playIcon = (ImageView)this.findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)this.findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (playIcon != null) {
            playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (playIcon != null) {
            playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        trackTitle = (TextView)this.findViewById(R.id.time_total);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

    }

    /**
     * ringtoneType is a RingtoneManager type. The checks run in order: external storage mounted,
     * playlist present, valid index, not a live stream, and for ringtones a phone radio. The first
     * failing check shows a long toast. On success the work goes to SetRingtoneService with the
     * item, folder and type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // getRingtoneTypeName throws IllegalArgumentException for any type but
                    // ringtone, notification or alarm; the callers here pass only those three.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService,
                        // which answers with the RINGTONE_SET or ERROR broadcast registered in
                        // onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the view up once and caches it; with no such view in the layout the call does nothing.
     */
    private void setTotalTime(String totalTimeString) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(totalTimeString);
        }

    }

    /**
     * Sets the local current index, then, when the adapter has an item at that position and a
     * service exists, hands the playlist to the service and starts its play action with
     * TRACK_INDEX. With no service the index still changes but nothing plays.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }

        if (item != null) {
            // Auto-play is turned off because the explicit play intent below chooses the track.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Nulling the cached title view makes updateSeekBar re-read the now-playing text
                // from the service.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    // serviceBindRequested stops onStart binding again while this bind is pending.
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }

    }

    private void setCurrentTime(String currentTimeString) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(currentTimeString);
        }

    }

    /**
     * Yields "audio_event" from lowercasing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 (TYPE_ALARM) to display names used in the failure
     * toasts; other values throw.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    /**
     * statusText is set even when the view is missing, so the title survives recreation; the
     * cached view is dropped by playTrackAt and onStop.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Builds a playlist from the expander with id, source, current modes and class name, publishes
     * it as the manager's current playlist, then starts the EXPAND action with the resource arrays
     * and asks the manager to save afterwards. The answer is PLAYLIST_EXPANDED or an error
     * broadcast, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320399_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320399/playlist_800052_703316_320399";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist playlistToExpand = expander.build();
        // The playlist object travels through the manager's static slot; the intent carries only
        // resource ids and the filename.
        Audio320399_PlaylistManager.setCurrentPlaylist(playlistToExpand);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320399_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320399_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320399_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320399_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320399_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, scrolls
     * to the saved listIndex, then serves refreshPending when a playlist and a service exist.
     * Without a service the flag stays set, and onServiceConnected serves it later.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio320399);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is this activity's private preferences file, separate from the one
        // returned by getPrefs; listIndex is stored here.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.refreshPending && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            // && binds tighter than ||, so a stopped service always restarts at track 0, while a
            // paused one restarts only when it holds another playlist.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrackAt(0);
            }

            this.refreshPending = false;
        }

    }

    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE; its name is not tied to this screen, so
     * any screen opening the same name shares these modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getString falls back to OFF, so repeatMode is null only when prefs is null; then the local
     * playlist, the service and finally OFF are tried in that order. valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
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

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode for PLAYLIST_MODE, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 because no row is fully visible, plus the playlist's state name and current
     * index, into the activity's own preferences; refreshList reads listIndex back. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * Despite the name, it checks only that the service holds a playlist matching this screen's,
     * not that audio is playing; many UI updates and the whole service receiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Stopping alone could leave the label hidden mid-blink, so it is forced visible afterwards.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 no runtime grant is needed to write system settings, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writeAllowed = Settings.System.canWrite(this);
        }

        return writeAllowed;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio; the ringtone menu entry is left out
     * and ringtone setting is refused on such devices.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager at all, the device is treated as having a radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress when the item exists; otherwise
     * progressWhenReady is set so onCreateOptionsMenu starts it once the item is found.
     */
    private void updateRefreshItem() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }

        this.progressWhenReady = pending;
    }

    /**
     * Zeroes the bar and the current-time label, used when playback stops.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view and clears any deferred progress request, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call because onStop nulls it. With this screen's playlist in
     * the service the bar is enabled; otherwise it is disabled and nothing else changes.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before the player is prepared there is no duration to use, so the bar just shows
                // 0; when prepared, max, position, both time labels and the title (if not cached)
                // are set, and polling starts while playing.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String timeStr;
                    int timeValue = this.audioService.getPosition();
                    if (timeValue != -1) {
                        this.seekBar.setProgress(timeValue);
                        timeStr = TimeFormatter.format(timeValue);
                    } else {
                        this.seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    this.setCurrentTime(timeStr);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags act: the service seeks only while it holds this playlist, but
                // the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio320399.this.audioService != null) {
                            if (Audio320399.this.isPlayingPlaylist()) {
                                Audio320399.this.audioService.seekTo(progress);
                            }

                            Audio320399.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Publishes this playlist through the manager's static slot, then asks it to write
     * Audio320399_playlist.json; the answer is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.action.SAVE", null, this, Audio320399_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320399_playlist.json");
        Audio320399_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Reads both modes through the same lookup order as the getters, preferences first.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Group ids double as action codes for onContextItemSelected and the item id carries the track
     * position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, and for cacheable non-live
     * items with the cache service bound, 13 cancel while downloading, 19 delete once saved,
     * otherwise 12 download.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the enabled flag and a phone radio.
            if (this.ringtoneEnabled && this.hasCellularRadio()) {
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

            // The download entries need a cacheable, non-live item and a bound cache service, and
            // the entry shown depends on the cache item's state and saved flag.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && this.cacheServiceBound && this.audioCacheService != null) {
                CacheItem cacheItem = this.audioCacheService.getItem(item.uri);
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio320399_activity_title);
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
     * Class names of parent screens, read from a resource array.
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
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If writing
     * is now allowed and a request is pending, it goes on to the storage-permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestIndex != -1) {
                    this.setSoundWithPermission(this.permissionRequestCode, this.permissionRequestIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks from the control buttons wired in onCreate, ignoring a null view.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
          int id = view.getId();
            // Play hands this screen's playlist to the service and plays its current index, 0
            // without a playlist, with player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                // Previous and next go to the service when it holds this playlist; otherwise they
                // only move the local index and redraw the list, so nothing starts playing.
                if (id == R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                    // state.
                    if (id == R.id.indicator_shuffle) {
                        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (id == R.id.indicator_repeat) {
                        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                        // toast each step.
                        Playlist.RepeatMode repeatMode = this.getRepeatMode();
                        switch (repeatMode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        }
                    }
                }
            }
        }

    }

    /**
     * The item id is the track index set in onCreateContextMenu, and the group picks the action.
     * An id of -1 goes to the superclass. Most branches return true themselves; groups 14 and 15,
     * and group 11 after starting a download, break out to the analytics calls and return true.
     * Groups not listed go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int ringtoneType;
            Intent intent;
            boolean changed;
            AudioItem currentItem;
            Intent cacheIntent;
            switch (item.getGroupId()) {
                case 1:
                    // Sound groups 1 to 3 first make sure system settings may be written, then go
                    // on to the storage permission and startSetRingtone; a disabled feature still
                    // consumes the selection.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            ringtoneType = 1;
                            this.setSoundWithPermission(ringtoneType, trackIndex);
                        } else {
                            ringtoneType = 1;
                            this.requestSettingsPermission(ringtoneType, trackIndex);
                        }

                        return true;
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            ringtoneType = 2;
                            this.setSoundWithPermission(ringtoneType, trackIndex);
                        } else {
                            ringtoneType = 2;
                            this.requestSettingsPermission(ringtoneType, trackIndex);
                        }

                        return true;
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            ringtoneType = 3;
                            this.setSoundWithPermission(ringtoneType, trackIndex);
                        } else {
                            ringtoneType = 3;
                            this.requestSettingsPermission(ringtoneType, trackIndex);
                        }

                        return true;
                    }
                    return true;
                // Share builds the text with formatTrackTitle and falls back to listening_to with
                // the app name when it is empty; a missing playlist or item shows an error toast
                // and starts nothing.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        int messageId;
                        if (this.playlist != null) {
                            AudioItem sharedItem = this.playlist.getItem(trackIndex);
                            if (sharedItem != null) {
                                String trackText = this.formatTrackTitle(sharedItem);
                                if (trackText.length() == 0) {
                                    trackText = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.brandId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackText);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Info stores the item as pendingItem and shows dialog 3; onPrepareDialog then
                // starts the matching fetch.
                case 6:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingItem = currentItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download with autoplay: through the bound cache service when present, otherwise
                // by a DOWNLOAD intent with AUTOPLAY true, which starts the service.
                case 11:
                    if (this.playlist != null) {
                        currentItem = this.playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(currentItem.uri, false, true);
                            } else {
                                cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }
                            break;
                        }
                    }
                    return true;
                // Same as the previous group, but with autoplay off on both paths.
                case 12:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, false);
                            } else {
                                cacheIntent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    return true;
                // Cancelling a download needs the bound cache service; without it the selection is
                // consumed and nothing happens.
                case 13:
                    if (playlist != null && this.audioCacheService != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            this.audioCacheService.cancelDownload(currentItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Both groups play the chosen track.
                case 14:
                case 15:
                    this.playTrackAt(trackIndex);
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen
                // index is its current one, so they never touch another track.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                // Restart: for the current track it seeks the player to 0 and resets the cached
                // progress; for any other track only the cached progress is reset, which needs the
                // cache service. The list redraws when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                String uri = this.playlist.getUri(trackIndex);
                                this.audioCacheService.setProgress(uri, 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            String uri = this.playlist.getUri(trackIndex);
                            this.audioCacheService.setProgress(uri, 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Delete goes through the bound cache service, or a DELETE intent when it is not
                // bound.
                case 19:
                    if (this.playlist != null) {
                        currentItem = this.playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(currentItem.uri);
                                return true;
                            }

                            cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", currentItem.uri);
                            this.startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;
            }

            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls stub, wires the buttons to onClick and sets up the list, then restores
     * saved dialog and menu state. Unless the manager is already loading, an expandable playlist
     * is loaded from file, its result coming by broadcast, while a plain one is built from
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio320399_activity_title);

        // The layout may lack the stub, in which case no controls are inflated and the later
        // lookups find nothing.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id of its own root.
            controlsStub.setInflatedId(View.NO_ID);
            // Hide the controls if we can't show them
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.brandId == -1) {
            this.brandId = ResourceUtils.getAppNameResId(this);
        }

        // Marks that a track info dialog or fetch is being restored; loadPlaylist then gets a max
        // age of 0 instead of one day.
        boolean flag = false;
        if (savedInstanceState != null) {
            boolean showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            flag = showing;
            this.showingTrackInfo = showing;
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            this.pendingItem = item;
            if (this.pendingItem != null) {
                flag = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied at once so the screen does not show a blank title
            // while the service binds.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;
        // When a load is already under way, a second one is not started; its broadcast will still
        // reach this screen's receiver.
        if (!Audio320399_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320399_track_types, R.array.Audio320399_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 hours.
                if (!this.showingTrackInfo && !flag) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320399/playlist_800052_703316_320399";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this,
                        R.array.Audio320399_track_files,
                        R.array.Audio320399_track_titles,
                        R.array.Audio320399_track_descriptions,
                        R.array.Audio320399_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.className = this.getClass().getName();
                Playlist playlistToExpand = tracks.build();
                this.playlist = playlistToExpand;
                this.refreshList();
            }
        } else {
            // After recreation these flags were already restored; on a fresh start they are
            // derived from the resource arrays.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio320399_track_types, R.array.Audio320399_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }

            // If an expansion is in progress, the refresh item shows progress, deferred until the
            // menu exists.
            if (Audio320399_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded here.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog; dialog 3
     * is an indeterminate progress dialog whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            // The view is inflated without a parent because the dialog builder attaches it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Audio320399.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio320399.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cleanup happens only while a loader exists; removeDialog drops the managed
                    // dialog so it is created anew the next time.
                    if (Audio320399.this.infoLoader != null) {
                        Audio320399.this.infoLoader.cancel(true);
                        Audio320399.this.infoLoader = null;
                        Audio320399.this.pendingItem = null;
                        Audio320399.this.removeDialog(3);
                    }

                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays as an always-visible action only when shareInMenu is set and is removed
     * otherwise; the refresh item stays only when needRefreshAction is set, and deferred progress
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareInMenu) {
            item = menu.findItem(R.id.share);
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.updateRefreshItem();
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
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops blinking, cancels any info fetch and drops the service reference; the unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.blinker.stop();
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Handled items return true; the rest go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (id) {
            // Refresh saves scroll and playback state first, then re-expands the playlist from
            // resources.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items apply the mode without setting handled, so they are still passed
            // to the superclass.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;
            // Repeat items are handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text when the player is prepared, skipping the
            // no_track text and adding the uri for shareable items; otherwise the local current
            // item goes through formatTrackTitle.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null) {
                        boolean isRemote = trackItem.isShareable();
                        if (isRemote) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }

                            shareText = shareText + trackItem.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem trackForTitle = this.playlist.getCurrentItem();
                    shareText = this.formatTrackTitle(trackForTitle);
                }

                // With nothing found, the share text names the app instead.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.brandId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Saving here keeps the scroll position and playback state even if the activity is not resumed
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 each section is filled when its text
     * is non-empty and hidden with its heading and line otherwise; for dialog 3 the fetch matching
     * the pending item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        switch (id) {
            case 2:
                super.onPrepareDialog(id, dialog);
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank.
                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistViewHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistViewLine = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistViewHeading != null) {
                            artistViewHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistViewLine != null) {
                            artistViewLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistViewHeading != null) {
                            artistViewHeading.setVisibility(View.GONE);
                        }

                        if (artistViewLine != null) {
                            artistViewLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumViewHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumViewLine = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumViewHeading != null) {
                            albumViewHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumViewLine != null) {
                            albumViewLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumViewHeading != null) {
                            albumViewHeading.setVisibility(View.GONE);
                        }

                        if (albumViewLine != null) {
                            albumViewLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearViewHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearViewLine = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearViewHeading != null) {
                            yearViewHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearViewLine != null) {
                            yearViewLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearViewHeading != null) {
                            yearViewHeading.setVisibility(View.GONE);
                        }

                        if (yearViewLine != null) {
                            yearViewLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionViewHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionViewLine = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionViewHeading != null) {
                            descriptionViewHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionViewLine != null) {
                            descriptionViewLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // scrollTo is posted so it runs after the new description has been
                            // laid out; scrolling earlier would measure the old content.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio320399.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionViewHeading != null) {
                            descriptionViewHeading.setVisibility(View.GONE);
                        }

                        if (descriptionViewLine != null) {
                            descriptionViewLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                super.onPrepareDialog(id, dialog);
                // A final local copy lets the inner tasks use the item after the field is cleared.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams fetch stream metadata, assets read file info through an asset
                    // descriptor, and any other item fetches stream info from its uri.
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            TrackInfoListener metadataListener = new Audio320399MetadataListener(this, pendingItem);
                            StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                            this.infoLoader = metadataTask;
                            metadataTask.execute(new String[]{pendingItem.uri});
                        } else {
                            // A live uri equal to lastBadHtml skips the network and shows the
                            // dialog with empty metadata.
                            this.showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        TrackInfoListener infoListener = new Audio320399TrackInfoListener(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            this.infoLoader = assetTask;

                            try {
                                String filename = pendingItem.uri;
                                String path = this.playlist != null ? this.playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String assetPath = path != null && !"".equals(path) ? path + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoLoader = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio320399ShowTrackInfoTask(this, pendingItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            this.infoLoader = streamTask;
                            streamTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Audio320399TrackInfoErrorTask(this));
                }
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }

    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes, read with the same
     * lookup order as the getters.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu;
        MenuItem modeItem;
        if (currentItem != null) {
            shuffleMenu = currentItem.getSubMenu();
            if (shuffleMenu != null) {
                boolean isOff;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    isOff = true;
                } else {
                    isOff = false;
                }

                int mode = isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = shuffleMenu.findItem(mode);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        currentItem = menu.findItem(R.id.repeat_mode);
        if (currentItem != null) {
            shuffleMenu = currentItem.getSubMenu();
            if (shuffleMenu != null) {
                // Modes other than ONE_TRACK and ALL_TRACKS check the off item.
                Playlist.RepeatMode mode = this.getRepeatMode();
                int modeID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                modeItem = shuffleMenu.findItem(modeID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;
        // The request code is the context-menu group that asked for storage: 1 ringtone, 2
        // notification, 3 alarm, each mapped to its RingtoneManager type.
        switch(requestCode) {
            case 1:
                // An empty result array counts as denied.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                this.startSetRingtone(this.permissionRequestIndex, ringtoneType);
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                this.startSetRingtone(this.permissionRequestIndex, ringtoneType);
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                ringtoneType = RingtoneManager.TYPE_ALARM;
                this.startSetRingtone(this.permissionRequestIndex, ringtoneType);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared on every outcome, including codes passed to the
        // superclass.
        this.permissionRequestCode = -1;
        this.permissionRequestIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's status decides: EXPANDED
     * re-expands and SAVED reloads the file with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320399_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The pending item is written only when non-null, so
     * onCreate's null check tells a fetch apart from none.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise it is not
        // written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player unless it is bound or a bind is pending, binds the cache service, registers
     * the three receivers once each, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a change made on another screen applies here.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 0; playTrackAt may already have asked
        // for a bind, which serviceBindRequested records.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent bindIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Storing bindService's result means a pending bind still counts, so onStop unbinds it
        // even if it never connected.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter serviceFilter;
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so starts and stops pair up.
        if (this.audioServiceReceiver == null) {
            serviceFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio320399.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            serviceFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio320399.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, serviceFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            serviceFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio320399.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds both
     * services, unregisters the receivers, drops cached views and ends refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio320399_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // A pending bind has already registered the connection, so it is unbound as well.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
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

        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A primary color of -1 means none was found; the dark color goes to applyThemeColors, which
     * treats -1 as a request for theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark) {
        if (colorPrimary != -1) {
            this.toolbarColor = colorPrimary;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(colorPrimaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, align
     * the service's index, redraw the list and icons, and give the service the new playlist when
     * it had none or a matching one. LOADED also writes the playlist back and resumes blinking
     * when paused on it; EXPANDED stops refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusStr;
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, so the service is compared with
                // the old playlist rather than the new one.
                boolean updateService = Audio320399.this.audioService != null
                        && (Audio320399.this.audioService.getPlaylist() == null || Audio320399.this.audioService.getPlaylist().matches(Audio320399.this.playlist));
                Playlist.RepeatMode oldRepeatMode = Audio320399.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio320399.this.getShuffleMode();
                Playlist playlist = Audio320399_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio320399.this.playlist = playlist;
                    // Modes read before the swap, preferences first, override whatever the loaded
                    // playlist carried.
                    Audio320399.this.playlist.repeatMode = oldRepeatMode;
                    Audio320399.this.playlist.shuffleMode = oldShuffleMode;
                    // Runs before the service gets the playlist, so the index and state carried
                    // from the service's old playlist are in place when it is handed over.
                    Audio320399.this.setCurrentPlaylistState(Audio320399.this.playlist);
                    Audio320399.this.refreshList();
                    Audio320399.this.updateModeIcons();
                    Audio320399.this.savePlaylistFile();
                    if (updateService) {
                        Audio320399.this.audioService.setPlaylist(Audio320399.this.playlist);
                        Audio320399.this.audioService.startIndex = 0;
                    }

                    Audio320399.this.updateSeekBar();
                    if (Audio320399.this.audioService != null && Audio320399.this.isPlayingPlaylist() && Audio320399.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio320399.this.startBlinking();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file falls back to expanding the playlist from the resource
                // arrays.
                Audio320399.this.expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio320399.this.audioService != null
                        && (Audio320399.this.audioService.getPlaylist() == null || Audio320399.this.audioService.getPlaylist().matches(Audio320399.this.playlist));
                Playlist.RepeatMode oldRepeatMode = Audio320399.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio320399.this.getShuffleMode();
                Playlist playlist = Audio320399_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio320399.this.playlist = playlist;
                    Audio320399.this.playlist.repeatMode = oldRepeatMode;
                    Audio320399.this.playlist.shuffleMode = oldShuffleMode;
                    Audio320399.this.setCurrentPlaylistState(Audio320399.this.playlist);
                    Audio320399.this.refreshList();
                    Audio320399.this.updateModeIcons();
                    if (updateService) {
                        Audio320399.this.audioService.setPlaylist(Audio320399.this.playlist);
                        Audio320399.this.audioService.startIndex = 0;
                    }
                }

                // Progress stops even when no playlist came back.
                Audio320399.this.stopRefreshAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320399.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR_EXPANDING ends refresh progress; other errors and a missing status take no
                // action.
                statusStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    switch(PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            Audio320399.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Acts on player broadcasts only while the service holds this screen's playlist. STATE_CHANGED
     * updates title, buttons, blinking and progress, then redraws the list; POSITION_CHANGED moves
     * the bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio320399.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // Preparing resets progress and shows pause, Playing restarts progress polling,
                // Paused shows play and blinks the time, and Stopped clears progress and the
                // title.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio320399.this.audioService != null) {
                            Audio320399.this.setTrackTitle(Audio320399.this.audioService.getNowPlayingText());
                        }

                        Audio320399.this.updatePlayPauseButtons(true);
                        Audio320399.this.stopBlinking();
                        if (Audio320399.this.seekBar != null) {
                            Audio320399.this.seekBar.setProgress(0);
                        }

                        Audio320399.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio320399.this.updateSeekBar();
                        Audio320399.this.updatePlayPauseButtons(true);
                        Audio320399.this.stopBlinking();
                        break;
                    case Paused:
                        Audio320399.this.updatePlayPauseButtons(false);
                        Audio320399.this.startBlinking();
                        break;
                    case Stopped:
                        Audio320399.this.resetProgress();
                        Audio320399.this.updatePlayPauseButtons(false);
                        Audio320399.this.stopBlinking();
                        // The title is cleared unless it already shows the no_track text.
                        if (Audio320399.this.statusText != null
                                && !Audio320399.this.statusText.equals(Audio320399.this.getString(R.string.no_track))) {
                            Audio320399.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn so each row reflects the new state.
                RecyclerView.Adapter adapter = Audio320399.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String text;
                if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio320399.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                        Audio320399.this.seekBar.setProgress(seekPos);
                        Audio320399.this.setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else {
                    // An empty or missing text becomes no_track; a non-empty text is blanked while
                    // the player is stopped, unless the title already reads no_track.
                    if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                        if (text != null && text.length() != 0) {
                            if (Audio320399.this.audioService != null
                                    && Audio320399.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                    && Audio320399.this.statusText != null
                                    && !Audio320399.this.statusText.equals(Audio320399.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        } else {
                            text = Audio320399.this.getString(R.string.no_track);
                        }

                        Audio320399.this.setTrackTitle(text);
                    } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                        if (text != null) {
                            Audio320399.this.setTrackTitle(text);
                        }
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles cache entries with disk and the player: saved flags whose
     * files are gone are cleared, queued items start downloading when allowed, playing or
     * streaming marks on other tracks reset to STOPPED, and the current track gets STREAMING,
     * PLAYING or PAUSED. It checks for cancellation between items and returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the worker reads this activity's playlist and services through it.
         */
        Audio320399 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once up front, so later changes on the main thread do not affect
            // this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean allowDownload = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean isCurrent = playlist.matches(player.getPlaylist());
                    // When the service holds another playlist, currentItem is the empty item, so
                    // no entry counts as current.
                    AudioItem currentItem = isCurrent ? player.getCurrentItem() : AudioItem.empty();
                    int i = 0;

                    for(int itemCount = playlist.size(); i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // While storage is available, the saved flag is cleared when the
                                // url is null or empty, or when no file exists at the cache path
                                // for the url.
                                if (cacheItem.saved && storageAvailable && (cache == null || url == null || url.length() <= 0 || !(new File(cache.getPath(url))).exists())) {
                                    cache.setSaved(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not live.
                                if (allowDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    // A playing or streaming mark is reset when the entry is not
                                    // the service's current track.
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the player: streaming or playing
                            // while playing, paused while paused; other states leave it unchanged.
                            if (isCurrent && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (player.isPaused()) {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the saved-file check runs.
                    int i = 0;

                    for(int itemCount = playlist.size(); i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.saved && storageAvailable && (cache == null || url == null || url.length() <= 0 || !(new File(cache.getPath(url))).exists())) {
                                    cache.setSaved(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task skips the redraw, and the list is redrawn only when an entry
            // changed.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
