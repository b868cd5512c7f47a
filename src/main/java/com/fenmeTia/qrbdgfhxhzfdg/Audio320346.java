/*
 * Drives a single playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService as Intents that
 * carry that service's own action strings. onStart binds the playback and cache services and
 * registers three broadcast receivers, and onStop undoes each of these, so service-driven updates
 * arrive only between those two callbacks. Expandable playlists are loaded, expanded and saved in
 * the background by Audio320346_PlaylistManager, whose broadcasts replace mPlaylist and hand it to
 * the service. Repeat and shuffle modes are kept in SharedPreferences and copied into both the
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
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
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

import com.fenmeTia.qrbdgfhxhzfdg.AudioService.PlaybackState;
import com.fenmeTia.qrbdgfhxhzfdg.CacheItem.CacheState;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles the transport buttons through its own click listener, and row taps and context menus
 * through the PlaylistAdapter callbacks. Every handler reads mPlaylist and mService, and either
 * can still be null while loading or binding is in progress, so each path checks them before use.
 */
public class Audio320346 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The same key must be
     * used in both places, or the restored value silently comes back as null, false or zero.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Holds the Parcelable AudioItem whose info was being fetched. onCreate treats a non-null
     * value here as a fetch that must resume.
     */
    private static final String BUNDLE_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Named preferences file that holds only the repeat and shuffle modes. List position and
     * playback state go to the separate getPreferences(MODE_PRIVATE) file instead.
     */
    private static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The stored values are ShuffleMode constant names, even though the key reads PLAYLIST_MODE.
     * getShuffleMode turns them back into constants with valueOf.
     */
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * File name handed to Audio320346_PlaylistManager in the load, save and expand intents, so all
     * three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio320346_playlist.json";

    /**
     * Context menu group ids. onCreateContextMenu puts one of these in the group slot and the
     * track position in the item id, and onContextItemSelected switches on the group to choose the
     * action.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_ITEM = 14;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_RESET_ITEM = 18;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_STREAM = 12;
    private static final int MENU_DELETE_CACHED = 13;
    private static final int MENU_PLAY_ITEM_FOR_STREAM = 15;
    private static final int MENU_DELETE_ITEM_CACHED = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WORKING = 3;
    /**
     * The first three codes are used both as permission request codes and as the pending action
     * stored in mPendingRequestCode. REQUEST_WRITE_SETTINGS comes back through onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Inflated once when the track info dialog is created. onPrepareDialog fills its children, and
     * onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll of the description area. It is saved only while the dialog is showing, and
     * onPrepareDialog restores it after layout.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * -1 means not resolved yet. onCreate fills it once with the app name resource, which is used
     * as the share text when no track text is available.
     */
    int defaultTitleId = -1;
    /**
     * Item whose track info is being fetched. It is set before showDialog(DIALOG_WORKING), cleared
     * when the fetch ends or is cancelled, and saved in the bundle so the fetch restarts after
     * recreation.
     */
    AudioItem mPendingItem;
    private int toolbarColor;
    /**
     * The running track info task. It is cancelled from onDestroy and from the working dialog's
     * cancel listener.
     */
    TrackInfoTask mCurrentTask;
    /**
     * Stream URI compared by isNewBadHtml to decide whether to fetch live metadata again. It is
     * volatile so that a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist that needs background expansion. This decides
     * between loading through the manager and building the list directly, and whether onStop saves
     * the list.
     */
    private boolean mPlaylistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag. onCreate always resets it to false.
     */
    private boolean mPendingRefresh;
    private String mStatusText;

    /**
     * Set true when the activity hands out a non-configuration instance and false again in
     * onPause.
     */
    private boolean mRetainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the refresh action is in the menu. mRefreshInProgress records a spinner
     * request that arrived before the menu existed, so onCreateOptionsMenu can apply it later.
     */
    private MenuItem mRefreshMenuItem;
    private boolean mRefreshInProgress;
    private boolean mNeedRefreshAction;
    /**
     * True while the track info dialog should be visible. Both ways of dismissing the dialog clear
     * it.
     */
    boolean mShowingTrackInfo;
    private Playlist mPlaylist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that quick repeated messages replace each other instead of queuing.
     */
    private Toast mToast = null;
    private AudioService mService;
    private TrackInfoTask loadTask;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * -1 means nothing is pending. Despite its name, mPendingRingtoneType carries the track index
     * chosen in the context menu, which startSetRingtoneService takes as its first argument.
     */
    private int mPendingRequestCode = -1;
    private int mPendingRingtoneType = -1;
    /**
     * Starting tints, used until applyThemeColors replaces both from the toolbar theme or title
     * colour.
     */
    private int mActiveTint = 0xdfffffff;
    private int mInactiveTint = 0xdfffffff;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a non-null value means it is
     * currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * serviceBinding covers the time between bindService and onServiceConnected, so onStart and
     * playTrack do not bind twice and onStop still unbinds a connection that has not yet
     * completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheTask cacheTask;
    /**
     * Each flag gates its own context menu entry and the matching branch in onContextItemSelected,
     * so an entry cannot be acted on while its flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action pinned to the toolbar or removes
     * it.
     */
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread together with the activity, so work posted to it from task
     * callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 if no display was available.
     */
    private int displayRotation = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Connection for AudioService. On connect it syncs the playlist between the activity and the
     * service, then refreshes the seek bar and the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder, otherwise the cast throws. The service object is
            // read from its serviceRef.
            mService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before any playlist sync, so it reflects whatever list the service already
            // holds.
            updateSeekBar(); // calls updatePlayPauseButtons()
            // A paused service makes the current time blink as soon as the screen connects.
            if (mService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                // If the service holds a non-empty list that matches ours, the service's own
                // object is adopted so both sides share one current index and state. A non-empty
                // list that does not match is left alone. A null or empty service list is replaced
                // by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (mPlaylist.matches(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        // Resets the service's start position and turns off auto play, so binding
                        // alone does not start playback.
                        mService.startIndex = 0;
                        mService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    mService.setPlaylist(mPlaylist);
                    mService.startIndex = 0;
                    mService.setAutoPlay(false);
                }
                // A refresh requested before the service was available plays the first track now
                // that it is.
                if (mPendingRefresh) {
                    playTrack(0);
                    mPendingRefresh = false;
                }
            }
            // The indicators are repainted from preferences, so they show the stored modes even if
            // the service reported others.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. mService keeps its last value until onDestroy, so
            // other code must not assume a non-null mService is still connected.
            serviceBound = false;
        }
    }; // END OF SERVICE CONNECTION

    /**
     * Connection for AudioCacheService. Each connect queues the cache data file and starts a new
     * CacheTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Queues the data file named for this screen in the cache service before the sync task
            // reads any cache entries.
            cacheService.queueFile("Audio320346_cache.dat");
            // The task reads the activity's fields directly, so it needs the activity reference
            // before execute.
            cacheTask = new CacheTask();
            cacheTask.activity = Audio320346.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache service unbound. onCreateContextMenu checks this flag before it
            // offers any cache entries.
            cacheServiceBound = false;
            loadTask = null;
        }
    }; // END OF SERVICE CONNECTION

    // Toggles the current time view on each tick to make it blink
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the current-time view between visible and invisible. Callers stop the
        // blinker and force the view visible when playback resumes or stops.
        @Override
        public void run() {
            if (mCurrentTimeView == null) return;
            mCurrentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Polls the service position about once a second. It reposts itself only while the service
     * reports it is playing, so the loop ends on pause or stop, and updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int seekPosition = mService.getPosition();
                    // A position of -1 means none is known, so the text shows 0:00.
                    if (seekPosition != -1) {
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        // Playing
                        mSeekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    }; // END OF RUNNABLE

    /**
     * Builds the share text for an item. For example, title "Song" with album "A", artist "B" and
     * no year gives "Song (A, B)", followed by a space and the URI when the item is shareable, and
     * the result is placed in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        String title = item != null ? item.title : null;
        if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            // Bracketed details are added only when at least one of album, artist or year is
            // non-empty. Their order is always album, then artist, then year, separated by commas.
            if (haveAlbum || haveArtist || haveYear) {
                title += " (";
                if (haveAlbum) {
                    title += album;
                    if (haveArtist) {
                        title += ", " + artist;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                }
                else if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        title += ", " + year;
                    }
                }
                else if (haveYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.isShareable()) {
                if (title.length() > 0) title += " ";
                title += item.uri;
            }
            description = title;
        }
        else {
            // Without a title the URI alone is used. A null item or an empty URI leaves the
            // description empty, but it is still wrapped in listening_to.
            String uri = item != null ? item.uri : null;
            if (uri != null && uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers must pass one of the three constants.
     */
    private String getSetAsLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:            resId = R.string.alarm_sound; break;

            case RingtoneManager.TYPE_NOTIFICATION:     resId = R.string.notification_sound; break;

            case RingtoneManager.TYPE_RINGTONE:         resId = R.string.ringtone; break;

            default:    throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Second step of the set-as-sound chain, after write-settings access. It records the pending
     * action, then either asks for storage permission or, if permission is already granted, starts
     * the service at once and clears the pending state.
     */
    private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
        mPendingRequestCode = requestCode;
        mPendingRingtoneType = ringtoneType;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the user has declined before, a rationale dialog is shown first. Its OK button
            // starts the real request using the recorded request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Context context = Audio320346.this;
                String message = context.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires both buttons to this listener, so any button
                        // other than positive, including Cancel, drops the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio320346.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPendingRequestCode);
                                break;
                            }
                            default: {
                                mPendingRequestCode = -1;
                                mPendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, onOk, onCancel);

            } else {
                // The answer arrives in onRequestPermissionsResult, which reads the pending track
                // index stored above.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, so the request code is mapped straight to its
            // RingtoneManager type and the service is started without a prompt.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION: {
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM: {
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            mPendingRequestCode = -1;
            mPendingRingtoneType = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for ringtones, that the device has
     * telephony. Each failure shows a toast and stops.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = mPlaylist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item itself, the playlist folder and the
                    // RingtoneManager type. Its outcome is broadcast back as the RINGTONE_SET or
                    // ERROR action.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the stored repeat mode. A missing key gives OFF. A stored name must match a RepeatMode
     * constant exactly, or valueOf throws IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences settings = getPrefs();
        RepeatMode repeatMode = null;
        if (settings != null) {
            String modeName = settings.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        // Reached only when getPrefs returns null. It then falls back to the playlist's mode, then
        // the service's, then OFF.
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (mService != null) {
                repeatMode = mService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, mPlaylist, the indicator and
     * preferences. commit writes synchronously, so the new value is on disk before the toast
     * appears.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (mService != null) {
            mService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode. A missing key gives SEQUENTIAL, and the playlist and service
     * are only fallbacks when preferences are unavailable.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences settings = getPrefs();
        ShuffleMode shuffleMode = null;
        if (settings != null) {
            String modeName = settings.getString(PREFS_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if (mService != null) {
                shuffleMode = mService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlists. Choosing SHUFFLE
     * reorders them, while SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist playlist = mPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (mService != null) {
            servicePlaylist = mService.getPlaylist();
        }
        // The service list is shuffled only when there is no activity list or its order differs
        // from mPlaylist's, so a service list already in mPlaylist's order keeps that order.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (mPlaylist == null) {
                    servicePlaylist.shuffle();
                }
                else if (!servicePlaylist.hasSameOrder(mPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons get onOk, and the listener tells them apart by the which value. Back or an
     * outside tap goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk,
                                   DialogInterface.OnCancelListener onCancel) {
        Context context = this;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(message)
            .setPositiveButton(getString(android.R.string.ok), onOk).setNegativeButton(getString(android.R.string.cancel), onOk).setOnCancelListener(onCancel)
            .create().show();
    }

    /**
     * Empty or null messages are ignored. setText on the shared Toast replaces the text of one
     * already on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Opens the named modes file in private mode. Each call returns the current preferences object
     * for that name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper using the "material" key.
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the ids looked up in onCreate, including the recycler, which is
        // used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls and list, restores the dialog and refresh state, then either asks the
     * playlist manager to load or expand the list or builds it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320346_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control bar layout is chosen at run time and inflated in place of the stub.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // A button already cached in the field is kept. Each click listener is attached only when
        // the view exists in the inflated layout.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip some layout
        // work.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is resolved only once, since the field keeps it after the first
        // onCreate.
        if (defaultTitleId == -1) defaultTitleId = ResourceUtils.getAppNameResId(this);
        boolean showTrackInfo = false;
        boolean showingTrackInfo = false;
        // Restores track info dialog state, status text and refresh flags. A restored mPendingItem
        // marks a fetch that onPrepareDialog will restart when the working dialog is shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            mShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            mPendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_TRACK_INFO);
            showTrackInfo = (mPendingItem != null);
            mTrackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            mStatusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mRefreshInProgress = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            mPlaylistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        mPendingRefresh = false;
        // Proceeds only when the manager is not already loading or expanding. Otherwise that
        // running work will broadcast the list when it finishes.
        if (!Audio320346_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expansion is decided from the track types and files arrays.
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio320346_track_types, R.array.Audio320346_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                long maxAgeMillis;
                // When track info was showing or pending, an age limit of 0 is passed. Otherwise
                // 86400000 ms is used, which is 24 × 60 × 60 × 1000, or one day. The manager
                // applies the limit to the stored file.
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // stored modes and shown at once, without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used in expandPlaylist, so both paths produce lists with the same
                // identity.
                expander.playlistId = "Audio320346/playlist_800052_703316_320346";
                Playlist.PlaylistExpander expanded = expander.fromResources(this, R.array.Audio320346_track_files,
                        R.array.Audio320346_track_titles, R.array.Audio320346_track_descriptions,
                        R.array.Audio320346_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.className = getClass().getName();
                mPlaylist = expanded.build();
                refreshList();
            }
        }
        else {
            // A fresh start while the manager is busy recomputes only the flags, since a recreated
            // activity has them from the bundle.
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio320346_track_types, R.array.Audio320346_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }
            // Shows the refresh spinner, or records it for onCreateOptionsMenu if the menu is not
            // built yet.
            if (Audio320346_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Stores the first fully visible row, or 0 if none is fully visible, plus the playlist's state
     * name and current index. It uses the activity's own preferences file, which refreshList reads
     * to restore scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's list matches ours, whether or not anything is playing. Most
     * control paths use it to decide between the service and local playlist changes.
     */
    private boolean isServicePlayingThisPlaylist() {
        return mService != null && mPlaylist != null && mPlaylist.matches(mService.getPlaylist());
    }

    /**
     * Remembers the text for the bundle. The view is looked up lazily because onStop drops the
     * cached reference.
     */
    private void setTrackTitle(String statusText) {
        mStatusText = statusText;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String text) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(text);
        }
    }

    /**
     * Shows pause only when asked for and the service holds this playlist. Otherwise play is
     * shown, so exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean forPausing) {
        boolean effectivePauseButton = (forPausing && isServicePlayingThisPlaylist());
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (effectivePauseButton) {
                mPlayButton.setVisibility(View.GONE);
            }
            else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (effectivePauseButton) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint. Every other mode resets
     * the shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        final ImageButton sourceindicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (sourceindicator != null) {
            final Resources resources = getResources();
            switch (shuffleMode) {
                case SHUFFLE: {
                    sourceindicator.setColorFilter(mActiveTint, Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    sourceindicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    sourceindicator.setColorFilter(mInactiveTint, Mode.SRC_IN);
                    break;
                }
                default: {
                    sourceindicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    sourceindicator.setColorFilter(mInactiveTint, Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat icon and differ only in tint. ONE_TRACK switches to the
     * repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatindicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatindicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatindicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatindicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatindicator.setColorFilter(mActiveTint, Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatindicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatindicator.setColorFilter(mActiveTint, Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatindicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatindicator.setColorFilter(mInactiveTint, Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatindicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatindicator.setColorFilter(mInactiveTint, Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Treats the device as a phone unless it reports PHONE_TYPE_NONE. A missing TelephonyManager
     * also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks the entries that match the stored modes. Any shuffle mode other than SEQUENTIAL
     * checks "on", and any repeat mode that is not ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModes = menu.findItem(R.id.shuffle_mode);
        if (shuffleModes != null) {
            SubMenu shuffleMenu = shuffleModes.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedShuffle = shuffleMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                        );
                if (selectedShuffle != null) {
                    selectedShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatModes = menu.findItem(R.id.repeat_mode);
        if (repeatModes != null) {
            SubMenu repeatMenu = repeatModes.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int modeId;
                switch (repeatMode) {
                    case ALL_TRACKS:    modeId = R.id.repeat_mode_all; break;
                    case ONE_TRACK:     modeId = R.id.repeat_mode_single; break;
                    default:            modeId = R.id.repeat_mode_off; break;
                }
                MenuItem selectedRepeatMode = repeatMenu.findItem(modeId);
                if (selectedRepeatMode != null) {
                    selectedRepeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Trims the inflated menu. Share is pinned only when shareMenuVisible is set, and refresh is
     * kept only when mNeedRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed gets its spinner now, through
            // updateRefreshItem.
            if (mRefreshInProgress) {
                updateRefreshItem();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Handles the toolbar actions. An item not handled here goes to the superclass, whose result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This action always just shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // refresh the playlist
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String itemName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat entries count as handled only when a playlist exists. Otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // Text is taken from the prepared service first, skipping its no_track
                // placeholder, then from the playlist's current item. If both give nothing, the
                // app name is used.
                String text = "";
                if (mService != null && mService.isPrepared()) {
                    String title = mService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = mService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = mPlaylist.getCurrentItem();
                    text = describeItem(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTitleId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle entries do not set handled, so the superclass also sees them and its
            // result decides the return value.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.stop: {
                // stop playback
                if (mService != null) {
                    // Stop goes through startService with the service's own stop action, whether
                    // or not the service holds this playlist.
                    startService(new Intent(
                            mService.getStopAction(), null,
                            this, mService.getClass()
                    ));
                }
                handled = true;
                break;
            }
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the track info task and clears the pending item, so a result arriving later
        // finds no fetch to complete.
        super.onDestroy();
        blinker.stop();
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }
        mPendingItem = null;
        // This is the only place mService is cleared. Between onStop and onDestroy it still holds
        // the last bound service.
        mService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A toolbar colour of -1 leaves the control bar background unchanged. The title colour is
     * passed on as the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * A title colour of -1 derives the active tint from the toolbar theme's primary colour. The
     * inactive tint is computed from it and both are applied to the controls.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mActiveTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            mActiveTint = titleTextColor;
        }
        // Without a toolbar theme both tints end up equal. Otherwise the inactive tint comes from
        // ThemeUtils based on the active one.
        mInactiveTint = mActiveTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mInactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), mActiveTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mActiveTint, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mActiveTint, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mActiveTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mActiveTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(mActiveTint, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(mActiveTint, Mode.SRC_IN);
        }
        // The indicators get the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator recolour them for the active mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mInactiveTint, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mInactiveTint, Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mActiveTint);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320346_activity_title);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so refreshList can scroll back after recreation.
        savePlaybackState();
        mRetainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the activity is being recreated and hands out the retained instance. onPause
        // resets the flag.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list when the manager is idle, cancels the cache task, unbinds both
     * services, unregisters every receiver and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPlaylistExpandable && !Audio320346_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also unbinds a connection that is still being set up, so a bind started by onStart or
        // playTrack is never left dangling.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        // The views are nulled so the next lookup fetches them again from the current layout.
        mTrackTitleView = null;
        mSeekBar = null;
        // The spinner is collapsed and the in-progress flag cleared, so no refresh appears to be
        // running on the next start.
        stopRefreshAnimation();
    }

    /**
     * For expandable lists, EXPANDED re-expands and SAVED reloads with a one-day age limit. Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320346_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the playback service once, binds the cache service, and registers the three receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPlayerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceBindIntent = new Intent(
                    "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
                    this, AudioService.class
            );
            // Player type 0 is sent with the bind intent, the same value the play button sends.
            serviceBindIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(serviceBindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache bound flag takes bindService's return value at once, before the connection
            // callback runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receiver listens for state, now-playing text, position, track and error broadcasts
        // from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // On a first start mService is still null, so the seek bar stays disabled until the
        // connection calls this again. After a restart the old mService is used straight away.
        updateSeekBar();
    }

    /**
     * Re-finds the seek bar and, when the service holds this playlist, sets its range, position
     * and time texts. It starts the progress loop while playing and installs the drag listener.
     */
    private void updateSeekBar() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mService != null && isServicePlayingThisPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mService.isPrepared()) {
                    // The range is the track duration, so progress values are in the same units as
                    // getPosition.
                    mSeekBar.setMax(mService.getDuration());
                    // The title is fetched only when no view is cached, which playTrack and onStop
                    // arrange by nulling the field.
                    if (mTrackTitleView == null) {
                        setTrackTitle(mService.getNowPlayingText());
                    }
                    int seekPosition = mService.getPosition();
                    if (seekPosition != -1) {
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = mService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        // Playing
                        mSeekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // Not prepared
                    mSeekBar.setProgress(0);
                }
                // A new listener is installed on each call. A drag seeks the service only while it
                // holds this playlist, but the time text follows the drag either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mService != null) {
                            if (isServicePlayingThisPlaylist())
                                mService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }); // END OF LISTENER
                updatePlayPauseButtons(mService.isPlaying());
            }
            else {
                // The bar is disabled when there is no service or it holds another playlist.
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the stored playlist no older than maxAge milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.action.LOAD", null,
                this, Audio320346_PlaylistManager.class);
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The list is handed over through the manager's static field before the service is started, so
     * the save operates on the current mPlaylist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.action.SAVE", null,
                this, Audio320346_PlaylistManager.class);
        saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio320346_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * in mRefreshInProgress for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            mRefreshInProgress = false;
        }
        else {
            mRefreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action and clears the flag. It is safe to call when the menu was never
     * built.
     */
    private void stopRefreshAnimation() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mRefreshInProgress = false;
    }

    /**
     * Builds an empty list with this screen's id and modes and passes it to the manager
     * statically. The resource array ids and filename go as extras, and the manager is told to
     * save after expanding.
     */
    private void expandPlaylist() {
        Intent mExpandIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio320346_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320346/playlist_800052_703316_320346";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio320346_PlaylistManager.setCurrentPlaylist(expander.build());
        mExpandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320346_track_files);
        mExpandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320346_track_titles);
        mExpandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320346_track_descriptions);
        mExpandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320346_track_types);
        mExpandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        mExpandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mExpandIntent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll position and handles a pending refresh.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    mPlaylist, R.layout.audio_list_row_audio320346));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (mPendingRefresh && mPlaylist != null && mService != null) {
            boolean sameList = mPlaylist.matches(mService.getPlaylist());
            // Track 0 starts only when the service is stopped, or paused on a different list, so a
            // pause on this same list is left alone.
            if ((mService.isStopped()) || (mService.isPaused() && !sameList)) {
                playTrack(0); // this calls updateSeekBar() and updatePlayPauseButtons()
            }
            mPendingRefresh = false;
        }
    }

    /**
     * Makes index current and, if the adapter has an item there and the service exists, gives the
     * service this playlist and sends a play intent with that index. It binds if not yet bound.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.startIndex = 0;
            mService.setAutoPlay(false);
            Intent playIntent = new Intent(mService.getPlayAction(), null, this,
                    mService.getClass());
            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar fetch the new now-playing text.
            mTrackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent, and the connection callback then
                // refreshes the controls.
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar(); // calls updatePlayPauseButtons()
            }
        }
    }

    /**
     * Moves the service onto a freshly loaded or expanded playlist without losing its place. If
     * the service's list is neither the new list itself nor matches it, the service is left
     * alone, so another playlist that is playing is never replaced from here. A null service
     * playlist skips the matching and the new list is handed over directly.
     */
    private void bindPlaylistToService(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // A service index that is -1 or points at a different item than the service is
                    // playing is recomputed. The new list is searched for the playing item, and
                    // then for its URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mService.getCurrentItem())) {
                        AudioItem currentItem = mService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that cannot be found stays -1 and is not applied, so the new list
                    // keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the row states stay
                // correct after the swap.
                playlist.playbackState = mService.getPlaybackState();
            }
            mService.setPlaylist(playlist);
            mService.startIndex = 0;
        }
    }

    /**
     * Saves the pending item, dialog fields and refresh flags. The scroll offset is read from the
     * dialog only while it is showing, and otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mPendingItem != null) {
            savedInstanceState.putParcelable(BUNDLE_TRACK_INFO, mPendingItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, mTrackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, mTrackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, mTrackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, mTrackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
        savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, mRefreshInProgress);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, mNeedRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
        savedInstanceState.putString(BUNDLE_STATUS_TEXT, mStatusText);
    }

    /**
     * Resumes the pending set-as-sound action when the first permission is granted. The pending
     * state is cleared afterwards whatever the outcome, including for unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(mPendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(mPendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(mPendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        mPendingRequestCode = -1;
        mPendingRingtoneType = -1;
    }

    /**
     * Settings.System.canWrite exists only from API 23, and earlier versions grant this access at
     * install time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the set-as-sound chain when settings access is missing. It records the pending
     * action and, on OK, opens the system screen for this package. The answer comes back in
     * onActivityResult.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int ringtoneType) {
        mPendingRequestCode = requestCode;
        mPendingRingtoneType = ringtoneType;
        Context context = this;
        String message = context.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package scheme points the settings screen at this app.
                        settingsIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        mPendingRequestCode = -1;
                        mPendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPendingRequestCode = -1;
                mPendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, onOk, onCancel);
    }

    /**
     * After the settings screen, the chain continues to the storage permission step only if access
     * was granted and an action is still pending. Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingRingtoneType != -1) {
                    requestStoragePermissionAndSet(mPendingRequestCode, mPendingRingtoneType);
                }
            }
            else {
                mPendingRequestCode = -1;
                mPendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the track info dialog around a view inflated once, and the indeterminate working
     * dialog. Its fields are filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                return dialogBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(mTrackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both dismiss paths clear the flag, so onSaveInstanceState does not
                            // bring the dialog back after rotation.
                            mShowingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mShowingTrackInfo = false;
                        }
                    }).create();
            }

            case DIALOG_WORKING: {
                ProgressDialog workingDialog = new ProgressDialog(this);
                workingDialog.setMessage(getString(R.string.getting_track_info));
                workingDialog.setIndeterminate(true);
                // Cancelling the working dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a new one.
                workingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mCurrentTask != null) {
                            mCurrentTask.cancel(true);
                            mCurrentTask = null;
                            mPendingItem = null;
                            removeDialog(DIALOG_WORKING);
                        }
                    }
                });
                return workingDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including restoration after recreation. For the info dialog it
     * fills the fields, and for the working dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section's heading, separator line and text are shown only when its value is
                // non-empty, and hidden otherwise.
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView titleText = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(mTrackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(mTrackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(mTrackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(mTrackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(mTrackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable, after layout has given
                            // the text its height.
                            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // WORKING DIALOG
            case DIALOG_WORKING: {
                // Because the fetch starts here, showing the working dialog again after recreation
                // restarts it with the restored mPendingItem.
                final AudioItem item = mPendingItem;
                if (item == null) {
                    // With no item, an error task is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new Audio320346TrackInfoErrorTask(this));
                    }
                    return;
                }
                // Live stream metadata is fetched only when the URI differs from lastBadHtml.
                // Otherwise empty metadata is shown without a network call.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        mPendingItem = item;
                        TrackInfoListener listener = new Audio320346MetadataListener(this, item);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        mCurrentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    mPendingItem = item;
                    TrackInfoListener listener = new Audio320346TrackInfoListener(this, item);
                    String fullPath = item.uri;
                    // Asset paths are joined to the playlist folder. For example, folder "sounds"
                    // and URI "a.mp3" open "sounds/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        mCurrentTask = assetTask;
                        try {
                            AssetFileDescriptor afd = null;
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }
                            afd = getAssets().openFd(fullPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            mCurrentTask = null;
                            mPendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio320346ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        mCurrentTask = streamTask;
                        streamTask.execute(new String[]{fullPath});
                    }
                }
                break;
            }
        }
    }

    /**
     * Called when a fetch finishes. It clears the fetch state at once and does the dialog work on
     * the UI thread through handler.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        mCurrentTask = null;
        mPendingItem = null;
        if (handler == null) return;
        final AudioItem finalItem = item;
        final TrackMetadata finalMetadata = metadata;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_WORKING);
                // The metadata is compared by reference with TrackMetadata.empty(). Only real
                // metadata adds the song title and the listener and bitrate lines.
                if (finalMetadata != null && finalMetadata != TrackMetadata.empty()) {
                    String eol = System.getProperty("line.separator");
                    // The title becomes the item title, two line breaks, then the song title, or
                    // just the item title when the song title is empty.
                    mTrackInfoTitle = (finalMetadata.getSongTitle().length() > 0 ? finalItem.title + eol + eol + finalMetadata.getSongTitle() : finalItem.title);
                    mTrackInfoShoutcast = getString(finalMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    mTrackInfoShoutcast += (eol + getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners));
                    mTrackInfoShoutcast += (eol + getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners));
                    mTrackInfoShoutcast += (eol + getString(R.string.metadata_max_listeners, finalMetadata.maxListeners));
                    mTrackInfoShoutcast += (eol + getString(R.string.metadata_bitrate, finalMetadata.bitrate));
                }
                else {
                    mTrackInfoTitle = finalItem.title;
                    mTrackInfoShoutcast = "";
                }
                // Album, artist and year are always blanked here, so their sections stay hidden.
                // The description comes from the item.
                mTrackInfoAlbum = "";
                mTrackInfoArtist = "";
                mTrackInfoYear = "";
                mTrackInfoDescription = finalItem.description;
                mTrackInfoScrollY = 0;
                mShowingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(finalItem.uri);
            }
        });
    }

    /**
     * The item id carries the track position and the group carries the action. An id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        boolean trackEvent = false;
        switch (groupId) {
            // The item is stored before the working dialog is shown, because onPrepareDialog reads
            // mPendingItem to start the fetch.
            case MENU_TRACK_INFO: {
                if (mPlaylist != null) {
                    final AudioItem selectedItem = mPlaylist.getItem(trackIndex);
                    if (selectedItem != null) {
                        boolean isInlineStream = selectedItem.type.isLiveStream();
                        mPendingItem = selectedItem;
                        showDialog(DIALOG_WORKING);
                    }
                }
                break;
            }
            case MENU_SET_RINGTONE: {
                // Settings access is checked first. Without it the chain starts at the system
                // screen, and with it at the storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case MENU_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case MENU_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_ALARM, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(REQUEST_SET_ALARM, trackIndex);
                    }
                }
                break;
            }
            case MENU_SHARE: {
                if (shareEnabled) {
                    String playingText = "";
                    Intent shareIntent = null;
                    if (mPlaylist != null) {
                        AudioItem selectedItem = mPlaylist.getItem(trackIndex);
                        if (selectedItem != null) {
                            playingText = describeItem(selectedItem);
                            // An empty description falls back to the app name before the share
                            // sheet opens.
                            if (playingText.length() == 0)
                                playingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTitleId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case MENU_PLAY_ITEM:
            case MENU_PLAY_ITEM_FOR_STREAM: {
                // Play item, stop current
                playTrack(trackIndex);
                trackEvent = true;
                break;
            }
            // Pause, stop and reset act on the service only when it holds this playlist and the
            // row is its current track.
            case MENU_PAUSE_ITEM: {
                if (mService != null && mPlaylist != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    if (mPlaylist.matches(servicePlaylist) && mPlaylist.isCurrentIndex(trackIndex)) {
                        mService.startIndex = 0;
                        mService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                mService.getPauseAction(), null, this,
                                mService.getClass()
                        );
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case MENU_STOP_ITEM: {
                if (mService != null && mPlaylist != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    if (mPlaylist.matches(servicePlaylist) && mPlaylist.isCurrentIndex(trackIndex)) {
                        mService.startIndex = 0;
                        mService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                mService.getStopAction(), null, this,
                                mService.getClass()
                        );
                        startService(stopIntent);
                    }
                }
                break;
            }
            // The current track is reset by seeking to 0. Any track also has its cached progress
            // set to 0, and rows redraw after either change.
            case MENU_RESET_ITEM: {
                if (mService != null && mPlaylist != null) {
                    boolean processed = false;
                    Playlist servicePlaylist = mService.getPlaylist();
                    if (mPlaylist.matches(servicePlaylist) && mPlaylist.isCurrentIndex(trackIndex)) {
                        mService.startIndex = 0;
                        mService.setAutoPlay(false);
                        mService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(mPlaylist.getUri(trackIndex), 0);
                        }
                        processed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(mPlaylist.getUri(trackIndex), 0);
                            processed = true;
                        }
                    }
                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Starts a download with the third argument true. Without a bound cache service, an
            // explicit download intent with AUTOPLAY true is sent instead.
            case MENU_DOWNLOAD: {
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        trackEvent = true;
                    }
                }
                break;
            }
            // Same as download but with the last argument false and AUTOPLAY false. The context
            // menu's download entry maps to this group.
            case MENU_STREAM: {
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case MENU_DELETE_ITEM_CACHED: {
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Cancels an active download. It needs a bound cache service, since there is no intent
            // fallback.
            case MENU_DELETE_CACHED: {
                if (mPlaylist != null && cacheService != null) {
                    AudioItem selectedItem = mPlaylist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        if (trackEvent) {
            String eventName = getEventName();
            String itemName = getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Dispatches the transport and mode buttons. Next and previous act on the service when it
     * holds this playlist, and otherwise move the local playlist and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.indicator_shuffle: {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                RepeatMode repeatMode = getRepeatMode();
                // Tapping cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast at each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }

            case R.id.next: {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(mService.getNextAction(), null, this, mService.getClass()));
                }
                else {
                    if (mPlaylist != null) {
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        // notify the adapter about the change
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.pause: {
                if (mService != null) {
                    startService(new Intent(
                            mService.getPauseAction(), null,
                            this, mService.getClass()
                    ));
                }
                break;
            }

            case R.id.play: {
                if (mService != null) {
                    // Gives the service mPlaylist, which may be null, and plays its current index,
                    // or 0 when there is no playlist.
                    mService.setPlaylist(mPlaylist);
                    mService.startIndex = 0; // zero is the initial seek position
                    Intent playIntent = new Intent(
                            mService.getPlayAction(), null,
                            this, mService.getClass()
                    );
                    int trackIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = getEventName();
                    String itemName = getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.prev: {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(mService.getPrevAction(), null, this, mService.getClass()));
                }
                else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        // notify the adapter about the change
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.stop: {
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
                break;
            }
        }
    }

    /**
     * True when the URI is non-null and differs from the last recorded one. A null lastBadHtml
     * makes every non-null URI new.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Background sync between the playlist, the cache entries and the player state. It returns
     * whether any entry changed, and onPostExecute then redraws the rows unless the task was
     * cancelled.
     */
    final class CacheTask extends AsyncTask
    {
        Audio320346 activity;

        @Override
        protected final void onPostExecute(Object arg) {
            boolean changed = (Boolean) arg;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    // notify the adapter about the change
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            // Reads the activity's fields from the worker thread once at the start, so later
            // changes do not affect this run.
            Playlist playlist = activity.mPlaylist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.mService;
            String uri;
            int n;
            boolean changed = false;
            if (playlist != null && cache != null) {
                boolean autoDownload = NetworkUtils.isCacheAvailable();
                boolean autoStream = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean sameList = playlist.matches(player.getPlaylist());
                    AudioItem listeningItem;
                    // When the service plays another list, an empty item is used so that no row
                    // matches the playing track.
                    if (sameList) {
                        listeningItem = player.getCurrentItem();
                    }
                    else {
                        listeningItem = AudioItem.empty();
                    }
                    n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        uri = item.uri;
                        boolean sameItem = item.matches(listeningItem);
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            // With auto-download allowed, a downloaded flag is cleared when the
                            // cached file no longer exists on disk.
                            if (cacheItem.saved) {
                                boolean remove = true;
                                if (autoDownload) {
                                    if (cache != null && uri != null && uri.length() > 0 && new File(cache.getPath(uri)).exists()) {
                                        remove = false;
                                    }
                                }
                                if (autoDownload && remove) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                            }
                            CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading when the second NetworkUtils flag
                            // allows it, but never for live streams or items that cannot be
                            // cached.
                            if (autoStream && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    cache.download(item.uri, false, false);
                                }
                            }
                            else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                if (!sameList || !sameItem) {
                                    cache.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while the player plays,
                        // or PAUSED while it is paused.
                        if (sameList && sameItem) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(uri, CacheState.STREAMING);
                                }
                                else {
                                    cache.setStatus(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (player.isPaused()) {
                                cache.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        uri = item.uri;
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.saved) {
                                boolean remove = true;
                                if (autoDownload) {
                                    if (cache != null && uri != null && uri.length() > 0 && new File(cache.getPath(uri)).exists()) {
                                        remove = false;
                                    }
                                }
                                if (autoDownload && remove) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.mPlaylist != null) {
                // do nothing
            }
            return new Boolean(changed);
        }
    }

    /**
     * Negative positions are ignored, and any other tap plays that row.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) return;
        playTrack(position);
        String eventName = getEventName();
        String itemName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu for a valid position. The group id is the action and the item id is the
     * position, matching onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            final AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which startSetRingtoneService checks again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable non-live items while the cache service is
            // bound. A download in progress offers cancel, a saved item offers delete, and any
            // other item offers download.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheState.DOWNLOADING) {
                    menu.add(MENU_DELETE_CACHED, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(MENU_DELETE_ITEM_CACHED, position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to the manager's broadcasts. Loaded or expanded lists replace mPlaylist and are
     * pushed to the service, and not-loaded triggers expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean sameList = true;
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before mPlaylist is replaced, so it compares the service's
                // list with the old one. A null service playlist counts as matching.
                if (mService == null || (mService.getPlaylist() != null && !mService.getPlaylist().matches(mPlaylist))) {
                    sameList = false;
                }
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio320346_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    // The new list takes the stored modes, not the ones saved with it.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    bindPlaylistToService(mPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is saved again straight away.
                    savePlaylist();
                    // sameList stays true only when mService is non-null, so these calls cannot
                    // hit a null service.
                    if (sameList) {
                        mService.setPlaylist(mPlaylist);
                        mService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (mService != null && isServicePlayingThisPlaylist()
                            && mService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else {
                if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        if (mService == null || (mService.getPlaylist() != null && !mService.getPlaylist().matches(mPlaylist))) {
                            sameList = false;
                        }
                        RepeatMode repeatMode = getRepeatMode();
                        ShuffleMode shuffleMode = getShuffleMode();
                        final Playlist playlist = Audio320346_PlaylistManager.getCurrentPlaylist();
                        if (playlist != null) {
                            mPlaylist = playlist;
                            mPlaylist.repeatMode = repeatMode;
                            mPlaylist.shuffleMode = shuffleMode;
                            bindPlaylistToService(mPlaylist);
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (sameList) {
                                mService.setPlaylist(mPlaylist);
                                mService.startIndex = 0;
                            }
                        }
                        // The refresh spinner stops after an expansion, even when no playlist was
                        // produced.
                        stopRefreshAnimation();
                    } else {
                        if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                        } else {
                            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.broadcast.ERROR".equals(action)) {
                                final String statusText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                                if (statusText != null) {
                                    // The status extra must name a PlaylistStatus constant. Only
                                    // ERROR_EXPANDING needs action here, which is stopping the
                                    // spinner.
                                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                                    switch (status) {
                                        case ERROR_SAVING: {
                                            break;
                                        }
                                        case ERROR_LOADING: {
                                            break;
                                        }
                                        case ERROR_EXPANDING: {
                                            stopRefreshAnimation();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service holds a different playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) return;
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                int playerType = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, or valueOf throws.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false); // false means we are not playing
                        if (blinker != null && mCurrentTimeView != null) {
                            blinker.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        if (mService != null) {
                            setTrackTitle(mService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true); // true means we are playing
                        if (blinker != null && mCurrentTimeView != null) {
                            blinker.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false); // false means we are not playing
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true); // true means we are playing
                        if (blinker != null && mCurrentTimeView != null) {
                            blinker.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                // Rows redraw after every state change, so the current track's row shows its new
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (mService != null && mService.getPlaybackState() == PlaybackState.Stopped && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    } // END OF BroadcastReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
