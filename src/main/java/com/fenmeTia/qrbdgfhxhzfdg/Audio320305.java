/*
 * Presents one audio playlist as a scrolling list with a transport bar, and drives playback
 * through a bound AudioService. It commands that service with action intents and hears back
 * through broadcasts handled by AudioServiceReceiver. The playlist is built straight from resource
 * arrays or, when Playlist.isExpandable says so, requested from Audio320305_PlaylistManager, whose
 * load, expand, save and error broadcasts reach PlaylistManagerReceiver and replace the activity's
 * list. A second binding, to AudioCacheService, feeds the context-menu download options and starts
 * PlaylistCacheTask, which reconciles each track's cache state off the UI thread. onStart creates
 * the bindings and the three receivers and onStop releases them, so service references and
 * broadcast updates only flow between those calls, while shuffle and repeat modes persist in
 * SharedPreferences.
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
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter's item-click and
 * context-menu listener, so list rows report taps and long presses back here by playlist index.
 */
public class Audio320305 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Each group id marks one context-menu action, while the menu item id carries the playlist
     * index. The ringtone, notification and alarm ids are reused as permission request codes, so
     * onRequestPermissionsResult and ensureStoragePermission can map a code straight back to a
     * RingtoneManager sound type.
     */
    private static final int CONTEXTMENU_GROUP_RINGTONES = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_ALARMS = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_PLAY = 14;
    private static final int CONTEXTMENU_GROUP_RESUME = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP = 17;
    private static final int CONTEXTMENU_GROUP_PLAY_RESET = 18;
    private static final int CONTEXTMENU_GROUP_DELETE_DOWNLOADED = 19;
    /**
     * Identifier given to every playlist this activity builds, both in onCreate from resources and
     * in expandPlaylist, so lists from either path carry the same playlistId.
     */
    private static final String PLAYLIST_RESOURCE_PATH = "Audio320305/playlist_800052_703316_320305";
    private static final int CONTENT_RESOURCE = R.layout.audio_main;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet set; onCreate fills it from ResourceUtils.getAppNameResId, and the share
     * handlers pass it to ResourceUtils.getAppName when building fallback text.
     */
    int themeColor = -1;
    /**
     * Last non -1 background colour reported by onToolbarSwatchReady, also painted onto the
     * music_controls container.
     */
    private int toolbarColor;

    // Current player type; it's set at onStart
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's own list. It can be swapped for the service's instance in onServiceConnected
     * or for the manager's result in PlaylistManagerReceiver, so code holding an old reference may
     * see a list the adapter no longer shows.
     */
    private Playlist playlist;

    /**
     * Null until playerConnection connects; every use in this class checks it, or checks
     * isPlayingThisPlaylist, which does, before calling into the service.
     */
    private AudioService audioService;

    /**
     * The receiver fields are null while unregistered; onStart registers only when a field is
     * null, and onStop unregisters and nulls it, which keeps each receiver registered at most
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can persist it and the receivers can compare it with the no_track
     * placeholder.
     */
    private String statusText;

    // Pending request code and index so we know what to do once we get a permission request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which sound type and track a permission
     * request belongs to; -1 in either means nothing is pending, and every exit of the permission
     * flow resets both.
     */
    private int pendingIndex = -1;

    // Used to show messages to the user without quickly queuing a ton of Toasts
    private Toast toast = null;

    /**
     * Defaults until applyTheme replaces them; activeColor tints enabled controls and text,
     * inactiveColor tints shuffle and repeat icons when their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Service connection and its state
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a second onStart or playTrack does not bind again while a
     * connection is in flight; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * Callbacks for the AudioService binding; onServiceConnected brings the UI and playlist in
     * line with whatever the service is already playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {

            // We've bound to the service; cast the IBinder and get the service object
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The binder carries the service through serviceRef; the cast assumes this connection
            // is used only for AudioService bindings, as onStart and playTrack do.
            audioService = (AudioService)binder.serviceRef.get();
            // serviceBound must be true before updateSeekBar so later playTrack calls see the
            // service as bound and refresh rather than rebinding.
            serviceBound = true;

            // Update the controls
            updateSeekBar();

            // Call the Blinker if the track is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused track makes the elapsed-time label blink so the paused state shows even
                // after the activity was away.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Update the list
            if (playlist != null) {
                // Reconciles the two lists: the service keeps its own list unless it is empty or
                // describes the same playlist as ours.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or absent service list takes ours; startIndex 0 and autoplay off
                    // hand it over without starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {

                        // Put our current list in the service if it's empty
                        audioService.setPlaylist(playlist);
                        // Same reset as above so adopting the service's list does not make it
                        // start or jump on its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(servicePlaylist)) {

                        // Otherwise, use its list if ours is the same one
                        playlist = servicePlaylist;
                        // Adopting the service's list object means position, playback state and
                        // shuffle order shown in the list are the ones the service is actually
                        // using.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must point at the same object as playlist, otherwise row
                        // highlighting would follow the stale copy. The cast holds because
                        // refreshList only ever sets a PlaylistAdapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play now if necessary
                if (expandOnResume) {
                    // Plays the first track once the service is available and clears the flag so
                    // the start happens only once.
                    playTrack(0);
                    expandOnResume = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference itself is kept until
            // onDestroy.
            serviceBound = false;
        }

    };

    // Cache service, playlist cache task and service state
    private AudioCacheService cacheService;
    /**
     * Assigned from bindService's return value in onStart and set again on connection, so onStop
     * unbinds only when a bind was actually accepted.
     */
    private boolean cacheBound;
    private PlaylistCacheTask cacheTask;
    /**
     * Callbacks for the AudioCacheService binding; a connection triggers a fresh cache-state pass
     * over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {

            // We've bound to the service; cast the IBinder and get the service object
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The cache service is told to load its state file before PlaylistCacheTask reads item
            // states from it.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Tell the audio cache to load
            cacheService.queueFile("Audio320305_cache.dat");
            // A new task per connection. PlaylistCacheTask has no constructor, so its activity
            // field must be filled before execute, and onStop cancels it through cacheTask.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio320305.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoTask = null;
        }

    };

    // View blinking
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the elapsed-time label between visible and invisible; nothing
            // happens until setCurrentTime has looked up timeCurrent.
            if (timeCurrent != null) {
                timeCurrent.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Starts false, so the first tick hides the label and sets this true, the second shows it
     * again, and so on. Callers that stop the blinker set the label visible themselves.
     */
    private boolean blinkVisible = false;

    // Options menu
    private boolean shareMenuShown = false;

    // Context menu items
    private boolean ringtoneEnabled = false;
    /**
     * The ringtone, notification, alarm and share flags gate both the context-menu entries in
     * onCreateContextMenu and their handlers in onContextItemSelected, so an entry cannot act
     * unless its flag is true.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    // UI handler and display rotation
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 means the default display could not be read.
     */
    private int rotation = -1;

    // We call this when we have to get info about a playlist track
    AudioItem pendingItem;
    /**
     * pendingItem and pendingTask describe a track-info fetch in progress. showTrackInfo clears
     * them on success; the progress dialog's cancel and onDestroy cancel the task; pendingItem is
     * saved in instance state so a recreated activity restarts the fetch.
     */
    TrackInfoTask pendingTask;

    // This is where we keep HTML we know is bad
    volatile String lastBadHtml;

    // Views
    protected RecyclerView recycler;
    /**
     * Shared by refreshList, which scrolls to the saved row, and savePlaybackState, which records
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * reads it and starts the progress then. It survives recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; true only when the playlist
     * can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays. It controls whether
     * onRestart reloads, onStop saves and onCreate loads through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Requests an automatic play of track 0 once both a playlist and the service are ready;
     * onCreate clears it and each consumer clears it after acting.
     */
    private boolean expandOnResume;

    // Configuration changing state - did it change with config change?
    private boolean configChanging;

    // Start / stop media controls
    private ImageButton playButton;
    /**
     * The play and pause buttons are looked up lazily in several places and cached;
     * updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton pauseButton;

    // Seek bar
    private SeekBar seekBar;

    // Play time controls
    private TextView timeCurrent;
    private TextView timeTotal;

    // Track title
    private TextView trackTitle;

    // Name / description view
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState. It stays null until that dialog has been created once.
     */
    private View trackInfoView;

    // Track info data
    String trackInfoTitle;
    /**
     * The track-info strings are the dialog's contents, written by showTrackInfo, read by
     * onPrepareDialog and carried across recreation through instance state; empty or null entries
     * hide their section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info description, read from the dialog's scroll view on save
     * and reapplied after the view is laid out.
     */
    int trackInfoScrollY;

    // We call this when we are getting or showing track info
    private TrackInfoTask trackInfoTask;

    /**
     * Builds the analytics event prefix by lower-casing the activity type, giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Formats one item for sharing. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)", plus " " and the uri when the item is shareable. With no title
     * the uri alone is used, and a null item gives empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            // The parenthesised part lists album, artist and year in that order, separated by ",
            // ", and is omitted entirely when all three are empty.
            if (item.title != null && item.title.length() > 0) {
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                nowPlayingText = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + item.album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + item.artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + item.year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText = nowPlayingText + item.artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText = nowPlayingText + item.year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // The uri is appended only for shareable items; when it is, the text becomes e.g.
                // "Song (Band) " followed by the uri.
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0){
                // Without a title the uri stands in; the uri is not appended a second time here.
                nowPlayingText = item.uri;
            }
        }
        // Even empty text goes through listening_to, so callers get a formatted string rather than
        // an empty one from this path.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320305_activity_title);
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
        // Delegates to the shared checker with the "material" key; the answer decides whether the
        // base activity treats its parent as reachable.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Below Android 6.0 (API 23) modifying system settings is not a runtime grant, so the check
     * passes; from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound: the write-settings check has already passed. With storage
     * permission granted it calls setAsSound at once, otherwise it asks and the answer arrives in
     * onRequestPermissionsResult, which uses the pendingIndex stored here.
     */
    private void ensureStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        // Both WRITE_EXTERNAL_STORAGE branches store the request code and index first, because the
        // dialog and the permission callback both read them later from the fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirmation dialog explains
            // the request before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // showConfirmDialog wires this listener to both buttons, so the
                                // switch tells OK, which requests the permission, apart from
                                // Cancel, which drops the pending request.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio320305.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // Cancel button: forgetting the pending values stops a later
                                    // onActivityResult from resuming this request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                // No rationale needed; the system prompt appears directly and its result comes
                // back under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already held: the request code maps to a RingtoneManager type, e.g.
            // CONTEXTMENU_GROUP_NOTIFICATION becomes TYPE_NOTIFICATION. Other codes do nothing.
            int type = 0;
            switch (requestCode) {
                case CONTEXTMENU_GROUP_RINGTONES:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(index, type);
                    break;
                case CONTEXTMENU_GROUP_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(index, type);
                    break;
                case CONTEXTMENU_GROUP_ALARMS:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(index, type);
                    break;
                default:
                    break;
            }
            // The request is complete on this path, so the pending values are cleared.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to
     * skip fetching stream metadata for a uri already remembered as bad.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks Audio320305_PlaylistManager to load the saved playlist file. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand
     * the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.action.LOAD",
                null,
                this,
                Audio320305_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320305_playlist.json");
        // Age limit for the saved copy: callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * askWriteSettingsPermission. The result code is ignored because canWriteSettings checks the
     * real state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes fall straight through to the base class below.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Settings are now writable, so the saved request resumes at the
                // storage-permission step.
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingIndex);
                }
            }
            else {
                // Still not writable; the pending request is abandoned.
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint() {
        // Stub
    }

    /**
     * Supplies audio_main as this activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(CONTENT_RESOURCE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callback for the track-info tasks. It clears the pending fetch and posts to the UI handler,
     * so it may be called from any thread. It then closes the progress dialog (3) and opens the
     * info dialog (2), whose onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        // The handler field is final and assigned at construction, so the null check does not
        // change the path taken here.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    String description;

                    // Without metadata only the item's title is shown and the stream-status
                    // section is hidden because its text is empty. TrackMetadata.empty() is
                    // compared by reference.
                    if (metadata == null ||
                            metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    else {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line,
                        // e.g. "Radio" and "Tune" become "Radio", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        description =
                                getString((metadata.online != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        crlf +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        crlf +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        crlf +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        crlf +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // The stream-status text fills its own dialog section; empty text hides that
                    // section in onPrepareDialog.
                    trackInfoShoutcast = description;

                    // Artist, album and year are cleared so values from a previously shown track
                    // do not reappear; the description comes from the item and the scroll position
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show our track info dialog
                    showingTrackInfo = true;
                    // The flag is set before showDialog so onPrepareDialog fills the views and
                    // onSaveInstanceState reopens the dialog after recreation.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Row tap from the adapter: plays the tapped track.
     */
    @Override
    public final void onItemClick(int playlistIndex) {
        // Negative positions, such as a row no longer bound to the list, are ignored.
        if (playlistIndex < 0) {
            return;
        }

        playTrack(playlistIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Wires the controls, restores dialog and refresh state, then gets a playlist either from
     * resources or through the playlist manager. Service binding and receivers are left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320305_activity_title);

        // The music controls live in a ViewStub that is inflated once here; when inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the ID from its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            // Inflating replaces the stub in the hierarchy, which is why the buttons below can be
            // found by id afterwards.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get control refs
        if (playButton == null) {
            // Buttons may already have been cached by other lookups, so each is looked up only
            // when null; a missing button is skipped rather than failing.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Find views
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change,
        // which the many notifyDataSetChanged calls rely on for cheap updates.
        recycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only filled the first time; a value already set is kept.
        if (themeColor == -1) {
            themeColor = ResourceUtils.getAppNameResId(this);
        }

        // Restore state
        boolean restoringTrackInfo = false;

        // restoringTrackInfo is true when the dialog was open or a track-info fetch was pending.
        // Either case loads the playlist with max age 0.
        if (savedInstanceState != null) {
            // A saved true flag means the info dialog was open, so the playlist is loaded with max
            // age 0 below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track-info fetch was running; it is restarted when the
            // progress dialog is prepared again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text at once so the bar is not blank until the service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags keep the refresh action and its progress state consistent across
            // recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No auto-play is requested when the activity is created.
        expandOnResume = false;

        // A load already running in the manager, for example when the activity was recreated
        // mid-load, must not be started again; its broadcast will deliver the list.
        if (!Audio320305_PlaylistManager.isLoading(this)) {

            // Show the refresh action only if the playlist is expandable
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio320305_track_types,
                            R.array.Audio320305_track_files
                    );

            // Load the playlist if it's expandable, otherwise get it from the resources
            if (playlistExpandable) {
                // Expandable lists can be refreshed, so the refresh action is kept in the options
                // menu.
                needRefreshAction = true;

                // 0 is used while track info is open or being restored; otherwise 86400000 (one
                // day) is passed.
                long maxAgeMillisecs = 0;
                // Example: a fresh start with no dialog gives 86400000, while a restore with
                // showingTrackInfo true gives 0.
                if (!showingTrackInfo && !restoringTrackInfo) {

                    // Get the updated playlist if it's over a day old
                    maxAgeMillisecs = 86400000;
                }

                // The playlist arrives later through PlaylistManagerReceiver; until then playlist
                // stays null and the list is empty.
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The builder needs the shared id before fromResources so the resulting playlist
                // is tagged with it.
                builder.playlistId = PLAYLIST_RESOURCE_PATH;
                // The expander is built from four parallel resource arrays, one entry per track,
                // for files, titles, descriptions and types.
                Playlist.PlaylistExpander expander =
                        builder.fromResources(
                                this,
                                R.array.Audio320305_track_files,
                                R.array.Audio320305_track_titles,
                                R.array.Audio320305_track_descriptions,
                                R.array.Audio320305_track_types
                        );
                // The saved shuffle and repeat modes are applied before build so the new list
                // starts in the user's chosen order and repeat state.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // With a list available immediately the adapter is created now rather than waiting
                // for a broadcast.
                refreshList();
            }
        }
        else {
            // Without saved state the expandable flag is computed here. With saved state the
            // restored flags stay, so the refresh action matches what was shown before.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320305_track_types, R.array.Audio320305_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status hides it.
            if (Audio320305_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }

        }

        // Set the volume control stream so non-media button hardware volume controls control the
        // media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Initialize rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation stays -1 when the default display is unavailable.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Finish toolbar initialization
        applyTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog built around trackInfoView, 3 is the
     * indeterminate progress dialog shown while track info is fetched. Both are filled or started
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Any other id is left to the base class.
        switch (id) {
            case 2: {

                // Inflate the layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo so a later recreation does not reopen
                // the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg) {
                                        // Clearing the flag makes onSaveInstanceState record the
                                        // dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        // Back or outside touch: same effect as OK.
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }
            case 3: {
                // Indeterminate because the fetch tasks report no progress.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the running fetch and removes the dialog so the
                                // next request rebuilds it and starts a new task; with no task
                                // pending nothing is done.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = pd;
                break;
            }
            default: {
                // Unknown ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so for dialog 3 this is where the track-info fetch starts, and for
     * dialog 2 where the latest info strings are copied into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares first, then the case below overwrites the contents.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {

                // Set the info
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textHeading;
                    TextView textBody;
                    View lineView;

                    // Each section below follows one pattern: heading, divider line and body are
                    // shown together when the text is non-empty and all hidden with GONE
                    // otherwise, so an empty field leaves no gap.
                    textHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textHeading != null) {
                        // A missing or empty title falls back to the track_has_no_title string;
                        // the heading itself is never hidden.
                        String title =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        textHeading.setText(title);
                    }

                    // Artist section, cleared to empty by showTrackInfo, so it hides unless
                    // another writer filled trackInfoArtist.
                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textBody != null) {
                            textBody.setText(trackInfoArtist);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textBody != null) {
                            textBody.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textBody != null) {
                            textBody.setText(trackInfoAlbum);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textBody != null) {
                            textBody.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textBody != null) {
                            textBody.setText(trackInfoYear);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textBody != null) {
                            textBody.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream-status section, visible only when showTrackInfo built status lines
                    // from metadata.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textBody != null) {
                            textBody.setText(trackInfoShoutcast);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textBody != null) {
                            textBody.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Description section; when shown, the saved scroll offset is reapplied.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textBody != null) {
                            textBody.setText(trackInfoDescription);
                            textBody.setVisibility(View.VISIBLE);

                            // The scroll view is looked up only when there is a description to
                            // scroll.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // scrollTo is posted so it runs after layout; before measurement
                                // the scroll view cannot scroll, and the offset would be lost.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textBody != null) {
                            textBody.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case 3: {
                // Dialog 3 with no pending item posts the error task instead of fetching.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for stream metadata; other items are probed as
                    // files or assets.
                    if (item.type.isLiveStream()) {
                        // A uri already recorded as bad skips the network request and shows the
                        // dialog with empty metadata.
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfo(item, TrackMetadata.empty());
                        } else {
                            pendingItem = item;
                            // The listener receives the stream metadata and hands it to the
                            // activity with the item.
                            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio320305MetadataListener(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        // pendingItem stays set while the task runs so onSaveInstanceState can
                        // restart the fetch after recreation.
                        pendingItem = item;
                        TrackInfoListener callback = new Audio320305TrackInfoListener(this, item);
                        // Bundled assets are read through an AssetFileDescriptor; everything else
                        // is read from its uri by StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                // Asset uris are relative to the playlist's folder. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String filename = item.uri;
                                String rootDir = playlist != null ? playlist.folder : null;

                                // Asset names are different from file links
                                if (rootDir != null &&
                                        !"".equals(rootDir)) {
                                    filename = rootDir + "/" + item.uri;
                                }

                                // openFd throws IOException for a missing asset, which lands in
                                // the catch below.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                // On failure the pending state is cleared and the fallback task is
                                // posted to the UI handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // The task gets this activity and the item so the dialog can
                                    // still open for a track that cannot be probed.
                                    handler.post(new Audio320305ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset items are probed by uri; the same listener receives the
                            // result.
                            StreamInfoTask fileTask = new StreamInfoTask(callback);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // No pending item to fetch: the error task is posted to the UI handler.
                        handler.post(new Audio320305TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the row's playlist index as its
     * item id and its action as the group id, which is how onContextItemSelected decodes a choice.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {

        // It's okay if it's out of sync because we just won't do anything
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            // The header uses the track title; a null item gets a generic header and no track-info
            // entry.
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTMENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both ringtoneEnabled and a true result from
            // isWifiOnlyDevice.
            if (ringtoneEnabled && isWifiOnlyDevice()) {
                menu.add(CONTEXTMENU_GROUP_RINGTONES, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXTMENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXTMENU_GROUP_ALARMS, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXTMENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for cacheable, non-live items while the cache service
            // is bound, because its item state decides which single entry is offered.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                // Exactly one of cancel, delete or download is added: downloading offers cancel, a
                // saved file offers delete, anything else offers download.
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXTMENU_GROUP_CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(CONTEXTMENU_GROUP_DELETE_DOWNLOADED, itemIndex, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(CONTEXTMENU_GROUP_DOWNLOAD_ONLY, itemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Inflates the options menu, then removes share and refresh when they should not show. The
     * refresh item reference kept here is what the progress show and hide methods act on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when enabled.
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removed rather than hidden, so onOptionsItemSelected never sees the share id while
            // shareMenuShown is false.
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the refresh action is present; the progress methods treat
        // null as no action to animate.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is started now.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {

            // Ensure the refresh action is not shown
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Final menu setup is passed to the base class with the inflater.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad after the base class's delayed ad handling.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info task so its callback cannot reach this destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Don't leak this activity
        if (pendingTask != null) {
            // cancel(true) may interrupt the task's background work.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Cleared even without a task so nothing keeps the item alive.
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles refresh, repeat, shuffle, share, stop and go-to-current-track; anything left
     * unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle presses in this menu; pass on any we don't handle to super's onOptionsItemSelected
        switch (item.getItemId()) {
            case R.id.refresh: {

                // Save the list position and playback state so we can restore it
                savePlaybackState();

                // Get a fresh playlist
                expandPlaylist();

                // Refresh saves the list position first so the scroll position can be restored
                // after the new list arrives; expandPlaylist shows the progress.
                handled = true;

                // Log it
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }

            //  Repeat modes
            case R.id.repeat_mode_off: {
                // Repeat choices count as handled only with a playlist; without one, the base
                // class sees the item.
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

            // Shuffle modes
            case R.id.shuffle_mode_off: {
                // Shuffle choices do not set handled, so the base class also receives them after
                // the mode is applied.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Everything else goes to super
            default: {
                break;
            }

            // Share text prefers what the service reports as now playing, then the playlist's
            // current item, and finally just the app name.
            case R.id.share: {
                String nowPlayingText = "";
                // The service text is used only once a track is prepared.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    // A shareable current item adds its uri, separated by a space when text
                    // precedes it.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    // Without a prepared service, the list's current item is formatted the same
                    // way as for the context-menu share.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing usable: the text falls back to listening to the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                }
                // Plain text goes to the system chooser through ACTION_SEND.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop is sent as an intent to the same service class with its own stop action;
                // without a service the item is still marked handled.
                if (audioService != null) {

                    // Send a stop intent to the service
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // The current-track item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Returns whatever the base class says for unhandled items.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Decodes a context-menu choice: the item id is the playlist index set in onCreateContextMenu
     * and the group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means the item was not built with a track index, so it goes straight to the base
        // class.
        int index = item.getItemId();
        if (index != -1) {
            // Index and group are read from the item, not from the adapter, so the list may have
            // changed since the menu opened; each case re-checks with playlist.getItem.
            int type = item.getGroupId();
            switch (type) {
                case CONTEXTMENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            // Setting pendingItem before showDialog(3) is required:
                            // onPrepareDialog reads it to pick and start the fetch task.
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case CONTEXTMENU_GROUP_RINGTONES: {
                    // Each sound type repeats its enabled check here, so a stale menu cannot
                    // trigger a disabled action.
                    if (ringtoneEnabled) {
                        // Write-settings permission comes first; ensureStoragePermission handles
                        // the second step, and askWriteSettingsPermission returns to it through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            ensureStoragePermission(CONTEXTMENU_GROUP_RINGTONES, index);
                        }
                        else {
                            askWriteSettingsPermission(CONTEXTMENU_GROUP_RINGTONES, index);
                        }
                        // Handled even though the work finishes asynchronously after the
                        // permission prompts.
                        return true;
                    }
                    break;
                }

                case CONTEXTMENU_GROUP_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CONTEXTMENU_GROUP_NOTIFICATION, index);
                        }
                        else {
                            askWriteSettingsPermission(CONTEXTMENU_GROUP_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_ALARMS: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CONTEXTMENU_GROUP_ALARMS, index);
                        }
                        else {
                            askWriteSettingsPermission(CONTEXTMENU_GROUP_ALARMS, index);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_SHARE: {
                    if (shareEnabled) {

                        // errorResId stays -1 unless a lookup fails; exactly one of the toast or
                        // the share intent happens.
                        Intent intent = null;
                        int errorResId = -1;

                        // Missing playlist and missing item report different messages.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                // Empty text falls back to the app name, as in the options-menu
                                // share.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ResourceUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }

                        // The error toast shows before returning, and the case then breaks to the
                        // final return true.
                        if (errorResId != -1) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            // Live streams and non-cacheable items are not downloaded, and the
                            // case falls to the final return true.
                            if (downloadItem.isCacheable() &&
                                    !downloadItem.type.isLiveStream()) {
                                // A bound cache service downloads directly; the third argument is
                                // true here and false in the download-only case, matching the
                                // AUTOPLAY extra sent when unbound.
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri, false, true);
                                }
                                else {
                                    // Unbound: the request goes to AudioCacheService by intent
                                    // with the uri and autoplay true, using the application
                                    // context.
                                    Intent saveIntent = new Intent(
                                            "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                            downloadItem.uri);
                                    saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                            true);
                                    startService(saveIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem pinItem = playlist.getItem(index);
                        if (pinItem != null) {
                            if (pinItem.isCacheable() &&
                                    !pinItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // Download-only: same as above but with autoplay false.
                                    cacheService.download(pinItem.uri, false, false);
                                    return true;
                                }
                                else {
                                    // Intent form used when the cache service is not bound.
                                    Intent pinIntent = new Intent(
                                            "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    pinIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                            pinItem.uri);
                                    pinIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                            false);
                                    startService(pinIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it the case does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Play and resume both call playTrack for the selected row.
                case CONTEXTMENU_GROUP_PLAY:
                case CONTEXTMENU_GROUP_RESUME: {
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case CONTEXTMENU_GROUP_PAUSE: {
                    // Pause only acts when the service plays this playlist and the selected row is
                    // its current track.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist =
                                (playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index));

                        // If we're currently playing it, pause
                        if (isPlayingThisPlaylist) {
                            // Autoplay is turned off so the paused service does not start again by
                            // itself.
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
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_STOP: {
                    // Stop uses the same checks as pause and sends the stop action.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist =
                                (playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index));

                        // If we're currently playing it, stop
                        if (isPlayingThisPlaylist) {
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
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_PLAY_RESET: {
                    // Reset seeks the current track to 0 when it is playing from this list, and
                    // otherwise only clears the stored progress in the cache.
                    boolean reset = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist =
                                (playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index));

                        // If we're currently playing it, seek back to the start
                        if (isPlayingThisPlaylist) {
                            // When playing, the stored progress is cleared too so a later resume
                            // does not jump back.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            // Not playing: only the cached progress for that row's uri is zeroed.
                            cacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                    }
                    // The list is redrawn so progress shown in rows updates.
                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_DELETE_DOWNLOADED: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            // Same bound versus intent split as downloading, using the DELETE
                            // action.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                                return true;
                            }
                            else {
                                // Unbound delete request, sent with the item's uri.
                                Intent deleteIntent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to the base class.
                    return super.onContextItemSelected(item);
                }
            }
            // A recognised group that did nothing still reports the item as consumed.
            return true;
        }
        // Items without a track index are handled by the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground, so
     * the next refreshList can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();

        // Reset configuration changing
        configChanging = false;
    }

    /**
     * Puts the check mark on the shuffle and repeat submenu entries that match the modes read from
     * preferences, each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks off, and any other shuffle mode checks on.
                int id = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Each repeat mode has its own entry; the default stays off.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage permission request started by ensureStoragePermission; the request code
     * is the sound-type group and pendingIndex names the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXTMENU_GROUP_RINGTONES: {
                // Only one permission is requested, so only the first result is checked; an empty
                // result array, such as an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXTMENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXTMENU_GROUP_ALARMS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes not owned by this activity go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared on every path, granted or not.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * When returning after being stopped, an expandable playlist is refreshed according to the
     * manager's saved status.
     */
    @Override
    protected void onRestart () {
        super.onRestart();

        // Only do this if we can expand the playlist
        if (playlistExpandable) {
            // Ads are refreshed only on this expandable-playlist path.
            AdManager.refresh();

            // Check the state
            PlaylistStatus state = Audio320305_PlaylistManager.readStatus(this);

            // If it's saved, load it from the cache if possible; otherwise, expand it
            if (state == PlaylistStatus.EXPANDED) {
                // A playlist that was last expanded is expanded again.
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                // A saved playlist is reloaded, using the saved file if it is under one day old.
                long maxAgeMillisecs = 86400000;
                loadPlaylist(maxAgeMillisecs);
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
     * Writes the same keys that onCreate reads back, so any key renamed here must change there as
     * well.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Present only while a fetch is running; onCreate treats its presence as restoring track
        // info.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Same key string as the onCreate read.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can only be read while the dialog view exists; otherwise nothing is
        // written for it.
        if (showingTrackInfo && trackInfoView != null) {

            // Save scroll position
            View descriptionText = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionText != null) {
                // Also kept in the field so a later onPrepareDialog uses it.
                trackInfoScrollY = descriptionText.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh flags and status text carry the toolbar and title state across recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers. Each is guarded so
     * repeated starts do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if necessary
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a quick second call does not bind again.
            serviceBinding = true;
            Intent bindIntent =
                    new Intent(
                            "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            // The player type extra is sent as 0; the value read into playerType above is not used
            // for it.
            bindIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection then
            // finishes setup.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound directly without an action; a bindService failure leaves cacheBound false so
        // onStop does not unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts cover state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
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
        // Result broadcasts from the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Manager broadcasts for loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this disables the seek bar until the
        // connection calls updateSeekBar again.
        updateSeekBar();
    }

    // Saves the playlist
    private void savePlaylist() {

        // The save request names the same JSON file that loadPlaylist reads.
        Intent saveIntent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.action.SAVE",
                null,
                this,
                Audio320305_PlaylistManager.class);
        saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320305_playlist.json");

        // Hand the playlist to the manager
        Audio320305_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the playlist
        startService(saveIntent);
    }

    /**
     * Undoes everything onStart set up and saves an expandable playlist. The control references
     * are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If we are expandable, always save the current version of the playlist as long as we are not already saving
        if (playlistExpandable && !Audio320305_PlaylistManager.isSaving(this)) {
            // A save already running in the manager is not started twice.
            savePlaylist();
        }

        // If we're caching the playlist, cancel
        if (cacheTask != null) {
            // Cancelled so it stops walking the playlist while the cache service is being unbound.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind if we're bound or binding
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still pending also cancels it, so both flags are cleared
            // together.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Skipped when bindService failed earlier.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers them again.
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

        // Stop blinking; onServiceConnected starts it again while the player is paused
        if (blinker != null && timeCurrent != null) {
            // Blinking stops while hidden and the label is left visible.
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }

        // Remove refs to controls
        trackTitle = null;
        // Nulled so updateSeekBar and setTrackTitle look them up again on the next start.
        seekBar = null;

        // Remove the refresh progress indicator
        hideRefreshProgress();
    }

    // The custom Toolbar is ready
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {

        // -1 means the swatch gave no background colour, so the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // The inflated controls container is tinted to match the toolbar.
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        // Update theme colors based on the foreground color
        applyTheme(primaryTextColor);
    }

    // Applies the active / inactive colors to the controls; -1 reads them from the toolbar theme
    private void applyTheme(int color) {
        // -1 asks for the colour to come from the toolbar theme; if that theme attribute is unset,
        // activeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                // A colour resolved from the theme becomes the active colour.
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        // Inactive starts equal to active and is derived from it when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The inactive shade is computed from activeColor within the themed context.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Playback controls and text use the active colour with SRC_IN, so the icon's shape is
        // kept and its colour replaced.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive; their update methods switch them to active when the
        // mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    // Play / pause / stop / play next / play prev handlers
    @Override
    public void onClick(View view) {
        // Dispatches transport clicks by view id; prev and next fall back to moving the list's
        // selection when the service is playing another list.
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts at the list's current
            // index, or 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {

                    // Send a play intent to the service
                    audioService.setPlaylist(playlist);
                    // startIndex is reset so the TRACK_INDEX extra below decides the starting
                    // track.
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Example: with the list's current index at 3, the service is asked to play
                    // track 3.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log it
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause goes to the service's pause action; without a service the click does
                // nothing.
                if (audioService != null) {

                    // Send a pause intent to the service
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Stop uses the service's stop action.
                if (audioService != null) {

                    // Send a stop intent to the service
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingThisPlaylist also guarantees audioService is non-null for the intent
                // below.
                if (isPlayingThisPlaylist()) {
                    // Send a play prev intent to the service
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // The service plays another list or none, so only the list's selection moves
                    // and the rows are redrawn.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // With neither service list nor playlist there is nothing to move.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next mirrors prev, with a manual advance on the list itself.
                if (isPlayingThisPlaylist()) {
                    // Send a play next intent to the service
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist the advance came from the user.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and announces the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();

                // Each case sets the next mode with its own message.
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
                }
            }
        }
    }

    /**
     * Records the text even when the view is missing, so it is still saved and restored.
     */
    private void setTrackTitle(String s) {
        // statusText is compared with the no_track string elsewhere to tell a real title from the
        // placeholder.
        statusText = s;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(s);
        }
    }

    /**
     * Elapsed-time label, looked up once and cached; the blinker also uses it.
     */
    private void setCurrentTime(String s) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(s);
        }
    }

    /**
     * Total-time label, looked up once and cached.
     */
    private void setTotalTime(String s) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(s);
        }
    }

    // Expands the playlist
    private void expandPlaylist() {

        // Expand a playlist
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio320305_PlaylistManager.class);

        // A fresh playlist carrying the activity's id and saved modes is handed to the manager
        // before the expand starts.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_RESOURCE_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is recorded on the playlist.
        builder.className = getClass().getName();

        // Set the current playlist in the playlist manager
        Audio320305_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the identifiers
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320305_track_files);
        // The manager receives the resource array ids and the save filename, and is asked to save
        // once expanding is done.
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320305_track_titles);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320305_track_descriptions);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320305_track_types);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320305_playlist.json");

        // Save the list
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start expanding
        startService(intent);

        // Indicate something's happening
        showRefreshProgress();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Per-app preferences file for shuffle and repeat modes; the list position is kept separately
     * in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode and defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pm = getPrefs();
        if (pm != null) {
            // valueOf throws for an unknown name rather than returning null.
            repeatMode = Playlist.RepeatMode.valueOf(
                    pm.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Because of that, this fallback to the playlist, then the service, then OFF runs only if
        // getPrefs returns null.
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences pm = getPrefs();
        if (pm != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    pm.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffle icon: active tint when shuffling, inactive tint with the plain shuffle drawable
     * otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE keeps whatever drawable is already set and only changes the tint.
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat icon: OFF is inactive; ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS uses
     * the normal drawable with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (image_repeat != null) {
            switch (mode) {
                case OFF: {
                    image_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The repeat-one drawable is set here and the ALL_TRACKS and OFF cases set the
                // plain drawable back.
                case ONE_TRACK: {
                    image_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    image_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image_repeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    image_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * saves the choice and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The local list is reshuffled on every switch to SHUFFLE.
                playlist.shuffle();
            }
        }

        // Determine if the service list should affect the shuffle list
        Playlist servicePlaylist = null;
        // The service list may be a different object or the same one as playlist; both cases are
        // handled below.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports its order
                // differs from ours, or when there is no local list.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Icon and saved setting are updated whatever lists exist.
        updateShuffleIndicator(shuffleMode);

        // Save the setting
        SharedPreferences pm = getPrefs();
        if (pm != null) {
            SharedPreferences.Editor editor = pm.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the next
                // getShuffleMode read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the icon, saves the choice
     * and optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service is told directly so the mode applies to what is playing.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the setting
        SharedPreferences pm = getPrefs();
        if (pm != null) {
            SharedPreferences.Editor editor = pm.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Shows / hides the play and pause controls
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this playlist; in every other case play
        // shows instead.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of the two buttons is visible after this method.
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of setting a sound on devices that need the write-settings grant: a confirmation
     * leads to the system screen, whose return is handled in onActivityResult under request code
     * 50.
     */
    private void askWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The same listener handles both buttons, so which button was pressed
                        // decides the outcome.
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package so the settings screen
                                // opens on its entry.
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                // 50 must match the code checked in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // Cancel button: the pending request is dropped.
                            default: {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Confirmation dialog with OK and Cancel sharing one click listener; back or outside touch
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(getString(android.R.string.ok), clickListener).
                setNegativeButton(getString(android.R.string.cancel), clickListener).
                setOnCancelListener(cancelListener);
        // Created and shown at once; it is not a managed dialog, so it is not restored after
        // recreation.
        builder.create().show();
    }

    /**
     * One Toast is reused and only its text changes, so rapid mode changes replace the message
     * instead of queueing many toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text; the text is set before each show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns true when no TelephonyManager is available or the reported phone type is anything
     * other than PHONE_TYPE_NONE.
     */
    private boolean isWifiOnlyDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Both the context-menu ringtone entry and setAsSound's ringtone check depend on this
        // result.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final step of setting a ringtone, notification or alarm sound: validates storage, the item
     * and the device, then hands the item, its folder and the type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        // External storage must be mounted; otherwise a message names the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {

            // Get the specified item
            AudioItem item = null;
            if (playlist != null) {
                // An index outside the list leaves item null, which reports could-not-get-item.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                // Error if it's undefined or streaming
                if (item != null) {
                    // Live streams cannot be saved as sounds.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    // Null item reports the error and stops.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only allow a ringtone on a device with telephony
                if (!isWifiOnlyDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Ringtones are refused when isWifiOnlyDevice returns false; notification and
                    // alarm sounds skip this check.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, the asset folder and the RingtoneManager type; its
                // results arrive as SetRingtoneReceiver broadcasts.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                // Add the AudioItem data
                ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);

                // Add the folder name for assets
                ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);

                // Add the ringtone type
                ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);

                // The sound is set asynchronously by the service.
                startService(ringtoneIntent);
            } else {
                // No playlist: nothing to set.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The message includes the type name, e.g. "alarm sound" for TYPE_ALARM.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getSoundTypeName(int type) {
        int resId = R.string.ringtone;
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
                // Any type other than ringtone, notification or alarm throws; callers pass only
                // those three.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Makes index the list's current track and, when the adapter has a row there and the service
     * exists, tells the service to play it; nothing is played if the adapter is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is updated even when playback cannot start, so the row highlight
            // follows the tap.
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter; the cast assumes the adapter set by refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem listItem = null;
        if (adapter != null) {
            listItem = (AudioItem) adapter.getItem(index);
        }
        // An index with no adapter item stops here.
        if (listItem != null) {
            if (audioService != null) {
                // Send a play intent to the service
                audioService.setPlaylist(playlist);
                // startIndex 0 and autoplay off leave the TRACK_INDEX extra to choose the track.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Example: tapping row 5 sends TRACK_INDEX 5.
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                startService(intent);

                // Force updateSeekBar() to refresh the title
                trackTitle = null;
                // Not yet bound: the play intent is reused to bind, and onServiceConnected
                // refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Already bound: the controls refresh now, and with trackTitle null the title
                    // is fetched again.
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True when the service exists and its list matches ours, according to Playlist.matches; false
     * without either list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Syncs the seek bar, times, title and play or pause buttons with the service and starts
     * per-second updates while playing. The seek bar is looked up on every call because onStop
     * clears the reference.
     */
    private void updateSeekBar() {

        // Find the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // A layout without a seek bar skips all control updates.
        if (seekBar != null) {

            // Enable it if we are playing this playlist
            if (audioService != null && isPlayingThisPlaylist()) {
                // Seeking is enabled only when this playlist is the one playing.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Duration is the seek bar's range, so progress values are positions in the
                    // same units.
                    seekBar.setMax(audioService.getDuration());

                    // Set the title
                    if (trackTitle == null) {
                        // The title is fetched only when the cached view reference is null, which
                        // playTrack and onStop force.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the seek position
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means no position; the bar shows 0 and "0:00".
                    String timeCurrentString = "0:00";
                    // A valid position moves the bar and formats the elapsed time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeCurrentString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeCurrentString);
                    String totalDurationString = "0:00";
                    // -1 duration leaves the total time at "0:00".
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalDurationString = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(totalDurationString);

                    // Start or continue the progress bar updates
                    if (audioService.isPlaying()) {
                        // Starts a 1000 ms update loop; progressRunnable reposts itself while
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Not prepared yet: the bar sits at the start.
                    seekBar.setProgress(0);
                }

                // Set the seek listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                // If the user seeked, update if possible
                                if (fromUser && audioService != null) {
                                    // User drags seek only when this list is playing; the label
                                    // updates either way.
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    // The label follows the drag.
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            // Do nothing on start tracking touch or stop tracking touch
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Buttons reflect the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            // Disable it otherwise
            else {
                // Disabled while the service is absent or playing another list.
                seekBar.setEnabled(false);
            }
        }
    }

    // Update the progress bar
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs once per second while playing, updating the bar and elapsed time, and stops
            // when the service stops playing or the seek bar reference is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A valid position updates both; -1 shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String durationString = TimeFormatter.format(progress);
                        setCurrentTime(durationString);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Reposts only while playing, so pausing ends the loop until updateSeekBar
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Receives broadcasts from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates controls from service broadcasts; all of them are ignored while the service
         * plays another list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first so another list's playback never changes this screen.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Stopped: the bar and time reset, play shows, blinking ends and a real title
                    // is cleared.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // A placeholder title is left in place; only real track text is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused: play shows and the elapsed time blinks.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Playing: full refresh, pause shows and blinking ends.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing: the title updates early, pause shows and the times reset.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Rows are redrawn after every state change so the current-row indicator updates.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time without querying the service.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text updates the title, with special handling for empty text and the
                // stopped state.
                String nowPlayingText =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, non-empty text blanks the title unless it already shows the
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a missing message changes nothing.
                String errorMessage =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Synchs the list position and player state with the service if it's playing the same playlist
    private void syncServicePlaylist(Playlist pl) {
        // Gives the service pl as its list. When the service already holds a different list that
        // matches, pl's position is first copied from the service; a non-matching service list
        // returns early and is left untouched.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Same object: no position needs copying.
                if (servicePlaylist != pl) {
                    // Different playlists are not merged; the early return also skips setPlaylist.
                    if (!servicePlaylist.matches(pl)) {
                        return;
                    }
                    // The service list's current index is trusted only if it still points at the
                    // item the service is playing.
                    int indexEnded = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up in pl, first by item and then by
                    // uri. Example: a reloaded list whose items are new objects with the same uri
                    // is found through indexOfUri.
                    if (indexEnded == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(indexEnded),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf finds the item itself; the uri lookup covers copies with
                            // equal uris.
                            indexEnded = pl.indexOf(currentItem);
                            if (indexEnded == -1) {
                                // A failed lookup leaves -1, which isValidIndex rejects.
                                indexEnded = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            indexEnded = -1;
                        }
                    }
                    // Invalid indexes leave pl's own position alone.
                    if (pl.isValidIndex(indexEnded)) {
                        pl.setCurrentIndex(indexEnded);
                    }
                }
                // The playback state is copied so the list shows the service's state.
                pl.playbackState = audioService.getPlaybackState();
            }
            // The service adopts pl whether it had no list or a matching one.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    // After attempting to load the playlist, expand it if it's not loaded
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlist manager results: a loaded or expanded list replaces ours, a missing
         * list triggers an expand, and an expand error hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // state stays null unless an ERROR broadcast names one.
            String action = intent.getAction();
            PlaylistStatus state = null;
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Determine if we should update the playlist in the service
                boolean isPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Restore the shuffle and repeat state after loading the saved or downloaded
                // playlist, but prefer to read the state from the preferences than from our
                // current playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Modes come from preferences, so the loaded list does not override the user's
                // choice.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist pl = Audio320305_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves everything unchanged.
                if (pl != null) {
                    playlist = pl;
                    // Modes are applied before syncing so the service receives the same settings.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Synch the list position, repeat and shuffle settings with the service if
                    // it's playing the same playlist
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    // Icons are refreshed from the saved modes.
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Now we know the playlist; set it in the service if it exists
                    if (isPlayingThisPlaylist) {
                        // isPlayingThisPlaylist was computed against the previous list, before the
                        // replacement; true means the service had no list or played the one being
                        // replaced.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the controls
                    updateSeekBar();
                    // Re-checked against the new list, so blinking resumes only for a paused track
                    // in it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // The playlist wasn't loaded; expand it
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Determine if we should update the playlist in the service
                boolean isPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Restore the shuffle and repeat state after loading the saved or downloaded
                // playlist, but prefer to read the state from the preferences than from our
                // current playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Same restore as the loaded case; no save follows because the expand intent
                // already asked for one.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist pl = Audio320305_PlaylistManager.getCurrentPlaylist();
                // Null result: only the progress is hidden.
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Synch the list position, repeat and shuffle settings with the service if
                    // it's playing the same playlist
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Now we know the playlist; set it in the service if it exists
                    if (isPlayingThisPlaylist) {
                        // Same handover as in the loaded case.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The error status names which operation failed.
                String statusName =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name.
                    state = PlaylistStatus.valueOf(statusName);
                    switch (state) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        // Only expansion errors change the UI, by stopping the refresh spinner.
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Shows the progress indicator on the refresh action, or remembers to once it exists
    private void showRefreshProgress() {
        // The flag is set first so a missing menu item picks it up in onCreateOptionsMenu; with
        // the item present it starts at once and the flag clears.
        startProgressWhenReady = true;
        // Expanding the action view shows the progress in place of the refresh icon.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the progress if the menu item exists and always clears the deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared so a later menu rebuild does not restart the progress.
        startProgressWhenReady = false;
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position, and plays track
     * 0 if an auto-play is pending.
     */
    private void refreshList() {

        // Guard against null recycler
        if (recycler == null) {
            return;
        }

        // Set or update the recycler adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The adapter is created once with this activity as all three of its listeners; later
        // calls only swap the playlist.
        if (adapter == null) {
            // A null playlist is passed through as is.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320305));
        }
        else {
            adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the previous list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // The position saved by savePlaybackState; 0 when none was saved.
        if (preferences != null) {
            // Example: having scrolled so row 12 was first fully visible, the list returns to row
            // 12.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If started with intent and now refreshed, start it
        if (expandOnResume && playlist != null && audioService != null) {
            // Compares the service's list with ours to decide whether auto-play may interrupt.
            boolean isPlayingThisPlaylist =
                    playlist.matches(audioService.getPlaylist());

            // Play if it wasn't already playing, otherwise just update its UI
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist)) {
                // Starts only when the service is stopped, or paused on another list; a paused
                // copy of this list is left alone.
                playTrack(0);
            }
            // Cleared so the auto-play happens once.
            expandOnResume = false;
        }
    }

    /**
     * Stores the first fully visible row plus the list's playback state and current track in the
     * activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // Save the first visible position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Only written when a playlist exists; the list position is saved
                        // regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Synchronous write, because the activity may be going to the background.
                    editor.commit();
                }
            }
        }
    }

    // Updates the cache state of the playlist items
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * There is no constructor, so activity must be set before execute. doInBackground reads
         * the activity's playlist and services once, off the UI thread.
         */
        Audio320305 activity;

        /**
         * Walks the playlist once, checking each cached entry. It clears saved flags for unusable
         * files, starts queued downloads when allowed, stops stale playing or streaming marks, and
         * marks the service's current item as streaming, playing or paused. The return tells
         * onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] dummy) {
            // The activity's fields are read once into locals, so later changes on the UI thread
            // do not affect this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            // Set whenever any cache state is written, and returned to decide whether the list is
            // redrawn.
            boolean changed = false;
            // Without a playlist or cache service there is nothing to reconcile and false is
            // returned.
            if (playlist != null && cache != null) {
                // When isCacheAvailable returns false every saved flag is cleared below;
                // isDownloadAllowed gates starting queued downloads.
                boolean autoCleanEnabled = NetworkUtils.isCacheAvailable();
                boolean autoCacheEnabled = NetworkUtils.isDownloadAllowed();
                AudioItem currentItem = null;
                // With the player available, playback marks are also reconciled; without it only
                // saved flags are checked.
                if (player != null) {
                    boolean isPlayingThisPlaylist =
                            playlist.matches(player.getPlaylist());
                    // When another list is playing, no item counts as current; the
                    // isPlayingThisPlaylist checks below also block any marking.
                    currentItem = (isPlayingThisPlaylist) ?
                            player.getCurrentItem() :
                            AudioItem.empty();
                    // The loop stops early once the task is cancelled, as onStop does.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem cacheItem = playlist.getItem(i);
                        if (cacheItem != null) {
                            String fileName = cacheItem.uri;
                            // True for the row that matches the service's current item.
                            boolean cacheThisIndex = cacheItem.matches(currentItem);
                            // Only entries the cache service already knows are checked or updated;
                            // unknown uris are skipped.
                            if (cache.containsItem(fileName)) {
                                CacheItem currentCacheItem =
                                        cache.getItem(fileName);

                                // Clear the cached flag if the file is no longer usable
                                if (currentCacheItem.saved) {
                                    // Example: a saved entry whose file at cache.getPath no longer
                                    // exists has its saved flag cleared.
                                    if (!autoCleanEnabled ||
                                            cache == null ||
                                            fileName == null ||
                                            fileName.length() == 0 ||
                                            !(new File(cache.getPath(fileName))).exists()) {
                                        // Each change is recorded so the rows redraw afterwards.
                                        cache.setSaved(fileName, false);
                                        changed = true;
                                    }
                                }

                                // Download it if it's queued, or mark it stopped if it's no
                                // longer the current item
                                if (autoCacheEnabled && currentCacheItem.state == CacheItem.CacheState.QUEUED) {
                                    // Queued items start downloading only if still cacheable and
                                    // not live.
                                    if (cacheItem.isCacheable() &&
                                            !cacheItem.type.isLiveStream()) {
                                        cache.download(cacheItem.uri, false, false);
                                    }
                                } else if (currentCacheItem.state == CacheItem.CacheState.PLAYING ||
                                        currentCacheItem.state == CacheItem.CacheState.STREAMING) {

                                    // A playing or streaming mark left on a row that is not
                                    // current becomes STOPPED.
                                    if (!isPlayingThisPlaylist || !cacheThisIndex) {
                                        cache.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row gets the service's real state, even for uris not yet
                            // known to the cache.
                            if (isPlayingThisPlaylist && cacheThisIndex) {
                                // While playing, streaming and local playback are marked
                                // differently.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {

                                        // Mark it as streaming
                                        cache.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {

                                        // Mark it as playing
                                        cache.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (player.isPaused()) {
                                    // Paused tracks are marked PAUSED; a stopped player changes
                                    // nothing.
                                    cache.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player: only the saved-flag check runs, with the same rules as above.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem cacheItem = playlist.getItem(i);
                        if (cacheItem != null) {
                            String fileName = cacheItem.uri;
                            if (cache.containsItem(fileName)) {
                                CacheItem currentCacheItem =
                                        cache.getItem(fileName);

                                // Clear the cached flag if the file is no longer usable
                                if (currentCacheItem.saved) {
                                    if (!autoCleanEnabled ||
                                            cache == null ||
                                            fileName == null ||
                                            fileName.length() == 0 ||
                                            !(new File(cache.getPath(fileName))).exists()) {
                                        cache.setSaved(fileName, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService =
                        activity.cacheService;
            }
            // Boxed so the raw AsyncTask can return it as an Object.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after a pass completes; a pass with no writes leaves the list
         * untouched.
         */
        @Override
        protected final void onPostExecute(Object changedObject) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean changed = (Boolean)changedObject;

            // Update the list if still changed
            if (!isCancelled() && changed) {
                // The recycler is read from the activity at this point, after the background pass.
                RecyclerView recycler = activity.recycler;
                if (recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing is done on cancellation; onStop has already dropped its reference to the task.
         */
        @Override
        protected final void onCancelled() {
        }
    }

}
