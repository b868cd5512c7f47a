/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous commands to a bound AudioService, mirroring the
 * service's state in a seek bar, time labels and play/pause buttons. Loading, expanding and saving
 * the playlist go through intents to Audio320439_PlaylistManager, whose results arrive as
 * broadcasts at PlaylistManagerReceiver; player state arrives at AudioServiceReceiver. The
 * activity and the service can end up holding one Playlist object, and shuffle and repeat modes
 * are stored in shared preferences and reapplied whenever a playlist is adopted. onStart binds the
 * player and cache services and registers the receivers, and onStop unbinds and unregisters them.
 * Long-press menus set a track as a ringtone, notification or alarm sound after two permission
 * steps, share it, manage its cached download, or open a track-info dialog that background tasks
 * fill in.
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
import android.graphics.Color;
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
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.AdvanceReason;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistSource;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio320439  extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one checker; only isParentReachable uses it.
     */
    private static ParentChecker parentHelper = new ParentChecker();

    private static boolean firstLaunch = true;
    /**
     * True when the track arrays have to be expanded by the playlist manager instead of being read
     * straight from resources. onCreate uses it to choose between an asynchronous load and a
     * synchronous build, onStop uses it to decide whether to save, and onRestart uses it to decide
     * whether to reload. It is kept in the instance state under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Stays -1 until onCreate resolves the app-name resource id. The share paths pass it to
     * ResourceUtils.getAppName to build the fallback "listening to" text.
     */
    int themeId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Gates for the long-press menu. Each flag adds its entry in onCreateContextMenu and is
     * checked again in onContextItemSelected. Because shareAllowed starts false, no share entry is
     * offered in the long-press menu.
     */
    private boolean shareAllowed = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that startRefreshProgress ran before the refresh item existed. onCreateOptionsMenu
     * starts the spinner once the item is inflated, and stopRefreshProgress clears the flag.
     */
    private boolean progressWhenReady;

    /**
     * Null until the menu has been created, and also null when the refresh item was removed. The
     * start and stop progress helpers test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * While false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission result. A value of -1 in both means nothing is pending. The pair survives the
     * round trip through the permission dialog or the system settings screen, and each accept,
     * decline, cancel and result path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * When true, the next service connection or refreshAdapter call starts track 0. onCreate
     * always clears it.
     */
    private boolean refreshPending;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is stored in the instance state, and the receivers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so that a quick run of messages replaces the visible
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text; applyThemeColors replaces it once theme colors are known.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyThemeColors derives it from
     * controlColor.
     */
    private int indicatorColor = -536870913;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after an unbind. Call sites check it for null rather than checking serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks a bind that has been issued but not yet connected, so onStart and playTrack don't bind
     * a second time. onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    /**
     * Views looked up lazily by the setters. onStop and playTrack clear titleView and seekBar so
     * they are found again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism. 2 is the finished
     * info dialog and 3 is the indeterminate "getting info" progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Track info members.
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog's rows. showTrackInfo fills these fields and onPrepareDialog
     * shows a row only when its text is non-empty. All of them are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line summary of online status, listener counts and bitrate, built in showTrackInfo
     * from stream metadata.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. A non-null value after recreation tells onCreate a fetch
     * was in progress, and onPrepareDialog reads it to choose which task to run.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. It is cancelled from the progress dialog's cancel listener or in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream response that hasNewHtml treats as already seen. It is volatile, so a
     * write on any thread is visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is requested until OK or cancel is pressed. It is saved
     * so the dialog content can be rebuilt after rotation.
     */
    boolean showingTrackInfo;

    /**
     * Set from bindService's return value in onStart, so it can be true before cacheConnection
     * delivers cacheService. Code that uses the cache checks cacheService too.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    private static final String EVENT_CATEGORY_AUDIO = "Audio";
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320439_activity_title);
    }

    /**
     * Gives "audio_event", the category lower-cased with "_event" appended.
     */
    private static String getEventName() {
        return EVENT_CATEGORY_AUDIO.toLowerCase() + "_event";
    }

    /**
     * Created while the activity is constructed, on the main thread, so runnables posted from
     * track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private TrackInfoTask loadTask;

    // Blinks the current time view while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // The blinker can tick before setCurrentTimeText has looked up the view. In that case
            // the tick does nothing and blinkOn doesn't flip.
            if (currentTimeView != null) {
                // Alternates visibility on each tick to make the paused time flash; the receiver
                // and the service connection start and stop the blinker.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Phase of the blink. A tick with this false hides the view, and the next tick shows it again.
     */
    private boolean blinkOn = false;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY_AUDIO;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Bound in onStart and playTrack. On connect it syncs the activity's playlist with the one the
     * service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Start updating SeekBar and timer
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // audioService is now non-null, so updateSeekBar can enable the bar and start the
            // per-second updater if playing.
            updateSeekBar();
            // Resumes the flashing time display when the activity reconnects to a paused player.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If we already have a playlist, we don't need to wait for the playlist loaded
            // broadcast.
            if (playlist != null) {
                // If we already have a playlist, check whether the playing playlist is a match. If
                // not, reset the playlist.
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    // A non-empty service playlist that matches ours is adopted. A non-empty one
                    // that doesn't match is left alone, so the service keeps playing its own list
                    // and the activity keeps its own.
                    if (playingPlaylist != null && playingPlaylist.size() != 0) {
                        if (playlist.matches(playingPlaylist)) {
                            // After this the activity, the adapter and the service share one
                            // Playlist object, so index and state changes made through any of them
                            // are seen by all.
                            playlist = playingPlaylist;
                            audioService.startIndex = 0;
                            // Autoplay is switched off so that syncing lists doesn't itself start
                            // playback.
                            audioService.setAutoPlay(false);
                            // Replace adapter's playlist reference.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playingPlaylist);
                            }
                        }
                    } else {
                        // The service had no playlist or an empty one, so it is given the
                        // activity's list, again with autoplay off.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                }

                // Starts track 0 once the service is available; the flag is cleared so it fires
                // only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons follow the stored preference modes, not the modes carried by the service's
            // list.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheService must be assigned before CacheSyncTask starts, because the task reads
            // this field when doInBackground begins.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The file name is passed to the cache service as given.
            cacheService.queueFile("Audio320439_cache.dat");
            // Reconciles cached-file states with the playlist each time the cache service
            // connects. onStop cancels the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };
    /**
     * Refreshes the seek bar and current time once a second while the service reports playing. It
     * stops rescheduling itself as soon as isPlaying is false, so updateSeekBar or a Playing
     * broadcast has to post it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none, so the label shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // View draws and posts runnable for next update.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item; used by the share menu and the context menu.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" using only the non-empty parts, then appends " "
        // and the URI when the item is shareable. For example, title "Song", album "A", no artist
        // and year "1999" give "Song (A, 1999)". Without a title the URI alone is used, and a null
        // item yields an empty title. The result is always passed through the listening_to format
        // string.
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title gets no "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is appended only when the item itself allows sharing, and after a space
                // only when text already precedes it.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets the sound if storage permission is granted, otherwise requests the permission.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        // The pending pair is stored before any dialog opens, because the permission callback
        // receives only the request code and has to recover the track from these fields.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // Storage permission is the second step; the caller has already handled write-settings
        // permission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, the request is shown only after the
                // user accepts the confirm dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio320439.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // The callback method gets the
                                        // result of the request.
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any button other than positive, drops the
                                        // pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // The callback method gets the
                // result of the request.
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Type 1 maps to RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
                // TYPE_ALARM. Any other type does nothing and simply clears the pending state.
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast to PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.action.LOAD", null,
                this, Audio320439_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320439_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields that onPrepareDialog reads. The identity comparison means only
     * the exact TrackMetadata.empty() instance counts as empty.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String newLine = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            // The current song from the stream is placed under the item title with a blank line
            // between them. For example, "Radio" and "Tune" give "Radio", an empty line, then
            // "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += newLine + newLine + metadata.getSongTitle();
            }
            // online is treated as a flag, with any non-zero value meaning online. The summary
            // then lists current and unique listeners, peak, maximum and bitrate on separate
            // lines.
            trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
                            :
                            R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, metadata
                    .peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
            // Artist, album and year are always cleared here, so onPrepareDialog hides those rows
            // whether or not metadata arrived.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Completion path for info fetches. The pending fields are cleared on the calling thread right
     * away, and the dialog work is posted to the main-thread handler.
     */
    void showTrackInfoAsync(final AudioItem item, final TrackMetadata metadata) {
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one the next time it is needed.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, metadata);
                    // The scroll resets to the top for each new track; onPrepareDialog applies the
                    // value after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * On API 23 and later, setting a system sound needs the write-settings grant, which can only
     * be given in the system settings screen. The pending pair is kept across that screen, and
     * onActivityResult resumes with it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Can't change system settings, must request permission.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Scopes the settings screen to this application's own package.
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));

                                // Request code 50 is the value onActivityResult matches on to
                                // resume the flow.
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex =-1;
                    }
                });
    }

    /**
     * SHUFFLE only re-tints the current drawable with controlColor. SEQUENTIAL, and any other
     * value, reloads the shuffle drawable and tints it with the inactive indicatorColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the message if it is non-empty. A null
     * or empty message leaves out the toast, which is what the menu paths rely on.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        // Reorder playlist list if shuffling.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Shuffling happens at the moment the mode changes, so the order is fixed until
                // shuffle is switched on again.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when there is no activity list, or when
            // hasSameOrder reports that the service list's order differs from the activity's.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null
                    ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save shuffle mode in preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; loadShuffleMode reads it back with valueOf, so renaming a
                // constant makes older stored values unreadable.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following loadShuffleMode sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with controlColor; OFF and any other value use the plain
     * repeat drawable tinted with indicatorColor. ONE_TRACK is the only mode with a different
     * drawable.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(primaryColor);
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: push the mode to the service and to the activity's list,
     * update the icon, store it under REPEAT_MODE, then toast a non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save repeat mode in preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back-press and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), onClickListener)
                .setNegativeButton(getString(android.R.string.cancel), onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Update the play/pause buttons' visibility for the current track.
     */
    private void updatePlayPauseButtons(boolean forCurrentTrack) {
        // The pause button shows only when the caller says this concerns the current track and the
        // service is playing this playlist. Otherwise play shows, so exactly one of the two found
        // buttons is visible.
        boolean playing = forCurrentTrack && isPlayingThisPlaylist();
        // Switch play/pause buttons.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether the url argument is different from the last bad HTML response from an audio
     * stream.
     */
    private boolean hasNewHtml(String url) {
        // A null URI is never new. A null lastBadHtml makes every non-null URI new.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then reused; setText followed by show
            // replaces whatever is on screen.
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
     * Builds the context menu for a playlist item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action in the group id and the playlist position in the item id;
        // onContextItemSelected decodes both. Invalid positions produce no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info. Without an item the header falls back to a generic
                // title and this entry is left out.
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setItemAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position,
                        Menu.NONE,  R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position,
                        Menu.NONE,  R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position,
                        Menu.NONE,  R.string.audio_context_menu_alarm_sound);
            }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
        // Download entries apply only to cacheable, non-live items while the cache service is
        // connected. Group 13 cancels an active download, 19 deletes a saved file and 12 queues a
        // download.
        if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
            CacheItem cacheItem = cacheService.getItem(item.uri);
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.saved) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries added by onCreateContextMenu carry the playlist position as item id, so -1 marks
        // an item this switch doesn't handle.
        int itemIdx = item.getItemId();
        if (itemIdx != -1) {
            // Item index has a value, so this item was handled by the adapter context menu.
            int groupId = item.getGroupId();
            // Any group not listed goes to the superclass. Listed cases that break out still reach
            // the final return true and count as handled.
            switch (groupId) {
                default:
                    return super.onContextItemSelected(item);
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        // Set ringtone, if possible.
                        if (canWriteSettings()) {
                            // With write-settings granted, the flow moves straight to the storage
                            // permission step; otherwise the settings screen is requested first
                            // and onActivityResult continues the flow.
                            setSoundWithPermission(1, itemIdx);
                        } else {
                            requestWriteSettingsPermission(1, itemIdx);
                        }
                        return true;
                    }
                    break;
                case 2: //Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemIdx);
                        } else {
                            requestWriteSettingsPermission(2, itemIdx);
                        }
                        return true;
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemIdx);
                        } else {
                            requestWriteSettingsPermission(3, itemIdx);
                        }
                        return true;
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        String title = "";
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIdx);
                            if (track != null) {
                                title = describeItem(track);
                                // describeItem always goes through the listening_to format, and
                                // this fallback substitutes the app name when the result is empty.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ResourceUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIdx);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            // Showing the progress dialog is what starts the fetch:
                            // onPrepareDialog for this id picks and runs the task using
                            // pendingItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIdx);
                        if (track != null) {
                            // Live streams and non-cacheable items are skipped, matching the
                            // filter used when building the menu.
                            if (!track.isCacheable() || track.type.isLiveStream()) {
                                break;
                            }
                            if (cacheService != null) {
                                // The third argument matches the AUTOPLAY extra sent by the intent
                                // fallback below, which is true here and false in the queue case.
                                cacheService.download(track.uri, false, true);
                            } else {
                                // When the cache service isn't bound, the same request is sent as
                                // a started-service intent.
                                Intent intent;
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12: // Queue for download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIdx);
                        if (track != null) {
                            if (!track.isCacheable() || track.type.isLiveStream()) {
                                break;
                            }
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent intent;
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemIdx);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen position.
                case 14: // Select track
                case 15:
                    playTrack(itemIdx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // Pause
                    // Pause and stop act only when the service is playing this playlist and the
                    // position is the current track; otherwise nothing is sent.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIdx)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent;
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIdx)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent;
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // The service seeks to 0 only for the current track. The cached resume progress is
                // reset for any track while the cache service exists. Without a cache service, a
                // non-current track is reported handled and nothing changes.
                case 18: // Seek to beginning
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIdx);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        if (isCurrent) {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIdx), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIdx), 0);
                        } else {
                            return true;
                        }
                        // Redraws rows so the reset progress shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                case 19: // Remove from cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIdx);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent;
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handle option selected from Options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this switch marks as handled return true. The rest, including both shuffle items,
        // fall through to the superclass, and its answer is returned.
        Intent intent;
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.refresh:
                // The list position and playback state are saved before the playlist is rebuilt by
                // expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // A prepared service supplies the text. The now-playing string is used unless it
                // equals no_track, and the current item's URI is appended when it is shareable.
                // Without a prepared service, the activity's current item is described instead.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }
                // Any empty result falls back to "listening to" plus the app name, so the share
                // intent always carries text.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, themeId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items change the mode without a toast but leave handled false, so
            // super.onOptionsItemSelected still runs.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat modes from the menu apply only once a playlist exists; without one the
                // item is passed to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check appropriate shuffle menu item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode mode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleMode = shuffleMenu.findItem(id);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        // Check appropriate repeat menu item.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu shuffleMenu = repeatItem.getSubMenu();
            if (shuffleMenu != null) {
                // OFF and any unlisted mode keep the off item; the variable named shuffleMenu here
                // holds the repeat submenu.
                RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode){
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatMode = shuffleMenu.findItem(id);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Mirrors player broadcasts into the controls. It is registered in onStart for state,
     * position, now-playing text, track and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped while the service holds a playlist that doesn't match this
            // screen's, so another screen's playback never drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // The extra must hold a PlaybackState constant name; valueOf throws for a missing
                // or unknown one.
                switch (PlaybackState.valueOf(stateExtra)) {
                    // Stopped resets the bar and time to zero, shows play, ends blinking with the
                    // time visible, and blanks the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts the flashing time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Playing calls updateSeekBar, which re-posts the per-second updater, then
                    // shows pause and makes the time steady.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing takes the title from the service and shows pause before playback
                    // starts, with the bar and time at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Update the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String txt = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped and the title shows
                // something other than no_track, the title is blanked instead. For example, text
                // "Song" after a stop gives "".
                if (txt == null || txt.length() == 0) {
                    txt = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    txt = "";
                }
                setTrackTitle(txt);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a null message leaves the title as it
                // is.
                String error = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; both branches take no
     * action.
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
     * Takes no action on receipt.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands the new playlist to the service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded list to the service while keeping the service on the
        // track it is playing. A service with no list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // Only the very newPlaylist object in the service skips the current-index
                // recalculation.
                if (playingPlaylist != newPlaylist) {
                    // A service playing a list that doesn't match keeps it, and the new list isn't
                    // handed over.
                    if (!playingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Get current playing index, then recalculate current index based on current
                    // and new list.
                    int index = playingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that can't be found (-1) or is out of range leaves the new list's
                    // own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live state so the new list reports playing or paused correctly once
                // it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the playlist manager's results to the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if this playlist is playing.
                boolean shouldPreserveState = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Keep shuffling and repeating settings.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands the result over through a static current playlist, not through
                // the intent.
                Playlist loaded = Audio320439_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat icons.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the new playlist.
                    savePlaylistState();

                    // Propagate changes to the service playlist.
                    if (shouldPreserveState) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused player that keeps this playlist resumes the flashing time.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Must expand the playlist now.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if this playlist is playing.
                boolean shouldPreserveState = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Keep shuffling and repeating settings.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expanded = Audio320439_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the display.
                    refreshAdapter();

                    // Update shuffle and repeat icons.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Propagate changes to the service playlist.
                    if (shouldPreserveState) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped whether or not a list came back, so the refresh spinner always ends.
                stopRefreshProgress();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only ERROR_EXPANDING changes anything: it stops the spinner started
                // by expandPlaylist.
                String stateExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (stateExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateExtra);
                    switch (status) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        case ERROR_SAVING:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Callback with the request from calling requestPermissions(...)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by setSoundWithPermission. Other codes go
        // to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Set the ringtone.
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Set the notification sound.
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Set the alarm sound.
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, granted or not, so a later request
        // starts clean.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If writing is now allowed, the flow continues
        // into the storage permission step with the pending pair; if not, the pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Both pending fields must still be set, because a cancelled confirm dialog
                    // would have reset them.
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Hands the activity's list to the service and plays its current index, or index 0
            // without a list.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service isn't playing this playlist, prev and next only move the
                // list's selection; the service receives them only when it is.
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        // Update the adapter's item.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.next:
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        // Update the adapter's item.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes based on the stored preference, not on the
                // list's field.
                ShuffleMode mode = loadShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // at each step.
                switch (repeatMode) {
                    case OFF:
                        // Go to one-track.
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        // Go to all tracks.
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        // Go to off.
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        return;
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets up the content view and toolbar before any view lookups below.
        super.onCreate(savedInstanceState);

        // Title.
        setToolbarTitle(R.string.Audio320439_activity_title);

        // Music controls menu.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The stub's own id is kept for the inflated layout, which onToolbarSwatchReady later
            // finds as music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields nothing, the stub is hidden.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        // Pause button.
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Previous button.
        ImageButton prev_button = (ImageButton) findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }

        // Next button.
        ImageButton next_button = (ImageButton) findViewById(R.id.next);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }

        // Shuffle button.
        ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }

        // Repeat button.
        ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        // Use a RecyclerView to display the playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore or initialize state.
        if (themeId == -1) {
            themeId = ResourceUtils.getAppNameResId(this);
        }

        boolean isGettingMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys match those written in onSaveInstanceState, including the "LastBad7Html"
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means a fetch was running before recreation; onPrepareDialog restarts
            // it when the dialog is shown again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isGettingMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status text back on the title so it survives rotation.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // refreshPending is reset on every create, so auto-start never carries over from a
        // destroyed instance.
        refreshPending = false;

        // When the manager is already loading, its broadcast will deliver the list, and starting
        // another load would duplicate it.
        if (!Audio320439_PlaylistManager.isLoading(this)) {
            // Start loading playlist only after checking that playlist is not already loading.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320439_track_types, R.array.Audio320439_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed when a track-info dialog is open or pending;
                // otherwise 86400000 ms, which is 24 hours.
                loadPlaylist(showingTrackInfo || isGettingMetadata
                        ? 0 : 86400000L);
            } else {
                // A playlist that doesn't need expanding is built synchronously from the four
                // resource arrays, with the stored modes, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.playlistId = "Audio320439/playlist_800052_703316_320439";
                PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio320439_track_files,
                        R.array.Audio320439_track_titles,
                        R.array.Audio320439_track_descriptions,
                        R.array.Audio320439_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // A fresh start while loading has no saved flags, so they are recomputed; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320439_track_types, R.array.Audio320439_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Brings back the refresh spinner for an expansion started before recreation.
            if (Audio320439_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize colors to the default on first create.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates dialogs on demand; their content is filled in onPrepareDialog each time they are
        // shown.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears its state. When no
                // task exists, the cancel listener does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and ScrollView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog isn't rebuilt
                                // on the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with an icon only when shareMenuVisible is set;
        // otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If progress was requested before
        // the menu existed, the spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker is stopped so it no longer touches the current-time view.
        titleBlinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Dropping the reference keeps later callbacks on this instance from reaching the service.
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the dialogs each time they are shown. Track info sets or hides each row, and the
        // progress dialog starts the fetch.
        super.onPrepareDialog(id, dialog);
        final ScrollView scrollView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // After recreation the dialog may be shown again while showingTrackInfo is false,
                // in which case its views are left as they were.
                if (showingTrackInfo && trackInfoView != null) {

                    // Set items in track info dialog.
                    TextView titleTextView
                            = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView
                            = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each row's heading, divider and text share one visibility, so a row appears
                    // only when its text is non-empty. The album, year, stream-summary and
                    // description rows below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView
                            = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView
                            = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView
                            = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView
                            = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView
                            = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView
                            = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView
                            = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only when a description is
                            // present; the other rows don't scroll the view.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView knows its content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The fetch is chosen by item type. A live stream with a new URI gets a
                // StreamMetadataTask. A live stream whose URI equals lastBadHtml is shown at once
                // with empty metadata. An asset gets an AssetInfoTask, and anything else a
                // StreamInfoTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener listener = new Audio320439MetadataListener(this, item);
                            StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Reuses the completion path with empty metadata, so the dialog shows
                            // only the item's own title and description.
                            showTrackInfoAsync(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        final TrackInfoListener listener = new Audio320439TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String uri =  item.uri;
                                // Assets in a playlist folder are opened by folder-relative path;
                                // for example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (playlist != null && playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    uri = playlist.folder + "/" + uri;
                                }
                                // Fills in metadata for item in assets folder.
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio320439ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, such as a dialog restored without one, a runnable
                    // built from the activity alone is posted.
                    if (handler != null) {
                        handler.post(new Audio320439TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync when the screen comes back from being stopped.
        if (playlistExpandable) {
            AdManager.refresh();
            // An EXPANDED status re-runs expansion, and SAVED reloads the file with a maximum age
            // of 24 hours; other statuses do nothing.
            PlaylistStatus status = Audio320439_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item goes into the bundle only when a fetch is running, and onCreate uses
        // its presence to detect that case.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is showing; otherwise the
        // field's last value is saved anyway.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Determine the player type at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. serviceStartRequested stops
        // a second bind before onServiceConnected arrives.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            final Intent startIntent
                    = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                            AudioService.class);
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);

        }
        if (!cacheBound) {
            // bindService's return value says whether binding started; cacheService itself arrives
            // later in cacheConnection.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Re-syncs the bar on every start; before the service connects it is simply disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio320439_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        // The sync task is cancelled so its loops end and onPostExecute skips the adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but never connected is undone here too, and both flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            // Unbinds both a connected bind and one still pending, so the next onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Unbinds the cache service only if the bind in onStart succeeded.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregisters each receiver and clears its field so onStart registers a new one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner; expansion results that arrive while stopped aren't
        // received.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor) {
        // A white action bar color leaves the controls' background as it is; any other color
        // paints the music controls bar.
        if (actionBarColor != Color.WHITE) {
            this.toolbarColor = actionBarColor;
            // Music controls menu.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The status bar color is passed on as the text color, and a white one makes
        // applyThemeColors use the toolbar theme.
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every view id looked up in this class must exist in the audio_main layout, or in the
        // controls layout inflated into it.
        super.setContentView(R.layout.audio_main);
    }

    /**
     * Computes controlColor and the dimmer indicatorColor, then tints the play, pause, prev and
     * next buttons, both time labels and the title with controlColor, and the shuffle and repeat
     * icons with indicatorColor.
     */
    private void applyThemeColors(int textColor) {
        // Set controls color, if not set.
        if (textColor == Color.WHITE) {
            int attrToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrToolbarTheme != 0) {
                this.controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrToolbarTheme));
            }
        } else {
            this.controlColor = textColor;
        }
        // The indicator color starts equal to the control color and is replaced by the theme's
        // inactive variant when the theme resolves.
        this.indicatorColor = this.controlColor;
        int attrToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrToolbarTheme != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrToolbarTheme),
                    this.controlColor);
        }

        // Play button.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Set content text colors.
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(controlColor);
        }

        // Set text colors of the track's time.
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(controlColor);
        }

        // Set button colors
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(controlColor);
        }
    }

    /**
     * Sends the item to SetRingtoneService with the playlist folder and the RingtoneManager type.
     * Each precondition that fails shows its own toast: no mounted storage, no playlist, an
     * invalid position, a live stream, or a ringtone on a device without telephony.
     */
    private void setItemAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        // The mounted check runs first, so without storage no other condition is looked at.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null, which shows the could-not-get-item
                // message.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams can't be saved as sounds; the message names the sound type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setItemAsSound are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Starts an asynchronous rebuild of the playlist from the resource arrays, asking the manager
     * to save the result to the JSON file afterwards. It shows the refresh spinner, and the
     * PLAYLIST_EXPANDED or ERROR broadcast ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio320439_PlaylistManager.class);
        // Provide the playlist manager with details.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Audio320439/playlist_800052_703316_320439";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The seed list is handed to the manager through its static slot before the intent is
        // sent.
        Audio320439_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set the resource arrays.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320439_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320439_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320439_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320439_track_types);
        // Set the filename where the file will be saved.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320439_playlist.json");
        // Because the manager saves after expanding, the EXPANDED handler doesn't call
        // savePlaylistState.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Called after the intent is sent. Without a refresh item yet, it only sets
        // progressWhenReady.
        startRefreshProgress();
    }

    /**
     * The adapter is created once, bound to this activity as click and context-menu listener;
     * later calls only swap in the current playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio320439));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        // Scroll to the list index saved in shared preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // Pending auto-start plays track 0 when the service is stopped, or when it is paused on a
        // different playlist. The && binds tighter than ||, so a stopped service starts even if it
        // is playing this list.
        if (refreshPending && playlist != null && audioService != null) {
            boolean playingThis = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Makes the position current, then, with a bound service and a real item, hands the list over
     * and sends a play command for that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, which refreshAdapter keeps pointed at the same list; a
        // missing adapter or item only moves the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;

        if (track != null && audioService != null) {
            // The service always gets this list before the play command, so the index refers to
            // the right playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing titleView makes the next updateSeekBar fetch the title from the service
            // again.
            titleView = null;
            // Binds with the play intent when not bound, so the seek bar syncs on connection;
            // otherwise it updates now.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * the activity's private preferences. Nothing is stored without a layout manager.
     */
    private void savePlaybackState() {
        // Save the list position and the playback state.
        int index = 0;
        if (layoutManager != null) {
            // NO_POSITION, for example an empty list, is stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Get preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Without a playlist only the row index is written.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list matches this one; every control that acts
     * on live playback checks this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Puts the list in the manager's static slot before the SAVE intent, because the manager reads
     * the list from there; the PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylistState() {
        // Save settings to a file.
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.action.SAVE", null, this,
                Audio320439_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320439_playlist.json");

        // Give the service the changed playlist.
        Audio320439_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view as a progress indicator. If the menu isn't built yet, it
     * records the request in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        // Remember to start the progress once the refresh action exists.
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressWhenReady = pending;
    }

    /**
     * Clears the deferred request even when there is no item to collapse.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void setCurrentTimeText(String timeStampText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStampText);
        }
    }

    /**
     * statusText is recorded even when the view can't be found, so it still gets saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String timeStampText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStampText);
        }
    }

    /**
     * The bar is looked up fresh each time because onStop clears it. It is enabled and filled only
     * while the service plays this playlist; otherwise it is disabled and left as it is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values are positions in the
                    // same unit the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // Fills the title from the service only after titleView was cleared, which
                    // onStop and playTrack do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1
                            ? TimeFormatter.format(duration) : "0:00");
                    // Posts the per-second updater only while playing; the updater stops itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        // Schedule the next progress update.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. User drags seek the service only while this
                // playlist is playing, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only change playback position if the playlist currently synchronized.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // Play and pause visibility follow the service's isPlaying, including when the
                // track isn't prepared yet.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes, shared by every screen that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name that isn't a constant makes valueOf
     * throw. The fallback to the playlist, then the service, then OFF runs only when getPrefs
     * returns null, because valueOf never returns null.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * playlist, then the service, then SEQUENTIAL as fallbacks.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports its
     * absence.
     */
    private boolean hasTelephony() {
        // Check for telephony support.
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so the
     * method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A file counts as cached when the cache service's path for the URI exists on disk. Without
     * the service or a URI, the answer is false.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Brings the cache states of the playlist items in line with the player and the stored files.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * This runs on a background thread and reads the activity's fields once. The loops
         * check isCancelled, so onStop can end them early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read into locals once, so the rest of the run works on one consistent
            // set of references even if the activity changes them meanwhile.
            Playlist currentPlaylist = playlist;
            AudioCacheService cache = cacheService;
            AudioService player = audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                // Storage and download availability are read once per run and applied to every
                // item.
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // Player states are matched to the player's current item only when the service
                    // is playing this playlist; otherwise an empty item stands in as current.
                    boolean playingThis = currentPlaylist.matches(player.getPlaylist());
                    AudioItem current = playingThis ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            // isCurrent is acted on only together with playingThis in the checks
                            // below.
                            boolean isCurrent = track.matches(current);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A cached flag is cleared when storage is available and the file
                                // is gone. The stored state then matches what is on disk.
                                if (cacheItem.saved && storageAvailable && !isCachedFilePresent(uri)) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, queued items start downloading when they
                                // are cacheable and not live. Otherwise a PLAYING or STREAMING
                                // mark on any item other than the live current one becomes
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        cache.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the live state: STREAMING or PLAYING while
                            // playing, depending on isStreaming, and PAUSED when paused. Any other
                            // state is skipped by the continue, so its cache state stays as it
                            // was.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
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
                } else {
                    // Without a player, only the saved-file check runs.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cache.containsItem(uri) && cache.getItem(uri).saved
                                    && storageAvailable && !isCachedFilePresent(uri)) {
                                cache.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // Reports whether any cache state was changed, so the list is redrawn only when
            // something changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread. A cancelled task, which onStop causes, doesn't touch the
            // adapter.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
