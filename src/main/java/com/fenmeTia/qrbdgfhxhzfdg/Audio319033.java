/*
 * Runs a screen that lists a playlist of audio tracks above a bar of playback controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio319033_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * turns into a new adapter list and a synced service playlist. AudioServiceReceiver follows the
 * service's state, position and title broadcasts only while this screen's playlist is the one in
 * the service, and updates the seek bar, time labels, title and play/pause buttons. Row context
 * menus start track info lookups, ringtone assignment after a write-settings and storage
 * permission chain, sharing and cache downloads. Shuffle and repeat modes are persisted in shared
 * preferences and read back whenever a mode is needed.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
 * Acts as click listener for the control buttons and as the PlaylistAdapter's item click and
 * context menu callback, so row taps and long presses arrive at onItemClick and
 * onCreateContextMenu with the row position.
 */
public class Audio319033 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; the second is the
     * progress dialog shown while track info is fetched, which is swapped for the first once
     * results arrive.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return
     * from that screen by this value alone.
     */
    private static final int REQUEST_ID_PERMISSIONS_WRITE_SETTINGS = 50;
    /**
     * Runtime permission request codes, one per ringtone kind: 1 leads to a ringtone, 2 to a
     * notification sound and 3 to an alarm sound in both setRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_1 = 1;
    private static final int REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_2 = 2;
    private static final int REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_3 = 3;
    /**
     * Ringtone type values sent to SetRingtoneService and mapped to names by getRingtoneTypeName,
     * which throws for any value other than these three; they are a separate set from the
     * permission request codes even where the numbers coincide.
     */
    private static final int REQUEST_ID_SET_RINGTONE = 1;
    private static final int REQUEST_ID_SET_NOTIFICATION = 2;
    private static final int REQUEST_ID_SET_ALARM = 4;
    /**
     * Context menu group ids; onContextItemSelected picks the action from the group and takes the
     * playlist row from the item id, so every entry added in onCreateContextMenu uses the row
     * position as its id.
     */
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_FILE_INFO = 6;
    /**
     * More context menu groups for cache and playback actions, matched in the same switch as the
     * groups above.
     */
    private static final int MENUIGROUP_DOWNLOAD = 11;
    private static final int MENUIGROUP_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int MENUIGROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUIGROUP_PLAY = 14;
    private static final int MENUIGROUP_PAUSE = 16;
    private static final int MENUIGROUP_STOP = 17;
    private static final int MENUIGROUP_RESET = 18;
    private static final int MENUIGROUP_DELETE_DOWNLOAD = 19;

    private static boolean sFirstRun = true;
    /**
     * Shared by all instances of this screen and queried by isParentReachable.
     */
    private static ParentChecker sActivityHelper = new ParentChecker();

    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh action item from the last inflated options menu, or null when the menu has none
     * or has not been built yet; startRefreshAnimation needs it to expand the action view.
     */
    private MenuItem refreshItem;
    /**
     * Pending request to show refresh progress, raised when startRefreshAnimation runs before the
     * menu exists and honoured in onCreateOptionsMenu; saved across recreation.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh item in the options menu; true once the playlist is known to be
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Whether the track resources describe a playlist that must be expanded by the manager service
     * rather than built directly; onStop and onRestart only save, load or expand when this is
     * true.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the RecyclerView; it may be replaced by the service's own Playlist object
     * when the two match, so both then share one current index.
     */
    private Playlist playlist;
    /**
     * When true, the first of service connection or refreshAdapter that sees it starts track 0 and
     * clears it; onCreate always resets it to false.
     */
    private boolean needsReload;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Resource id of the app name used as share text fallback; -1 means not yet looked up, and
     * onCreate fills it.
     */
    int shareTextResId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Root of the track info dialog layout, kept from onCreateDialog so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved on rotation and applied again after the dialog
     * is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track info texts filled by setTrackInfo, saved and restored across recreation, and shown by
     * onPrepareDialog; a null or empty value hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose track info is being fetched; non-null means a fetch is pending, and it is
     * saved as a parcelable so a recreated activity reopens the progress dialog.
     */
    AudioItem pendingItem;
    /**
     * The running track info task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when results are shown.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because it is compared in isNewHtml from the UI while other threads may set it; a
     * live stream whose uri equals this value skips the metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, and saved so
     * the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Connection to the playback service; its callbacks run after onStart or playTrackAt call
     * bindService.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder carries a reference to the service object itself, so the activity calls
            // AudioService methods directly rather than through intents.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service at connect time starts the blinking of the current time label, the
            // same as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }
            // Reconciles the two playlists: an empty service receives this screen's list, while a
            // matching one replaces this screen's list and adapter contents so both share the
            // service's current index and state; a non-matching service list is left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                if ((otherPlaylist == null) || (otherPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(otherPlaylist))
                {
                    playlist = otherPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }
                // A reload requested before the service was available is carried out now, once, by
                // starting the first track.
                if (needsReload)
                {
                    playTrackAt(0);
                    needsReload = false;
                }
            }
            // Indicators are refreshed from the persisted modes, which getShuffleMode and
            // getRepeatMode read from preferences before any playlist or service value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; each connection queues the cache data file and starts a
     * fresh CacheSyncTask that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Audio319033_cache.dat");
            // The previous task reference is overwritten here; onStop cancels whichever task this
            // field holds at that time.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio319033.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Cleared together with the bound flag so nothing keeps a loader tied to a service
            // that has gone.
            pendingLoader = null;
        }
    };

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask pendingLoader;
    /**
     * One Toast instance is created on first use and reused, so each showToast call only changes
     * its text and shows it again.
     */
    private Toast toast = null;
    /**
     * Starting colours for controls; applyThemeColors overwrites both from the theme or a toolbar
     * swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private CacheSyncTask cacheTask;
    /**
     * Bind bookkeeping: onStart binds only when both flags are false, and onStop unbinds when
     * either is true and then clears both, so each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Feature switches that gate both the context menu entries and their handlers; all start
     * false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * False removes the share action from the options menu in onCreateOptionsMenu.
     */
    private boolean shareMenuShown = false;
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread constructing the activity, the main thread, so
     * runnables posted from task listeners touch views and dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can save it; the Stopped and now-playing handlers compare it with the
     * no_track string.
     */
    private String statusText;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Flashes the current time label while playback is paused; each tick flips its visibility,
     * starting with invisible because blinkOn begins false, and the Preparing, Stopped and Playing
     * handlers stop it and force the label visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second and writes it to the seek bar and time label; it
     * reschedules itself only while the service reports playing, so it ends on its own after pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int seekPosition = audioService.getPosition();
                // A position of -1 is passed to the bar as is, but the label shows "0:00" instead
                // of a formatted negative time.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the string "audio_event" by lowercasing a fixed word and adding a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflates the options menu, then removes the share item unless shareMenuShown is set and the
     * refresh item unless needRefresh is set; a kept refresh item is stored so a pending progress
     * request can expand it at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the shuffle and repeat radio items that
     * match the persisted modes, so the checks follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                int stringId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(stringId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int stringId = R.id.repeat_mode_off;
                switch (mode)
                {
                    // An unknown repeat mode is shown as off.
                    default:
                    case OFF:
                        stringId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        stringId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        stringId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(stringId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Always answers with a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves scroll and playback state first, then asks the playlist manager to expand the
            // playlist again, which also starts the refresh progress.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item is left for the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text is built from the service when it is prepared: "listening to" plus the
            // now playing text unless that is empty or the no_track string, then the item uri
            // after a space when the item is shareable. Without a prepared service, the playlist's
            // current item gives the label; if nothing was found, the app name fills the
            // "listening to" text.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Only reached when the service is missing or not prepared and the playlist
                    // has a current index.
                    shareText = getTrackLabel(playlist.getCurrentItem());
                }
                String sendText = (shareText.length() == 0)
                        ? getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId))
                        : shareText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle choices set the mode without a toast, then report the item
                // unhandled so it is also passed to the base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service class rather than as a direct call;
                // without a bound service the item does nothing but is still reported handled.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, then either builds the
     * playlist from resources or asks the manager to load it, unless a load is already running, in
     * which case the result arrives through the receiver registered in onStart.
     */
    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int titleResId = R.string.Audio319033_activity_title;
        setToolbarTitle(titleResId);

        // The music controls are inflated into a stub; if inflation returns no view the stub is
        // hidden so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons looks them up again only
        // if these are still null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip relayout of itself when only item contents
        // change, which happens on every notifyDataSetChanged from the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareTextResId == -1)
        {
            shareTextResId = ResourceUtils.getAppNameResId(this);
        }

        // true while the track info dialog is shown or being fetched
        boolean trackInfoActive;
        // Saved state decides whether a track info dialog was open or being fetched; a saved
        // pending item counts as active even if the dialog flag was false.
        if (savedInstanceState != null)
        {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // Keys must stay the same strings as those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoActive = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view so the screen shows the last
            // known track text before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }
        needsReload = false;
        // Only starts a new load when the manager is not already loading, which avoids a second
        // load after a configuration change.
        if (!Audio319033_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio319033_track_types, R.array.Audio319033_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A load from the saved file may use an entry up to 86,400,000 ms (24 hours) old;
                // while a track info dialog is open or pending, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the persisted shuffle and repeat modes and this class name, and
                // shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio319033/playlist_800052_703316_319033";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this,
                        R.array.Audio319033_track_files, R.array.Audio319033_track_titles,
                        R.array.Audio319033_track_descriptions, R.array.Audio319033_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start during a running load the expandable flag is still computed so the
            // refresh item is offered; after recreation the saved flags are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio319033_track_types,
                        R.array.Audio319033_track_files);
                needRefresh = playlistExpandable;
            }
            // During an expansion the refresh progress is requested; without a menu yet, the
            // request is stored in startProgress.
            if (Audio319033_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout3 = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout3);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A later ad load also refills the content ad area of this screen.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * True only when a service is connected, a playlist exists and the service playlist matches
     * it; broadcasts, seek bar updates and prev/next forwarding are all gated on this.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Ends blinking, cancels any running track info fetch and drops the service reference;
     * unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        progressBlinker.stop();
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Seeds the manager's current playlist with one built from the expander with only id, source,
     * modes and class name set, then sends an expand request that names the track resource arrays
     * and the file name and asks for saving after expansion; the result arrives as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio319033_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio319033/playlist_800052_703316_319033";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio319033_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319033_track_files);
        playlistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319033_track_titles);
        playlistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319033_track_descriptions);
        playlistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319033_track_types);
        playlistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319033_playlist.json");
        playlistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState; a pending reload starts track 0 only when the service is
     * stopped or paused on a different playlist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio319033);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The saved row defaults to 0 when nothing was saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (needsReload && (playlist != null) && (audioService != null))
        {
            boolean playlistIsActive = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive))
            {
                playTrackAt(0);
            }
            // The reload flag is cleared even when no track was started, so it is acted on at most
            // once.
            needsReload = false;
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters all three receivers, mirroring what onStart set up.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if ((playlistExpandable) && (!Audio319033_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (stateReceiver != null)
        {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached title and seek bar references are dropped so the next lookups find the current
        // views again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the scroll row and playlist playback state every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * After a stop, an expandable playlist is refreshed according to the manager's saved status:
     * an expanded one is expanded again and a saved one is reloaded with the 24 hour age limit;
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio319033_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes every value onCreate reads back, under the same keys; the scroll offset is only
     * written while the track info dialog is showing, so otherwise onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved so the recreated activity treats track info as active and keeps
        // the age limit for loading at 0.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, along with the playlist's playback state name and current index when a playlist
     * exists; commit writes synchronously before returning.
     */
    private void savePlaybackState()
    {
        Playlist oldPlaylist = playlist;
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    if (oldPlaylist != null)
                    {
                        edit.putString("playerState", oldPlaylist.playbackState.name());
                        edit.putInt("currentTrack", oldPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio319033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Asks the shared static helper whether the parent can be reached for this screen.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sActivityHelper.isReachable(this, "material");
    }

    /**
     * Negative positions are ignored; any other row is started through playTrackAt.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: each entry carries the row position as its id and the action as its
     * group. A missing item still gets a generic header and any enabled ringtone, alarm and share
     * entries; download entries need a cacheable, non-live item and a bound cache service, and
     * exactly one of cancel, delete or download is offered depending on the cache entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENUGROUP_FILE_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone can only be offered on devices that report a phone type.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream() && cacheBound && (cacheService != null))
            {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(MENUIGROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved)
                {
                    menu.add(MENUIGROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(MENUIGROUP_DOWNLOAD_NO_AUTOPLAY, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a "listening to" text from the title plus a bracketed list of whichever of album,
     * artist and year are set, then the uri if the item is shareable. For title "Song", album "A"
     * and artist "B", with no year and not shareable, the label is "Song (A, B)". With no title
     * the uri is used alone, and a null item gives an empty label that is still wrapped.
     */
    private String getTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String temp = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear)
                {
                    temp += " (";
                    if (hasAlbum)
                    {
                        temp += album;
                        if (hasArtist)
                        {
                            temp += ", " + artist;
                        }
                        if (hasYear)
                        {
                            temp += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        temp += artist;
                        if (hasYear)
                        {
                            temp += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        temp += year;
                    }
                    temp += ")";
                }
                if (item.isShareable())
                {
                    if (temp.length() > 0)
                    {
                        temp += " ";
                    }
                    temp += item.uri;
                }
                label = temp;
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Request state carried across the permission dialogs: the permission request code and,
     * despite the name, the playlist row position from the context menu; both are reset to -1 when
     * the flow ends or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Before Android M there is no per-app write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Stores the pending request and asks the user to confirm; OK opens the system screen for this
     * app's write-settings grant, whose return is handled in onActivityResult, while cancel or
     * back clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int requestType)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @SuppressLint("InlinedApi")
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case AlertDialog.BUTTON_POSITIVE:
                        @SuppressLint("InlinedApi")
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package scheme URI limits the settings screen to this app.
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, REQUEST_ID_PERMISSIONS_WRITE_SETTINGS);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * On return from the write-settings screen a granted permission continues the stored request
     * through the storage permission step; a refusal clears it. All other results go to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_ID_PERMISSIONS_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each storage request code maps to its ringtone type, and pendingRequestType supplies the
     * row. The pending values are cleared after every outcome, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Only the first result is checked because each request asks for a single
                    // permission.
                    setRingtoneForItem(pendingRequestType, REQUEST_ID_SET_RINGTONE);
                }
                break;
            case REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForItem(pendingRequestType, REQUEST_ID_SET_NOTIFICATION);
                }
                break;
            case REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForItem(pendingRequestType, REQUEST_ID_SET_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Three paths: with the storage permission already granted the ringtone is set at once; when a
     * rationale should be shown a confirm dialog asks before requesting; otherwise the permission
     * is requested directly and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int requestCode, int requestType)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case AlertDialog.BUTTON_POSITIVE:
                                // The request code comes from the field, which still holds the
                                // value stored at entry unless the dialog was cancelled.
                                ActivityCompat.requestPermissions(Audio319033.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
                // Returns so the direct request below is not made while the rationale dialog is
                // open.
                return;
            }
            // The pending fields stay set here because the permission callback needs the row.
            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
        else
        {
            // An unknown request code falls through the switch and only clears the pending fields.
            switch (requestCode)
            {
                case REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_1:
                    setRingtoneForItem(requestType, REQUEST_ID_SET_RINGTONE);
                    break;
                case REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_2:
                    setRingtoneForItem(requestType, REQUEST_ID_SET_NOTIFICATION);
                    break;
                case REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_3:
                    setRingtoneForItem(requestType, REQUEST_ID_SET_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * separate cancel listener handles back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; a null lastBadHtml makes every
     * non-null value new.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Maps a ringtone type to its display name for error toasts; callers only pass the three
     * REQUEST_ID_SET values.
     */
    private String getRingtoneTypeName(int requestType)
    {
        int stringId;
        switch (requestType)
        {
            case REQUEST_ID_SET_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case REQUEST_ID_SET_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case REQUEST_ID_SET_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + requestType);
        }
        return getString(stringId);
    }

    /**
     * Sends the row's item to SetRingtoneService only when external storage is mounted, a playlist
     * exists, the row is valid and the item is not a live stream; a plain ringtone also needs
     * telephony, while notification and alarm sounds do not. Each failed check shows its own
     * toast.
     */
    private void setRingtoneForItem(int position, int requestType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An out-of-range row gives null, which leads to the could-not-get-item toast
                // instead of an exception.
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (hasTelephony() || (requestType != REQUEST_ID_SET_RINGTONE))
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", requestType);
                            startService(ringtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(requestType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(requestType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the playlist row; -1 means the entry did not come from this screen's row menu
     * and goes to the base class, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        boolean isPlaying;
        int menuGroup = item.getGroupId();
        switch (menuGroup)
        {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // that fits the item.
            case MENUGROUP_FILE_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Ringtone, notification and alarm entries first make sure settings can be written,
            // then go through the storage permission step; the row travels as the request type.
            case MENUGROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_1, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_1, menuItemIndex);
                    }
                }
                break;
            case MENUGROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_2, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_2, menuItemIndex);
                    }
                }
                break;
            case MENUGROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_3, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_ID_PERMISSIONS_WRITE_EXTERNAL_STORAGE_3, menuItemIndex);
                    }
                }
                break;
            // Shares the row's label; an empty label falls back to the app name text, and a
            // missing item or playlist shows an error toast instead.
            case MENUGROUP_SHARE:
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    int msgId = 0;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            String shareText = getTrackLabel(audioItem);
                            if (shareText.length() == 0)
                            {
                                String shareLinkText = ResourceUtils.getAppName(this, shareTextResId);
                                shareText = getString(R.string.listening_to, shareLinkText);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads directly through a bound cache service, or otherwise starts the cache
            // service with a download intent carrying the uri and autoplay set.
            case MENUIGROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as the download above but with autoplay off in both the direct call and the
            // intent.
            case MENUIGROUP_DOWNLOAD_NO_AUTOPLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case MENUIGROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENUIGROUP_PLAY:
            case 15:
                playTrackAt(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop only act when the row is the current track of a playlist the service
            // also holds.
            case MENUIGROUP_PAUSE:
                if ((audioService != null) && (playlist != null))
                {
                    isPlaying = (playlist.matches(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(menuItemIndex));
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case MENUIGROUP_STOP:
                if ((audioService != null) && (playlist != null))
                {
                    isPlaying = (playlist.matches(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(menuItemIndex));
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // The current track is rewound through the service; either way the saved cache
            // progress for the row's uri is set to 0 when a cache service is bound, and the list
            // is redrawn only when something changed.
            case MENUIGROUP_RESET:
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;
                    isPlaying = (playlist.matches(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(menuItemIndex));
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through a bound cache service or otherwise through a delete intent to that
            // service.
            case MENUIGROUP_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks the manager to load the playlist file no older than maxAgeMillis; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent playlistIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.action.LOAD", null, this,
                Audio319033_PlaylistManager.class);
        playlistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319033_playlist.json");
        playlistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * With real metadata the title gains a blank line and the song title, and a five-line status
     * block is built from online state, listener counts and bitrate. With null metadata or the
     * shared empty instance, compared by identity, only the item title is used and the status
     * block is empty. Artist, album and year are always blanked, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        if ((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            String newline = System.getProperty("line.separator");
            trackTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString((metadata.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else
        {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * May be called from a task listener, so the fields are cleared at once but the dialog swap is
     * posted to the main handler: the progress dialog is removed, fields are filled, the scroll
     * offset reset and the info dialog shown.
     */
    void showTrackInfoDialog(AudioItem item, TrackMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The framework creates each dialog once and reuses it until removeDialog; onPrepareDialog
     * fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and discards the dialog so
                // the next request builds a fresh one; without a running task cancelling does
                // nothing here.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog each section's heading, line and text are shown only when the matching
     * field has text, and the saved scroll offset is applied after layout. For the progress dialog
     * this is where the track info fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(
                            ((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View titleHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View titleLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setText(trackArtist);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.GONE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                titleHeadingView = trackInfoView.findViewById(R.id.album_heading);
                titleLineView = trackInfoView.findViewById(R.id.album_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setText(trackAlbum);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.GONE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                titleHeadingView = trackInfoView.findViewById(R.id.year_heading);
                titleLineView = trackInfoView.findViewById(R.id.year_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setText(trackYear);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.GONE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                titleHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setText(trackShoutcast);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.GONE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                titleHeadingView = trackInfoView.findViewById(R.id.description_heading);
                titleLineView = trackInfoView.findViewById(R.id.description_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The scroll offset is applied in a post so it runs after the dialog's views are
                // measured; scrolling earlier would have no content height to move within.
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setText(trackDescription);
                        titleTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (titleHeadingView != null)
                    {
                        titleHeadingView.setVisibility(View.GONE);
                    }
                    if (titleLineView != null)
                    {
                        titleLineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null)
                    {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks a fetch by item kind: a live stream gets a metadata task unless its uri equals
            // lastBadHtml, which shows empty metadata right away; an asset is read through a file
            // descriptor; anything else gets a stream info task. No pending item posts the error
            // task.
            AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio319033MetadataListener(this, item);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                        currentTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new Audio319033TrackInfoListener(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    currentTask = assetInfoTask;
                    try
                    {
                        String url = item.uri;
                        // A non-empty playlist folder is prefixed to the asset path, so folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if ((folder != null) && (!"".equals(folder)))
                        {
                            url = folder + "/" + url;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(url);
                        assetInfoTask.execute(new AssetFileDescriptor[] {fd});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened the fetch is abandoned and a task is
                        // posted that shows the dialog without fetched info.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Audio319033ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                currentTask = streamInfoTask;
                streamInfoTask.execute(new String[] {item.uri});
                return;
            }
            if (uiHandler != null)
            {
                uiHandler.post(new Audio319033TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int viewId = view.getId();
        Intent controlIntent;
        // Play hands this screen's list to the service and plays its current index, or index 0
        // when there is no playlist.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                controlIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                controlIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(controlIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Prev and next go to the service while it plays this screen's list; otherwise only
            // the local current index moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist())
            {
                controlIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast.
            if (viewId == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            {
                if (viewId == R.id.indicator_repeat)
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds both services and registers the three receivers that onStop later removes, then brings
     * the seek bar up to date.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting)
        {
            // Marked as starting before the bind so a second onStart or playTrackAt before the
            // connection does not bind again.
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // The result of bindService is kept as the bound flag, so a failed bind leaves it
            // false and onStop will not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (stateReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
            {
                registerReceiver(stateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Follows the playback service's broadcasts, but only while the service holds this screen's
     * playlist; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf rejects any other
                // value.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button, stops blinking and resets the bar and time
                    // to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (currentTimeView != null))
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows the play button and clears a title
                    // that shows anything other than the no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((progressBlinker != null) && (currentTimeView != null))
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        String noTrack = getString(R.string.no_track);
                        if ((statusText != null) && (!statusText.equals(noTrack)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (currentTimeView != null))
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts only update views when the seek bar is currently known.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track string; while the service is stopped, a title
                // that shows something other than no_track is blanked instead of showing the new
                // text.
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                String noTrack = getString(R.string.no_track);
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = noTrack;
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) && (!statusText.equals(noTrack)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title with the message when one is given.
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the ringtone service's success and error actions; neither branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows pause and hides play only when asked to and this screen's playlist is in the service;
     * for example, true with another screen's list playing still shows play.
     */
    private void updatePlayPauseButtons(boolean inPlaylist)
    {
        if (!(inPlaylist && isPlayingPlaylist()))
        {
            inPlaylist = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(inPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(inPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 takes the active colour from the toolbar theme's primary colour, keeping the previous
     * active colour when the theme attribute is missing. The inactive colour is derived from the
     * active one through the theme. Buttons and texts get the active colour, while shuffle and
     * repeat start with the inactive one until their indicators are updated.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeColorResId != 0)
            {
                color = activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeColorResId));
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeColorResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeColorResId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A light swatch other than -1 colours the controls background, and the dark swatch becomes
     * the control colour, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchLightColor, int swatchDarkColor)
    {
        if (swatchLightColor != -1)
        {
            toolbarColor = swatchLightColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchDarkColor);
    }

    /**
     * Marks the row current, then, given an adapter item and a service, hands this list to the
     * service and sends a play intent with the row. The cached title view is dropped so the next
     * updateSeekBar sets the title again.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : (AudioItem)adapter.getItem(trackIndex);
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent controlIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            controlIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            startService(controlIntent);
            titleView = null;
            // Without a bound connection the play intent is also used to bind; the connection
            // callback then updates the seek bar.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(controlIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE keeps the icon but uses
     * the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this list and on the service's list, shuffling each when SHUFFLE is chosen;
     * the service list is not shuffled again when hasSameOrder reports it already has this list's
     * order. The mode is persisted and a toast is shown only when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((modeText != null) && (modeText.length() > 0))
        {
            showToast(modeText);
        }
    }

    /**
     * Applies the mode to the service and this list, updates the indicator, persists the mode and
     * shows the text as a toast when present.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((modeText != null) && (modeText.length() > 0))
        {
            showToast(modeText);
        }
    }

    /**
     * Preferences shared by name rather than tied to this activity, holding PLAYLIST_MODE and
     * REPEAT_MODE; scroll and playback state go to the activity's own preferences instead.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The persisted mode wins, with OFF when nothing is stored; the playlist, service and OFF
     * fallbacks are only reached if no preferences object is returned. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The playlist is passed to the manager through its static slot, then a save intent names the
     * file; the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist()
    {
        Intent playlistIntent =
                new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.action.SAVE", null, this, Audio319033_PlaylistManager.class);
        playlistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319033_playlist.json");
        Audio319033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // Hands the loaded playlist to the service, keeping the current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a connected service or a new list; a service with no playlist
        // simply receives the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // A service playlist that is not newPlaylist itself but matches newPlaylist keeps
                // its current track in the new list. The service's own current index is used if it
                // still points at the playing item. Otherwise the playing item is looked up in the
                // new list, first by item and then by url. A non-matching service playlist is left
                // untouched and is not replaced.
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, a service index of 3 whose item differs from the service's
                    // current item is discarded and the current item is searched for in the new
                    // list instead.
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Remembers the text even when the title view cannot be found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * A device whose TelephonyManager is unavailable is treated as having telephony; only a
     * reported phone type of none returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * screen's list. A prepared service sets the maximum to the duration, shows position and total
     * time and starts one-second polling while playing; an unprepared one resets the bar to 0. A
     * title is pushed only when no title view is cached yet.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; only user drags seek, and only
                // while this screen's list is in the service, though the label always follows the
                // drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists and clears the pending flag;
     * otherwise it raises the flag so onCreateOptionsMenu starts the progress later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
    }

    /**
     * The pending flag is cleared whether or not the item existed.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Reacts to the playlist manager's replies: a loaded or expanded playlist replaces this
     * screen's list and is synced to the service, a missing saved playlist triggers an expansion,
     * and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, since it compares the service list with
                // the old list; a service with no list also qualifies.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319033_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The manager's list takes the persisted modes before it is synced, shown and
                    // saved back.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Blinking resumes if the service was paused on this list, as it would after a
                    // connection.
                    if ((audioService != null) && (isPlayingPlaylist()))
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case but without a save here, since the expand request
                // already asked for saving; the refresh progress is stopped even when no new list
                // is available.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319033_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the refresh progress, and load or save errors are ignored.
                String statusName =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background: saved flags are dropped for
     * files missing from disk, queued downloads are started, and PLAYING, STREAMING or PAUSED
     * statuses are set from the player. Returns whether any entry changed so the list is redrawn
     * only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio319033 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheChanged = false;
            // The activity's fields are read once at the start; later changes on the main thread
            // are not seen by this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            if ((playlist != null) && (cache != null))
            {
                int playlistSize;
                int i;
                AudioItem item;
                String url;
                boolean sameTrack;
                boolean containsItem;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                // Decided once per pass: whether saved flags are checked against the disk, and
                // whether queued entries may start downloading.
                boolean deleteUnused = NetworkUtils.isCacheAvailable();
                final boolean queueEnabled = NetworkUtils.isDownloadAllowed();
                if (player != null)
                {
                    // When the player holds another playlist, matchesPlaylist is false, so the
                    // current-track status block below is skipped for every row.
                    final boolean matchesPlaylist = playlist.matches(player.getPlaylist());
                    final AudioItem currentItem = (matchesPlaylist)
                            ? player.getCurrentItem()
                            : AudioItem.empty();
                    playlistSize = playlist.size();
                    i = 0;
                    while ((i < playlistSize) && (!isCancelled()))
                    {
                        item = playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            sameTrack = item.matches(currentItem);
                            containsItem = cache.containsItem(url);
                            if (containsItem)
                            {
                                cacheItem = cache.getItem(url);
                                if (cacheItem.saved)
                                {
                                    // While caching is enabled, a saved entry stays saved only if
                                    // its file exists at getPath(url). For example, caching on
                                    // with the file present keeps the flag, while caching off
                                    // leaves it as it is.
                                    boolean deleteTransient = !((deleteUnused) &&
                                            (cache != null) && (url != null) &&
                                            (url.length() > 0) &&
                                            (new File(cache.getPath(url)).exists()));
                                    // Clearing the saved flag only happens while caching is
                                    // available and the file is missing.
                                    if (deleteUnused && deleteTransient)
                                    {
                                        cache.setSaved(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is cacheable and not live; otherwise an entry marked
                                // PLAYING or STREAMING that is not the player's current track is
                                // set to STOPPED.
                                if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream()))
                                    {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                                else
                                {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!matchesPlaylist || !sameTrack)
                                        {
                                            cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves its entry
                            // unchanged.
                            if (matchesPlaylist && sameTrack)
                            {
                                if (player.isPlaying())
                                {
                                    if (player.isStreaming())
                                    {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else
                                    {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (player.isPaused())
                                {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        i += 1;
                    }
                }
                else
                {
                    // Without a connected player only the saved-flag check runs for each row.
                    playlistSize = playlist.size();
                    i = 0;
                    while ((i < playlistSize) && (!isCancelled()))
                    {
                        item = playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            containsItem = cache.containsItem(url);
                            if (containsItem)
                            {
                                cacheItem = cache.getItem(url);
                                if (cacheItem.saved)
                                {
                                    boolean deleteTransient = !((deleteUnused) &&
                                            (cache != null) && (url != null) &&
                                            (url.length() > 0) &&
                                            (new File(cache.getPath(url)).exists()));
                                    if (deleteUnused && deleteTransient)
                                    {
                                        cache.setSaved(url, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                        i += 1;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result is unboxed in onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list alone,
         * and otherwise the adapter is redrawn if the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean cacheChanged = (Boolean)result;
            if ((!isCancelled()) && (cacheChanged) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
