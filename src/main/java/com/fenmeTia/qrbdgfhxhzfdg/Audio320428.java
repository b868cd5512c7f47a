/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, with a
 * second binding to AudioCacheService for downloads and per-track cache state. The playlist comes
 * from one of two places. Non-expandable resources are built directly from resource arrays.
 * Expandable ones come from Audio320428_PlaylistManager, which is started as a service and replies
 * through broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop saves an expandable playlist and undoes each binding and registration,
 * so they are paired within one start/stop cycle. Player state comes back through
 * AudioServiceReceiver broadcasts and a one-second progress poll, which feed the seek bar, time
 * labels and play/pause buttons, while shuffle and repeat modes live in shared preferences and are
 * copied into both the local and the service playlist.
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
 * Acts as the click listener for its own transport buttons, the item listener for playlist rows
 * and the context-menu builder for those rows. The adapter receives this activity for all three
 * roles when refreshAdapter creates it.
 */
public class Audio320428 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use here.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Filled only when onToolbarSwatchReady receives a real color (anything but -1), and then used
     * as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text written to the title label through setTrackTitle. It is saved in instance state
     * and compared against the no_track string, so a Stopped state does not wipe the placeholder.
     */
    private String statusText;
    /**
     * Set when the player binding connects and cleared in onDestroy. Nearly every use checks it
     * for null first, because the binding connects asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the boolean that bindService returned in onStart and is set again on connect. onStop
     * reads it to decide whether the cache binding must be released.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The latest cache reconciliation run. It is replaced on each cache connection and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, carried across recreation through the
     * bundle and applied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Title text for the info dialog. With stream metadata, setTrackInfo adds the stream's song
     * title after a blank line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by setTrackInfo, or empty when no metadata was fetched.
     * An empty value hides the whole section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo" so that a
     * recreated activity knows a lookup was underway.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can abort
     * it. showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isNewBadHtml. When a live stream's URI equals this value, the metadata fetch
     * is skipped and an empty info dialog is shown. It is read from background-facing code, hence
     * volatile.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist the manager service must expand. It decides
     * whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a playlist and a connected service exist.
     * onServiceConnected and refreshAdapter each consume and clear it.
     */
    private boolean shouldStartPlayback;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu. Without it, onCreateOptionsMenu removes the
     * item.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and it is restored from the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and
     * the share paths use it for fallback text.
     */
    int appNameRes = -1;
    /**
     * Sound kind of a pending ringtone request: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * same value doubles as the runtime permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position the pending sound request applies to, or -1. It is cleared together with
     * pendingRequestType wherever a request ends.
     */
    private int pendingRequestIndex = -1;
    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Starting tint only; applyThemeColors replaces both colors from the toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Covers the gap between bindService and onServiceConnected, so onStop still unbinds a
     * connection that has not reported yet and onStart does not bind twice.
     */
    private boolean serviceStartRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Phase of the paused-time blink; each blinker tick shows the label when true, hides it when
     * false, and then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on its main thread, so runnables posted from task callbacks run
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Receives the player service. On connect it reconciles the service's playlist with the one
     * this activity holds before refreshing the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() is used without a null check,
            // so the service must still be alive at connect time.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused player starts the blinking time label straight away, because no Paused
            // broadcast is due when binding to an already paused service.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation only runs once the local playlist exists; otherwise
            // PlaylistManagerReceiver does it later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already holds a matching playlist, that instance is adopted
                    // locally and given to the adapter, so the list reflects the service's current
                    // index and state.
                    if (Audio320428.this.playlist.matches(playlist)) {
                        Audio320428.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is handed the local playlist,
                    // without autoplay, so it is ready when the user presses play.
                    audioService.setPlaylist(Audio320428.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Deferred start requested earlier is run here because playTrack needs
                // audioService, which only exists from this point.
                if (shouldStartPlayback) {
                    playTrack(0);
                    shouldStartPlayback = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; each connection queues the cache file and starts a fresh
     * reconciliation of cache state against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Queues the cache data file named for this activity.
            audioCacheService.queueFile("Audio320428_cache.dat");
            // A new task is built on every connection because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            // The host must be set before execute, because doInBackground reads the activity's
            // fields through it.
            cacheSyncTask.host = Audio320428.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens before the label has been looked up. After that, each tick flips the
            // visibility, so the label alternates between shown and hidden while paused.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once per second while it is playing, moving the seek bar and current time
     * label; it stops rescheduling itself when playback stops and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, and the label then
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The next tick is posted on the seek bar itself, so a poll ends as soon as
                    // isPlaying reports false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and album only gives "Song (Alb)". A shareable track gets its URI
     * appended after a space. A track with no title uses its URI alone, and the result is always
     * wrapped in the listening_to string, even for a null item.
     */
    private String buildNowPlayingText(AudioItem trackToDescribe) {
        String trackInfoText = "";
        if (trackToDescribe != null) {
            String trackToDescribeTitle = trackToDescribe.title;
            if (trackToDescribeTitle != null && trackToDescribeTitle.length() > 0) {
                String trackToDescribeArtist = trackToDescribe.artist;
                String trackToDescribeAlbum = trackToDescribe.album;
                String trackToDescribeYear = trackToDescribe.year;
                boolean artistExists = trackToDescribeArtist != null && trackToDescribeArtist.length() > 0;
                boolean albumExists = trackToDescribeAlbum != null && trackToDescribeAlbum.length() > 0;
                boolean yearExists = trackToDescribeYear != null && trackToDescribeYear.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a title alone is used unchanged.
                if (artistExists || albumExists || yearExists) {
                    trackInfoText = trackToDescribeTitle + " (";
                    if (artistExists) {
                        trackInfoText = trackInfoText + trackToDescribeArtist;
                        if (albumExists) {
                            trackInfoText = trackInfoText + ", " + trackToDescribeAlbum;
                        }
                        if (yearExists) {
                            trackInfoText = trackInfoText + ", " + trackToDescribeYear;
                        }
                    } else if (albumExists) {
                        trackInfoText = trackInfoText + trackToDescribeAlbum;
                        if (yearExists) {
                            trackInfoText = trackInfoText + ", " + trackToDescribeYear;
                        }
                    } else if (yearExists) {
                        trackInfoText = trackInfoText + trackToDescribeYear;
                    }
                    trackInfoText = trackInfoText + ")";
                } else {
                    trackInfoText = trackToDescribeTitle;
                }
                // The URI is appended only for shareable items. The space is added only when there
                // is text before it.
                if (trackToDescribe.isShareable()) {
                    if (trackInfoText.length() > 0) {
                        trackInfoText = trackInfoText + " ";
                    }
                    trackInfoText = trackInfoText + trackToDescribe.uri;
                }
            } else {
                String trackToDescribeUri = trackToDescribe.uri;
                if (trackToDescribeUri != null && trackToDescribeUri.length() > 0) {
                    trackInfoText = trackToDescribe.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfoText);
    }

    /**
     * Second step of setting a sound: it makes sure external storage can be written before handing
     * off to setAsSound. The type and index are stored first so that the permission callbacks can
     * resume the same request.
     */
    private void setSoundWithPermission(int soundType, int item) {
        this.pendingRequestType = soundType;
        this.pendingRequestIndex = item;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the grant, the code shows a rationale dialog when Android says one is due and
        // requests directly otherwise. Either way, onRequestPermissionsResult finishes the work.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Every choice but the positive button, or a cancel, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending sound type is the request code, which is how
                                // onRequestPermissionsResult picks the ringtone, notification or
                                // alarm branch.
                                ActivityCompat.requestPermissions(Audio320428.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, soundType);
            }
        } else {
            // Permission already held: the numeric type maps to the RingtoneManager constant and
            // the request completes at once, so the pending fields are reset right after.
            switch (soundType) {
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts. The age limit is 0 or 86400000 ms (24
     * hours) from onCreate and 24 hours from onRestart.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.action.LOAD",
                null, this, Audio320428_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320428_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for one track. Artist, album and year are reset to empty, which
     * hides their rows in onPrepareDialog.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // Metadata is compared by reference with TrackMetadata.empty(), so only a non-null object
        // other than that one produces the stream status text.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += separator + separator + metadata.getSongTitle();
            }
            StringBuilder builder = new StringBuilder();
            // Five lines follow: online state, current and unique listeners, peak, maximum and
            // bitrate, separated by the platform line separator.
            builder.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(separator);
            builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            shoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. It clears the running task and pending item at once, then
     * posts the dialog swap to the handler so removing the progress dialog and showing the info
     * dialog happen on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog. It is removed rather than dismissed, so
                    // onCreateDialog builds a fresh one for the next lookup.
                    Audio320428.this.removeDialog(3);
                    setTrackInfo(item, metadata);
                    // Each new result opens at the top; only a restored dialog keeps a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: active color for SHUFFLE, inactive color with the default icon
     * for SEQUENTIAL and any other mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int colorToUse = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = inactiveColor;
                    break;
                case SHUFFLE:
                    colorToUse = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = inactiveColor;
                    btn.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, then saves it.
     * Menu items pass a null message, so only the toolbar button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens on every switch to SHUFFLE, including when it was already on,
                // so the order is re-drawn.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only when its order differs from the local
                // one, so when both hold the same order after the local shuffle it is not
                // scrambled a second time.
                boolean toShuffle = true;
                if (playlist != null) {
                    boolean matching = servicePlaylist.hasSameOrder(playlist);
                    toShuffle = !matching;
                } else {
                    toShuffle = true;
                }
                if (toShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE by enum name, which getSavedShuffleMode reads back
                // with valueOf. commit writes synchronously, so a reader called right after sees
                // the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Picks the repeat icon and tint. ONE_TRACK uses its own icon, and ONE_TRACK and ALL_TRACKS
     * are tinted with the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int colorToUse = inactiveColor;
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = inactiveColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = activeColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorToUse = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = inactiveColor;
                    btn.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon and saves the
     * mode under REPEAT_MODE so that getSavedRepeatMode and the menu check marks see it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The label is looked up once and cached; onStop does not clear this cache, unlike titleView
     * and seekBar.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument. Back or
     * touching outside goes to the separate cancel listener, so every way out clears or continues
     * the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), listener).setNegativeButton(getString(android.R.string.cancel), listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts playback of one row. The service gets the local playlist and a play intent carrying
     * the position. If the player is not yet bound, it is bound too, and the UI refresh then comes
     * from onServiceConnected.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // The item comes from the adapter, so a row can only be played once refreshAdapter has
        // installed one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", pos);
            startService(startIntent);
            // Dropping the cached title view makes the next updatePlayerUi fetch the service's
            // now-playing text, because that method only sets the title while titleView is null.
            titleView = null;
            if (!serviceBound) {
                // Set before binding so onStop unbinds even when the connection has not reported
                // yet.
                serviceStartRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shows pause only while the service plays and holds this activity's playlist. Every other
     * case shows play, so the buttons never both disappear.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing ? isPlayingCurrentPlaylist() : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the URI is non-empty and a file exists at the
     * path the service reports for it.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on Android 6 and later: it asks the user to grant the
     * write-settings permission in system settings. Request code 50 brings the user back through
     * onActivityResult, which resumes the stored request.
     */
    private void requestWriteSettingsPermission(int soundType, int item) {
        this.pendingRequestType = soundType;
        this.pendingRequestIndex = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    // Points the service at the given playlist, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs only when the service already has a playlist; a service without one simply
                // receives the new playlist below.
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    // A service playing some other playlist is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Finds where the service's current track sits in the new list. The service's
                    // own index is kept when it still points at its current item; otherwise the
                    // item is searched by identity and then by URI. Example: a track at index 4 in
                    // the service list that is at 2 in the new list gives 2.
                    int remoteIndex = servicePlaylist.getCurrentIndex();
                    if (remoteIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(remoteIndex), audioService.getCurrentItem())) {
                        AudioItem trackFromService = audioService.getCurrentItem();
                        if (trackFromService != null) {
                            remoteIndex = newPlaylist.indexOf(trackFromService);
                            if (remoteIndex == -1) {
                                remoteIndex = newPlaylist.indexOfUri(trackFromService.uri);
                            }
                        } else {
                            remoteIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(remoteIndex)) {
                        newPlaylist.setCurrentIndex(remoteIndex);
                    }
                }
                // The new playlist inherits the service's playback state, so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Sets the active and inactive colors and tints the player controls. -1 means derive the
     * active color from the toolbar theme; any other value is used as is. The inactive color is
     * computed from the active one through the same theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = color;
        }
        // Starts equal to the active color so a missing toolbar theme leaves both the same.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        trackTitle = (TextView) findViewById(R.id.time_current);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators start with the inactive tint, and updateShuffleIcon and
        // updateRepeatIcon re-tint them by mode afterwards.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitle = (TextView) findViewById(R.id.time_total);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a sound. Checks run in order: storage mounted, playlist present, valid
     * row, not a live stream, and telephony present for ringtones. Each failure shows a long
     * toast. The copy itself is done by SetRingtoneService, which gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the only state accepted here.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getSoundTypeName(soundType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives. Any other value
     * throws IllegalArgumentException instead of returning a label.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Also records the text in statusText so it survives recreation and can be compared with the
     * no_track placeholder.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist
     * carrying the saved modes and this class name is set as the manager's current playlist before
     * the intent starts. The intent names the track, title, description and type arrays plus the
     * file to save to. The animation started at the end is stopped by PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio320428_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320428/playlist_800052_703316_320428";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Playlist intentPlaylist = expander.build();
        Audio320428_PlaylistManager.setCurrentPlaylist(intentPlaylist);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320428_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320428_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320428_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320428_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320428_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows progress in the refresh action view. Before the options menu exists, the request is
     * stored in progressWhenReady instead.
     */
    private void startRefreshAnimation() {
        boolean deferred;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        } else {
            deferred = true;
        }
        progressWhenReady = deferred;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Installs or updates the list adapter with the current playlist, then restores the saved
     * scroll position. It also runs a deferred playback start if one was requested.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio320428));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's private file, separate from the one getAudioPreferences
        // opens, so scroll position and modes are kept apart.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listPosition = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
        // Deferred playback plays the first track only when the service is stopped, or paused on a
        // different playlist. Playback already under way on this list is left alone.
        if (shouldStartPlayback && playlist != null && audioService != null) {
            boolean playListMatch = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playListMatch)) {
                playTrack(0);
            }
            shouldStartPlayback = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none is stored. Enum.valueOf throws on
     * an unknown name rather than returning null, so the fallback chain below applies only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences pref = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds a row's menu. The group id encodes the action and the item id carries the row
     * position, and onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are the
     * sound types, 4 is share, and 12, 13 and 19 are download, cancel and delete.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
            // Download actions appear only for cacheable, non-live items while the cache service
            // is bound. The choice follows the cache state: an active download offers cancel, a
            // saved file offers delete, and anything else offers download.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, id, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, id, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Same lookup as getSavedShuffleMode's counterpart for repeat: SEQUENTIAL by default, with the
     * fallback chain reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences pref = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the playback
     * state and current track. It runs on pause and before a manual refresh so that refreshAdapter
     * can scroll back.
     */
    private void savePlaylistState() {
        int listPosition;
        if (layoutManager != null) {
            listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * True whenever the service's playlist matches the local one, whatever the playback state.
     * Callers combine it with isPlaying or getPlaybackState when state matters.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean servicePlaylistMatches = false;
        if (audioService != null && playlist != null) {
            servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
        }
        return servicePlaylistMatches;
    }

    /**
     * Leaves the label visible after stopping, so playback never resumes with the time hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6 the write-settings permission is granted at install, so only newer versions
     * ask the system.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The bar is disabled until
     * the service is connected and holds this activity's playlist. Only then are the bar's range,
     * the labels and a progress poll set, and they are set only once the service reports it is
     * prepared.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    String title;
                    // The title is read from the service only after titleView was cleared by
                    // playTrack or onStop, so a title set by broadcasts is not overwritten on
                    // every refresh.
                    if (titleView == null) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int curPos = audioService.getPosition();
                    String time;
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        time = TimeFormatter.format(curPos);
                    } else {
                        time = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        time = TimeFormatter.format(totalDuration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        // Restarts the one-second poll. The poll stops on its own when playback
                        // stops, so each call that sees playing starts it again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are acted on, and seeking is sent only while the service
                        // still holds this playlist. The label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the current playlist as the manager's current playlist and asks the manager to write
     * it to the playlist file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.action.SAVE",
                null, this, Audio320428_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320428_playlist.json");
        Audio320428_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Reads the modes from preferences rather than from a playlist, so the icons match what the
     * next toggle will read.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public final void onItemClick(int id) {
        // Negative positions are ignored, so only real rows start playback.
        if (id < 0) {
            return;
        }
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Decodes a context-menu choice: the item id is the row position, and the group id selects the
     * action. Any handled group returns true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // Sound types go through two permission steps in order: write-settings first, then
                // storage inside setSoundWithPermission. Each step stores the pending request so
                // it can resume after the system screen or dialog.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            // When the built text is empty, the app name is shared instead.
                            String trackInfo = buildNowPlayingText(shareItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem shouldFeedTrack = playlist.getItem(position);
                    if (shouldFeedTrack != null) {
                        shouldFeedTrack.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingItem. That is why it is set before showDialog.
                        pendingItem = shouldFeedTrack;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem possibleItem = playlist.getItem(position);
                    if (possibleItem != null && possibleItem.isCacheable() && !possibleItem.type.isLiveStream()) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with the URI and the same autoplay flag (true here,
                        // false for group 12).
                        if (audioCacheService != null) {
                            audioCacheService.download(possibleItem.uri, false, true);
                        } else {
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", possibleItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem possibleItem = playlist.getItem(position);
                    if (possibleItem != null && possibleItem.isCacheable() && !possibleItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(possibleItem.uri, false, false);
                        } else {
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", possibleItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem possibleItem = playlist.getItem(position);
                    if (possibleItem != null) {
                        audioCacheService.cancelDownload(possibleItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the row is the current track of the playlist the
                    // service holds, so pausing another row has no effect.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsAdapterRefresh = false;
                    boolean currentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Restart seeks the playing track to zero and resets its saved cache progress.
                    // For any other row, only the saved progress is reset, and only when the cache
                    // service is bound.
                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needsAdapterRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needsAdapterRefresh = true;
                    }
                    if (needsAdapterRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem delItem = playlist.getItem(position);
                    if (delItem != null) {
                        // As with downloads, a bound service deletes directly and otherwise a
                        // DELETE intent starts it with the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(delItem.uri);
                        } else {
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", delItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the controls and list, restores the info dialog and refresh state from the bundle,
     * then picks the playlist source. Resource-built playlists are ready here; expandable ones
     * arrive later through PlaylistManagerReceiver, which is registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320428_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own id instead of taking the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            // A failed inflate hides the stub so no empty area is left.
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        // The layout must contain the recycler; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = ResourceUtils.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Playback is not requested on create; only onServiceConnected and refreshAdapter act on
        // this flag.
        shouldStartPlayback = false;
        // Starts a load only when the manager is not already busy. When track info is showing or
        // pending, the age limit is 0 and not 24 hours. A non-expandable playlist is built
        // directly from the four resource arrays and shown straight away.
        if (!Audio320428_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320428_track_types, R.array.Audio320428_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad((showingTrackInfo || showTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320428/playlist_800052_703316_320428";
                expander = expander.fromResources(this, R.array.Audio320428_track_files,
                        R.array.Audio320428_track_titles, R.array.Audio320428_track_descriptions,
                        R.array.Audio320428_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // With a load already running, only a fresh start recomputes the expandable flags; a
            // restore keeps the values from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio320428_track_types, R.array.Audio320428_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio320428_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320428_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info loads.
     * Both OK and cancel on the info dialog clear showingTrackInfo so it is not shown again after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running lookup and removes the dialog
                // so a later request starts clean. With no task running, the dialog just closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is shown on the toolbar or removed, and the refresh action is kept only
     * when refreshNeeded is set. Its menu item is stored so that the refresh animation methods can
     * reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation request made before the menu existed.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. If the permission is now granted and a
        // request is pending, it continues into the storage step; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    setSoundWithPermission(this.pendingRequestType, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service the local playlist and the current index, or 0 without a playlist.
     * Prev and next go to the service only when it holds this playlist; otherwise they move the
     * local selection and redraw rows without playing. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF, based on the saved values.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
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

    /**
     * Stops the blinker and cancels any info lookup so their callbacks do not touch a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar and overflow actions; anything not marked handled, including the shuffle
     * items, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the list can be restored once
                // the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                    break;
                }
                break;
            case R.id.share:
                String trackInfo = "";
                // Share text uses the service's now-playing text unless it is the no_track
                // placeholder, and adds the track URI when shareable. Without a prepared service
                // it uses the local current item, and as a last resort the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, track);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameRes));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackInfo);
                startActivity(intent);
                wasHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                wasHandled = true;
                break;
            default:
                break;
        }
        if (!wasHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills the info view, hiding the heading, divider and text of each empty section.
     * Dialog 3 starts the lookup for pendingItem: metadata for live streams, asset info for
     * bundled files, stream info for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View view = null;
                TextView textView = null;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = trackInfoTitle;
                    }
                    titleView.setText(text);
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI equals lastBadHtml gets an empty info dialog at once
                // instead of another fetch.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio320428MetadataListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                final TrackInfoListener listener = new Audio320428TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // Asset paths are prefixed with the playlist folder when one is set, for
                        // example "tracks" and "a.mp3" give "tracks/a.mp3".
                        String dir = playlist != null ? playlist.folder : null;
                        if (!(dir == null || "".equals(dir))) {
                            fileName = dir + "/" + fileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio320428ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
            } else if (handler != null) {
                handler.post(new Audio320428TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; repeat defaults to
     * the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu playlistModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (playlistModeSubMenu != null) {
                MenuItem shuffleMenuItem = playlistModeSubMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatModeSubMenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from setSoundWithPermission, and the stored row index is
     * used. The pending request is cleared whatever the outcome, so a denial ends it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless a save is
     * already running, the cache sync is cancelled, both services are unbound, and all three
     * receivers are unregistered. Cached views are then dropped so they are looked up fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean playlistSaved = Audio320428_PlaylistManager.isSaving(this);
            if (!playlistSaved) {
                savePlaylistToService();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Also unbinds when a bind was requested but not yet connected, matching the bindService
        // calls in onStart and playTrack.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls background as it is. The text color goes to
     * applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable playlist, returning to the screen re-runs the step the manager last
     * reached: an expanded playlist is expanded again, and a saved one is reloaded with the
     * 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320428_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the live
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player with a START intent and the cache service, registers the player, ringtone
     * and playlist broadcast receivers, then refreshes the UI. Until the player connects, that
     * refresh leaves the seek bar disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored so onStop only unbinds a binding that was actually made.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Reconciles cache entries with the playlist and the player off the main thread, returning a
     * Boolean that says whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320428 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The task reads the host's fields once, from a background thread, so host must be
            // set before execute.
            Playlist playlist = host.playlist;
            AudioCacheService cache = host.audioCacheService;
            AudioService player = host.audioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                // Network conditions are read once per run and applied to every row.
                boolean cacheEnabled = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean playingPlaylist = playlist.matches(player.getPlaylist());
                    AudioItem currentTrack;
                    // The current track is taken from the player only when it holds this playlist.
                    // Otherwise an empty item is used, so no row matches it.
                    if (playingPlaylist) {
                        currentTrack = player.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int itemCount = playlist.size();
                    // Cancellation is checked on each row, so cancelling from onStop ends the loop
                    // at the next item.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A cache entry marked as downloaded is dropped when caching is
                                // on and its file no longer exists on disk.
                                if (cacheItem.saved && cacheEnabled && !host.isCached(uri)) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once downloads are allowed, as
                                // long as they are cacheable and not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrentTrack)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is rewritten from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingPlaylist && isCurrentTrack) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only missing downloaded files are corrected.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.containsItem(uri) && cache.getItem(uri).saved
                                    && cacheEnabled && !host.isCached(uri)) {
                                cache.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that finished uncancelled and changed something.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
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
     * Applies manager results. LOADED and EXPANDED adopt the manager's playlist with the saved
     * modes and sync it into the service. NOT_LOADED triggers an expansion from resources, and
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old local one, so that the service can be
                // handed the new list.
                wasPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio320428.this.playlist) : false;
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio320428_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio320428.this.playlist = loadedPlaylist;
                    // Saved modes are applied over whatever the loaded file carried, so the
                    // indicators and the list agree.
                    Audio320428.this.playlist.repeatMode = repeatMode;
                    Audio320428.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio320428.this.playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Only the loaded branch writes the playlist back; the expand request already
                    // asked the manager to save after expanding.
                    savePlaylistToService();
                    if (wasPlaying) {
                        Audio320428.this.audioService.setPlaylist(Audio320428.this.playlist);
                        Audio320428.this.audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio320428.this.playlist) : false;
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio320428_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio320428.this.playlist = expandedPlaylist;
                    Audio320428.this.playlist.repeatMode = repeatMode;
                    Audio320428.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio320428.this.playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (wasPlaying) {
                        Audio320428.this.audioService.setPlaylist(Audio320428.this.playlist);
                        Audio320428.this.audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        // PlaylistStatus.valueOf throws on a status name it does not know.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns player broadcasts into UI updates, ignoring all of them while the service holds some
     * other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                    intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // Preparing shows the new title and the pause button and resets progress.
                        // Stopped resets progress and clears the title unless it already shows the
                        // placeholder. Playing runs a full refresh, which restarts the poll, and
                        // Paused starts the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's playing or paused
                    // state follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Non-empty text is blanked while
                    // the service is stopped and the title is not already the placeholder.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                        && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title.
                    String error = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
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
}
