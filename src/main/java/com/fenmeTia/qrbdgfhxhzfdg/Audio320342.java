/*
 * Shows an audio playlist in a RecyclerView and drives a separately running AudioService through
 * intents and a bound connection, while AudioCacheService keeps per-URL download and playback
 * records. The playlist arrives asynchronously: onCreate asks Audio320342_PlaylistManager to load
 * or expand it, or builds it from resource arrays, and PlaylistManagerReceiver installs the
 * result, reconciles it with the service through applyPlaylist and refreshes the adapter and mode
 * icons. Services are bound and receivers registered in onStart and released in onStop, and
 * onServiceConnected brings the controls and playlist into line with whatever the service is
 * already doing. Track info flows from the context menu into pendingItem and progress dialog 3,
 * whose preparation starts a fetch that fills the trackInfo fields and shows dialog 2. Setting a
 * sound passes through a write-settings step and a storage permission step, with
 * pendingRequestCode and pendingRequestType carrying the request between callbacks.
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
 * The activity passes itself to PlaylistAdapter in setupAdapter, since it implements both
 * PlaylistAdapter listener interfaces, and registers itself in onCreate as the click listener of
 * every control button, so onClick tells the buttons apart by view id.
 */
public class Audio320342 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * The first two keys live in the shared file from getAudioPreferences, while the last three
     * live in this activity's own getPreferences file, which savePlaybackState writes and
     * setupAdapter reads the top row back from.
     */
    private static final String SAVED_PLAYMODE_KEY = "PLAYLIST_MODE";
    private static final String SAVED_REPEATMODE_KEY = "REPEAT_MODE";
    private static final String SAVED_TOP_ITEM_INDEX_KEY = "listIndex";
    private static final String SAVED_CURRENT_TRACK_KEY = "currentTrack";
    private static final String SAVED_PLAYER_STATE_KEY = "playerState";

    /**
     * Keys for the Bundle written in onSaveInstanceState and read in onCreate.
     * GETTING_TRACKINFO_FOR holds pendingItem as a Parcelable, and the others hold the dialog
     * text, the scroll offset, the status line and the refresh and expandable flags.
     */
    private static final String ALREADY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String GETTING_TRACKINFO_FOR = "GettingTrackInfo";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Extras on intents sent to AudioService: EXTRA_TRACK_INDEX carries the playlist row to start
     * from, and EXTRA_PLAYER_TYPE carries PLAYER_TYPE.
     */
    private static final String EXTRA_TRACK_INDEX = "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE";

    /**
     * Ids for the managed dialog API, used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. The helper runnable and listener classes call removeDialog(3) and
     * showDialog(2) with literal numbers, so these values must not change on their own.
     */
    private static final int DIALOG_ID_TRACKINFO = 2;
    private static final int DIALOG_ID_GETTING_TRACKINFO = 3;

    private static final int PLAYER_TYPE = 0;
    /**
     * Permission request codes that double as the kind of sound to set: checkPermissionAndSetAs
     * and onRequestPermissionsResult both switch on them to pick the RingtoneManager type.
     * MY_PERMISSIONS_WRITE_SETTINGS is the request code for the system settings screen and only
     * ever reaches onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;
    private static final int MY_PERMISSIONS_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. onCreateContextMenu adds each entry with one of these as its group
     * and the row as its item id, and onContextItemSelected switches on the group, so every value
     * must stay distinct.
     */
    private static final int CONTEXTMENU_RINGTONE = 1;
    private static final int CONTEXTMENU_NOTIFICATION = 2;
    private static final int CONTEXTMENU_ALARM = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_TRACK_INFO = 6;
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_DOWNLOAD = 12;
    private static final int CONTEXTMENU_CLEAR_CACHE_ITEM = 13;
    private static final int CONTEXTMENU_PLAY = 14;
    private static final int CONTEXTMENU_PLAY_FROM_START = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_RESET_POSITION = 18;
    private static final int CONTEXTMENU_DELETE = 19;

    /**
     * Swatch colour last passed to onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string before the title is blanked on a stop.
     */
    private String statusText;

    /**
     * Null until playerConnection connects and set back to null in onDestroy. Code that uses it
     * checks for null first or relies on isCurrentPlaylistPlaying, which is false without it.
     */
    private AudioService audioService;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so a non-null field means that receiver is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the result of bindService in onStart and again when the connection arrives. It is
     * cleared on disconnect and in onStop, which unbinds the cache connection only while it is
     * true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Task started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2. onCreateDialog replaces it, onPrepareDialog fills it from the
     * trackInfo fields, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Text for each section of the track-info dialog plus its scroll offset. They are filled
     * before dialog 2 is shown, copied into views by onPrepareDialog, and carried across
     * recreation through the Bundle. An empty value hides its whole section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the track-info menu choice until
     * the fetch ends or is cancelled; onPrepareDialog reads it to decide what to fetch, and it is
     * saved so a fetch can start again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The fetch in progress, if any. The progress dialog's cancel listener and onDestroy cancel
     * it, while showTrackInfo and the asset error path only clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewBadHtml compares against; a live stream with this URL gets an empty result
     * instead of a metadata request. Being volatile, a write made on one thread is seen by reads
     * on another, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts the resource arrays. It chooses between the
     * manager's load, save and expand cycle and a list built directly in onCreate, and it gates
     * the refresh in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and the service exist. onCreate clears
     * it, and setupAdapter and onServiceConnected act on it and then clear it.
     */
    private boolean startPlaybackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainedForConfigChange;

    /**
     * Set in onCreate and later used without null checks in several handlers, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, found in onCreateOptionsMenu. It is null before the menu exists and
     * whenever refresh is disabled, and startRefreshAnimation then only records the wish in
     * refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner should be running but could not be started yet; onCreateOptionsMenu
     * starts it then, and the flag is saved with the instance state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept. It is set only when the playlist is expandable on a
     * fresh start and is restored from the Bundle after recreation.
     */
    private boolean refreshEnabled;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK button and cancel clear it,
     * onPrepareDialog fills the dialog only while it is true, and onCreate uses it to choose a
     * zero maximum age for the load.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. After onServiceConnected adopts the service's copy it is the very
     * object the service holds; otherwise it is a separate list that applyPlaylist, playTrack or
     * the play button hands to the service.
     */
    private Playlist playlist;
    private CacheObserver cacheListener;
    /**
     * Views found lazily with findViewById and then cached. onStop drops seekBar and
     * trackTitleView, so they are looked up again when the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int shareTextResId = -1;

    /**
     * -1 means no permission or settings request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist row for the pending request, while
     * pendingRequestCode holds the kind of sound.
     */
    private int pendingRequestType = -1;
    /**
     * Read from PodcastPreferences in onStart each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Used until applyToolbarColors takes the real colours from the theme.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for controls in their off state, such as shuffle when sequential; applyToolbarColors
     * recomputes it from the active colour.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop.
     * serviceStarting is true from a bindService call until onStop, so onStart and playTrack do
     * not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each flag gates both the context-menu entry for its action and the matching handler in
     * onContextItemSelected; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * onCreateOptionsMenu keeps the share action in the toolbar only while this is true and
     * removes it otherwise.
     */
    private boolean shareMenuShown = false;
    /**
     * The visibility the next blink tick applies; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there even when
     * they are posted from a fetch task's thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Implementation of {@link ServiceConnection} that connects to
     * {@link AudioService}.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
                // other binder fails here with ClassCastException.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                // Set before setupPlayback runs; playTrack checks it to call setupPlayback
                // directly instead of binding a second time.
                serviceBound = true;

                // Run first, now that audioService is set, so the seek bar, times and buttons
                // match whatever the service is already doing.
                setupPlayback();

                // The receiver's Paused case starts blinking on a broadcast; this covers a service
                // that is already paused when the connection arrives.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // The service outlives this activity and may already hold a playlist. An empty or
                // missing one is replaced by ours. A non-empty one that is the same playlist is
                // adopted, so the activity and the service share one instance with the same index
                // and shuffle order. A different playlist is left playing as it is.
                if (playlist != null && audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist != null && newPlaylist.size() != 0) {
                        if (playlist.matches(newPlaylist)) {
                            playlist = newPlaylist;
                            // startIndex 0 and auto-play off are set the same way here as in
                            // playTrack when a playlist is handed to the service or adopted from
                            // it.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted instance, so rows read the
                            // same current index and playback state as the service.
                            PlaylistAdapter recyclerAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Playback requested before the service was bound is started here, from the
                    // first track. The flag is cleared so a later reconnect does not restart it.
                    if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
                // Icons are drawn from the stored preferences, not from the service's playlist.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy sets
                // it to null.
                serviceBound = false;
            }
        };

    /**
     * Implementation of {@link ServiceConnection} that connects to
     * {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Same binder contract as the player connection: a ServiceBinder whose serviceRef
                // yields the AudioCacheService.
                cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                // The cache index for this activity is loaded as soon as the service connects.
                cacheService.queueFile("Audio320342_cache.dat");
                // A new task is made on every connection because an AsyncTask can be executed only
                // once. The activity field is set before execute, since doInBackground reads it
                // straight away.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio320342.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag and cacheListener are cleared; cacheService keeps its
                // reference.
                cacheBound = false;
                cacheListener = null;
            }
        };

    /**
     * Each tick flips the time label between visible and hidden, which marks playback as paused.
     */
    private Blinker BlinkController = new Blinker(new Runnable() {
                @Override
                public final void run() {
                    // currentTimeView may still be null before setCurrentTime first looks it up,
                    // and the tick then does nothing.
                    if (currentTimeView != null) {
                        int visibility = View.INVISIBLE;
                        if (blinkVisible) {
                            visibility = View.VISIBLE;
                        }

                        currentTimeView.setVisibility(visibility);

                        // Flipped after it is applied. With blinkVisible false at the start, the
                        // first tick hides the label, the second shows it, and so on until
                        // stopBlinking leaves it visible.
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Updates the seek bar and time once a second while the service plays. It stops rescheduling
     * itself when playback stops or pauses, and setupPlayback starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null
                    ||
                    seekBar == null) {
                    return;
                }

                // Position in the same units as the bar's maximum, which setupPlayback sets from
                // getDuration.
                int currentPosition = audioService.getPosition();
                String timeStr = null;
                // -1 means the service has no position, and the time then reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeStr = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    timeStr = "0:00";
                }

                setCurrentTime(timeStr);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };

    /**
     * Builds the "listening to" text. Title "T" with artist "A" and album "B" gives "T (A, B)".
     * With only a year "Y" it gives "T (Y)". Remote items also get the URL after a space. Without
     * a title the URL alone is used, and a null item gives empty text.
     */
    private String nowPlayingText (AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {

            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum =  audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

                // Present parts are joined with commas in the order artist, album, year. For
                // example, album "B" and year "Y" without an artist give "T (B, Y)", and artist
                // "A" with year "Y" gives "T (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += audioItem.artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += audioItem.album;
                        if (hasYear) {
                            nowPlayingText += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += audioItem.year;
                    }
                    nowPlayingText += ")";
                }

                // Shareable items get their uri appended after a space, so title "T" with artist
                // "A" ends as "T (A)", a space, then the uri.
                if (audioItem.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the uri stands alone, even for items that are not shareable; a
                // null or empty uri leaves the text empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The built text becomes the argument of the listening_to format string, so the result is
        // that string with the text filled in, even when the text is empty.
        return getString(R.string.listening_to,nowPlayingText);
    }

    /**
     * Remembers the sound type in pendingRequestCode and the row in pendingRequestType, because
     * the permission result arrives later in a separate callback. The type constant also serves as
     * the permission request code. Every path ends with both fields back at -1: granted, denied,
     * dialog dismissed, or done at once.
     */
    private void checkPermissionAndSetAs(int type, int trackIndex) {
        // Both values are stored before any branch, because the rationale dialog,
        // onRequestPermissionsResult and onActivityResult read these fields later rather than the
        // arguments.
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        // Saving the sound needs write access to external storage, which is checked afresh on
        // every call.
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog is shown only when the platform says the user has refused
            // before. Its positive button issues the same request with the remembered type as the
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int which)
                                      {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // The request code is read from pendingRequestCode
                                              // when the button is pressed, and it still equals
                                              // type unless another request replaced it meanwhile.
                                              ActivityCompat
                                                  .requestPermissions(Audio320342.this,
                                                                      new String[]
                                                                      {Manifest.permission
                                                                       .WRITE_EXTERNAL_STORAGE},
                                                                      pendingRequestCode);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingRequestCode = -1;
                                              pendingRequestType = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingRequestType = -1;
                                      }
                                  });
            } else {
                // Without a rationale the system dialog is shown at once; the type doubles as the
                // request code so onRequestPermissionsResult can tell which sound was asked for.
                ActivityCompat.requestPermissions(this,
                                                  new String[]
                                                  {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            // The permission is already held, so the sound is set at once and nothing stays
            // pending. An unknown type does nothing.
            switch (type) {
            // Maps the request code to a RingtoneManager type; for example
            // MY_PERMISSIONS_REQUEST_ALARM, which is 3, becomes TYPE_ALARM.
            case MY_PERMISSIONS_REQUEST_RINGTONE:
                setAsSound(trackIndex,RingtoneManager.TYPE_RINGTONE);
                break;
            case MY_PERMISSIONS_REQUEST_NOTIFICATION:
                setAsSound(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MY_PERMISSIONS_REQUEST_ALARM:
                setAsSound(trackIndex,RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, passing maxAgeMillis through
     * as MAX_AGE_MILLISECS. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands the list from resources on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio320342_PlaylistManager.class);
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                            "Audio320342_playlist.json");
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * May be called from a fetch task, so the dialog work is posted to the handler made on the
     * main thread. The task and pending item are cleared first, so a save no longer records a
     * fetch in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata result) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_GETTING_TRACKINFO);
                        // With metadata, the title gains the stream's current song after a blank
                        // line. For example, "Radio" plus "Song" gives "Radio", two line
                        // separators, then "Song". The status and listener figures fill the stream
                        // section.
                        if (result != null && result != TrackMetadata.empty()) {
                            String LS = System
                                .getProperty("line.separator");
                            trackInfoTitle =
                                result.getSongTitle().length() > 0 ?
                                audioItem.title + LS + LS +
                                result.getSongTitle() :
                                audioItem.title;

                            // A non-zero streamStatus is shown as online, and zero as offline.
                            String codecInfo =
                                getString(result.online != 0 ?
                                          R.string.metadata_status_online :
                                          R.string.metadata_status_offline);
                            // Each figure goes on its own line after the status line, filled into
                            // its format string; the current line takes both the current and the
                            // unique listener counts.
                            codecInfo += LS +
                                getString(R.string.metadata_current_listeners,
                                          result.currentListeners,
                                          result.uniqueListeners);
                            codecInfo += LS +
                                getString(R.string.metadata_peak_listeners,
                                          result.peakListeners);
                            codecInfo += LS +
                                getString(R.string.metadata_max_listeners,
                                          result.maxListeners);
                            codecInfo += LS +
                                getString(R.string.metadata_bitrate,
                                          result.bitrate);
                            trackInfoShoutcast = codecInfo;
                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        // Only title, stream details and description are filled here. The other
                        // sections are cleared so the dialog hides them.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        // A new dialog starts at the top, not at a position saved for an earlier
                        // track.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_ID_TRACKINFO);
                        isNewBadHtml(audioItem.uri);
                    }
                });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the inactive tint, SHUFFLE keeps the current
     * drawable with the active tint, and any other mode falls back to the plain icon and inactive
     * tint. SRC_IN paints the tint over the icon's opaque pixels only.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // A null mode makes this switch throw NullPointerException, so callers must pass a
            // value.
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's copy is shuffled first. The service's copy is shuffled only when
     * hasSameShuffle says its order differs from ours, so a list that already matches is not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When playlist and servicePlaylist are one object, as after onServiceConnected adopts the
        // service's list, that list was already shuffled above, and hasSameOrder then decides
        // whether it is shuffled a second time.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean generateShuffleList = true;
                if (playlist != null) {
                    generateShuffleList = servicePlaylist.hasSameOrder(playlist) ? false : true;
                }
                if (generateShuffleList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in loadShuffleMode. Renaming a
                // constant would make the stored value fail to parse.
                editor.putString(SAVED_PLAYMODE_KEY, mode.name());
                // commit writes synchronously on the calling thread and returns whether the write
                // succeeded.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint. The final
     * setColorFilter applies whichever tint the case chose.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color;
            switch (mode) {
            case OFF:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so the next track change uses the new mode. The activity's copy
     * and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Unlike shuffle, repeat reaches the service through its setter rather than through its
        // playlist's field.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SAVED_REPEATMODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers a back press or a touch outside the dialog, which send no button
     * event.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onButtonClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(android.R.string.ok), onButtonClickListener)
            .setNegativeButton(getString(android.R.string.cancel), onButtonClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isServicePlaying) {
        // isCurrentPlaylistPlaying is asked only while the service plays, so a paused service on
        // this list still shows the play button.
        boolean isCurrentPlaylist = isServicePlaying &&
            isCurrentPlaylistPlaying();
        // Looked up on demand because the controls come from the inflated ViewStub and may be
        // missing; a missing button is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is not bound or the URL is empty.
     */
    private boolean isCachedFileAvailable(String url) {
        // The path comes from the cache service for the URL, and the existence check touches the
        // file system; CacheSyncTask calls this from its background thread.
        return cacheService != null &&
            url != null &&
            url.length() > 0 &&
            new File(cacheService.getPath(url)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, and with
     * lastBadHtml null any non-null URL gives true. For example, "x" against "x" gives false and
     * "y" against "x" gives true.
     */
    private boolean isNewBadHtml(String url) {
        boolean bretval = false;
        if (url != null && !url.equals(lastBadHtml)) {
            bretval = true;
        }
        return bretval;
    }

    /**
     * Used on API 23 and later when the app may not change system settings. The user is sent to
     * the system screen for this package, and the answer comes back in onActivityResult under
     * MY_PERMISSIONS_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        // Stored first, because the type and row are needed again in onActivityResult after the
        // user comes back from the system screen.
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog,
                                                  int which)
                              {
                                  switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent =
                                          new Intent(
                                                     Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      // The package: data URI names this app, so the system screen
                                      // opens on its entry.
                                      intent.setData(Uri
                                                     .parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                      // The result code is not read; onActivityResult checks
                                      // canWriteSettings again instead.
                                      startActivityForResult(intent,
                                                             MY_PERMISSIONS_WRITE_SETTINGS);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingRequestCode = -1;
                                      pendingRequestType = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingRequestType = -1;
                              }
                          });
    }

    /**
     * Brings a freshly loaded list into line with what the service is already doing. It does
     * nothing without a bound service or a list. If the service holds a different playlist, it is
     * left untouched and not replaced.
     */
    private void applyPlaylist(Playlist newList) {

        if (audioService == null || newList == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();

            // This runs when the service's list is the same logical playlist but not the one this
            // activity holds. The service's current track is then carried over to the new list so
            // playback position is not lost on reload.
            if (serviceList != newList) {
                if (!serviceList.matches(newList)) {
                    return;
                }

                int currentTrackIndex = serviceList.getCurrentIndex();
                // The stored index is kept only while it still points at the item the service is
                // playing. Otherwise the item is looked up in the new list, first by item and then
                // by URL. -1 means it could not be found, and the new list's index is then left as
                // built.
                if (currentTrackIndex == -1 ||
                    !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrackIndex = newList.indexOf(currentItem);
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = newList.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }
                if (newList.isValidIndex(currentTrackIndex)) {
                    newList.setCurrentIndex(currentTrackIndex);
                }
            }

            // The new list inherits the service's play/pause/stop state before it is handed over.
            // Without this, rows would show the wrong state until the next broadcast.
            newList.playbackState = audioService.getPlaybackState();
        }
        // When the service held no list, the new list goes over as built, without the state copy
        // or the index carry-over above.
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    /**
     * One Toast is reused, so quick repeated messages replace its text instead of queueing up.
     */
    private void showToast(String msg) {
        // Null or empty messages are ignored. The toast is created once with empty text and a
        // short duration, and its text is replaced on each call.
        if (msg != null && msg.length() > 0) {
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
     * -1 means the active colour is taken from the toolbar theme, and the old value stays if the
     * theme can't be resolved. The inactive colour is always worked out from the active one.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,themeId));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }

        // The inactive colour starts as the active one and is replaced by the theme's derived
        // colour when the toolbar theme resolves; with a themeId of 0 both colours stay equal.
        inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor =
                ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,themeId),this.activeColor);
        }
        // Play, pause, previous and next, the title and both time labels take the active colour;
        // the shuffle and repeat indicators take the inactive one until updateShuffleIcon and
        // updateRepeatIcon recolour them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor,
                                     PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor,
                                     PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.activeColor);
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams can't be set as a
     * sound, and a ringtone needs a phone radio. The work is done by SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {

        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, then a
        // phone radio for ringtones. Each failure shows its own long toast and stops there.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getTypeName throws for values other than the three RingtoneManager
                        // types, which are the only ones passed in this class.
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService as extras; RINGTONE_SET and ERROR are the actions
                        // SetRingtoneReceiver is registered for.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; a missing view leaves the text unset.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Marks the row current, then hands the whole playlist to the service. The row's position goes
     * in EXTRA_TRACK_INDEX. The service is started before it is bound, so it keeps running after
     * the activity unbinds.
     */
    private void playTrack(int position) {

        // The current index moves first, so the row becomes current even when no item or service
        // is available and nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, and the row is read from the adapter at the same
        // position that was just made current.
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem =
            recyclerAdapter != null ? recyclerAdapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent =
                new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(playIntent);

            // Clearing the cached view makes setupPlayback read the now-playing title again,
            // because setupPlayback only sets the title while this field is null.
            trackTitleView = null;

            // When not yet bound, playback controls are set up in onServiceConnected.
            // serviceStarting stops onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
                // then sets up the controls once the connection arrives.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupPlayback();
            }
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * "Audio".toLowerCase() plus "_event" gives "audio_event".
     */
    private static String analyticsEvent() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws.
     */
    private String getTypeName(int type) {
        int resourceId = 0;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "+type);
        }

        return getString(resourceId);
    }

    /**
     * The text is kept in statusText, so it survives recreation and can be compared with "no
     * track".
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A playlist carrying the id, modes and owner is registered with the manager before the
     * service starts. The service then fills it from the four resource arrays and saves it to the
     * JSON file. Completion arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        // Built on the application context, whereas loadPlaylist and savePlaylist use the
        // activity.
        Intent expandIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio320342_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320342/playlist_800052_703316_320342";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from the stored preferences, so an expanded list keeps the user's shuffle and
        // repeat choices.
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio320342_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio320342_track_files);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio320342_track_titles);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio320342_track_descriptions);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio320342_track_types);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                              "Audio320342_playlist.json");
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);

        startService(expandIntent);
        // The spinner stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR status
        // of ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter only once. Later playlists are swapped into the existing adapter so the
     * RecyclerView keeps its state.
     */
    private void setupAdapter() {
        // Returns at once without a RecyclerView; onCreate sets it before its own call here.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity is passed for the first three arguments, as the context and as both
            // PlaylistAdapter listeners, together with this screen's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio320342));

        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // The top row is read from the activity's own preferences file, where savePlaybackState
        // writes it. Shuffle and repeat live in the shared file from getAudioPreferences instead.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // 0 when nothing was saved, so a first visit starts at the top.
            int topIndex = settings.getInt(SAVED_TOP_ITEM_INDEX_KEY,0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Pending playback starts from the first track only when the service is stopped, or paused
        // on another playlist. A pause on this playlist is never overridden. Without a playlist or
        // a service the flag stays set for onServiceConnected.
        if (startPlaybackPending) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                // Once both exist the flag is cleared whatever happened, so a service already
                // playing, or paused on this list, is left alone.
                startPlaybackPending = false;
            }
        }
    }

    /**
     * A fixed file name rather than getPreferences, so the stored shuffle and repeat choices do
     * not depend on which activity reads them.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf never returns null and throws on an unknown name. The fallback chain below is
     * reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String defaultRepeatModeString = Playlist.RepeatMode.OFF.name();
            String repeatModeString =
                settings.getString(SAVED_REPEATMODE_KEY, defaultRepeatModeString);
            // For example, a stored "ONE_TRACK" gives ONE_TRACK, and an absent key gives OFF
            // through the default name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else  {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as loadRepeatMode. An unknown stored name throws, and SEQUENTIAL is the default
     * when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String defaultShuffleModeString = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeString =
                settings.getString(SAVED_PLAYMODE_KEY, defaultShuffleModeString);
            // For example, a stored "SHUFFLE" gives SHUFFLE, and an absent key gives SEQUENTIAL
            // through the default name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else  {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A list with no fully visible row saves 0 as its top row. The playback state and current
     * index are saved only when there is a playlist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully on screen, for example with an empty
            // list.
            int firstVisiblePosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(SAVED_TOP_ITEM_INDEX_KEY, firstVisiblePosition);
                    if (playlist != null) {
                        // The state is stored by enum name and the index as a plain int, in this
                        // activity's own preferences file.
                        editor.putString(SAVED_PLAYER_STATE_KEY,
                                         playlist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK_KEY,
                                      playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, true whenever the service holds a list that matches this one, whether
     * playing, paused or stopped; setupPlayback, the receiver and the previous and next buttons
     * use it to tell this playlist from others.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Leaves the time visible, so a blink cycle can't stop with it hidden.
     */
    private void stopBlinking() {
        if (BlinkController != null && currentTimeView != null) {
            BlinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) this permission is granted at install time, so the
     * check always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
            : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * The refresh item may not exist yet, because the options menu is created later. The wish is
     * then kept in refreshAnimating, and onCreateOptionsMenu acts on it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Finds the seek bar again if onStop dropped it, then zeroes the bar and shows 0:00 as the
     * current time, leaving the total time as it was.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always clears the pending flag, even without a menu item, so a later menu does not start the
     * spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Set up the seek bar and playback controls to reflect the current state of
     * playback. If this playlist is not the one being played, disable the seek bar.
     */
    private void setupPlayback() {
        // Looked up again on each call, because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only while this playlist is in the service. Otherwise it is
            // disabled and left unchanged.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                int currentTime = -1;
                int totalTime = -1;
                String timeStr = null;
                seekBar.setEnabled(true);
                // Until the service has a prepared track the bar is enabled but held at 0, and the
                // times and title are left alone.
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track length, so progress, position and seek all
                    // use the service's time units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the service has no position yet; the bar then shows 0 and the time
                    // reads 0:00.
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeStr = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    // The total time reads 0:00 when the duration is -1.
                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeStr = TimeFormatter.format(totalTime);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);
                    // The progress loop starts only while playing, and progressUpdater then
                    // reposts itself every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call, and it reads the audioService
                // field at drag time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        // Only drags by the user seek. Calls to setProgress from the updater
                        // arrive with fromUser false, so they do not feed back into the player. A
                        // drag on another playlist only moves the time label.
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String timeStr = TimeFormatter.format(progress);
                                setCurrentTime(timeStr);
                            }
                        }
                    });

                // Buttons follow the service's playing flag: pause shows while playing, play
                // otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist is in the service or no service is connected, so dragging is
                // blocked and the bar keeps whatever it showed.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hand the current playlist to the playlist manager and have it saved to
     * internal storage.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio320342_PlaylistManager.class);
        saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                            "Audio320342_playlist.json");
        // Registered with the manager before the service starts, as expandPlaylist does, so the
        // SAVE action works on this instance.
        Audio320342_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (BlinkController != null) {
            BlinkController.start();
        }
    }

    /**
     * Both icons are drawn from the stored preferences, which setShuffleMode and setRepeatMode
     * write on every change.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, for example a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are offered only for a row inside the playlist. The header shows the item's
        // title, and track info is offered only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXTMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same check setAsSound makes before
            // setting a ringtone.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(CONTEXTMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXTMENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXTMENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXTMENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries need a cacheable, non-live item and a bound cache service. Exactly
            // one is offered: cancel while the record is downloading, delete when its file is
            // saved, and download otherwise.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXTMENU_CLEAR_CACHE_ITEM, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(CONTEXTMENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(CONTEXTMENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. The interrupted request continues only if
        // both pending values are still set. It then goes on to the storage permission check. A
        // refusal drops the request.
        if (requestCode == MY_PERMISSIONS_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    checkPermissionAndSetAs(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        // The superclass sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Subclass of {@link BroadcastReceiver} that handles broadcast messages from
     * {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are acted on only while the service is playing this activity's playlist.
            // Another playlist's events must not move this seek bar or title.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                String timeStr;

                // The state extra must be a PlaybackState name, because valueOf throws for null or
                // unknown text.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                // Preparing shows the new title from the service, switches to the pause button,
                // stops any blinking, and resets the bar and the time to 0.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    timeStr = "0:00";
                    setCurrentTime(timeStr);
                    break;
                // Playing runs setupPlayback again, which sets the bar's maximum from the new
                // duration and restarts the once-a-second updater.
                case Playing:
                    setupPlayback();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused leaves the bar where it is; progressUpdater stops reposting because
                // isPlaying is false, and the time label blinks instead.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                // Stopped zeroes the bar and the time and shows the play button.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // When playback stops, the title is blanked unless it already shows the "no
                    // track" text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Rows reflect the playback state, so the whole list is redrawn after each state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra counts as position 0. The bar and time jump to the broadcast
                // position without waiting for the next updater tick.
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    String timeStr = TimeFormatter.format(currentTime);
                    setCurrentTime(timeStr);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as "no track". While stopped, a title already on screen is
                // replaced with a blank rather than the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMsg = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Subclass of {@link BroadcastReceiver} that handles broadcast messages from
     * {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Subclass of {@link BroadcastReceiver} that handles broadcast messages from
     * {@link SetRingtoneService}.
     */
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
     * Subclass of {@link BroadcastReceiver} that handles broadcast messages from
     * the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // applyToService is worked out before the field is replaced. It compares the service's
            // list with the playlist this activity showed before the load.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean applyToService =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands the list over through a static accessor rather than in the
                // broadcast, so the intent carries only the action.
                Playlist loadedPlaylist = Audio320342_PlaylistManager.getCurrentPlaylist();

                // The saved shuffle and repeat choices override whatever modes were stored with
                // the loaded list.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before setupAdapter, so the new list already holds the
                    // service's current row and playback state when the adapter draws it.
                    applyPlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    // The loaded list is written back at once, so the file and the manager hold
                    // the list as it stands after the modes were applied.
                    savePlaylist();
                    // This hands the list over even when applyPlaylist returned early because the
                    // service's list did not match the new one, provided the service held nothing
                    // or the list shown before the load.
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // setupPlayback runs after the hand-over, so the seek bar sees this list as
                    // the one in the service.
                    setupPlayback();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays;
                // the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that the list is not saved here, because
                // expandPlaylist already asked the manager to save after expanding, and
                // setupPlayback and blinking are not touched.
                boolean applyToService =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio320342_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A broadcast without a status extra is ignored.
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The status name must match a PlaylistStatus constant, because valueOf throws
                    // IllegalArgumentException for any other text. Only expansion errors stop the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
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
     * A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }

        int id = view.getId();

        // Play hands the whole playlist to the service and starts it at the playlist's current
        // row. Without a service reference nothing happens.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play sends the playlist's current index, or 0 when there is no playlist.
                playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                startService(playIntent);

                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent =
                    new Intent(audioService.getPauseAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // When this playlist is in the service, the service moves to the previous track.
            // Otherwise only the playlist's own cursor moves and the list is redrawn.
            boolean servicePlaying = isCurrentPlaylistPlaying();
            if (servicePlaying) {
                Intent playIntent =
                    new Intent(audioService.getPrevAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(playIntent);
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
            // Same as previous: the service advances when it holds this playlist, otherwise only
            // the local cursor moves.
            boolean servicePlaying = isCurrentPlaylistPlaying();
            if (servicePlaying) {
                Intent playIntent =
                    new Intent(audioService.getNextAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(playIntent);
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
            // Toggles by the stored value, not by the playlist's field, and shows a toast naming
            // the new state.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The row's position travels as the item id and the action as the group id, matching how
     * onCreateItemContextMenu adds items. -1 means the item is not tied to a row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
            // On API 23 and later the app must first be allowed to change system settings. The
            // chain runs requestWriteSettings, onActivityResult, checkPermissionAndSetAs for
            // storage, onRequestPermissionsResult, and finally setAsSound, with the pending fields
            // carrying the row between steps.
            case CONTEXTMENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAs(MY_PERMISSIONS_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case CONTEXTMENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAs(MY_PERMISSIONS_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXTMENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAs(MY_PERMISSIONS_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_ALARM, position);
                    }
                }
                break;
            case CONTEXTMENU_SHARE:
                if (shareEnabled) {
                    String shareText = "";
                    Intent shareIntent = null;

                    // Share text is the item's now-playing text, and the app name is used only
                    // when that text is empty.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = nowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                String appName = ResourceUtils.getAppName(this,shareTextResId);
                                shareText = getString(R.string.listening_to,appName);
                            }
                            // A plain-text ACTION_SEND intent; the system resolves which app
                            // receives it.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXTMENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // dialog 3 reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACKINFO);
                    }
                }
                break;
            // Live streams and uncacheable items are never downloaded. When the cache service is
            // not bound, the request is sent to it by intent instead.
            case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The last argument is true here and false in the plain download case,
                            // matching the AUTOPLAY extra sent when the service is not bound.
                            cacheService.download(audioItem.uri,false,true);
                        } else {
                            Intent queueIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",audioItem.uri);
                            queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",true);
                            startService(queueIntent);
                        }
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXTMENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri,false,false);
                        } else {
                            Intent queueIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",audioItem.uri);
                            queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",false);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; unlike download and delete there is no intent
            // fallback.
            case CONTEXTMENU_CLEAR_CACHE_ITEM:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both entries call playTrack, so play from start behaves the same as play.
            case CONTEXTMENU_PLAY:
            case CONTEXTMENU_PLAY_FROM_START:
                playTrack(position);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CONTEXTMENU_PAUSE:
                // Pause and stop act only on the row that is the current track of the playlist in
                // the service. They do nothing for other rows.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent playIntent =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(playIntent);
                }
                break;
            case CONTEXTMENU_STOP:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent playIntent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(playIntent);
                }
                break;
            // The cache service keeps a resume position per URL. For the current track the player
            // is also sought to 0. Other rows only have their stored position reset.
            case CONTEXTMENU_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position),0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position),0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The cached file is deleted directly when the service is bound, and through a DELETE
            // intent otherwise.
            case CONTEXTMENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent clearIntent =
                                new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            clearIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",audioItem.uri);
                            startService(clearIntent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
            }
        }
        // Groups not handled here go to the superclass.
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * The music-controls stub is inflated here. The inflated id of -1 lets the inflated view keep
     * the id from its own layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320342_activity_title);

        ViewStub playbackControls =
            (ViewStub)findViewById(R.id.music_controls);
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.music_controls);
            playbackControls.setInflatedId(View.NO_ID);
            // inflate replaces the stub with the controls layout; a ViewStub can be inflated only
            // once, so this happens only here.
            if (playbackControls.inflate() == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }

        // The buttons come from the inflated controls, and each one present routes its clicks to
        // onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Rows are laid out vertically by a LinearLayoutManager, which is kept in a field for
        // saving and restoring the top row.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app-name resource has not been looked up yet.
        if (shareTextResId == -1) {
            shareTextResId = ResourceUtils.getAppNameResId(this);
        }

        // Set when track info was showing or being fetched before the restart.
        boolean trackInfoPending;
        // A saved pendingItem means a fetch was under way at save time, which counts as track info
        // pending.
        if (savedInstanceState != null) {
            trackInfoPending =
                savedInstanceState.getBoolean(ALREADY_SHOWING_TRACKINFO);
            // Restored so that a dialog 2 brought back by the managed dialog system is refilled by
            // onPrepareDialog.
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACKINFO_FOR);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY, 0);
            // The status line is shown again at once, before any broadcast from the service
            // arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshEnabled = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        startPlaybackPending = false;
        // When a load is already running, as after a configuration change, no second one starts,
        // because its broadcast will still arrive. The expandable flags are then worked out again
        // only on a fresh start, since a restart restores them from the saved state.
        if (!Audio320342_PlaylistManager.isLoading(this)) {
            // isExpandable reads the track types and files arrays; the same pair decides it again
            // below for a fresh start during a running load.
            playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Audio320342_track_types,
                                      R.array.Audio320342_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                // The maximum age is one day, 86,400,000 ms (24 × 60 × 60 × 1000). It is 0 when
                // track info was open or being fetched before the restart.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that can't be expanded is built straight from the resource arrays, with
                // no manager and no broadcasts.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320342/playlist_800052_703316_320342";
                Playlist.PlaylistExpander loadedExpander =
                    expander.fromResources(this,
                                           R.array.Audio320342_track_files,
                                           R.array.Audio320342_track_titles,
                                           R.array.Audio320342_track_descriptions,
                                           R.array.Audio320342_track_types
                                           );
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = loadShuffleMode();
                loadedExpander.repeatMode = loadRepeatMode();
                loadedExpander.className = this.getClass().getName();
                playlist = loadedExpander.build();

                // A directly built list needs no broadcast, so the adapter is set up right away.
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                int playlistTypesResId =
                    R.array.Audio320342_track_types;
                int playlistFilesResId =
                    R.array.Audio320342_track_files;
                // Both flags get the same value on a fresh start during a running load; after
                // recreation the restored values stand.
                playlistExpandable = refreshEnabled = Playlist.isExpandable(
                                                                             this,
                                                                             playlistTypesResId,
                                                                             playlistFilesResId);
            }
            // An expansion still running keeps its spinner going in the new instance.
            if (Audio320342_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this later.
        AdManager.loadContentAd(this, layout);

        Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the active colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The track-info dialog clears showingTrackInfo on its button or on cancel. The progress
     * dialog cancels the fetch only if a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_ID_TRACKINFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent and kept in the field, since onPrepareDialog and
            // onSaveInstanceState find views in it later.
            trackInfoView =
                inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,int which) {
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
            break;
        case DIALOG_ID_GETTING_TRACKINFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog
                .setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACKINFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareMenuShown set, the share action always shows in the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when refresh is enabled, and a spinner requested before
        // the menu existed starts now.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * The fetch is cancelled so its listener does not post dialog work to a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BlinkController.stop();
        // trackInfoTask is cleared here as well as cancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Dropping the reference makes later null-checked calls do nothing after destruction.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items are applied but leave handled false, so they also reach the superclass.
        boolean handled = false;

        // Repeat items count as handled only when there is a playlist. Otherwise they go to the
        // superclass.
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           null);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF,
                              null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              null);
                handled = true;
            }
            break;
        case R.id.share:
            handled = true;
            String shareText = "";
            // Share text comes from the service when it has a prepared track. If not, it comes
            // from the playlist's current row, and as a last resort from the app name.
            if (audioService != null &&
                audioService.isPrepared()
               ) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null &&
                    trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null &&
                    audioItem.isShareable()
                   ) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null &&
                       playlist.getCurrentIndex() != -1) {
                shareText = nowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                String appName = ResourceUtils.getAppName(this,shareTextResId);
                shareText = getString(R.string.listening_to,appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            break;
        // This item always reports that there is no current track, whatever is playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The top row is saved first, so setupAdapter scrolls back to it when the expanded
            // list arrives.
            savePlaybackState();
            expandPlaylist();
            analyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Stop is sent to the service whichever playlist it holds.
        case R.id.stop:
            if (audioService != null) {
                Intent playIntent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(playIntent);
            }
            handled = true;
            break;
        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item) ? true : false;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The top row and playback state are saved every time the screen pauses, so setupAdapter
        // can restore the top row later.
        savePlaybackState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainedForConfigChange = false;
    }

    /**
     * Managed dialogs are created once per id and prepared before every show. Field values are
     * copied into the views here rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View divider;
        if (id == DIALOG_ID_TRACKINFO) {
            // Nothing is filled in unless track info is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                // A null or empty title falls back to the "no title" text.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    text = getString(R.string.track_has_no_title);
                } else {
                    text = trackInfoTitle;
                }
                textView.setText(text);
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            divider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when the value is
            // non-empty, and hidden together otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Scrolling is posted until after layout, when the text has a height, so the
                    // position saved in trackInfoScrollY can be reached.
                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_ID_GETTING_TRACKINFO) {
            // Runs each time the progress dialog is prepared, so the fetch also starts again when
            // the dialog comes back after the activity is recreated. pendingItem is saved in
            // onSaveInstanceState for that case. An item that is null here means there is nothing
            // to fetch, so the dialog only closes itself.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams go to the stream metadata task, unless this URL is the one stored
                // in lastBadHtml. That case goes straight to showTrackInfo with an empty result,
                // so no request is made.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        // The item and the new task are recorded before execute, so the progress
                        // dialog's cancel listener can stop the task.
                        pendingItem = audioItem;
                        TrackInfoListener listener =
                            new Audio320342MetadataListener(this, audioItem);

                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        // showTrackInfo clears the task and pending item and posts the dialog
                        // change, with only the title and description filled.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoListener listener =
                        new Audio320342TrackInfoListener(this, audioItem);

                    // Files packed in the APK are opened as asset descriptors. Every other kind of
                    // item is read from its URL by StreamInfoTask.
                    if (audioItem.isAsset()) {
                        String assetPath = null;

                        // The task is recorded before openFd so it can be cancelled; openFd throws
                        // IOException when the asset is missing or cannot be opened as a
                        // descriptor.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            assetPath = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "a" and url "b.mp3" give "a/b.mp3", while an empty
                            // or null folder leaves "b.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null &&
                                !"".equals(folder)) {
                                assetPath = folder+"/"+assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                // The removal is posted rather than called directly, so it runs
                                // after the current prepare-and-show pass instead of in the middle
                                // of it.
                                uiHandler.post(new Audio320342ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // The posted task keeps the dialog change out of the current prepare pass, as in
                // the asset error path.
                if (uiHandler != null) {
                    uiHandler.post(new Audio320342TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Ticks the submenu items that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu sub = shuffleModeItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId =
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem item =
                    sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                // Any mode other than ONE_TRACK and ALL_TRACKS ticks the off item.
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item =
                    sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the type that checkPermissionAndSetAs passed, and the row comes from
        // pendingRequestType. Other codes go to the superclass.
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_RINGTONE:
            // An empty result array means the request was interrupted. It is treated as a refusal.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The row comes from pendingRequestType, and setAsSound checks it is a valid
                // index.
                setAsSound(pendingRequestType,RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MY_PERMISSIONS_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType,RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MY_PERMISSIONS_REQUEST_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType,RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared on every outcome, including refusal and codes handled by
        // the superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An expanded list is rebuilt. A saved one
     * is reloaded with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }

        // AdManager.refresh runs only for expandable playlists, because the method returns before
        // it otherwise.
        AdManager.refresh();
        // Any other status leaves the list as it is.
        PlaylistStatus status = Audio320342_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
        // Returns the superclass's object unchanged; only the flag is added.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while track info is showing.
     * Otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a fetch is pending; onCreate then reads null and treats track info as
        // pending only if the showing flag says so.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACKINFO_FOR, pendingItem);
        }
        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(ALREADY_SHOWING_TRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshEnabled);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binding happens while the activity is visible, and the serviceStarting flag prevents a
     * second bind before onStop. Receivers are registered here and removed in onStop, so the
     * screen reacts only while it is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action reaches the service only as the bind intent: bindService delivers
            // it to onBind, not onStartCommand.
            Intent playIntent =
                new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                           null,
                           this,
                           AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, which is true once the bind is accepted and
            // before the connection actually arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            // Each filter also lists CATEGORY_DEFAULT, so a broadcast matches only if every
            // category it carries is in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a fresh start audioService is still null here, so the seek bar is disabled until
        // onServiceConnected runs setupPlayback again.
        setupPlayback();
    }

    /**
     * The playlist is saved unless a save is already under way. The views dropped below are found
     * again when next needed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio320342_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled, so it stops between rows and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also while a bind is still pending, since serviceStarting means bindService was
        // called.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the pending flag, so the next menu does not restart it
        // unless a new expansion asks.
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour is available, and the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // titleColor becomes the active control colour, and -1 there falls back to the toolbar
        // theme.
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.recycler, which onCreate uses without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache service's per-URL records into line with the files on disk and with what
     * the player is doing. The Boolean result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Set by cacheConnection before execute; the task reads the activity's fields from its
         * background thread.
         */
        Audio320342 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The three references are read once at the start, so the loop works on the same
            // objects even if the fields change meanwhile.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;

            // With no playlist or no cache service bound there is nothing to compare, and the task
            // reports no change.
            if (playlist == null || cache == null) {
                if (activity.playlist != null) {
                    AudioCacheService cs = activity.cacheService;
                }
                return new Boolean(changed);
            }

            // Network conditions are checked once per run, not once per row.
            boolean cacheAvailable =
                    NetworkUtils.isCacheAvailable();
            boolean downloadAllowed =
                    NetworkUtils.isDownloadAllowed();

            if (player != null) {
                boolean isPlayingPlaylist =
                    playlist.matches(player.getPlaylist());
                // When another playlist is in the service, an empty item stands in for the current
                // track, so no row here counts as the one playing.
                AudioItem nowPlaying = isPlayingPlaylist ? player.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    // Checked before each row, so a cancel from onStop ends the loop early.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean isPlaying = audioItem.matches(nowPlaying);
                        // Only rows the cache service has a record for are checked for a missing
                        // file, a queued download or a stale playback state.
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem =
                                cache.getItem(uri);
                            // While the cache is available, a record marked saved loses that mark
                            // when its file is gone. For example, a file that is missing from
                            // cacheService.getPath(url) is marked as not saved.
                            if (cacheItem.saved &&
                                cacheAvailable && !activity.isCachedFileAvailable(uri)) {
                                cache.setSaved(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only when downloads are allowed, and only for
                            // cacheable items that are not live streams.
                            if (downloadAllowed &&
                                state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()
                                   ) {
                                    cache.download(audioItem.uri,false,false);
                                }
                            } else if (isPlaybackState(state)) {
                                if (!isPlayingPlaylist ||
                                    !isPlaying) {
                                    cache
                                        .setStatus(uri,CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, and PAUSED while paused. Any other service state leaves
                        // the record as it is.
                        if (isPlayingPlaylist &&
                            isPlaying
                           ) {
                            AudioCacheService cs = null;
                            CacheItem.CacheState state;
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cs = cache;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    cs = cache;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (player.isPaused()) {
                                cs = cache;
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                // Any other service state skips to the next row without touching
                                // the record.
                                continue;
                            }

                            cs.setStatus(uri,state);
                            changed = true;
                        }
                    }
                }
            } else {
                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (cache.containsItem(uri) &&
                            cache.getItem(uri).saved &&
                            cacheAvailable && !activity.isCachedFileAvailable(uri)) {
                            cache.setSaved(uri, false);
                            changed = true;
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
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when something changed, and not at all once the task has
            // been cancelled.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Only PLAYING and STREAMING count, so PAUSED records are not reset by the loop above.
         */
        boolean isPlaybackState(CacheItem.CacheState cacheState) {
            return cacheState == CacheItem.CacheState.PLAYING ||
                cacheState == CacheItem.CacheState.STREAMING;
        }
    }
}
