/*
 * Shows a bundled audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it action intents
 * that carry a track index. The playlist is built either directly from resource arrays in onCreate
 * or, when those arrays are expandable, by the Audio320434_PlaylistManager service. That service's
 * load, expand and save results arrive as broadcasts that replace the playlist field and reconcile
 * it with the list the audio service holds. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the local and the service playlist. Per-row context actions set
 * ringtones through a chain of permission requests, share text, fetch track info into managed
 * dialogs and manage downloads through AudioCacheService. Service bindings and broadcast receivers
 * are created in onStart and released in onStop.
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
 * Acts as the click listener for the control buttons and as both the item-click and the
 * context-menu listener of PlaylistAdapter. updatePlaylistView passes this instance for all three
 * adapter roles, so row taps arrive in onItemClick and row menus in onCreateContextMenu, and the
 * menu choices come back through onContextItemSelected.
 */
public class Audio320434
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Used as the playlistId both for the playlist built from resources in onCreate and for the
     * expander in expandPlaylist, so the two ways of building the list give playlists with the
     * same id.
     */
    private static final String AUDIO_TAB_STRING = "Audio320434/playlist_800052_703316_320434";

    /**
     * Passed as the FILENAME extra on the load, expand and save intents, so all three playlist
     * manager actions read or write the same file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio320434_playlist.json";

    /**
     * Handed to cacheService.queueFile as soon as the cache service connects, before the cache
     * sync task starts.
     */
    private static final String CACHE_FILE_NAME = "Audio320434_cache.dat";

    /**
     * Names the shared preferences file returned by getStatePreferences, which holds the shuffle
     * and repeat modes. It is separate from the activity-private file from getPreferences, which
     * holds the list scroll position and playback fields written by saveListState.
     */
    private static final String STATE_PREF_NAME = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";

    /**
     * The stored value is ShuffleMode.name() and getShuffleMode parses it back with valueOf, so
     * renaming an enum constant would make a previously stored value throw
     * IllegalArgumentException when it is read.
     */
    private static final String PLAYLIST_MODE_STATE_KEY = "PLAYLIST_MODE";

    /**
     * Stores RepeatMode.name(); the same valueOf round trip as the shuffle key applies, so stored
     * names must match the enum constants exactly.
     */
    private static final String REPEAT_MODE_STATE_KEY =  "REPEAT_MODE";


    // Bundle keys for the saved instance state.
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Written only while the track info dialog is showing and its view exists; onCreate reads it
     * with a default of 0, so a missing key restores the description at the top.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Carries lastBadHtml across recreation, so canFetchMetadata keeps refusing the same URL after
     * a rotation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Put into the bundle only when gettingTrackItem is non-null. onCreate uses the presence of
     * the parcel to set isGetting, which forces an immediate playlist load with a maximum age of
     * zero.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Holds refreshAnimating, so a refresh animation requested before the options menu existed is
     * replayed once the recreated activity builds its menu.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String STATUS_TEXT_KEY = "StatusText";


    /**
     * Created and registered in onStart only while null, and unregistered and set back to null in
     * onStop; the null check keeps a second onStart from registering a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    /** Station index used for the share text. */
    int themeIndex = -1;
    /**
     * Request code of a ringtone action that is waiting on a permission dialog, or -1 when none is
     * pending. Codes 1, 2 and 3 are the context menu groups for ringtone, notification sound and
     * alarm sound. Every cancel, deny and finish path sets it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the row whose ringtone action is waiting on a permission; -1 when none.
     * It is read after the asynchronous permission result, because the callbacks receive only the
     * request code.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast created on first use and kept, so each showToast call sets new text on the same
     * Toast rather than making another one.
     */
    private Toast toast = null;
    /**
     * Colour of active controls; replaced by applyAccentColor once the theme or the toolbar swatch
     * provides one.
     */
    private int accentColor = -536870913;
    /**
     * Colour of inactive indicators; derived from accentColor in applyAccentColor and used for
     * shuffle and repeat when they are off.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * Set true only in onServiceConnected and cleared on disconnect or unbinding in onStop.
     * playTrack uses it to decide between binding and simply refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while the connection
     * is still pending. onStop unbinds when either this or serviceBound is set, because
     * bindService was already called.
     */
    private boolean serviceStarting = false;
    /**
     * These four flags decide both whether onCreateContextMenu offers the ringtone, notification,
     * alarm and share entries and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, onCreateOptionsMenu shows the share item as a toolbar action; when false it
     * removes the item from the menu.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity object is constructed, so it is bound to the main looper;
     * runnables that task callbacks post through it run on the UI thread, where dialogs and views
     * may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to the {@link AudioService}.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Gets the service instance through the binder's serviceRef and then reconciles playlists.
        // If the service already holds a non-empty list that matches the local one, the activity
        // adopts the service's object, so both share one instance and index changes made by the
        // service show in the adapter. If the service has no list yet, the local list is handed to
        // it. Either way startIndex goes to 0 and autoplay is turned off. A paused service
        // restarts the time blink, and the indicators are redrawn from the stored modes.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // After this assignment the playlist field and the service refer to the same
                    // Playlist object; later index changes by the service are therefore seen
                    // directly by the adapter given that list.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    // Since the list from the music service is not set yet, set it now.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Plays the first track once the service is ready, then clears the flag so a later
                // reconnection does not start playback again.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Make sure the activity reflects the current playlist state.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference stays set until onDestroy, so
        // code reached after a disconnect still sees the old instance.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connection the cache file is queued and a CacheSyncTask is started that reconciles the
     * cache state of every playlist track with the player. The task holds this activity, reads its
     * fields on a worker thread and is cancelled in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile(CACHE_FILE_NAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320434.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /** A timer used to blink the {@link R.id#time_current} text view. */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick flips the current-time label between visible and invisible. The timer is
        // started when playback pauses and stopped on Preparing, Playing and Stopped broadcasts
        // and in onDestroy, each time with the label left visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time label, then reposts itself after
     * 1000 ms while the service reports playing, so the chain ends on its own after a pause or
     * stop. updateSeekBar and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio320434.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 is shown as 0:00 in the label instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Builds the shared message as the title, then the album, artist and year that are present,
     * comma-separated in parentheses, then the URI when the item is shareable, all wrapped in the
     * listening_to string. For example, title Song, no album, artist Band and year 1999 gives
     * "Song (Band, 1999)", and a shareable URI song.mp3 makes it "Song (Band, 1999) song.mp3". A
     * null item gives listening_to with an empty argument.
     */
    private String getShareText(final AudioItem item) {
        String itemText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title is shared without an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) itemTitle += ", " + itemArtist;
                        if (hasYear) itemTitle += ", " + itemYear;
                    } else if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasYear) itemTitle += ", " + itemYear;
                    } else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }

                if (item.isShareable()) {
                    if (itemTitle.length() > 0) itemTitle += " ";
                    itemTitle += item.uri;
                }

                itemText = itemTitle;
            } else {
                // An item without a title falls back to its raw URI, and here isShareable is not
                // consulted.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) itemText = item.uri;
            }
        }

        return getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.listening_to, itemText);
    }

    /**
     * Vertical scroll of the description in the track info dialog, captured in onSaveInstanceState
     * and reapplied through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. showStreamTrackInfo or the track info
     * listeners fill them, and they are saved and restored with the instance state so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    /**
     * Last text passed to setStatusText; it is saved in the instance state and compared against
     * the no_track string when playback stops.
     */
    private String statusText;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), whose onPrepareDialog
     * starts the fetch for it, and cleared when the result is shown, the fetch fails to open or
     * the progress dialog is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled once showStreamTrackInfo takes the result.
     */
    TrackInfoTask metadataTask;
    /**
     * URL that canFetchMetadata refuses. The field is volatile so that a write made from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded, expanded and saved by the playlist manager rather than
     * built from resources in onCreate. It enables the refresh item and the reload in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and the service exist; consumed and
     * cleared by onServiceConnected or updatePlaylistView.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null before the menu exists or when refresh is
     * disabled. startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means the refresh progress should be shown when the menu item becomes available.
     * startRefreshProgress leaves it true only while refreshMenuItem is null, and
     * onCreateOptionsMenu replays the request.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set from the playlist's expandability.
     */
    private boolean refreshEnabled;
    /**
     * True while dialog 2 should show its contents; onPrepareDialog fills the view only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after onServiceConnected it may be the very object the service
     * holds.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart, before the connection completes, so
     * onStop unbinds whenever the bind call was accepted.
     */
    private boolean cacheBound;

    private TrackInfoTask cacheLoadTask;

    private CacheSyncTask cacheSyncTask;


    /**
     * The seek bar is looked up again on every updateSeekBar call and nulled in onStop; the text
     * views and buttons below are found lazily on first use and kept.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set by the playback connection and cleared in onDestroy; it stays null until the first
     * connection completes.
     */
    private AudioService audioService;

    /**
     * Records the pending action, then makes sure write access to external storage is granted.
     * Without it, the user first sees a rationale dialog when the platform asks for one, otherwise
     * the system prompt appears, and either way the answer arrives in onRequestPermissionsResult
     * under the same request code. With the permission already held, the ringtone is set right
     * away: code 1 sets a ringtone, 2 a notification sound, 3 an alarm sound, and any other code
     * does nothing.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The stored pendingRequestCode is used because this listener runs
                            // later, and onRequestPermissionsResult matches on that code to pick
                            // the ringtone type.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio320434.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            // Cancel and any other button share the reset, so a dismissed
                            // rationale leaves no pending action behind.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the action runs immediately and the pending values are
            // cleared afterwards, because no asynchronous result will arrive to clear them.
            switch (requestCode) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, accepting it only if it
     * is no older than maxAgeMillisecs. The answer arrives as PLAYLIST_LOADED, which installs the
     * list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. onRestart passes 24 * 3600
     * * 1000 = 86,400,000 ms, one day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.action.LOAD",
                null, this, Audio320434_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Clears the fetch state, then on the UI thread removes the progress dialog, fills the
     * trackInfo fields from the stream metadata and shows dialog 2. When metadata is null or the
     * very object returned by TrackMetadata.empty(), only the item title is shown. Otherwise the
     * title gains the song title after two line separators, and the stream field holds five lines:
     * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * cleared, so dialog 2 hides those rows for streams.
     */
    void showStreamTrackInfo(final AudioItem item,  final TrackMetadata metadata) {
        metadataTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    final String lineSep = System.getProperty("line.separator");

                    String dataDescription;
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        dataDescription = "";
                    } else {
                        trackInfoTitle = (metadata.getSongTitle().length() > 0
                                ? item.title + lineSep + lineSep + metadata.getSongTitle()
                                : item.title);

                        // Any non-zero online value selects the online status string.
                        String streamStatus = getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        dataDescription = streamStatus + lineSep + currentListeners + lineSep + peakListeners + lineSep +
                                maxListeners + lineSep + bitrate;
                    }
                    trackInfoShoutcast = dataDescription;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    canFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive tint, SHUFFLE keeps the current
     * icon and colours it with the accent, and any other mode gets the plain icon in the tint and
     * returns early. SRC_IN recolours the icon's opaque pixels with the chosen colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode pm) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (pm) {
                case SEQUENTIAL: {
                    color = tintColor;
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when shuffle is switched on, and then
     * to the service's playlist. The service list is shuffled on its own only when hasSameOrder
     * against the local list is false, or when there is no local list. The mode is then stored
     * with a synchronous commit, so the next getShuffleMode call reads it back, and the message,
     * if any, is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode pm, String message) {
        if (playlist != null) {
            playlist.shuffleMode = pm;
            if (pm == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = pm;
            if (pm == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(pm);

        SharedPreferences state = getStatePreferences();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_STATE_KEY, pm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the tint, ONE_TRACK shows the repeat-one icon in the
     * accent, and ALL_TRACKS shows the plain icon; the final setColorFilter paints both active
     * modes in accentColor. Any other value gets the plain icon in the tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rm) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (rm) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The new mode goes to the service, the local playlist, the indicator and the stored
     * preferences, in that order. onClick cycles the modes as OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        if (audioService != null) audioService.setRepeatMode(rm);
        if (playlist != null) playlist.repeatMode = rm;

        updateRepeatIndicator(rm);

        SharedPreferences state = getStatePreferences();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_STATE_KEY, rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The same click listener serves the OK and Cancel buttons and tells them apart by the button
     * constant it receives; closing the dialog with back or outside touch goes to the cancel
     * listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), clickListener)
                .setNegativeButton(getString(android.R.string.cancel), clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the service is playing and its playlist matches this
     * activity's; otherwise the play button is shown. For example, while the service plays a
     * different playlist, isPlaying is true but isActivePlaylist is false, so play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean buttonsReversed = isPlaying && isActivePlaylist();

        ImageButton play = playButton;
        if (play == null) play = playButton = (ImageButton)findViewById(R.id.play);
        if (play != null) {
            if (buttonsReversed) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }

        ImageButton pause = pauseButton;
        if (pause == null) pause = pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pause != null) {
            if (buttonsReversed) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /** Returns whether metadata may be fetched for the given URL (it is not the last one that failed). */
    private boolean canFetchMetadata(String url) {
        // A null URL is refused; while no URL has failed, lastBadHtml is null and every non-null
        // URL is allowed.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the pending action and explains why settings access is needed. OK opens the system
     * write-settings screen for this package with request code 0x32; onActivityResult then checks
     * canWriteSettings and continues to requestStoragePermission with the stored values. Cancel or
     * dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, 0x32);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored, which lets callers pass null when no toast is wanted.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio320434.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 takes the primary colour of the toolbar_theme themed context; when that
     * attribute does not resolve, accentColor keeps its previous value. tintColor starts equal to
     * the accent and is replaced by the theme's inactive variant of it when the theme resolves.
     * Playback buttons, title and time labels get the accent, while shuffle and repeat always get
     * the tint here, whatever their mode; the mode colours return only when the two update
     * indicator methods run again.
     */
    private void applyAccentColor(int as) {
        if (as == -1) {
            int storedIndex = ThemeUtils.resolveResourceId(Audio320434.this, R.attr.toolbar_theme);
            if (storedIndex != 0) {
                as = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio320434.this, storedIndex));
                accentColor = as;
            }
        } else {
            accentColor = as;
        }

        tintColor = accentColor;
        int storedIndex = ThemeUtils.resolveResourceId(Audio320434.this, R.attr.toolbar_theme);
        if (storedIndex != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio320434.this, storedIndex), accentColor);
        }


        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the track is not a
     * live stream and a ringtone is not asked for on a device without telephony. Each failure ends
     * with a long toast. When all checks pass, SetRingtoneService is started with the item, the
     * playlist folder and the ringtone type, and its outcome is broadcast back to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int pi, int rt) {
        boolean externalStorageReadable;
        String storageState = Environment.getExternalStorageState();
        externalStorageReadable = Environment.MEDIA_MOUNTED.equals(storageState);
        if (!externalStorageReadable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(rt)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(pi)) item = playlist.getItem(pi);

            if (item != null) {
                // Live streams cannot be saved.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(rt)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones can only be set on devices with telephony.
                if (!(!isPhone() && rt == RingtoneManager.TYPE_RINGTONE)) {
                    // Continue.
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", rt);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found on first use and cached; playTrack and onStop do not reset it.
     */
    private void setTotalTime(String time) {
        TextView total = totalTimeView;
        if (total == null) total = totalTimeView = (TextView)findViewById(R.id.time_total);
        if (total != null) total.setText(time);
    }

    /**
     * Plays the specified track and binds to the audio service if needed.
     *  @param index The index.
     *
     */
    private void playTrack(int index) {
        // The local current index is updated first so the list shows the selection even if nothing
        // else happens. The item is taken from the adapter; with no adapter item or no connected
        // service nothing is started. Otherwise the local list is handed to the service and a play
        // intent with TRACK_INDEX is sent, and the same intent is used to bind when no binding
        // exists yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate before any of the paths that reach this call.
        RecyclerView.Adapter rva = recyclerView.getAdapter();
        AudioItem item = (rva != null ? ((PlaylistAdapter)rva).getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(playIntent);

            // The title view is looked up again on next use.
            trackTitleView = null;

            // Binding here lets onServiceConnected update the seek bar; when already bound, the
            // seek bar is refreshed directly.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        TextView current = currentTimeView;
        if (current == null) current = currentTimeView = (TextView)findViewById(R.id.time_current);
        if (current != null) current.setText(time);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name of a ringtone type.
     *  @return String representing text.
     *
     */
    private String getRingtoneTypeName(int type) {
        final int resId;
        // Types other than the three RingtoneManager constants throw IllegalArgumentException;
        // setRingtone receives only those three from requestStoragePermission and
        // onRequestPermissionsResult.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * The text is stored before it is shown, so it survives in onSaveInstanceState even while the
     * title view is missing.
     */
    private void setStatusText(String text) {
        statusText = text;

        TextView trackTitle = trackTitleView;
        if (trackTitle == null) trackTitle = trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setText(text);
    }

    /**
     * Builds a playlist carrying the id, the stored modes and this class name, publishes it
     * through the manager's static SetCurrentPlaylist, and sends EXPAND with the four resource
     * array ids, the file name and a request to save afterwards. The refresh progress starts at
     * once; the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it. The application
     * context is used for the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320434_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = AUDIO_TAB_STRING;

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Hand the initial playlist to the playlist manager.
        Playlist initialPlaylist  = expander.build();
        Audio320434_PlaylistManager.SetCurrentPlaylist(initialPlaylist);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320434_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320434_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320434_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320434_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved by saveListState in the activity-private preferences. A pending autoplay then
     * plays track 0 when the service is stopped, or when it is paused on a different playlist, and
     * the request is cleared either way.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            //Creating our custom adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R
                    .layout.audio_list_row_audio320434);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean isCurrentService = playlist.matches(audioService.getPlaylist());
            // Reads as isStopped() || (isPaused() && !isCurrentService), because && binds tighter;
            // a service paused on this same playlist is left paused.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentService) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Nothing needs recovering when the service already holds this very list object.
                // Otherwise a service list that is not the new list returns early, and a matching
                // one has its index recovered.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is looked up in the new list first as an
                    // item and then by URI. For example, if the playing item now sits at position
                    // 4 of the new list, index 4 is selected there; a null current item leaves the
                    // index at -1 and nothing is selected.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service already held a list, including
                // the case where that list is the new list itself.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list or when index recovery finished; the early
            // return leaves a non-matching service list in place.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Opened in private mode under STATE_PREF_NAME; the shuffle and repeat getters and setters all
     * go through it.
     */
    private SharedPreferences getStatePreferences() {
        SharedPreferences state = getSharedPreferences(STATE_PREF_NAME, Context.MODE_PRIVATE);
        return state;
    }

    /**
     * Reads the stored repeat mode name and falls back to OFF's name when nothing has been stored
     * yet, so a first run starts with repeat off.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences state = getStatePreferences();
        if (state != null) mode = Playlist.RepeatMode.valueOf(state.getString(REPEAT_MODE_STATE_KEY,
                Playlist.RepeatMode.OFF.name()));
        if (mode == null)  {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else  mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads the stored shuffle mode name, with SEQUENTIAL as the default when nothing has been
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences state = getStatePreferences();
        if (state != null) mode = Playlist.ShuffleMode.valueOf(state.getString(PLAYLIST_MODE_STATE_KEY,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)  {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else  mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first completely visible row, using 0 when no row is completely visible, plus the
     * playlist's playback state name and current index when a playlist exists. Nothing is written
     * while layoutManager is null. Called from onPause and before a refresh, and
     * updatePlaylistView reads the row back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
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

    /**
     * True only when the service exists and its playlist matches the local one. Seek bar input,
     * previous and next, and all service broadcasts are gated on it.
     */
    private boolean isActivePlaylist() {

        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M apps need no special grant to write system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Determines whether this device has a telephone radio.
     *  @return {@code true} if the telephony service is unavailable or the device has a phone type, and
     * {@code false} otherwise.
     *
     *
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. When the menu is not built yet, refreshAnimating
     * stays true, and onCreateOptionsMenu calls this again once it finds the item. For example,
     * onCreate during an expansion sets the flag, and the menu creation that follows expands the
     * item and clears it.
     */
    private void startRefreshProgress() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Collapses the action view when the item exists and clears the pending flag in every case, so
     * a later menu build does not restart the animation.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again, because onStop drops the reference. With no service or a
     * foreign playlist the bar is disabled. With a prepared track it takes the duration as its
     * maximum, shows position and total time, shows -1 values as 0:00 and starts progressUpdater
     * while playing; an unprepared track shows progress 0. The change listener seeks only on user
     * drags and only on the active playlist, but it always updates the time label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null  || !isActivePlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title view is null after onStop or playTrack, so the now-playing text is
                    // refreshed on the first update after either.
                    if (trackTitleView == null) setStatusText(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    String currentDuration;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentDuration = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentDuration = "0:00";
                    }
                    setCurrentTime(currentDuration);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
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
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isActivePlaylist()) audioService.seekTo(progress);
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is published through the manager's static SetCurrentPlaylist before the SAVE
     * intent is sent, so the service saves this list; the PLAYLIST_SAVED reply is received but
     * ignores it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.action.SAVE",
                null, this, Audio320434_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Audio320434_PlaylistManager.SetCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays a track.
     *  @param position The index of the track to play.
     *
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, and
     * onContextItemSelected reads both back: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share, 12 download, 13 cancel download, 19 delete download. The download
     * entry appears only for cacheable, non-live items while the cache service is bound, and the
     * current cache state decides which of the three download entries is offered.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are only offered on devices with telephony.
            if (ringtoneAllowed && isPhone()) {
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
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.uri);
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
        return getString(R.string.Audio320434_activity_title);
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

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Asks the shared checker whether the parent screen is reachable, passing the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 0x32 is the request code used when requestWriteSettingsPermission opens the settings screen.
     * The result code is not used; canWriteSettings decides. When access is now granted and a
     * ringtone action is pending, the chain continues with the storage permission, and when it is
     * not granted the pending action is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0x32) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean enabled = true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local list to the service and sends the play action with the current index,
     * or 0 without a playlist, and player type 0. Pause and stop just send their actions. Previous
     * and next go to the service when it holds this playlist; otherwise they only move the local
     * selection and redraw the rows, without playing. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio320434.this,
                            audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio320434.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio320434.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else {
                    // isActivePlaylist guarantees audioService is non-null before its prev and
                    // next actions are used below.
                    if (id == R.id.prev) {
                    if (isActivePlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                Audio320434.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio320434.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isActivePlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio320434.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio320434.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action, both set in
     * onCreateContextMenu. For ringtone, notification and alarm, a missing write-settings grant is
     * requested first; the chain is then settings screen, onActivityResult, storage permission,
     * onRequestPermissionsResult and finally setRingtone. When an action's allowed flag is off,
     * the case breaks out and the method still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)  return super.onContextItemSelected(item);

        int itemId = item.getGroupId();
        switch (itemId) {
            case 1: {
                if (ringtoneAllowed) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: if (notificationAllowed) {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    requestStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;
            case 3: if (alarmAllowed) {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    requestStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;
            // The share text comes from getShareText, with the listening_to string and the app
            // name as the fallback when it is empty; an error toast replaces sharing when the item
            // or the playlist is missing.
            case 4: if (shareAllowed) {
                final Playlist currentPlaylist = playlist;
                Intent shareIntent = null;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        String thisStation;
                        thisStation = getShareText(audioItem);
                        if (thisStation.length() == 0) {
                            String stationType = ResourceUtils.getAppName(this, themeIndex);
                            thisStation = getString(R.string.listening_to, stationType);
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", thisStation);
                    } else Toast.makeText(Audio320434.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else Toast.makeText(Audio320434.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
            // Only remembers the item and shows progress dialog 3; onPrepareDialog starts the
            // fetch for gettingTrackItem.
            case 6: {
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Downloads with autoplay requested. The bound cache service is called directly when
            // present; otherwise a DOWNLOAD intent starts the cache service with the URI and the
            // autoplay extra.
            case 11: {
                final Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent caching = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            caching.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            caching.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(caching);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Same as the case above but with autoplay off.
            case 12: {
                final Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent caching = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            caching.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            caching.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(caching);
                        }
                    }
                }
                return true;
            }
            case 13: {
                final Playlist currentPlaylist = playlist;
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and the two cases after it act only when the row is the current track of the
            // playlist the service is playing, and otherwise fall through to the final return.
            case 16: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio320434.this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio320434.this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // On the current track of the active list, the service seeks to 0 and the cached
            // progress is reset too. For other rows only the cached progress is reset, which
            // requires the bound cache service. The rows are redrawn when either happened.
            case 18: {
                boolean seekCurrentTrack = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        seekCurrentTrack = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        seekCurrentTrack = true;
                    }

                    if (seekCurrentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            // Deletes the cached file directly through the bound service, or through a DELETE
            // intent when the cache service is not bound.
            case 19: {

                final Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent caching = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            caching.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(caching);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * After the superclass runs, the music controls are inflated, the buttons wired and the list
     * set up, and only then is the saved state read. That state decides how the playlist is
     * obtained. When the manager is idle, an expandable playlist is requested with loadPlaylist,
     * while a plain one is built from the four resource arrays and shown at once. When the manager
     * is already busy, its broadcast will deliver the list, so this method only restores flags
     * and, while expanding, shows the refresh progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320434_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id its own layout gives it instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) this.findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        // List initialization.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while unset; the share fallback passes it to ResourceUtils.getAppName.
        if (themeIndex == -1) themeIndex = ResourceUtils.getAppNameResId(this);

        // Try to restore old state.
        boolean isGetting = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            isGetting = (gettingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Shows the restored status text in the title view straight away after recreation.
            if (statusText != null) setStatusText(statusText);

            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshEnabled = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);

        }

        pendingAutoPlay = false;

        // Initialize the music playlist.
        if (!Audio320434_PlaylistManager.IsLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320434_track_types,
                    R.array.Audio320434_track_files);
            // When the track info dialog or an info fetch is being restored, the maximum age is 0,
            // forcing a fresh load; otherwise a saved list up to 24 * 60 * 60 * 1000 = 86,400,000
            // ms old is accepted.
            if (playlistExpandable) {
                refreshEnabled = true;
                // Load immediately when track info is being restored, otherwise accept a playlist up to a day old.
                loadPlaylist((showingTrackInfo || isGetting ? 0 : 24L * 60L * 60L) * 1000L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the stored modes applied, so no manager broadcast is involved for it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = AUDIO_TAB_STRING;

                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio320434_track_files,
                        R.array.Audio320434_track_titles, R.array.Audio320434_track_descriptions,
                        R.array.Audio320434_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.className = getClass().getName();
                playlist = filledExpander.build();
                updatePlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start computes expandability
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320434_track_types,
                        R.array.Audio320434_track_files);
                refreshEnabled = playlistExpandable;
            }

            if (Audio320434_PlaylistManager.IsExpanding(this)) {
                startRefreshProgress();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager
                .loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme's colours first; onToolbarSwatchReady may recolour the controls later.
        applyAccentColor(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs before
     * every show. Dialog 2 wraps the inflated track info view, and its OK button and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
                alert.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alert.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            // Removing the dialog makes the next showDialog(3) build a fresh one;
                            // this happens only when a task was running.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share item is kept as an always-shown toolbar action with the share icon when enabled,
     * and removed otherwise. The refresh item is kept and remembered only when refresh is enabled,
     * and a refresh requested before the menu existed is started here. The superclass variant
     * receives the inflater and the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item on the toolbar when enabled, otherwise remove it.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh item if the playlist is expandable.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * After the superclass's delayed ad handling, the content ad is loaded into its layout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink, cancels any running info fetch and drops the service reference; unbinding
     * and unregistering already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
    }

    /**
     * stopTrack marks the item as handled here; handled items return true, while the rest,
     * including the two shuffle items, return whatever the superclass returns. Share prefers the
     * service's now-playing text when a track is prepared, unless it is empty or equals no_track,
     * and adds the URI of a shareable current item. For example, now-playing text Song A and URI
     * a.mp3 give listening_to(Song A) plus " a.mp3". Without a prepared track the local current
     * item goes through getShareText, and an empty result falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stopTrack = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(Audio320434.this.getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (message.length() > 0) message += " ";
                            message +=  audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getShareText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    final String stationType = ResourceUtils.getAppName(this, themeIndex);
                    message = getString(R.string.listening_to, stationType);
                }

                Intent setIntent = new Intent("android.intent.action.SEND");
                setIntent.setType("text/plain");
                setIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(setIntent);
                stopTrack = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                stopTrack = true;
                break;
            }
            // The repeat items are handled only while a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stopTrack = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stopTrack = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stopTrack = true;
                }
                break;
            }
            // The visible row is saved before expanding so updatePlaylistView can scroll back to
            // it when the new list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                stopTrack = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio320434.this,
                            audioService.getClass());
                    startService(intent);
                }
                stopTrack = true;
                break;
            }
            default: {
                // If we got here, the item is not handled.  Don't do anything.
                break;
            }
        }

        if (!stopTrack) {
            if (super.onOptionsItemSelected(item)) return true;
            else return false;
        } else return true;
    }

    /**
     * Saves the visible row every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    /**
     * Dialog 2: each of artist, album, year, stream data and description shows its heading, line
     * and text only when its string is non-empty, and is hidden otherwise; an empty title shows
     * track_has_no_title. Dialog 3 starts the fetch for gettingTrackItem. A live stream whose URL
     * is refused shows empty stream info immediately, otherwise StreamMetadataTask runs. Other
     * items use StreamInfoTask unless they are assets, which are opened as asset file descriptors
     * for AssetInfoTask. With no item an error task is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));


                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out, where the saved offset can take effect.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    TrackInfoListener listener;
                    if (item.type.isLiveStream()) {
                        if (!canFetchMetadata(item.uri)) {
                            showStreamTrackInfo(item, TrackMetadata.empty());
                        } else {
                            gettingTrackItem = item;
                            listener = new Audio320434MetadataListener(this, item);
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(item.uri);
                        }
                    } else {
                        gettingTrackItem = item;
                        listener = new Audio320434TrackInfoListener(this, item);
                        if (!item.isAsset()) {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;
                            try {
                                String trackUri = item.uri;
                                String fullPath;
                                String audioDir = playlist != null ? playlist.folder : null;
                                // A folder of audio and a URI of track1.mp3 give the asset path
                                // audio/track1.mp3; a null or empty folder uses the URI alone.
                                if (audioDir != null && !"".equals(audioDir)) {
                                    fullPath = (audioDir + "/" + trackUri);
                                } else {
                                    fullPath = trackUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio320434ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Audio320434TrackInfoErrorTask(this));
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored modes. Repeat starts from the off entry and
     * switches to single or all for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Set the correct shuffle mode in the menu.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching ringtone type for the stored row when the first result is
     * granted; a denial does nothing. Other codes go to the superclass. The pending values are
     * reset after every result, including codes this activity did not request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. After the ad refresh, an EXPANDED manager status
     * triggers a new expansion, and a SAVED status reloads the file with a one-day maximum age of
     * 86,400,000 ms; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus ps = Audio320434_PlaylistManager.GetStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 3600L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * gettingTrackItem is written only when non-null, so after restore its presence alone shows
     * that a fetch was running. The scroll offset is read from the live view only while dialog 2
     * is showing; the remaining strings and flags are always written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =  trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshEnabled);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to AudioService with the START action unless a binding exists or is under way, and
     * binds the cache service. It then registers the three receivers for player, ringtone and
     * playlist manager broadcasts, each only while its field is null. Finally the seek bar is
     * refreshed, which finds the bar again because onStop dropped it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
                    Audio320434.this, AudioService.class);
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag holds the return value of bindService, so it is true as soon as the bind is
            // accepted, before cacheConnection reports the connection.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Then the
     * cache sync is cancelled, both services are unbound, every registered receiver is
     * unregistered, and cached views and the refresh animation are dropped. A pending playback
     * bind counts too, because bindService was already called for it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio320434_PlaylistManager.IsSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // These views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }
    /**
     * Applies the toolbar swatch color to the music controls and updates the accent color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 leaves the controls' background as it is; the accent is applied either
        // way, and applyAccentColor treats an accent of -1 as a request for the theme's primary
        // colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyAccentColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the content layout; the controls and list that onCreate looks up come
     * from it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this activity's playlist.
     * STATE_CHANGED switches the buttons, the blink and the seek bar by playback state and then
     * redraws the rows. POSITION_CHANGED moves the seek bar and the time label.
     * NOW_PLAYING_TEXT_CHANGED updates the status text. ERROR shows the error message as status
     * text. TRACK_CHANGED is received but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isActivePlaylist()) return;
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf throws for any other value, null included.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets progress to 0:00 so the
                    // new track does not show the old position.
                    case Preparing: {
                        if (audioService != null) setStatusText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    }
                    case Stopped: {
                        SeekBar bar = seekBar;
                        if (bar == null) bar = seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (bar != null) {
                            bar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The no_track message is left in place; any other status text is cleared
                        // when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }

                        break;
                    }
                    case Playing: {
                        // updateSeekBar restarts the progress updater, which had ended while
                        // playback was not running.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused.
                        if (blinkTimer != null) blinkTimer.start();

                        break;
                    }
                }
                // Update any children views, such as the track row view.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION",
                            0);
                    bar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped and the
                // current status is something other than no_track, the new text is replaced by an
                // empty string, so a stopped player shows a blank title instead of the last track
                // name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setStatusText(nowPlayingText);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null) setStatusText(errorMessage);
            }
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
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's current playlist with the
     * stored modes, reconcile it with the service and redraw the list and indicators. Only the
     * loaded case then saves the list, refreshes the seek bar and restarts the blink for a paused
     * service, while the expanded case stops the refresh progress. PLAYLIST_NOT_LOADED falls back
     * to expansion, and an ERROR carrying ERROR_EXPANDING only stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or its list matches the old local one. After syncing, such a service is
                // given the new list.
                boolean autoplaying = false;

                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist))) {
                    autoplaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the playlist manager's playlist, but copy over all user preferences.
                Playlist loadedPlaylist = Audio320434_PlaylistManager.GetCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load writes the list back together with the modes just
                    // applied to it.
                    savePlaylist();

                    if (autoplaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isActivePlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoplaying = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist))) {
                    autoplaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the playlist manager's playlist, but copy over all user preferences.
                Playlist loadedPlaylist = Audio320434_PlaylistManager.GetCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoplaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatusString = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant for
                    // valueOf to accept it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the cache state of the playlist's tracks with the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        // Keep a reference to the activity so we update the correct object.
        Audio320434 activity;

        /**
         * Runs on a worker thread and reads the activity's playlist, cache service and player at
         * the start. For each track that has a cache entry, a saved flag whose file has vanished
         * is cleared while caching is available, a queued entry starts downloading when downloads
         * are allowed, and a PLAYING or STREAMING entry that is no longer the current track
         * becomes STOPPED. The current track of the active list is then marked STREAMING, PLAYING
         * or PAUSED. Without a player only the missing-file check runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean contentsChanged = false;
            if (playlist != null && cache != null) {
                String trackUri;
                boolean cacheEnabled = NetworkUtils.isCacheAvailable();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    boolean autoplaying = playlist.matches(player.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // playing item; trackPlaying is only used together with autoplaying, so it has
                    // no effect in that case.
                    AudioItem playingAudioItem = (autoplaying ? player.getCurrentItem() :
                            AudioItem.empty());

                    int trackCount = playlist.size();
                    // isCancelled is checked for every track, so the cancel in onStop stops the
                    // loop before the next track.
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); ++trackNum) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem == null) continue;

                        trackUri = audioItem.uri;
                        boolean trackPlaying = audioItem.matches(playingAudioItem);

                        // Check all tracks.
                        if (cache.containsItem(trackUri)) {
                            CacheItem cachedItem = cache.getItem(trackUri);
                            if (cachedItem.saved) {
                                // Clear the downloaded flag when the cached file is missing.
                                boolean cacheFound = cache != null &&
                                        trackUri != null && trackUri.length() > 0 &&
                                        new File(cache.getPath(trackUri)).exists();

                                // While caching is not allowed, the flag is left as it is.
                                if (cacheEnabled && !cacheFound) {
                                    cache.setSaved(trackUri, false);
                                    contentsChanged = true;
                                }
                            }

                            CacheItem.CacheState downloadType = cachedItem.state;
                            if (downloadEnabled && downloadType == CacheItem.CacheState.QUEUED) {
                                // Start downloading queued items.
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    cache.download(audioItem.uri, false, false);
                                }
                            } else if (downloadType == CacheItem.CacheState.PLAYING ||
                                    downloadType == CacheItem.CacheState.STREAMING) {
                                // Tracks that are no longer playing are marked as stopped.
                                if (!autoplaying || !trackPlaying) {
                                    cache.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    contentsChanged = true;
                                }
                            }
                        }

                        // For example, if track 3 is the service's current item and the player is
                        // streaming it, its entry becomes STREAMING, while any other entry still
                        // marked PLAYING was switched to STOPPED above.
                        if (autoplaying && trackPlaying) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                contentsChanged = true;
                            } else if (player.isPaused()) {
                                cache.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                contentsChanged = true;
                            }
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); ++trackNum) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem == null) continue;

                        trackUri = audioItem.uri;

                        // Check all tracks.
                        if (cache.containsItem(trackUri)) {
                            CacheItem cachedItem = cache.getItem(trackUri);
                            if (cachedItem.saved) {
                                // Clear the downloaded flag when the cached file is missing.
                                boolean cacheFound = cache != null &&
                                        trackUri != null && trackUri.length() > 0 &&
                                        new File(cache.getPath(trackUri)).exists();

                                if (cacheEnabled && !cacheFound) {
                                    cache.setSaved(trackUri, false);
                                    contentsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is true whenever any cache entry was changed and tells onPostExecute
            // whether the rows need redrawing.
            return new Boolean(contentsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
