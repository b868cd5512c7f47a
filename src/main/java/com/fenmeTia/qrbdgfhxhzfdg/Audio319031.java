/*
 * Runs one audio-list screen: it shows a playlist's tracks in a RecyclerView, drives playback
 * through a bound AudioService and handles per-track downloads through a bound AudioCacheService.
 * The playlist is either built straight from resource arrays or loaded, expanded and saved by
 * Audio319031_PlaylistManager, whose broadcasts PlaylistManagerReceiver handles; each new playlist
 * is matched against the service's copy so the current track and playback state carry over.
 * Services are bound and the three receivers registered in onStart and released in onStop, so
 * audioService and cacheService stay null until the first connection arrives. Shuffle and repeat
 * choices live in a named preferences file and are mirrored onto both playlists and the toolbar
 * indicators. Setting a ringtone chains the write-settings screen, the storage permission and
 * SetRingtoneService, while track info runs through managed dialogs whose onPrepareDialog starts a
 * background fetch.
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

import com.fenmeTia.qrbdgfhxhzfdg.AudioService.PlaybackState;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistSource;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so list taps and long-press menus all end in this class's handlers.
 * Context menus encode the chosen action as the menu group id and the track position as the item
 * id.
 */
public class Audio319031 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstLaunch = true;

    // Helper to check whether the parent activity is reachable
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both are set up in onCreate; several handlers later call recyclerView.getAdapter() without a
     * null check, so the layout must contain R.id.recycler.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * toolbarColor is set from a toolbar swatch in onToolbarSwatchReady. The two icon colours are
     * recomputed by applyToolbarColors: controls are tinted with primaryIconColor, while
     * dimIconColor marks the shuffle and repeat indicators when their mode is off.
     */
    int toolbarColor;
    int primaryIconColor = 0xdfffffff;
    int dimIconColor = 0xdfffffff;

    /**
     * The activity's own playlist, null until it is built from resources or delivered by the
     * playlist manager. On connection it may be swapped for the service's copy when both match, so
     * the index and state shown in the list follow playback.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle; kept even when the title view is missing, saved across
     * recreation, and compared with the no_track string when deciding whether to clear the title.
     */
    private String statusText;
    /**
     * When true, the next refreshList or service connection starts playback at track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Each flag gates both adding the matching context-menu entry in onCreateContextMenu and
     * carrying out that entry in onContextItemSelected; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * Used as context-menu group ids naming the action, while the menu item id carries the track
     * position, so these values only need to differ from each other and must stay in step with
     * onCreateContextMenu.
     */
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION = 2;
    private static final int MENU_ID_ALARM = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_QUEUE_DOWNLOAD = 13;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_PLAY_NEXT = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_RESET = 18;
    private static final int MENU_ID_DELETE = 19;
    private static final int MENU_ID_TRACK_INFO = 6;

    /**
     * Dialog ids for the managed showDialog and removeDialog calls. RINGTONE_RETRY is the request
     * code for the system write-settings screen, and the REQUEST_PERMISSION values serve both as
     * runtime permission request codes and as selectors of the ringtone type in
     * requestStoragePermissionThenSet.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    private static final int RINGTONE_RETRY = 50;
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * The options-menu refresh item, null until onCreateOptionsMenu keeps it; while it is null,
     * showRefreshAction falls back to setting progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily and cached; onStop drops titleView and seekBar, and
     * playTrackAt drops titleView so that updateSeekBar pulls a fresh title from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private android.widget.SeekBar seekBar;
    private android.widget.TextView currentTimeView;
    private android.widget.TextView totalTimeView;
    private android.widget.TextView titleView;
    /**
     * playlistExpandable, progressWhenReady and needRefreshAction survive recreation through
     * onSaveInstanceState; retainingInstance is set when a configuration-change instance is
     * retained and cleared in onPause.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * showingTrackInfo tells onPrepareDialog whether the info dialog has content to show;
     * pendingItem is the track whose info is being fetched, and it is saved so the fetch can
     * restart after recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;

    /**
     * Created and registered in onStart only when null, and unregistered and nulled in onStop, so
     * each is registered at most once at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private CacheStatusTask cacheLoadTask;
    /**
     * -1 means no pending request. Between asking for a permission and getting its answer,
     * pendingRequestCode holds a REQUEST_PERMISSION value and pendingRingtoneType holds the track
     * position, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * Binding callbacks for AudioService; the service object is taken from the binder's
     * serviceRef.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // On connection it refreshes the seek bar and blinker, reconciles playlists and reapplies
        // the stored modes. Reconciling has three outcomes: an empty service playlist receives
        // ours, a matching one replaces ours, and a different one is left alone, so the service
        // keeps its own list and isPlaylistActive stays false.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // This matches the Paused handling in AudioServiceReceiver: the time display blinks
            // while paused.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciling happens here only when our playlist already exists; a playlist that
            // arrives later goes through PlaylistManagerReceiver, which does the same work.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.size() == 0) {
                        // The Service has no playlist yet, so give it ours.
                        audioService.setPlaylist(playlist);
                        // Handing over a playlist goes with startIndex 0 and auto-play off; actual
                        // playback is started by explicit play intents such as those sent from
                        // playTrackAt and onClick.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(servicePlaylist)) {
                        // The Service has the same playlist, so use its copy.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update list display
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that was waiting for the service now starts at the first track because
                // both the playlist and the service are in place.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // We now have a service and a playlist, so update the UI
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy, so
        // isPlaylistActive and the click handlers may still consult it.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    }; // Service connection

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Binding callbacks for AudioCacheService. Each connection queues the cache data file and
     * starts a fresh CacheStatusTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Audio319031_cache.dat");
            // activity is assigned before execute because doInBackground reads the activity's
            // playlist and both services through that field.
            cacheCheckTask = new CacheStatusTask();
            cacheCheckTask.activity = Audio319031.this;
            cacheCheckTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    }; // Service connection

    // Private fields
    private int stationId = -1;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart checks both to avoid a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private CacheStatusTask cacheCheckTask;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Toggles the current-time view on each tick while playback is paused; 4 is the value of
     * View.INVISIBLE. Starting from blinkVisible false, the first tick hides the time and the next
     * shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? android.view.View.VISIBLE : 4);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted here by showTrackInfo
     * and the info error paths run on the UI thread whatever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second: it writes the position to the seek bar and time text, then
     * reposts itself only while the service reports playing, so the loop ends on its own after
     * pause or stop. A position of -1 shows 0:00, and ProgressBar clamps the -1 progress to its
     * minimum.
     */
    private Runnable seekUpdater = new Runnable() {

        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    // Update time
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Schedule next update while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Content of the track-info dialog, written by showTrackInfo or restored from saved state and
     * rendered by onPrepareDialog; showTrackInfo sets artist, album and year to empty strings, so
     * those sections stay hidden for info it produced.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL compared by hasNewBadHtml; volatile, so a write on one thread is visible to reads on
     * another. It is restored from and written to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title,
     * any non-empty album, artist and year follow in parentheses in that order, and a shareable
     * item also gets its URI appended; without a title the URI alone is used. Example: title Song,
     * album empty, artist Band, year 1999 gives Song (Band, 1999).
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Parentheses are added only when at least one detail exists, and commas go only
                // between details that are present, so no empty pair or leading comma appears.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }

                // Shareable items get their URI after a space, for example Song (Band) followed by
                // a space and the item's URI.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }

                nowPlayingText = title;
            }
            else {
                // With no title the URI stands in for it; if that is empty too, listening_to is
                // formatted with an empty value.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }

            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * First step toward setting a ringtone once write-settings access exists. It records the
     * request, and without WRITE_EXTERNAL_STORAGE either shows a rationale dialog first or asks
     * straight away, with the answer arriving in onRequestPermissionsResult. If the permission is
     * already held it maps the request code to a RingtoneManager type, calls setAsRingtone at once
     * and clears the pending pair.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The platform reports true here when the user has denied the permission before
            // without choosing not to be asked again, so the reason is explained before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String prompt = getString(R.string.file_save_permission_request);
                // showConfirmDialog attaches this one listener to both buttons, so it must tell OK
                // from Cancel by which; any answer other than OK drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time rather than the argument,
                                // so the code passed on is whatever is pending when the user
                                // confirms.
                                ActivityCompat.requestPermissions(Audio319031.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or a touch outside counts as declining.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(prompt, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The permission is already granted, so the action runs now; codes other than the
            // three REQUEST_PERMISSION values do nothing here, but the pending pair is still
            // cleared below.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds; PlaylistManagerReceiver listens for the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED answers. Callers pass 0 or 24 * 60 * 60 * 1000, which is 86,400,000 ms,
     * one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.action.LOAD",
                null,
                Audio319031.this,
                Audio319031_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319031_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track-info request; onPrepareDialog calls it with empty metadata for live streams
     * that fail hasNewBadHtml. It forgets the task and pending item at once, then posts the dialog
     * work to the UI handler. Real metadata adds the current song to the title after two line
     * breaks and fills the server section with status, listeners, peak, maximum and bitrate;
     * otherwise only the item title is used.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it again through onCreateDialog.
                    Audio319031.this.removeDialog(DIALOG_GETTING_INFO);

                    String title;
                    String separator = System.getProperty("line.separator");
                    String shoutcast = "";

                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // exact object counts as having no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            title = audioItem.title + separator +  separator + metadata.getSongTitle();
                        }
                        else {
                            title = audioItem.title;
                        }

                        shoutcast = getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + separator +
                            getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    }
                    else {
                        title = audioItem.title;
                    }

                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog leaves the dialog unfilled
                    // while this flag is false.
                    showingTrackInfo = true;
                    Audio319031.this.showDialog(DIALOG_TRACK_INFO);
                    Audio319031.this.hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: the shuffle icon in the dim colour for SEQUENTIAL, the current
     * icon in the primary colour for SHUFFLE, and the dim default for any other value.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        int colorFilter;

        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = dimIconColor;
                    break;

                case SHUFFLE:
                    colorFilter = primaryIconColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's, then updates the indicator,
     * persists the mode under PLAYLIST_MODE and shows the optional toast. Choosing SHUFFLE
     * reshuffles our list; the service's list is reshuffled only when we have no playlist or its
     * order differs from ours, so a list already in our order keeps it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        // Update our current playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(shuffleMode);

        // Save preference
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit returns after writing, so getShuffleMode reads the new value straight
                // after this call.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Tints the repeat indicator: OFF uses the dim repeat icon, ONE_TRACK the repeat-one icon in
     * the primary colour, ALL_TRACKS the repeat icon in the primary colour, and any other value
     * falls back to the dim icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorFilter;

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = dimIconColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = primaryIconColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = primaryIconColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and to our playlist, updates the indicator and persists
     * it under REPEAT_MODE; a null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator
        updateRepeatIndicator(repeatMode);

        // Save preference
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an OK and Cancel dialog. Both buttons call okListener, so callers switch on the button
     * id; cancelListener covers dismissal without a button.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(getString(android.R.string.ok), okListener)
                .setNegativeButton(getString(android.R.string.cancel), okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows one of the play and pause buttons and hides the other. isPlaying is forced to false
     * unless our playlist is the one the service holds, so playback from another list leaves the
     * play button showing. Each button is found once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistActive();

        // Play button visibility
        ImageButton imageButton;
        if (playButton == null) {
            imageButton = (ImageButton) findViewById(R.id.play);
            playButton = imageButton;
        }
        else {
            imageButton = playButton;
        }
        if (imageButton != null) {
            imageButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        // Pause button visibility
        if (pauseButton == null) {
            imageButton = (ImageButton) findViewById(R.id.pause);
            pauseButton = imageButton;
        }
        else {
            imageButton = pauseButton;
        }
        if (imageButton != null) {
            imageButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts. onPrepareDialog fetches live stream metadata only when this is true.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to grant write-settings access before a ringtone can be set. OK opens the
     * system screen for this package with RINGTONE_RETRY as request code, and onActivityResult
     * then continues to the storage-permission step; Cancel, back or a touch outside drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackPosition) {
        String prompt;

        pendingRequestCode = requestCode;
        pendingRingtoneType = trackPosition;

        prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is built from a fixed string, so it must equal the
                        // application id for the settings screen to open for this app.
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, RINGTONE_RETRY);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the current track. A service
     * without a playlist simply receives it, and a different, non-matching one is left alone. For
     * a matching one, the current index is reused when the service's item at that index is its
     * current item; otherwise the service's current item is looked up in the new list with
     * indexOf, then indexOfUri. The playback state is copied before the list is handed over.
     */
    private static void syncServicePlaylist(Audio319031 activity, Playlist playlist) {
        if (activity.audioService != null &&
                playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Carry the currently playing track over to the new playlist.
                    AudioItem currentItem;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list's current index is 3 but its item 3 is no longer
                    // the playing item, so the playing item is searched in the new list; found at
                    // 5, index 5 is set. A miss leaves -1, which is applied only if isValidIndex
                    // accepts it.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    activity.audioService.getCurrentItem())) {
                        currentItem = activity.audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Fall back to looking it up by its URL
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // Also reached when the service already holds this very object; the state is
                // refreshed and the list handed over again either way.
                playlist.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Lazily caches the total-time view; a missing view is ignored.
     */
    private void setTotalTimeText(String totalTimeText) {
        TextView textView;

        if (totalTimeView == null) {
            textView = (android.widget.TextView) findViewById(R.id.time_total);
            totalTimeView = textView;
        }
        else {
            textView = totalTimeView;
        }
        if (textView != null) {
            textView.setText(totalTimeText);
        }
    } // setTotalTimeText

    /**
     * Picks icon colours and tints the player controls. The sentinel 0xffffffff, the same int as
     * the -1 passed by onCreate, takes the primary colour from the toolbar theme, and any other
     * value is used as given; with the sentinel and no toolbar theme the previous primary colour
     * stays. dimIconColor is the theme's inactive form of the primary, or equals it without a
     * theme. Indicator tints set here are replaced whenever the shuffle or repeat indicator is
     * updated.
     */
    private void applyToolbarColors(int toolbarIconColor) {
        int toolbarTheme;
        if (toolbarIconColor == 0xffffffff) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryIconColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryIconColor = toolbarIconColor;
        }
        dimIconColor = primaryIconColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryIconColor);
        }

        ImageView view;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    } // applyToolbarColors

    /**
     * Checks everything needed before handing the job to SetRingtoneService: mounted external
     * storage, a playlist, a valid position, a non-live item and, for the ringtone type only, a
     * phone radio. Each failed check shows a long toast instead. The service gets the item, the
     * playlist folder and the RingtoneManager type, and SetRingtoneReceiver listens for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int trackPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Hand the work to the SetRingtoneService
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackPosition) ?
                        playlist.getItem(trackPosition) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio319031.this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                            com.fenmeTia.qrbdgfhxhzfdg.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No external storage available, so show an error
            Toast.makeText(
                    com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    } // setAsRingtone

    /**
     * Lazily caches the current-time view, the same view the blinker toggles.
     */
    private void setCurrentTimeText(String currentTimeText) {
        TextView textView;

        if (currentTimeView == null) {
            textView = (android.widget.TextView) findViewById(R.id.time_current);
            currentTimeView = textView;
        }
        else {
            textView = currentTimeView;
        }
        if (textView != null) {
            textView.setText(currentTimeText);
        }
    } // setCurrentTimeText

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; only ringtone, notification and alarm are
     * accepted, and any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    } // getRingtoneTypeName

    /**
     * Records the text in statusText before touching the view, so saved state and the Stopped
     * handling see it even when the view is absent.
     */
    private void setTrackTitle(String trackTitle) {
        TextView textView;

        statusText = trackTitle;
        if (titleView == null) {
            textView = (android.widget.TextView) findViewById(R.id.track_title);
            titleView = textView;
        }
        else {
            textView = titleView;
        }
        if (textView != null) {
            textView.setText(trackTitle);
        }
    } // setTrackTitle

    /**
     * Rebuilds the playlist from its resource arrays in the manager service, asking it to save
     * afterwards; PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR broadcast. A
     * skeleton playlist with id, source, modes and class name is stored in the manager before the
     * service is started, and the refresh spinner stays up until a broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio319031_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319031_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319031_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319031_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319031_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319031_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio319031/playlist_800052_703316_319031";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio319031_PlaylistManager.setPlaylist(builder.build());

        startService(intent);

        showRefreshAction();
    } // expandPlaylist

    /**
     * Points the list at the current playlist, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row stored by savePlaybackState. With a pending
     * refresh, a playlist and a service, it plays track 0 when the service is stopped, or paused
     * on a different list; either way the flag is cleared. Example: a service paused on this same
     * list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio319031.this,
                    this, this, playlist, R.layout.audio_list_row_audio319031));
        }
        else {
            // List has been refreshed. Tell the Adapter about it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, unlike the named file from getPrefs;
        // listIndex defaults to 0 when never saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing our refreshed playlist
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    } // refreshList

    /**
     * Stores the first fully visible row, the playback state and the current index in the
     * activity's own preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * fully visible, which is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * activity-private file used for listIndex.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode from preferences with OFF as the default name, so a missing entry
     * gives RepeatMode.OFF. The playlist, service and OFF fallbacks apply only when no preferences
     * object is returned. valueOf throws IllegalArgumentException for a stored name that is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when the service exists and our playlist matches its playlist; seeking, prev and
     * next through the service, the play and pause buttons and every AudioServiceReceiver
     * broadcast depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API level M (23) no runtime grant is needed, so the result stays true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    } // canWriteSettings

    /**
     * False only when the telephony service reports PHONE_TYPE_NONE, as on devices without a phone
     * radio; a missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    } // hasPhoneService

    /**
     * Expands the refresh action view as a busy indicator; before the menu exists it sets
     * progressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null) {
            progressWhenReady = true;
        }
        else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    } // showRefreshAction

    /**
     * Collapses the refresh action if present and cancels any deferred expansion.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh and syncs it with the service. When our list is not the active
     * one the bar is disabled. Otherwise, for a prepared player, it sets the maximum to the
     * duration, shows position and total time, pulls the title when titleView was dropped and
     * starts the once-a-second updater if playing; an unprepared player shows progress 0. The
     * change listener and play and pause buttons are set in both active cases.
     */
    private void updateSeekBar() {
        seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistActive()) {
            // Not in our playlist. Disable and gray out
            seekBar.setEnabled(false);
        }
        else {
            // Enable seek bar
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                if (titleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                // Update position
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Update total time
                int duration = audioService.getDuration();
                // A duration of -1 means unknown and shows 0:00.
                String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalTime);

                // Schedule seekbar update if playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                new android.widget.SeekBar.OnSeekBarChangeListener() {

                    // Seeks only for user drags while our list is active; programmatic setProgress
                    // calls arrive with fromUser false, so the updater's writes never loop back
                    // into seekTo.
                    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                        // Only change playback position if the user changed the position
                        if (fromUser && audioService != null) {
                            // Only seek if our playlist is the one being played
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                    }
                }
            ); // OnSeekBarChangeListener

            // Update play button visibility
            updatePlayPauseButtons(audioService.isPlaying());
        } // service && playlist
    } // updateSeekBar

    /**
     * Stores the playlist in the manager and asks its service to write the JSON file;
     * PlaylistManagerReceiver ignores the PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.action.SAVE",
                null,
                this,
                Audio319031_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319031_playlist.json");
        Audio319031_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    } // savePlaylist

    /**
     * Plays one row: it sets our current index, then, with a row from the adapter and a service,
     * hands our list to the service and starts its play action with TRACK_INDEX. With no adapter
     * row or no service only the index changes. If the service is not bound, the same intent is
     * used to bind it, and onServiceConnected refreshes the controls; otherwise updateSeekBar does
     * so now.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start AudioService if needed
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force the title to be refreshed from the Service
            titleView = null;

            // Activate the Player buttons (if bound) or bind (if not bound)
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    } // playTrackAt

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319031_activity_title);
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

    /**
     * Asks the shared ParentChecker whether a parent screen is reachable, passing the string
     * material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Handles the return from the write-settings screen: if access is now granted and a request is
     * pending, the storage-permission step follows; otherwise the pending request is dropped.
     * Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RINGTONE_RETRY) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed

    /**
     * Dispatches the transport and indicator buttons. Play hands our list to the service and plays
     * its current index, or 0 without a playlist. Prev and next go through the service only when
     * our list is active; otherwise they move our list's cursor and redraw the rows without
     * playing. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    public void onClick(android.view.View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play the current track, or the first one if there is none
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex(): 0;
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                intent = new Intent(
                    audioService.getPrevAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                // Only our list's cursor moves; the adapter redraw shows the new current row, and
                // nothing plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            String toastText;

            // Example: a stored ONE_TRACK becomes ALL_TRACKS with the repeating-all-songs toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, toastText);
        }
    } // onClick

    /**
     * Carries out a track context-menu action; the item id is the track position and the group id
     * the action, as set in onCreateContextMenu. Every case that breaks reaches the final return
     * true, so only an item id of -1 or an unknown group goes to super.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackPosition = menuItem.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch(groupId) {
            // Only records the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_INFO starts the fetch from pendingItem.
            case MENU_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        boolean isLive = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }

            // Without write-settings access the settings screen comes first and onActivityResult
            // resumes the chain; with it, the storage-permission step runs directly. The
            // notification and alarm cases follow the same pattern.
            case MENU_ID_RINGTONE: {
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(
                                REQUEST_PERMISSION_RINGTONE, trackPosition);
                    }
                    else {
                        requestStoragePermissionThenSet(
                                REQUEST_PERMISSION_RINGTONE, trackPosition);
                    }
                    return true;
                }
                break;
            }

            case MENU_ID_NOTIFICATION: {
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(
                                REQUEST_PERMISSION_NOTIFICATION, trackPosition);
                    }
                    else {
                        requestStoragePermissionThenSet(
                                REQUEST_PERMISSION_NOTIFICATION, trackPosition);
                    }
                    return true;
                }
                break;
            }

            case MENU_ID_ALARM: {
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(
                                REQUEST_PERMISSION_ALARM, trackPosition);
                    }
                    else {
                        requestStoragePermissionThenSet(
                                REQUEST_PERMISSION_ALARM, trackPosition);
                    }
                    return true;
                }
                break;
            }

            // Builds the share text for the chosen track, falling back to the app name, and starts
            // an ACTION_SEND intent with that plain text.
            case MENU_ID_SHARE: {
                Intent intent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            // Generate sharing text if none exists
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, stationId));
                            }
                            // Create intent and start it
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(
                                    com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Downloads a cacheable, non-live item with auto-play, calling the bound cache service
            // directly or, when it is not bound, sending a DOWNLOAD intent with AUTOPLAY true. The
            // case returns true whether or not the item qualified.
            case MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null &&
                            selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Download with auto-play
                            cacheService.download(selectedItem.uri, false, true);
                        }
                        else {
                            // Pass to cache service for download & auto-play
                            Intent intent = new Intent(
                                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Same checks as download-and-play, but the download runs without auto-play.
            case MENU_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null &&
                            selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Download without auto-play
                            cacheService.download(selectedItem.uri, false, false);
                        }
                        else {
                            // Pass to cache service for download only
                            Intent intent = new Intent(
                                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case MENU_ID_QUEUE_DOWNLOAD:
                // onCreateContextMenu labels this entry as cancelling a download and adds it only
                // while the item is downloading.
                if (playlist != null &&
                        cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null) {
                        // Pass to cache service for cancelling
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            // Both entries play the chosen track at once through playTrackAt.
            case MENU_ID_PLAY:
            case MENU_ID_PLAY_NEXT:
                playTrackAt(trackPosition);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the list the service
            // holds; startIndex and auto-play are reset before the intent is sent.
            case MENU_ID_PAUSE:
                boolean isCurrent = audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackPosition);
                if (isCurrent) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case MENU_ID_STOP:
                isCurrent = audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackPosition);
                if (isCurrent) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Rewinds a track: for the current track of the active list the service seeks to 0 and
            // the cached position is cleared; for any other track only the cached position is
            // cleared, which needs the cache service. The list is then redrawn.
            case MENU_ID_RESET:
                boolean needsUpdate = false;
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // Also reset the cached starting position of this URL
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackPosition), 0);
                        }
                        needsUpdate = true;
                    }
                    else if (cacheService != null) {
                        // Just set the progress for this track
                        cacheService.setProgress(playlist.getUri(trackPosition), 0);
                        needsUpdate = true;
                    }

                    // Show our changes
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file for the track, directly through the bound cache service or
            // through a DELETE intent.
            case MENU_ID_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            // Pass to cache service for deletion
                            Intent intent = new Intent(
                                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    } // onContextItemSelected

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores dialog and title state, then obtains the playlist. An expandable playlist is loaded
     * through the manager; a fixed one is built from resource arrays and shown at once. While the
     * manager is already loading, only expandability and the spinner are restored. Volume keys,
     * ads, display rotation and theme colours follow.
     */
    public void onCreate(Bundle savedState) {
        // Call super
        super.onCreate(savedState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio319031_activity_title);

        // Inflate our music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already has instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up our click listeners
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

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is read once and later used for the share fallback text.
        if (stationId == -1) {
            // Cache some resource values
            stationId = ResourceUtils.getAppNameResId(this);
        }

        boolean gettingInfo = false;

        // Restores the track-info state so a dialog that was showing or loading before recreation
        // comes back; a saved pendingItem means a fetch was under way.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;

            // Use saved values
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Fill the tracks
        pendingRefresh = false;
        // A load already running will answer through PlaylistManagerReceiver, so no second load or
        // build starts here.
        if (!Audio319031_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio319031_track_types,
                    R.array.Audio319031_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while an info dialog is being restored and 24 * 60 * 60 *
                // 1000, that is 86,400,000 ms or one day, otherwise.
                loadPlaylist((showingTrackInfo || gettingInfo) ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio319031/playlist_800052_703316_319031";
                builder = builder.fromResources(this,
                        R.array.Audio319031_track_files,
                        R.array.Audio319031_track_titles,
                        R.array.Audio319031_track_descriptions,
                        R.array.Audio319031_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // A fixed playlist comes straight from the resource arrays with the stored modes,
                // so no manager round trip is needed.
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // After recreation the saved flags are kept; only a fresh start computes them.
            if (savedState == null) {
                // The playlist is still loading; only work out whether it is expandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio319031_track_types,
                        R.array.Audio319031_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio319031_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ads to our ad layout, if there is one
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default colors
        // -1 means get them from app theme
        applyToolbarColors(-1);
    } // onCreate

    /**
     * Builds the two managed dialogs. The info dialog inflates trackInfoView and keeps it in a
     * field so onPrepareDialog can fill it and onSaveInstanceState can read its scroll position;
     * OK or cancel clears showingTrackInfo. Cancelling the progress dialog stops a running fetch
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater
                    .from(Audio319031.this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio319031.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new android.content.DialogInterface.OnClickListener() {

                        public void onClick(android.content.DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new android.app.ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        // With no task running, the cancel does nothing beyond the default
                        // dismissal.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                } );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    } // onCreateDialog

    /**
     * Keeps the share item only when shareMenuVisible and the refresh item only when
     * needRefreshAction. A spinner requested before the menu existed is started now that
     * refreshMenuItem is set.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load base main menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add our share button
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let the base activity add its own items
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Attach ads to our ad layout, if there is one
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops blinking, cancels any info fetch and drops references; unbinding and unregistering
     * already happen in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        // The service is not unbound here; onStop does that. The info task and the references are
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    } // onDestroy

    /**
     * Handles options: refresh saves the scroll position and re-expands the playlist, stop sends
     * the service's stop action, and share builds text for the current track. Shuffle items,
     * repeat items without a playlist and unknown items also go to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isMenuItemHandled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (itemId == R.id.share) {
            String nowPlayingText = "";

            // With no prepared player the text comes from our playlist's current item, if any;
            // otherwise from the service's now-playing text, skipped when it is the no_track
            // message, plus the current item's URI when shareable.
            if (audioService == null || !audioService.isPrepared()) {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            else {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + currentItem.uri;
                }
            }
            // Generate sharing text if none exists
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        ResourceUtils.getAppName(this, stationId));
            }

            // Create intent and start it
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
        }
        else if (itemId == R.id.goto_current_track) {
            // This entry always answers with the no-current-track message.
            Toast.makeText(
                    com.fenmeTia.qrbdgfhxhzfdg.Audio319031.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.shuffle_mode_on) {
            // Shuffle entries set the mode without a toast and still report unhandled, so the base
            // class also sees them.
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            isMenuItemHandled = false;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            isMenuItemHandled = false;
        }
        else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries act only with a playlist; without one the base class handles them.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else {
                isMenuItemHandled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                isMenuItemHandled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                isMenuItemHandled = false;
            }
        }
        else {
            isMenuItemHandled = false;
        }

        if (!isMenuItemHandled) {
            return super.onOptionsItemSelected(item);
        }

        return isMenuItemHandled;
    } // onOptionsItemSelected

    /**
     * Saves the scroll position and playback details each time the activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();

        // Save activity state so we can restore it when it is re-created.
        savePlaybackState();

        retainingInstance = false;
    } // onPause

    /**
     * Fills managed dialogs before each showing. The info dialog shows the title or a no-title
     * message, then shows each optional section's heading, divider and text together when its
     * value is non-empty and hides all three otherwise. The progress dialog starts the fetch for
     * pendingItem: stream metadata for a live stream that passes hasNewBadHtml, empty metadata for
     * other live streams, and media info from the stream or from a packaged asset for the rest.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView;

                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View bar = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                bar = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                bar = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast metadata
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                bar = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                view = trackInfoView.findViewById(R.id.description_heading);
                bar = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null){
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (bar != null) {
                        bar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Done
                break;

            case DIALOG_GETTING_INFO:
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLiveStream();
                    if (isLive) {

                        // Get track info (Shoutcast metadata)
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;

                            // The task is stored so the progress dialog's cancel and onDestroy can
                            // stop it; its listener receives this activity and the item.
                            StreamMetadataTask task = new StreamMetadataTask(
                                new Audio319031MetadataListener(this, audioItem));

                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        // Get media info
                        pendingItem = audioItem;

                        TrackInfoListener listener = new Audio319031TrackInfoListener(this, audioItem);

                        // Items that are not assets are read by StreamInfoTask from their URI;
                        // assets are read by AssetInfoTask from a file descriptor.
                        if (!audioItem.isAsset()) {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = audioItem.uri;
                                // A non-empty playlist folder is prefixed, so folder tracks with
                                // uri a.mp3 opens tracks/a.mp3 inside the assets.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    uri = playlist.folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetInfoTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio319031ShowTrackInfoTask(this, audioItem));
                                }
                            }
                        }
                    } // isLive
                }
                else {
                    // Without a pending item an error task is posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio319031TrackInfoErrorTask(this));
                    }
                }
                break;
        } // switch(id)
    } // onPrepareDialog

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes; any repeat mode other
     * than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem modeItem = shuffleModeSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatModeSubMenu.findItem(repeatModeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    /**
     * Finishes the storage-permission step: a grant for one of the three codes runs setAsRingtone
     * with the pending track position and the matching type. The pending pair is cleared for every
     * code, including those passed to super.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    } // onRequestPermissionsResult

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed: EXPANDED
     * status expands it again and SAVED reloads the file if it is older than one day; other
     * statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio319031_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                // Re-expand the playlist
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Reload the playlist if it is too old
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } //onRestoreInstanceState

    protected void onResume() {
        super.onResume();
    } //onResume

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only while a fetch is running, which onCreate reads as a fetch in
     * progress. The scroll offset is read from the live dialog only while it is showing; otherwise
     * it is not written and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    } // onSaveInstanceState

    /**
     * Refreshes the player type, binds AudioService with a START intent unless a bind is complete
     * or pending, binds the cache service, registers the three receivers and syncs the controls.
     * cacheBound takes bindService's return value, so it is true once binding is requested, before
     * the connection arrives.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Start the service running or attach to it
            serviceBinding = true;

            Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // travel in the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            // CATEGORY_DEFAULT is added so broadcasts sent with the default category still pass
            // the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update player controls
        updateSeekBar();
    } // onStart

    /**
     * Saves an expandable playlist, cancels the cache check, unbinds both services, unregisters
     * the receivers, drops cached views and hides the spinner; onStart sets all of it up again.
     */
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, so the same file is not written
        // twice at once.
        if (playlistExpandable && !Audio319031_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinds a completed or a pending bind; unbindService throws IllegalArgumentException for
        // a connection that was never bound.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers so we don't leak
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


        // Release view references
        titleView = null;
        // With the seek bar reference dropped, a later seekUpdater run finds it null and stops
        // rescheduling.
        seekBar = null;

        hideRefreshAction();
    } // onStop

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * plays at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Play selected track
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu with the action as group id and the position as item id,
     * matching onContextItemSelected. Entries follow the allowed flags, and the ringtone entry
     * also needs phone service. For a cacheable, non-live item with a bound cache service one
     * cache entry is added: cancel while downloading, delete when saved, download otherwise.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem;
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null) {
            CacheItem cacheItem = cacheService.getItem(audioItem.uri);
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_ID_QUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheItem.saved) {
                menu.add(MENU_ID_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }
            else {
                menu.add(MENU_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    } // onCreateTrackContextMenu

    /**
     * A swatch colour other than 0xffffffff becomes the music-control background; the status-bar
     * colour then drives the icon colours, where 0xffffffff again means take them from the toolbar
     * theme.
     */
    protected void onToolbarSwatchReady(int swatchTextColor, int windowStatusBarColor) {
        if (swatchTextColor != 0xffffffff) {
            toolbarColor = swatchTextColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(windowStatusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout when the base activity asks for content.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } //setContentView

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
        }
    } // AudioCacheServiceReceiver

    /**
     * Background pass that brings each playlist item's cache record in line with disk and player.
     * Per item it clears a saved flag whose file is gone, starts QUEUED downloads when
     * NetworkUtils.isDownloadAllowed, marks PLAYING or STREAMING records STOPPED unless they
     * belong to the service's current item on our list, and sets that item to STREAMING, PLAYING
     * or PAUSED from the service. Without a service only saved flags are checked. It returns
     * whether anything changed, and onPostExecute redraws the list.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio319031 activity;

        final protected void onCancelled() {
        }

        final protected Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean needsUpdate = false;

            if (playlist != null &&
                    cache != null) {
                boolean isWifiAvailable = NetworkUtils.isCacheAvailable();
                boolean isMobileAvailable = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean isSamePlaylist = playlist.matches(player.getPlaylist());
                    AudioItem playingItem = (isSamePlaylist ?
                            player.getCurrentItem() : AudioItem.empty());

                    // Bring the cache status of every playlist item up to date
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(playingItem);

                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);

                                // Clear the saved flag unless the cached file can be confirmed
                                if (cacheItem.saved) {
                                    // With Wi-Fi available, a saved flag survives only when the
                                    // cached file exists on disk. Without Wi-Fi no file can be
                                    // checked and the saved flags are kept.
                                    boolean isSaved = isWifiAvailable &&
                                            cache != null &&
                                            uri != null &&
                                            uri.length() > 0 &&
                                            new File(cache.getPath(uri)).exists();
                                    if (isWifiAvailable && !isSaved) {
                                        cache.setSaved(uri, false);
                                        needsUpdate = true;
                                    }
                                }

                                // Start queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: a cacheable, non-live item whose record is QUEUED
                                // starts downloading without auto-play once downloads are allowed;
                                // otherwise it stays queued for a later pass.
                                if (isMobileAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() &&
                                            !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri, false, false);
                                    }
                                }
                                // Stop items that the AudioService is no longer playing
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Example: the record says STREAMING but the service now plays
                                    // another item or another list, so the record becomes STOPPED.
                                    if (!isSamePlaylist || !isPlayingItem) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            } // has(uri)

                            // Match the cache status of the playing item to the Service's state
                            if (isSamePlaylist && isPlayingItem) {
                                // A paused service gives PAUSED; a stopped one leaves the record
                                // as set above.
                                if (player.isPlaying()) {
                                    cache.setStatus(uri,
                                            player.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needsUpdate = true;
                                }
                                else if (player.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }

                        } // audioItem
                    }
                }
                else {
                    // The AudioService is not running, so only check saved items
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isChanged = false;

                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);

                                // Clear the saved flag unless the cached file can be confirmed
                                if (cacheItem.saved) {
                                    boolean isSaved = isWifiAvailable &&
                                            cache != null &&
                                            uri != null &&
                                            uri.length() > 0 &&
                                            new File(cache.getPath(uri)).exists();
                                    if (isWifiAvailable && !isSaved) {
                                        cache.setSaved(uri, false);
                                        isChanged = true;
                                    }
                                }
                            } // has(uri)

                            needsUpdate = needsUpdate || isChanged;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The boxed flag travels to onPostExecute, which runs on the UI thread.
            return new Boolean(needsUpdate);
        }

        /**
         * Redraws the list only for an uncancelled run that changed something.
         */
        final protected void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() &&
                    needsUpdate &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    } // CacheStatusTask

    /**
     * Keeps the controls in step with service broadcasts, ignoring every broadcast unless our
     * playlist is the active one. STATE_CHANGED updates the seek bar, time, buttons, blinker and
     * title for the new state, then redraws the rows; the other actions set the position, the
     * title or an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                int boundPlayerType = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send the
                // name of a PlaybackState constant.
                switch (PlaybackState.valueOf(state)) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    // Update play button visibility
                    updatePlayPauseButtons(false);

                    // Stop blinker
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(android.view.View.VISIBLE);
                    }

                    // Clear the title unless it shows the no_track message
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Paused:
                    // Update play button visibility
                    updatePlayPauseButtons(false);

                    // Start blinker
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                case Playing:
                    // updateSeekBar reads duration and position again and restarts the
                    // once-a-second updater.
                    updateSeekBar();

                    // Update play button visibility
                    updatePlayPauseButtons(true);

                    // Stop blinker
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(android.view.View.VISIBLE);
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update play button visibility
                    updatePlayPauseButtons(true);

                    // Stop blinker
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(android.view.View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            }

            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Example while stopped: statusText is empty after
                // the Stopped handling, so an incoming title is replaced by an empty one; if
                // statusText is the no_track message, the incoming title is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Keep the title cleared while stopped
                    if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync it into the service, redraw the list and indicators, and hand it to the
     * service when it had none or a matching one; LOADED also saves it and refreshes the seek bar
     * and blinker. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR carrying
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the match is against the list shown
                // until now.
                boolean needsSyncPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Read the repeat and shuffle modes from our preferences
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve the latest version of the playlist
                Playlist loadedPlaylist = Audio319031_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // Use our new playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update it in the service, if it is bound
                    syncServicePlaylist(Audio319031.this, playlist);

                    // Update our display
                    refreshList();

                    // Now that we have a playlist, update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save our playlist so we don't need to load it next time
                    savePlaylist();

                    // If needed, update the service so we can play
                    if (needsSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Show the track position and times
                    updateSeekBar();

                    // Update blinker state
                    if (audioService != null &&
                            isPlaylistActive()) {
                        // Matches the Paused handling elsewhere: the time display blinks while
                        // paused.
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist, so expand it
                expandPlaylist();
            }

            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needsSyncPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Save some current user settings
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve the latest version of the playlist
                Playlist loadedPlaylist = Audio319031_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // Use our new playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update it in the service, if it is bound
                    syncServicePlaylist(Audio319031.this, playlist);

                    // Update our display
                    refreshList();

                    // Now that we have a playlist, update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If needed, update the service so we can play
                    if (needsSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // We have finished expanding the playlist.
                hideRefreshAction();
            }

            else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                        }
                    }
                }
            }
        }
    } // PlaylistManagerReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // SetRingtoneReceiver

} // Audio319031
