/*
 * Drives a playlist screen. It builds or loads the track list, shows it in a RecyclerView, and
 * mirrors AudioService playback in the seek bar, time texts, play and pause buttons and shuffle
 * and repeat indicators. onStart binds the player and cache services and registers three
 * receivers; onStop saves an expandable playlist and then undoes all of that. Expandable playlists
 * go through Audio320377_PlaylistManager: the activity asks it to load or expand, and
 * PlaylistManagerReceiver adopts the result. Each row's context menu offers track info through
 * dialogs 3 and 2, sound settings after permission steps, sharing and cache actions, keyed by
 * group id.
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
 * Playlist screen with player controls bound to AudioService. The playlist is built from resource
 * arrays, or loaded and expanded by Audio320377_PlaylistManager and delivered back by broadcast.
 */
public class Audio320377 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstLaunch = true;

    /**
     * One checker is shared by every instance of this activity. isParentReachable passes it the
     * activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the last toolbar swatch. onToolbarSwatchReady paints the
     * music_controls layout with it, and it is not kept in the saved state.
     */
    private int toolbarColor;

    /**
     * Holds the text last passed to setTrackTitle even when no title view exists, so
     * onSaveInstanceState can keep it and the Stopped handler can compare it with no_track.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy, so after a
     * disconnect it still points at the old service. Most methods test it for null because it
     * stays unset until the first bind completes.
     */
    private AudioService audioService;

    /**
     * Non-null only between onStart and onStop. The null test in onStart keeps one receiver from
     * being registered twice, and onStop needs this same object to unregister it.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart, so it is true as soon as the bind is
     * accepted, before cacheConnection has delivered cacheService. Code that needs the service
     * checks cacheService as well.
     */
    private boolean cacheServiceBound;

    /**
     * Delivered by cacheConnection. Like audioService, it stays set after a disconnect.
     */
    private AudioCacheService cacheService;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts, and unregistered in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered only between onStart and onStop, so a manager result that arrives while the
     * activity is stopped is not seen by it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A new task starts on every cache connection and is cancelled in onStop. Only the last one is
     * held here.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills its rows and onSaveInstanceState
     * reads its scroll offset, so both skip that work until dialog 2 has first been created.
     */
    private View trackInfoView;

    // Track info popup state
    int trackInfoScrollY;
    /**
     * These six strings hold what dialog 2 shows. Each producer fills them before calling
     * showDialog(2), because onPrepareDialog reads them at that moment. They also survive
     * recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog(3). It is cleared when a result arrives, when dialog 3 is cancelled, when an
     * asset cannot be opened, and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or onDestroy can call cancel(true) on
     * it. showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask infoLoadTask;
    /**
     * volatile, so a value written on one thread is seen on others. It is saved and restored under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Am I expandable?
    private boolean playlistExpandable;

    /**
     * While true, the next service connection or showPlaylist plays track 0 and then clears it.
     * onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    /**
     * Set in onCreate and used without null checks by playTrackAt, onClick and the receivers, so
     * they must not run before onCreate.
     */
    protected RecyclerView recyclerView;
    /**
     * Also read by saveListState and showPlaylist to store and restore the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true only
     * for expandable playlists and is kept across recreation.
     */
    private boolean needRefreshAction;

    // Does dialog #2 display track info?
    boolean showingTrackInfo;

    // Current playlist
    private Playlist playlist;

    private TrackInfoTask trackInfoLoader;

    // Player control references
    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached. onStop nulls trackTitleView and seekBar, and
     * playTrackAt nulls trackTitleView, so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills in the default station.
     */
    int stationId = -1;

    // Pending permission request state
    private int pendingPermissionRequest = -1;
    /**
     * -1 means no request is pending. Set together with pendingPermissionRequest and cleared
     * together with it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF (223 of 255, about 87 % opaque). It is used until
     * applyControlColors sets the themed colours.
     */
    private int accentColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only on connection, while bindingRequested turns true as soon as a
     * bind is issued. onStop unbinds if either is set, so a bind that has not connected yet is
     * still released.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * These four flags gate both the context-menu entries and the matching cases in
     * onContextItemSelected, so an action that was not offered is also refused if chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    // Current rotation
    private int displayRotation = -1;

    /**
     * Player binding callbacks. A connection reconciles the service's playlist with this
     * activity's list and refreshes the controls. A disconnection only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
            // binder throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist checks below, so
            // isPlayingThisPlaylist still compares against the service's playlist as it was when
            // the connection was made.
            updateSeekBar();
            isLoggingEnabled();

            // A service that is already paused makes the time view blink as soon as the connection
            // is made.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A non-empty service playlist is adopted when it matches this one and left alone when
            // it does not. Only an empty or missing one is replaced with the activity's list.
            if (playlist != null && audioService != null) {

                // Read once here. The comparison below uses matches, not object identity.
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Take over the service's playlist if it is the same one
                    if (playlist.matches(servicePlaylist)) {
                        // After adoption, both sides share one Playlist object, so its current
                        // index and modes are read from one place.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        // The adapter is moved to the service's list object, so its rows read the
                        // same current index that the service advances.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {

                    // Assign the activity's playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }

                isAutoPlayEnabled();

                // playTrackAt hands this activity's playlist to the service, so a pending refresh
                // takes over even a service that was left on another playlist above.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Update the shuffle and repeat icons
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService is left as it was and only the flag changes, so code that tests
            // audioService for null still sees the old reference.
            serviceBound = false;
        }
    };

    /**
     * Cache binding callbacks. A connection queues this activity's cache index file and starts a
     * sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Uses the same binder convention as the player: a ServiceBinder whose serviceRef
            // holds the AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Each activity keeps its cache index in its own file.
            cacheService.queueFile("Audio320377_cache.dat");
            // A fresh task is needed on every connection, because an AsyncTask can be executed
            // only once. The task reads cacheService, which was set just above.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320377.this;
            cacheSyncTask.execute();
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache service reference itself is kept; only the flag and trackInfoLoader are
            // cleared.
            cacheServiceBound = false;
            trackInfoLoader = null;
            isAutoPlayEnabled();
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so the time view alternates
            // between shown and hidden. stopBlinking forces it visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Posted on the seek bar's queue, so it runs on the UI thread. updateSeekBar starts it, and it
     * ends on its own once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The position is in the same unit as the bar's max, which updateSeekBar sets
                    // from getDuration.
                    final int position = audioService.getPosition();

                    // -1 means the service has no position, and the time then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));

                    } else {
                        // ProgressBar clamps values below its minimum, so -1 moves the bar to its
                        // start.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself once a second only while playing, so pausing or stopping ends
                    // the loop without removing the callback.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Returns a description for a track.
     * @param track the track to describe
     * @return a description for the track
     */
    private String describeTrack(AudioItem track) {
        // The text always goes through the listening_to format, even when desc stays empty because
        // the track is null or has neither a title nor a URI.
        String desc = "";

        if (track != null) {
            String title = track.title;

            // A title is needed for the artist, album and year suffix. A null or empty title falls
            // through to the URI branch.
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: artist "A", album "B", year "1999" give "Title (A, B, 1999)". Album
                // and year only give "Title (B, 1999)". None of the three leaves the title as it
                // is.
                if (hasArtist || hasAlbum || hasYear) {
                    // The parts are joined with ", " in the fixed order artist, album, year, and a
                    // missing part leaves no empty separator behind.
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;

                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear)
                            title += ", " + year;

                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // When the item allows sharing its URI, the URI follows the text after one space.
                desc = track.isShareable() ? (title.length() > 0 ? title + " " : title) + track.uri : title;

            } else if (track.uri != null && track.uri.length() > 0) {
                // The URI stands in only when there is no title, and then whether or not the item
                // is shareable.
                desc = track.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Requests storage permission for saving a ringtone.
     * @param requestCode the request code
     * @param trackIndex the index of the track to save
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {

        // The request code and track index are kept in fields because onRequestPermissionsResult
        // and onActivityResult receive only the request code, and they read the index back from
        // pendingTrackIndex. Codes 1, 2 and 3 mean ringtone, notification and alarm. They must
        // match the context-menu group ids and the switches here and in
        // onRequestPermissionsResult. Every path that ends the request resets both fields to -1.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // If there is no permission, ask for it

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // The user has previously refused permission. Explain why we need it.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // The rationale dialog has three exits. OK asks the system. Cancel or any other
                // button drops the pending request. Dismissing the dialog drops it through the
                // cancel listener.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field is passed rather than requestCode. Both hold
                                // the same value at this point, and the answer arrives in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio320377.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The user has never been asked before. Request it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            // The answer arrives in onRequestPermissionsResult with this requestCode, and the
            // pending fields stay set until then.
            return;
        }

        // The permission has already been granted. Save the ringtone.

        switch (requestCode) {
            // Codes 1, 2 and 3 map to the RingtoneManager types. Any other code sets nothing but
            // still clears the pending fields below.
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared here only on the already-granted path. The dialog and system-prompt paths clear
        // the fields in their own callbacks.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts an intent to load the playlist file.
     * @param maxAgeMillis the maximum age of the saved playlist
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // Uses the same file name that savePlaylist and expandPlaylist pass, so a load reads back
        // what they saved.
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.action.LOAD",
                null, this, Audio320377_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320377_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The outcome arrives as a PlaylistManager broadcast. PlaylistManagerReceiver handles it
        // only while registered, between onStart and onStop.
        startService(intent);
    }

    /**
     * Fills the track info fields from a track and its stream metadata.
     */
    private void fillTrackInfo(AudioItem track, TrackMetadata metadata) {
        // This is the stream path. Artist, album and year are always blanked, and the stream's
        // status lines go to trackInfoShoutcast instead.
        String text;

        // empty() is compared by reference, so only the very object it returns counts as no
        // metadata. Any other object, even a blank one, fills the status lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String lineEnd = System.getProperty("line.separator");

            // With a song title, the dialog title is the track title, two line breaks and the song
            // title: for example "Radio", an empty line, then "Song". Without one, it is the track
            // title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? track.title + lineEnd + lineEnd + metadata.getSongTitle() : track.title;

            // Five lines joined by the system line separator: online or offline, current and
            // unique listeners, peak, maximum, and bitrate.
            text = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineEnd +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineEnd +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineEnd +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));

        } else {
            trackInfoTitle = track.title;
            text = "";
        }

        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the track itself, never from the metadata.
        trackInfoDescription = track.description;
    }

    /**
     * Displays a pop-up dialog with metadata for the requested track.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        // May run on the metadata task's thread, so the dialog work is posted to mainHandler.
        // Clearing pendingTrackItem first stops onSaveInstanceState from saving a fetch that has
        // already finished.
        infoLoadTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) is shown.
                    removeDialog(3);
                    fillTrackInfo(track, metadata);
                    // The scroll offset is reset so the new info starts at the top rather than
                    // where the previous dialog was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(track.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle icon.
     * @param shuffleMode the current shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        // SEQUENTIAL restores the plain icon with the muted indicatorColor, while SHUFFLE keeps
        // the icon and tints it with accentColor. A null mode throws NullPointerException at the
        // switch.
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                // SHUFFLE keeps the current drawable and changes only the tint.
                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode for the service and client and displays a message.
     * @param shuffleMode the playlist shuffle mode
     * @param message the message to display
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle() runs on every switch to SHUFFLE, including when the list was already
                // shuffled.
                playlist.shuffle();
            }
        }

        // If a service is available, change its playlist as well

        Playlist servicePlaylist;

        // The service's list is read fresh here; it may be this activity's own object after
        // adoption in onServiceConnected.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // If the service holds the activity's own list, it was already shuffled above. The
            // hasSameOrder check keeps that list from being shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name and read back with valueOf in getShuffleModeSetting. The key
                // and the constant names must stay in step. commit() writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat icon.
     * @param repeatMode the audio repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain icon in indicatorColor. ONE_TRACK swaps to the repeat-one icon and
        // ALL_TRACKS keeps the plain one; both end with an accentColor tint.
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat mode for the service and client and displays a message.
     * @param repeatMode the repeat mode
     * @param message the message to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service gets the mode through its setter and the activity's list through its field.
        // Both are changed even when they hold different playlists.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name and read back with valueOf in getRepeatModeSetting, so the
                // key and the names must stay in step.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a permission explanation dialog box.
     * @param message the message
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons. Callers tell them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the play and pause button visibility for the current track.
     * @param playing true if the player is playing
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Pause shows only while playing from this playlist; otherwise play shows, even if the
        // service plays another list. Exactly one of the two buttons is visible.
        boolean loadedOrPlaying = playing && isPlayingThisPlaylist();

        // Looked up on first use; onCreate normally fills both fields before this runs.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (loadedOrPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (loadedOrPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    /**
     * Checks the file on disk, so this does I/O; CacheSyncTask calls it from its background
     * thread. It returns false when no cache service is bound or the URI is null or empty.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A null URI is never new. A URI equal to lastBadHtml counts as already seen, and
     * onPrepareDialog then opens the dialog without fetching stream metadata.
     */
    private boolean isNewMetadata(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Asks the user to allow this app to modify system settings.
     * @param requestCode the request code
     * @param trackIndex the index of the track to save
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Unlike the storage step, this always shows the explanation first. Only OK keeps the
        // pending fields for onActivityResult; every other exit clears them.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The literal action is Settings.ACTION_MANAGE_WRITE_SETTINGS.
                        // WRITE_SETTINGS is granted on that system screen, not through a runtime
                        // prompt.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens this app's entry on the write-settings screen and
                        // must equal the application id. The result comes back to onActivityResult
                        // with code 50.
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Replaces the service's playlist with a newly loaded one while keeping the service on the
        // track it is playing. Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the service holds no playlist, the new list is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already holds the new list object itself, the index search
                // is skipped and only the playback state is copied. A service on an unrelated
                // playlist is left untouched, because the early return skips setPlaylist.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is used only while it still points at the item
                    // the service reports as current. Otherwise the current item is looked up in
                    // the new list, first as an item and then by its URI.
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: index 3 of the service list holds track X, but the service now
                    // plays Y. Y is then searched in the new list, first as an item and then by
                    // URI. If it is found at 5, the new list's current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 after every hand-over, as in the other places that set the
            // service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the one on screen instead
            // of queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Applies the control colors derived from the toolbar theme.
     * @param color the control color, or -1 to take it from the theme
     */
    private void applyControlColors(int color) {
        // -1 is also the int value of opaque white (0xFFFFFFFF), so a caller cannot ask for pure
        // white: -1 always means "take the primary text colour of the toolbar theme". When there
        // is no toolbar_theme (id 0), accentColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Shuffle and repeat indicators use the theme's secondary text colour derived from the
        // accent. They fall back to the accent itself when there is no toolbar theme.
        indicatorColor = accentColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        // Play, pause, previous, next, the title and both time texts take accentColor. Shuffle and
        // repeat take indicatorColor until their update methods tint them again by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound.
     * @param index the track index
     * @param ringtoneType the RingtoneManager type
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist loaded, index valid, track
        // not live, and telephony present for ringtones. Each failure shows a long toast and
        // returns. The sound itself is set by SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The toast names the target through getRingtoneTypeName, which throws for
                        // any type other than the three it knows.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on any device.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        // Same lazy lookup and caching as the other player views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Starts playing the track at the given index of this playlist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already be set up by onCreate, since it is dereferenced without a
        // check. The playlist index moves even when nothing can be played, for example while no
        // service is bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // A row must exist at index in the adapter and a service must be present. The adapter's
        // getItem is asked, not the playlist.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-play is switched off for every track started here, whatever isAutoPlayEnabled
            // says.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track is named by its index in the playlist handed over just above, so these two
            // steps must stay in this order.
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached title view makes updateSeekBar load the now-playing text again,
            // because it sets the title only while trackTitleView is null.
            trackTitleView = null;

            // The play intent doubles as the bind intent. bindingRequested stops onStart from
            // issuing a second bind while this one is pending.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // When already bound, the controls refresh now instead of waiting for
            // onServiceConnected.
            updateSeekBar();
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

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when no title view exists, so it can be saved and shown again
        // after recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The playlist template is handed over through a static setter before the service starts.
        // The manager fills it from the four resource arrays, saves it and answers with
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320377_PlaylistManager.class);

        // The template carries the same id, source, modes and class name as the list onCreate
        // builds from resources, but no tracks; the manager fills those in.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the resource-built playlist in onCreate.
        builder.playlistId = "Audio320377/playlist_800052_703316_320377";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.className = getClass().getName();
        Audio320377_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320377_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320377_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320377_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320377_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320377_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped again by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * Shows the playlist in the list and restores the list position.
     */
    private void showPlaylist() {
        // Nothing happens before onCreate has set recyclerView, not even the pending refresh.
        if (recyclerView == null) {
            return;
        }

        // The activity fills three constructor arguments: it is a Context and it implements both
        // adapter listener interfaces.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only give it the new list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320377));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list position lives in the activity's own preferences, written by saveListState.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Defaults to 0 when nothing has been saved, so a first start shows the top of the
            // list.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean matches = playlist.matches(audioService.getPlaylist());

            // && binds tighter than ||. Playback restarts at track 0 when the service is stopped,
            // or when it is paused on a different playlist. A service paused on this same playlist
            // is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !matches) {
                playTrackAt(0);
            }

            pendingRefresh = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Holds PLAYLIST_MODE and REPEAT_MODE, apart from the list position kept in
        // getPreferences.
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;

        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // constant, so renaming RepeatMode constants breaks existing preferences. A missing
            // key gives OFF. The fallbacks below run only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        // The fallbacks run in this order: this activity's playlist, then the service, then OFF. A
        // playlist whose repeatMode is null returns null.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;

        if (preferences != null) {
            // As with REPEAT_MODE, an unknown stored name makes valueOf throw, and a missing key
            // gives SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            // Same fallback order as for repeat: playlist, then service, then SEQUENTIAL.
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void saveListState() {
        // -1 (no fully visible row) is stored as 0. Values go to the activity's own preferences,
        // not the audio preferences file; showPlaylist reads listIndex back.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // The playback state is stored by name and the current index as an int,
                        // under playerState and currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // matches is called on the activity's list with the service's list, which may be null when
        // the service holds none.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Forced visible because the blinker may stop in the middle of a cycle with the time
            // hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Below Build.VERSION_CODES.M there is no separate grant, so writing settings is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite reports this app's switch on the modify-system-settings screen.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a
        // device without it.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu does not exist yet, the start is remembered and onCreateOptionsMenu repeats it.
     * The flag is also kept in the saved state across recreation.
     */
    private void startRefreshProgress() {
        boolean startLater;

        if (refreshMenuItem != null) {
            // With the menu ready, the action view expands now and nothing is deferred.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            // The menu isn't ready yet
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    private void resetProgress() {
        // resetProgress zeroes the bar and the time text; the Stopped handler uses it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // The time text is reset even when no seek bar is found.
        setCurrentTimeText("0:00");
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and time views from the audio service.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field. The bar is enabled only while
        // the service plays this playlist. Its range is the track duration, in the same unit as
        // the positions passed to formatTime.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Example: a getDuration of 180000 gives a range of 0 to 180000, and a
                    // position of 90000 then puts the thumb midway and shows that position's
                    // formatted time.
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only while no title view is cached. playTrackAt and
                    // onStop null the field to force a fresh fetch.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // A getDuration of -1 shows 0:00 as the total, matching how a position of -1
                    // is handled.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the progress updater only while playing; from then on it reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist. The time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                // updatePlayPauseButtons checks isPlayingThisPlaylist again before it shows pause.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Disabled while there is no service or the service plays another playlist, so a drag
            // cannot seek. The listener set earlier stays attached.
            seekBar.setEnabled(false);
        }
    }

    private void savePlaylist() {
        // Same file name that loadPlaylistFile reads.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.action.SAVE",
                null, this, Audio320377_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320377_playlist.json");
        // The manager reads the list from this static setter, so it must be set before
        // startService.
        Audio320377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        // The icons follow the saved settings rather than the playlist or service fields.
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 (NO_POSITION) for a row without an adapter position; such clicks
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id and an action-specific group id, which
        // onContextItemSelected decodes. The ringtone entry also needs telephony, matching the
        // check in setRingtoneFromItem.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info and is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && cacheService != null) {
                // The cache item is used without a null check, so a cacheable, non-live track is
                // expected to have an entry in the cache service.
                CacheItem cacheItem = cacheService.getItem(item.uri);
                // A download in progress offers cancel (13), a saved file offers delete (19), and
                // anything else offers download (12).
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
        return getString(R.string.Audio320377_activity_title);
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
        // The parent activity class names come from a string-array resource.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the system write-settings screen opened by
        // requestWriteSettingsPermission. The outcome is decided by canWriteSettings() rather than
        // resultCode. When writing is allowed, the saved code and index go on to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // super is called for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play sends this playlist's current index, or 0 without a playlist. Prev and next go
            // through the service only while it plays this playlist; otherwise they just move this
            // playlist's index and redraw the rows.
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service, replacing
                    // whatever it was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value onStart puts on its START intent.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop act on whatever the service is playing, even another
                    // playlist; prev and next do not.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                // Reached only when the service is not on this playlist and there is no playlist
                // here either.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (id == R.id.indicator_shuffle) {
                // Each tap switches between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The saved setting, not the playlist field, decides which way the toggle
                    // goes.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();

                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action, as set up in
        // onCreateItemContextMenu. Groups 1–3 are ringtone, notification and alarm; 4 is share; 6
        // is track info; 11–19 are cache and player actions. A -1 id or an unknown group goes to
        // super.
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                // Only the share case builds this intent; every other case starts its own intents.
                Intent intent = null;
                // Records whether case 18 cleared any saved position, which decides whether the
                // rows are redrawn.
                boolean updated = false;

                // A plain break inside the inner switch reaches the analytics calls and returns
                // true. break outer skips them and returns true after the switch.
                outer:
                switch (groupId) {
                    // With WRITE_SETTINGS already allowed, only storage permission is asked.
                    // Otherwise the settings screen comes first, and onActivityResult continues
                    // with the storage step.
                    case 1:
                        // Example: choosing the ringtone entry for row 5 while canWriteSettings()
                        // is false calls requestWriteSettingsPermission(1, 5), which stores 1 and
                        // 5 and shows the explanation. OK opens the settings screen with code 50.
                        // On return, onActivityResult finds writing allowed and calls
                        // requestStoragePermission(1, 5), which in the end reaches
                        // setRingtoneFromItem(5, TYPE_RINGTONE).
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }

                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        // A disabled entry breaks out of the outer switch and still returns true,
                        // without the analytics calls.
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }

                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }

                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            int errorResId;

                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);

                                if (track != null) {
                                    String description = describeTrack(track);
                                    // Falls back to the station name from stationId only when
                                    // describeTrack returns empty text.
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, ResourceUtils.getAppName(this, stationId))
                                            : description;

                                    // The literal strings are Intent.ACTION_SEND and
                                    // Intent.EXTRA_TEXT. With type text/plain, any app that
                                    // accepts shared text can receive it.
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    errorResId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorResId = R.string.error_no_playlist;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        // Reached when sharing is off, or after a toast has reported a missing
                        // playlist or item; true is still returned.
                        break;

                    default: {
                        Intent cacheIntent;
                        Intent playerIntent;

                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);

                                    // Only cacheable, non-live tracks are downloaded. Without a
                                    // bound cache service, the request goes out as a DOWNLOAD
                                    // intent instead. Group 11 asks for autoplay and group 12 does
                                    // not.
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(track.uri, false, true);
                                            // This break leaves only the inner switch, so the
                                            // analytics calls run. The path for an unsuitable
                                            // track uses break outer and skips them.
                                            break;
                                        }

                                        Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                        break;
                                    }
                                }
                                break outer;

                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);

                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        // Unlike group 11, both paths here return at once and skip
                                        // the analytics calls.
                                        if (cacheService != null) {
                                            cacheService.download(track.uri, false, false);
                                            return true;
                                        }

                                        cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break outer;

                            case 13:
                                // Cancelling needs a bound cache service; there is no intent
                                // fallback as there is for download and delete.
                                if (playlist != null && cacheService != null) {
                                    AudioItem track = playlist.getItem(itemId);

                                    if (track != null) {
                                        cacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break outer;

                            case 14:
                            case 15:
                                // Groups 14 and 15 both start playback of the chosen track.
                                playTrackAt(itemId);
                                break;

                            case 16:
                                // Pause (16) and stop (17) act only when the chosen track is the
                                // current one of this playlist in the service.
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    // startIndex and auto-play are reset before each pause, stop
                                    // or seek started from this menu.
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(playerIntent);
                                    return true;
                                }
                                break outer;

                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(playerIntent);
                                    return true;
                                }
                                break outer;

                            case 18:
                                // Seeking to 0 also clears the resume position saved in the cache
                                // service. For a track that is not playing, only the saved
                                // position is cleared.
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);

                                        if (cacheService != null) {
                                            // getUri(itemId) is this track's URI, so its stored
                                            // progress becomes 0.
                                            cacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        updated = true;

                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(itemId), 0);
                                        updated = true;
                                    }

                                    // true is returned only after a redraw. Without an adapter,
                                    // the case ends through break outer.
                                    if (updated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;

                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);

                                    if (track != null) {
                                        if (cacheService != null) {
                                            // With the service bound, the file is deleted
                                            // directly. Otherwise a DELETE intent starts the
                                            // service to do it.
                                            cacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }

                                        cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break outer;

                            default:
                                // Unknown groups go to super before any analytics call.
                                return super.onContextItemSelected(item);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

            } else if (playlist != null) {
                // Track info
                AudioItem track = playlist.getItem(itemId);

                // Dialog 3 reads pendingTrackItem in onPrepareDialog and starts the metadata fetch
                // from there.
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }

            // Every handled group returns true here, even when its action was refused or group 6
            // found no playlist.
            return true;
        }

        // An id of -1 is not a row position, so such items go to super.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320377_activity_title);

        // The stub is inflated first because the player buttons looked up below live in its
        // layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id from its own layout instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);

            // A stub that inflates to nothing is hidden instead of leaving a blank area.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // The activity is the click listener for all six controls, and onClick tells them
            // apart by view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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

        // Used without a null check, so the content layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the list's own size, so RecyclerView can skip relayout of the list
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            // The app-name resource id, used by the share paths when no track text is available.
            stationId = ResourceUtils.getAppNameResId(this);
        }

        boolean trackInfoActive;

        // A pending fetch saved under GettingTrackInfo counts as active track info even if the
        // dialog was not showing yet. This selects the 0 maximum age below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            // The dialog strings are restored even when no dialog was open, so the last values
            // survive recreation.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // A restored title is shown at once, before the service reconnects and sends its
                // own.
                setTrackTitle(statusText);
            }

            // These flags are restored before the branch below, which keeps the restored
            // playlistExpandable when the manager is busy.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Always false after onCreate, even after recreation.
        pendingRefresh = false;

        // When the playlist manager is idle, the playlist comes from one of two places. Expandable
        // tracks use the saved JSON file, whose result arrives later through
        // PlaylistManagerReceiver; other tracks are built directly from the four resource arrays.
        // When the manager is active, its result will still arrive by broadcast, so only the flags
        // are set here.
        if (!Audio320377_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides from the track types and files which of the two
            // sources is used.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320377_track_types,
                    R.array.Audio320377_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms = 24 × 60 × 60 × 1000, a one-day maximum age for the saved playlist
                // file. While a track info dialog is showing or its metadata is still being
                // fetched, 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist uses, so both sources produce their lists under
                // one id.
                builder.playlistId = "Audio320377/playlist_800052_703316_320377";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio320377_track_files,
                        R.array.Audio320377_track_titles,
                        R.array.Audio320377_track_descriptions,
                        R.array.Audio320377_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.className = getClass().getName();

                // Built synchronously, so the list appears now without waiting for any broadcast.
                playlist = resourceBuilder.build();
                showPlaylist();
            }
        } else {
            // After recreation these flags were restored from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320377_track_types, R.array.Audio320377_track_files);
            }

            if (Audio320377_PlaylistManager.isExpanding(this)) {
                // An expand that is already running shows the refresh progress. If the menu is not
                // ready yet, the start is deferred through startProgressWhenReady.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is taken from the default display.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the colour from the toolbar theme, and onToolbarSwatchReady may replace it
        // later.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info. Dialog 3 is the progress dialog shown while metadata is
        // fetched. Both dismissal paths of dialog 2 clear showingTrackInfo, so onPrepareDialog and
        // onSaveInstanceState treat it as closed.
        switch (id) {
            case 2:
                // Managed dialogs are created once per id and kept until removeDialog, so this
                // view persists between showings and onPrepareDialog refills it each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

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
                        })
                        .create();

            case 3: {
                // showTrackInfo and this dialog's cancel listener remove dialog 3 rather than just
                // dismissing it, so the next showDialog(3) creates it anew.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling dialog 3 cancels the running fetch and clears the pending
                        // item. removeDialog makes the next showDialog(3) build a fresh dialog.
                        if (infoLoadTask != null) {
                            // Only a running fetch is cancelled. When infoLoadTask is already
                            // null, the dialog is just dismissed and pendingTrackItem stays set.
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without shareMenuVisible, the share item is removed entirely.
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only when needRefreshAction is set. Its item is kept for start
        // and stopRefreshProgress, and a start requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the running metadata fetch and drops the pending item and the service reference.
        super.onDestroy();
        blinker.stop();

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always reports that there is no current track, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so showPlaylist can restore it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they fall through to super.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String text = "";

                // A prepared service supplies the text: its now-playing text and, if the current
                // item is shareable, that item's URI. Otherwise the activity's current track is
                // described.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared. Without any text, the station name
                    // is used.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        // Example: text "T" and URI "U" give "T U". With no usable now-playing
                        // text, the URI stands alone.
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the activity's list has a current index.
                    text = describeTrack(playlist.getCurrentItem());
                }

                // The station name is used only when both sources gave empty text.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ResourceUtils.getAppName(this, stationId))
                        : text;

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle items change the mode but still report false, so super sees them
                // too.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Stop counts as handled even when there is no service.
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, because the process may
        // be killed afterwards.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // A null or empty field hides its heading, divider and text, so the dialog shows only
            // rows with content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title falls back to track_has_no_title. Unlike the other rows, the
                    // title row is never hidden.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the dialog has laid out its text.
                        // It is restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }

        } else if (id == 3) {
            // The fetch for dialog 3 starts here, when the dialog is prepared. Live streams use
            // StreamMetadataTask, assets are read through an asset file descriptor, and any
            // other URI goes to StreamInfoTask. infoLoadTask is kept so cancelling the dialog or
            // onDestroy can cancel it.
            final AudioItem track = pendingTrackItem;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewMetadata(track.uri)) {
                        // Kept set while the fetch runs, so onSaveInstanceState stores the track
                        // under GettingTrackInfo.
                        pendingTrackItem = track;

                        // The listener receives this track's result, and infoLoadTask keeps the
                        // task so dialog cancel and onDestroy can stop it.
                        TrackInfoListener listener = new Audio320377MetadataListener(this, track);

                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(listener);
                        infoLoadTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }

                    // A URI already recorded in lastBadHtml is not fetched again; the dialog opens
                    // with no stream data.
                    showTrackInfo(track, TrackMetadata.empty());
                    return;
                }

                // The asset and URL paths also keep the track pending while their task runs.
                pendingTrackItem = track;

                // One listener serves both the asset path and the URL path.
                TrackInfoListener tagListener = new Audio320377TrackInfoListener(this, track);

                if (track.isAsset()) {
                    // The task gets a file descriptor, not a path, so the asset is opened here on
                    // the main thread.
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    infoLoadTask = assetTask;

                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or
                        // empty folder uses the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing path. It also throws for a
                        // compressed asset, since only uncompressed assets can be opened as file
                        // descriptors.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;

                    } catch (IOException e) {
                        // An asset that cannot be opened still produces the info dialog, with the
                        // track's own title and description and no tags.
                        e.printStackTrace();
                        infoLoadTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Audio320377ShowTrackInfoTask(this, track));
                        }
                        return;
                    }
                }

                StreamInfoTask urlTask = new StreamInfoTask(tagListener);
                infoLoadTask = urlTask;
                // Every other URI, local or remote, goes to StreamInfoTask with the URI as its
                // only argument.
                urlTask.execute(new String[]{track.uri});
                return;
            }

            // With no pending track, the progress dialog is dismissed at once.
            if (mainHandler != null) {
                mainHandler.post(new Audio320377TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the saved settings each time the menu opens. Any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was stored by requestStoragePermission and is cleared
                    // below only after this use.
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

        // Cleared on every outcome, including codes passed on to super, so a later grant never
        // acts on an index from an earlier request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed. A manager status of EXPANDED starts a new
        // expansion, and SAVED reloads the file with a one-day maximum age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio320377_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Key names must match the reads in onCreate. The scroll offset is taken from the live
        // view only while the info dialog is showing; otherwise it is not written, and onCreate
        // restores 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // Only a fetch that is still running is saved, and onCreate treats its presence as
            // active track info.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        // Written every time, so a recreated activity knows whether dialog 2 was open.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The live offset also goes into the field, so a later onPrepareDialog in this
                // same instance restores it too.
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

        // The playback mode is read again on each start.
        playerSource = PodcastPreferences.getPlayerType(this);

        // bindingRequested blocks a second bind while one is pending. It is reset in onStop after
        // unbinding.
        if (!serviceBound && !bindingRequested) {
            // The START intent goes to bindService, not startService. BIND_AUTO_CREATE creates the
            // service if needed, and the connection is reported to playerConnection.
            bindingRequested = true;

            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be found. The flag then stays
            // false, so the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop.
        if (audioServiceReceiver == null) {
            // The DEFAULT category is added because a broadcast that carries it matches only
            // filters that list it.
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Five manager broadcasts. These strings must equal the action names the manager
            // sends.
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Rebuilds the seek bar from the service, since onStop dropped the cached view.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving.
        if (playlistExpandable && !Audio320377_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) stops the loop at its next isCancelled check, and AsyncTask then calls
            // onCancelled instead of onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled together, so onStart registers a fresh one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed and the deferred start flag cleared, so a later start
        // must ask again.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // -1 means no swatch colour, so the controls keep their background. controlColor goes on
        // to applyControlColors, where -1 means "take it from the theme".
        if (backgroundColor != -1) {
            // The colour is kept in toolbarColor and applied to the controls' background.
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Acts on the manager's results. A loaded or expanded playlist replaces this one and is passed
     * to the service, a not-loaded result starts an expand, and an expand error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and is cleared only by the service checks below.
            boolean attachToService = true;

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService stays true only when a service exists and holds either no
                // playlist or one matching the current playlist. The setPlaylist call below relies
                // on audioService being non-null whenever it is true. The decision is taken before
                // playlist is replaced, so it compares against the list shown before the load.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }

                // The modes are read before playlist is replaced, so when preferences are missing
                // the getters fall back to the old list's modes.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // The playlist comes from the manager's static holder, not from the intent.
                Playlist loaded = Audio320377_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    // The saved shuffle and repeat settings override whatever modes the loaded
                    // file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the attach below. When both apply, the
                    // service receives the same list twice.
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIcons();
                    // The loaded list is written back at once. On the expanded path below, the
                    // manager was already asked to save after expanding.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isProgressEnabled();
                    updateSeekBar();
                    isLoggingEnabled();

                    // Blinking restarts when the adopted list is the one the paused service holds.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isAutoPlayEnabled();
                }
                return;
            }

            // No saved file could be loaded, so the playlist is built again from the track
            // resources.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Whatever reason STATUS gives, a full expand is started, with the refresh
                // progress shown.
                expandPlaylist();
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist expanded = Audio320377_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIcons();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isAutoPlayEnabled();
                }

                // The refresh progress stops whether or not a playlist was delivered.
                stopRefreshProgress();
                return;
            }

            // Only the ERROR broadcast is acted on. An ERROR_EXPANDING status stops the refresh
            // progress.
            if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Load and save errors get no visible reaction here.
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            isAutoPlayEnabled();
        }
    }

    /**
     * Follows the player's broadcasts while this activity is started, and updates the title,
     * controls and rows on the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays another playlist, so these
            // controls keep showing their own state.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing shows the pause button at once and zeroes the position.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The no_track placeholder stays on stop; any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isProgressEnabled();
                        // updateSeekBar resets the range and title and restarts the progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the shown position and blinks the time.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state broadcast, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // 0 when the extra is missing.
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }

                isLoggingEnabled();
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                String nowPlaying = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no_track string. A non-empty text is blanked
                // while the service is stopped, unless the title already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this block. A TRACK_CHANGED broadcast is received but changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // A missing message leaves the title as it was.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist tracks in line with the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(), since doInBackground dereferences it without a check.
         * The task reads the activity's playlist and services once, from its background thread.
         */
        Audio320377 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once into locals, so changes made on the main thread during the
            // pass are not seen.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;

            if (currentPlaylist != null && cache != null) {
                // Both checks are made once per pass, not once per track.
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    boolean playingThisPlaylist = currentPlaylist.matches(player.getPlaylist());
                    // With the service on another playlist, isCurrent is computed against
                    // AudioItem.empty(). The status updates below also require
                    // playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;

                    // isCancelled() is checked for every track, so cancel(true) in onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);

                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);

                                // A track marked downloaded loses that flag when storage is
                                // ready and its cache file is gone from disk.
                                if (cacheItem.saved && storageReady && !activity.isCachedFileAvailable(uri)) {
                                    // setSaved changes only the cache service's record; the file
                                    // itself is already gone.
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading only when downloads are allowed,
                                // and only if cacheable and not live. A PLAYING or STREAMING
                                // status on any track other than the service's current one is
                                // reset to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        // download(uri, false, false) is the same call that the
                                        // menu's download entry (group 12) makes.
                                        cache.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;

                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = cache;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // In any other player state, the current track's status is
                                    // left as it is.
                                    if (!player.isPaused()) {
                                        continue;
                                    }

                                    service = cache;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                // Writing the same status again still counts as a change, so the
                                // rows are redrawn after every pass that finds the current track
                                // playing or paused.
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved flags are checked and statuses are left
                    // alone.
                    int size = currentPlaylist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;

                            if (cache.containsItem(uri) && cache.getItem(uri).saved
                                    && storageReady && !activity.isCachedFileAvailable(uri)) {
                                cache.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // new Boolean boxes the flag for the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows are rebound only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
