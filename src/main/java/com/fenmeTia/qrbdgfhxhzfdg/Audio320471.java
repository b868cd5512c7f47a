/*
 * Shows one playlist of audio tracks with playback controls, a seek bar and a context menu per
 * track. Playback runs in AudioService and downloads in AudioCacheService; both are bound in
 * onStart and unbound in onStop, and many methods null-check audioService because it is set only
 * once the connection callback fires. The playlist is either built at once from bundled resource
 * arrays, or loaded and expanded by Audio320471_PlaylistManager. In that case the result comes
 * back as a broadcast to PlaylistManagerReceiver, which adopts the new list and syncs it into the
 * service. Broadcasts from the audio service drive the title, seek bar, play/pause buttons and
 * blinking time. Shuffle and repeat modes are kept in shared preferences and pushed to both the
 * activity's playlist and the service's playlist.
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
import android.text.format.DateUtils;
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

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, item-click and context-menu listener interfaces itself, so
 * refreshPlaylistView passes this activity three times to the PlaylistAdapter constructor and
 * onCreate registers it on each control button.
 */
public class Audio320471 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu constants are used as the group id of each added menu entry, while the item id
     * carries the track's position in the playlist. onContextItemSelected switches on the group
     * and reads the index back from the item id.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_CACHE_ONLY = 12;
    private static final int MENU_UNCACHE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_FILE = 19;
    /**
     * Used as the playlistId of every PlaylistExpander built here, for both the resource-built
     * playlist in onCreate and the expansion request in expandPlaylist.
     */
    private static final String PLAYLIST_URL = "Audio320471/playlist_800052_703316_320471";
    /**
     * PLAYLIST_FILENAME names the file the playlist manager loads, saves and expands into;
     * CACHE_MANIFEST_FILENAME is queued on the cache service as soon as it connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio320471_playlist.json";
    private static final String CACHE_MANIFEST_FILENAME = "Audio320471_cache.dat";
    private static final String ACTION_RINGTONE_SET = "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR";
    /**
     * Actions sent to Audio320471_PlaylistManager through startService; the manager answers with
     * the broadcast actions below, which PlaylistManagerReceiver is registered for in onStart.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.action.SAVE";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcasts from the audio service. AudioServiceReceiver handles them, and only while
     * isPlaybackActive holds.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE";
    /**
     * Used only when the cache service is not bound, to reach it with a started-service intent
     * instead of a direct call.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY";
    /**
     * Runtime permission request codes. They also serve as the value of pendingPermissionRequest
     * and select the RingtoneManager type in handleRingtonePermission and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; it is checked in onActivityResult, not in
     * onRequestPermissionsResult.
     */
    private static final int SYSTEM_SETTINGS_REQUEST_PERMISSION = 50;
    /**
     * Managed dialog ids. DIALOG_GETTING_TRACK_INFO is a progress dialog, and its onPrepareDialog
     * is what starts the info fetch; DIALOG_TRACK_INFO then shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first connection, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again in the connection callback;
     * cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog state. showTrackInfo fills it, onPrepareDialog renders it, and
     * onSaveInstanceState and onCreate carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is pending, and it is saved
     * as a parcelable so a recreated activity knows about it.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoLoadTask;
    /**
     * Volatile so a write from another thread is seen here. isNewHtml compares a live stream's uri
     * with it, and a match skips the metadata fetch and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for expansion through the playlist manager. It decides
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0; each of those
     * paths clears it once handled.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration instance is retained and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh animation made before the menu item existed;
     * onCreateOptionsMenu replays it through showRefreshItem.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; otherwise the item is removed and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheObserver cacheLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with ResourceUtils.getAppNameResId, and the
     * value is passed back to ResourceUtils.getAppName for the share-text fallback.
     */
    int themeColorIndex = -1;
    /**
     * Ringtone request waiting on a permission answer. The request holds a PERMISSIONS_REQUEST_*
     * code and the type holds the playlist index; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls, replaced by applyThemeColors once the theme or toolbar swatch
     * is known.
     */
    private int activeIndicatorColor = -536870913;
    private int inactiveIndicatorColor = -536870913;
    /**
     * serviceBound is true after the connection callback. serviceBinding is true from the
     * bindService call onward, so onStart does not bind twice and onStop unbinds even before the
     * callback has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context-menu entries and are checked again when an entry is
     * chosen; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareAction = false;
    /**
     * Alternates each Blinker tick between showing and hiding the current-time text.
     */
    private boolean blinkToggle = false;
    /**
     * Created with the activity on its thread's looper. Runnables posted here, such as the track
     * info display, therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Receives the audio service. On connect it takes the service reference, refreshes the seek
     * bar, and reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the time text blink, the same way a Paused
            // broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service gets the activity's playlist. A matching one is adopted
                // instead, so both sides share the same object and the service's current index and
                // state stay as they are.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();  // Make changes to the adapter's dataset instead of replacing it
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A pending refresh starts track 0 only once a playlist exists, and the flag is
                // cleared right after.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from the persisted modes, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service. On connect it queues the cache manifest, then starts a
     * CacheSyncTask to reconcile cache flags with the playlist and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueFile(CACHE_MANIFEST_FILENAME);
            // The task gets the activity through a field rather than a constructor, so the field
            // must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320471.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };
    /**
     * Blinks the current-time text while playback is paused. The Paused paths start it; every
     * other state stops it and forces the text visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkToggle ? View.VISIBLE : View.INVISIBLE);
                blinkToggle = !blinkToggle;
            }
        }
    });
    /**
     * Updates the seek bar and time text once a second. It reposts itself only while the service
     * reports playing, so the chain ends when playback stops or pauses; updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // For live streams we don't get valid position and duration in some cases
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. With a title, any year, album and artist follow in brackets, and a
     * link source comes after a space. For example, title "Song", year "2001" and bitrate "128k"
     * give "Song (2001, 128k)". Without a title the source alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String iStream = audioItem.title;

            if (iStream != null && iStream.length() > 0) {
                String year = audioItem.year;
                String genre = audioItem.album;
                String bitrate = audioItem.artist;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasBitrate = bitrate != null && bitrate.length() > 0;

                if (hasYear || hasGenre || hasBitrate) {
                    iStream += " (";

                    if (hasYear) {
                        iStream += year;
                        if (hasGenre) {
                            iStream += ", " + genre;
                        }
                        if (hasBitrate) {
                            iStream += ", " + bitrate;
                        }
                    } else if (hasGenre) {
                        iStream += genre;
                        if (hasBitrate) {
                            iStream += ", " + bitrate;
                        }
                    } else if (hasBitrate) {
                        iStream += bitrate;
                    }
                    iStream += ")";
                }

                if (audioItem.isShareable()) {
                    if (iStream.length() > 0) {
                        iStream += " ";
                    }
                    iStream += audioItem.uri;
                }

                nowPlaying = iStream;
            } else {
                // With no title, the uri alone is used whether or not the item is shareable.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request so the asynchronous answer can finish it. With storage permission already
     * granted it sets the sound at once and clears the pending values. Otherwise it asks directly,
     * or first shows a rationale dialog whose OK button asks and whose other exits drop the
     * request.
     */
    private void handleRingtonePermission(int requestCode, int itemNumber) {
        /*
         * Check whether we have the permissions we need to do this.
         * If not, request the permissions.
         */
        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemNumber;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads the stored request
                                        // code rather than the parameter; both hold the same value
                                        // here.
                                        ActivityCompat.requestPermissions(Audio320471.this, new String[]{Manifest
                                                .permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code does nothing but
            // still clears the pending values.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsRingtone(itemNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAsRingtone(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAsRingtone(itemNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age. onCreate
     * passes one day unless the track info dialog is involved, then 0; onRestart passes one day.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio320471_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * Clears the pending-fetch state, then posts the work to the handler so the dialogs change on
     * the UI thread. The progress dialog is removed, the title and metadata text are built, and
     * the info dialog is shown. For example, item title "Radio" with song title "Tune" gives
     * "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoLoadTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // A null metadata, or the very TrackMetadata.empty() instance (compared by
                    // identity), shows only the item title and no metadata section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + sep + sep + metadata.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, separated by the platform line separator with
                        // none after the last.
                        sb.append(getString(metadata.online != 0 ? R.string
                                .metadata_status_online : R.string.metadata_status_offline)).append(sep);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata
                                .uniqueListeners)).append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(sep);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(sep);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = sb.toString();
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and shows only title, metadata and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode draw the shuffle icon in the inactive color. SHUFFLE keeps the
     * current drawable and only switches the tint to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, reshuffling on
     * SHUFFLE. It then redraws the indicator, persists the mode, and shows the message if one is
     * given.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it already has our order
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads first, so the preference
                // decides the mode on the next toggle and menu check. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null, so only the shuffle button shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF draws the repeat icon in the inactive color, ONE_TRACK draws the repeat-one icon in the
     * active color, and ALL_TRACKS draws the repeat icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, redraws the indicator, and
     * persists it under REPEAT_MODE for getRepeatMode; the message is shown only when non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back-press and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds the
     * activity's playlist; otherwise the play button shows. Either way, exactly one of the two
     * found buttons is visible.
     */
    private void updatePlayPauseButtons(boolean fromService) {
        boolean showPause = (fromService && isPlaybackActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null gives false. Any other uri is new unless it equals the last stored lastBadHtml.
     */
    private boolean isNewHtml(String iStream) {
        return iStream != null && !iStream.equals(lastBadHtml);
    }

    // Whether the cache service has a file on disk for this source
    private boolean isCacheFilePresent(String source) {
        // False when the cache service is not bound or the source is null or empty; otherwise it
        // checks the path the cache service gives for that source.
        return audioCacheService != null && source != null && source.length() > 0
                && new File(audioCacheService.getPath(source)).exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request, then offers to open the system write-settings screen for this
     * package. Returning from it lands in onActivityResult with
     * SYSTEM_SETTINGS_REQUEST_PERMISSION, which resumes the request if the permission was granted;
     * declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemNumber) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemNumber;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The concatenation gives "package:com.fenmeTia.qrbdgfhxhzfdg", so
                                // the settings screen opens on this application's own entry.
                                intent.setData(Uri.parse("package:com" +
                                        ".fenmeTia" +
                                        ".qrbdgfhxhzfdg"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST_PERMISSION);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String positionText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(positionText);
        }
    }

    private void applyThemeColors(int swatchColor) {
        // -1 means: take the colors from the toolbar theme
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeIndicatorColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeIndicatorColor = swatchColor;
        }
        // The inactive color starts equal to the active one and is derived from it through
        // ThemeUtils only when a toolbar theme resolves. With a -1 swatch and no toolbar theme,
        // the previous active color is kept.
        inactiveIndicatorColor = activeIndicatorColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIndicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme),
                    activeIndicatorColor);
        }
        // The active color tints the play, pause, previous and next buttons and the title and time
        // texts. The inactive color tints the shuffle and repeat indicators, which
        // updateShuffleIndicator and updateRepeatIndicator may re-tint later.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeIndicatorColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeIndicatorColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeIndicatorColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and a ringtone target has a phone. Each failure shows a
     * long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int itemNumber, int ringtoneType) {
        /*
         * Set the selected item as ringtone, notification or alarm sound through SetRingtoneService.
         */
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemNumber)) {
                    item = playlist.getItem(itemNumber);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A device without telephony can still set notification and alarm sounds;
                        // only the ringtone type needs a phone.
                        if (hasPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                    .LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily; the Blinker and the Stopped and Preparing states use the same
     * cached view.
     */
    private void setCurrentTime(String positionText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionText);
        }
    }

    /**
     * Moves the activity's playlist to the index, then checks the adapter for an item there;
     * without one, or without the service, nothing more happens. Otherwise the playlist goes to
     * the service and a play intent carrying the index is started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar call setTrackTitle
                // again, since it refreshes the title only when this cache is null.
                trackTitleView = null;
                // When not yet bound, the play intent itself is used to bind, and the connection
                // callback refreshes the seek bar; when bound, it is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException. setAsRingtone passes only the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sends an expand request to the playlist manager. The request carries an expander playlist
     * with the current modes and class name, the ids of the four track resource arrays, the target
     * file, and a save-after-expanding flag. The refresh animation then starts, and the answer
     * comes back as PLAYLIST_EXPANDED or a playlist error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(),
                Audio320471_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_URL;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Hand the playlist to the playlist manager
        Audio320471_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320471_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320471_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320471_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320471_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Save the playlist after expanding it
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter the first time; later calls swap the adapter's dataset in place. The
     * scroll position saved by savePlaybackState is restored. If a refresh is pending, track 0
     * plays when the service is stopped, or when it is paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Set up the track listing
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320471);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's own preference file, separate from the shared file
        // getPrefs opens for the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int index;
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        boolean startPlayback = false;
        if (refreshPending && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()) {
                startPlayback = true;
            } else if (audioService.isPaused()) {
                if (!samePlaylist) {
                    startPlayback = true;
                }
            }
            if (startPlayback) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Shared preference file holding the PLAYLIST_MODE and REPEAT_MODE strings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The playlist, service and OFF fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; unknown stored
     * names make valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) as listIndex, plus the
     * playlist's playback state name and current index. This runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds a playlist matching the activity's. It gates
     * the service broadcasts, the seek bar, the pause button and prev/next routing.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The runtime check exists only from API 23 (M); older versions always allow writing settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        boolean phone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int result = telephonyManager.getPhoneType();
            if (result == TelephonyManager.PHONE_TYPE_NONE) {
                phone = false;
            }
        }
        return phone;
    }

    /**
     * With the menu item present, the action view is expanded now. Without it, progressWhenReady
     * remembers the request so onCreateOptionsMenu can expand it once the menu is built.
     */
    private void showRefreshItem() {
        boolean startProgress = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = startProgress;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up anew each call and disables it unless playback is active. Once the
     * service is prepared it sets max, position, and current and total time, using 0:00 for -1
     * values. It restarts the once-a-second updater while playing, installs the seek listener, and
     * updates the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlaybackActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // for live streams we might not get valid position or duration, so pos or
                    // max would be negative
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek, and only when the service holds this playlist; the
                    // time text follows the thumb even when it does not.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static before starting the save; the
     * PLAYLIST_SAVED answer changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null,
                this, Audio320471_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio320471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Keep the track index and player state of the new playlist in step with the service's playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist is simply handed to the service with
        // startIndex 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();    // Playlist may be null
            if (serviceList != null) {
                Playlist.prepare();
                // When the service already holds the new playlist itself, the index search is
                // skipped and only the player state is copied. The new playlist is handed to the
                // service below in either case.
                if (serviceList != newPlaylist) {
                    // A service playlist that does not match returns early, so the service keeps
                    // its own list and the new one is not handed over.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int origStreamingAudioIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if its item there equals the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an object and then by uri; for example, a playing uri found at
                    // position 4 sets index 4. The index is applied only if isValidIndex accepts
                    // it.
                    if ((origStreamingAudioIndex == -1) ||
                            !AudioItem.areSame(serviceList.getItem(origStreamingAudioIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            origStreamingAudioIndex = newPlaylist.indexOf(currentItem);
                            if (origStreamingAudioIndex == -1) {
                                origStreamingAudioIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            origStreamingAudioIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(origStreamingAudioIndex)) {
                        newPlaylist.setCurrentIndex(origStreamingAudioIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the menu for one row: the position is the item id of every entry and the group
        // selects the action. The info entry needs a non-null item, the ringtone entry also needs
        // a phone, and the share, sound and cache entries follow their can* flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhone()) {
                menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // For a cacheable, non-live item with the cache service bound, one entry is offered by
            // state: cancel while downloading, delete when saved, otherwise download without
            // autoplay.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_UNCACHE, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(MENU_DELETE_FILE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(MENU_CACHE_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320471_activity_title);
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
     * Parent activity class names come from the activity_000_classes resource array.
     */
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
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the write-settings screen. If writing is now allowed and a request
        // is pending, the storage-permission step resumes; otherwise the pending request is
        // dropped.
        if (requestCode == SYSTEM_SETTINGS_REQUEST_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    handleRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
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
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or 0 with no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
                // example, a stored ONE_TRACK becomes ALL_TRACKS with the "repeating all songs"
                // toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the playlist index set in onCreateContextMenu; -1, and unknown groups,
        // fall through to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The fetch is not started here: showing the progress dialog calls
                        // onPrepareDialog, which reads pendingInfoItem and starts the right task.
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_RINGTONE:
                if (canSetRingtone) {
                    // Each sound type first needs the write-settings permission, and then storage
                    // permission through handleRingtonePermission.
                    if (canWriteSettings()) {
                        handleRingtonePermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION,
                                index);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PERMISSIONS_REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, index);
                    }
                }
                break;
            case MENU_SHARE:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text is always wrapped in listening_to by
                            // buildNowPlayingText; the app-name fallback applies only to an empty
                            // result.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String defaultIconText = ResourceUtils.getAppName(this, themeColorIndex);
                                nowPlaying = getString(R.string.listening_to, defaultIconText);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                    .LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The third download argument follows the menu choice: true here for
                        // download-and-play, false for cache-only. Without a bound service, the
                        // same uri and autoplay flag travel in a started-service intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    context, AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_CACHE_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    context, AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_UNCACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_RESUME:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    // Pause, stop and rewind act on the player only when the service holds this
                    // playlist and the chosen row is its current track.
                    boolean selectedItemPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (selectedItemPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                                .getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean selectedItemPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (selectedItemPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                                .getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    boolean selectedItemPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    // Rewinding the current track seeks to 0 and resets its stored progress.
                    // Another track only has its stored progress reset, which needs the cache
                    // service; the list redraws when either happened.
                    if (selectedItemPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Without a bound cache service, deletion goes through an
                            // ACTION_CACHE_DELETE intent carrying the uri.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(ACTION_CACHE_DELETE, null,
                                    context, AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:    // Unknown menu item
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls are inflated and wired, the recycler is set up, saved state is
        // restored, and only then is the playlist source chosen. findViewById(R.id.recycler) must
        // succeed, because recyclerView is used without a null check.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320471_activity_title);

        boolean showingTrackInfoLastTime = false;

        // Set up the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own ids in place, so the play, pause and other
            // controls are found by their layout ids.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton button = null;
        button = (ImageButton) findViewById(R.id.prev);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1) {
            themeColorIndex = ResourceUtils.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfoLastTime = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoLastTime;
            // The "LastBad7Html" key has to match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as the dialog showing, so the playlist load below passes a
            // maximum age of 0.
            if (pendingInfoItem != null) {
                showingTrackInfoLastTime = true;
            }
            // Get track info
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // Set up playlist if there is one
        if (!Audio320471_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320471_track_types, R.array
                    .Audio320471_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingTrackInfoLastTime ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the bundled resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_URL;
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio320471_track_files,
                        R.array.Audio320471_track_titles,
                        R.array.Audio320471_track_descriptions,
                        R.array.Audio320471_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. Expandability is
            // recomputed only on a fresh launch, since otherwise it came from saved state.
            if (savedInstanceState == null) {
                // Initial playlist launch (not a rotation or return from inactivity)
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320471_track_types,
                        R.array.Audio320471_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expand operation is in progress, show the refresh action as animated
            if (Audio320471_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may replace them.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's inflated view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its children. Both OK and cancel clear showingTrackInfo.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, clears the pending item
                // and removes the dialog, so the next showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an always-visible action only when showShareAction is set;
        // otherwise it is removed.
        if (showShareAction) {
            // Set up the share action
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker and cancels any running info fetch; the audio service reference is
        // dropped last.
        super.onDestroy();
        titleBlinker.stop();
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position and playback state are saved before expanding, so
            // refreshPlaylistView can restore the scroll position afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Share prefers the service's now-playing text, unless it is empty or equals no_track,
            // and adds the track uri when the track is shareable. Without a prepared service it
            // uses the playlist's current item, and with nothing at all the app name.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String defaultIconText = ResourceUtils.getAppName(this, themeColorIndex);
                    nowPlaying = getString(R.string.listening_to, defaultIconText);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also sees the selection.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section of artist, album, year, metadata and description shows its heading,
            // line and text only when its value is non-empty; a missing title falls back to
            // track_has_no_title.
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View artisHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artisHeading != null) {
                        artisHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artisHeading != null) {
                        artisHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
                                .id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling before layout would have no content height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch that fits the item. A live stream gets a metadata task unless
                // its uri equals lastBadHtml, which shows empty metadata at once. A bundled asset
                // gets an asset-info task, and any other item a stream-info task. With no pending
                // item, an error task is posted.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            TrackInfoListener metadataListener = new Audio320471MetadataListener(this, item);
                            StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                            infoLoadTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener listener = new Audio320471TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask ainfoTask = new AssetInfoTask(listener);
                            infoLoadTask = ainfoTask;
                            try {
                                String filePath = item.uri;
                                String basePath = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if ((basePath != null) && !"".equals(basePath)) {
                                    filePath = basePath + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                ainfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio320471ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoLoadTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio320471TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the persisted mode. Repeat defaults to the off
        // entry, so OFF and any other mode check repeat_mode_off.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMenuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode
                        .SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                }
                repeatMenuItem = repeatMenu.findItem(menuId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Only the first grant result is checked. The stored pending type is the playlist index
        // passed to setAsRingtone, and the pending values are cleared for every request code,
        // unknown ones included.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED manager status triggers a fresh expand, and
        // a SAVED status reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio320471_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is captured only while
     * it is showing; otherwise the stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keep track of active track info request
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Set up broadcast receivers and services
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so it is true as soon as binding is under
            // way, before the callback fires.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, keeping registration one-to-one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio320471_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was started, even if the connection never arrived; both flags
        // are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // The cached views are dropped, so the next start looks them up again and updateSeekBar
        // refreshes the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // Only a real swatch colors the controls' background; the control colors come from the
        // title text color, where -1 falls back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist with the
     * persisted modes, sync it into the service, and redraw; LOADED also saves and refreshes the
     * seek bar. NOT_LOADED starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service
                // against the old list; a service with no playlist also counts as playing this
                // one.
                boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio320471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // A service that was idle or playing the old list is pointed at the new
                    // object.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service on this playlist restarts the blinking time text, since the
                    // new playlist arrived after the Paused broadcast.
                    if ((audioService != null) && isPlaybackActive() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio320471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The expand request already asked the manager to save, so this branch does
                    // not call savePlaylist.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (message == null) {
                    return;
                }
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(message);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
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
     * Ignores every broadcast unless the service holds this activity's playlist, so another
     * playlist's playback leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String extra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws NullPointerException when the state extra is missing, and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopping resets position and time, shows the play button, and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar also restarts the once-a-second progress updater for the
                        // new playing state.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String extra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text is blanked unless
                // the title currently reads no_track.
                if ((extra == null) || (extra.length() == 0)) {
                    extra = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService
                            .PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            extra = "";
                        }
                    }
                }
                setTrackTitle(extra);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String extra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    /**
     * Brings the cache service's flags in line with the files and the player. The cached flag is
     * cleared when the network is available and the file is missing. Queued items are downloaded
     * when NetworkUtils.isDownloadAllowed() allows it. Items marked PLAYING or STREAMING that are no
     * longer current are marked STOPPED. The current item gets STREAMING, PLAYING or PAUSED from
     * the service. The result tells onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without a
         * check.
         */
        Audio320471 activity;

        @Override
        protected final java.lang.Object doInBackground(java.lang.Object[] params) {
            // The playlist and both services are read once when the task starts; later changes to
            // the activity's fields are not seen by this run.
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean modified = false;

            if ((list != null) && (cache != null)) {
                boolean netAvail = NetworkUtils.isCacheAvailable();
                boolean cellularOK = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean playingCurrentPlaylist = list.matches(player.getPlaylist());
                    // When the service plays another playlist, items are compared against an empty
                    // item, and the status updates below also require playingCurrentPlaylist.
                    AudioItem playingItem = playingCurrentPlaylist ? player.getCurrentItem() : AudioItem
                            .empty();
                    int count = list.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String source = item.uri;
                        boolean isPlayingItem = item.matches(playingItem);

                        if (cache.containsItem(source)) {
                            CacheItem cacheItem = cache.getItem(source);
                            // With a network, a cached flag survives only while the file is on
                            // disk. Losing the file marks the item uncached.
                            if (cacheItem.saved && netAvail && !activity.isCacheFilePresent(source)) {
                                // The cached file is not usable, so clear the cached flag
                                cache.setSaved(source, false);
                                modified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            if (cellularOK && (state == CacheItem.CacheState.QUEUED)) {
                                // Enable transfer
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    cache.download(item.uri, false, false);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                                    && (!playingCurrentPlaylist || !isPlayingItem)) {
                                // Not playing anymore, so mark item as stopped
                                cache.setStatus(source, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The current item's cache state follows the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused. Any other player state leaves it
                        // unchanged.
                        if (playingCurrentPlaylist && isPlayingItem) {
                            if (player.isPlaying()) {
                                CacheItem.CacheState newState = player.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                cache.setStatus(source, newState);
                                modified = true;
                            } else if (player.isPaused()) {
                                cache.setStatus(source, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved-flag check runs for each item.
                    int count = list.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String source = item.uri;

                        if (cache.containsItem(source)
                                && cache.getItem(source).saved
                                && netAvail && !activity.isCacheFilePresent(source)) {
                            // The cached file is not usable, so clear the cached flag
                            cache.setSaved(source, false);
                            modified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(java.lang.Object result) {
            Boolean modifiedResult = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed a flag and when the
            // recycler still exists.
            if (!isCancelled() && modifiedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
