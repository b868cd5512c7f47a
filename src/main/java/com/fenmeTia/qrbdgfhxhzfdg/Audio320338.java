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
 * The activity is its own click listener for the control buttons and its own row listener: the
 * PlaylistAdapter reports row taps and context-menu requests with the row position, which later
 * becomes the menu item id read back in onContextItemSelected.
 */
public class Audio320338 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;

    /**
     * -1 means not yet set; onCreate replaces it with ResourceUtils.getAppNameResId(this), and the
     * value is passed to ResourceUtils.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and used there as the background
     * of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 for none.
     * It is also the request code passed to requestPermissions, so onRequestPermissionsResult can
     * map the answer back to a sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the item to set as a sound, paired with pendingRequestCode. Both go back
     * to -1 on every grant, denial, cancel or finished result.
     */
    private int pendingRequestIndex = -1;

    /**
     * Current player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so fast repeated shuffle or repeat toggles
     * replace the visible text instead of queueing one toast after another.
     */
    private Toast toast = null;

    /**
     * Primary color for widgets on the activity. Modified to be visible on an appropriately colored background.
     */
    private int primaryColor = -536870913;

    /**
     * Secondary color for widgets on the activity. Modified to be visible on an appropriately colored background.
     */
    private int secondaryColor = -536870913;

    /**
     * The AudioService object.
     */
    private AudioService audioService;

    /**
     * Whether audio service is currently bound.
     */
    private boolean serviceBound = false;

    /**
     * Whether audio service binding is in progress.
     */
    private boolean serviceBinding = false;

    /**
     * The AudioCacheService object.
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether or not to check if it's okay to set ringtones.
     */
    private boolean ringtoneAllowed = false;

    /**
     * Whether or not to check if it's okay to set notification sounds.
     */
    private boolean notificationAllowed = false;

    /**
     * Whether or not to check if it's okay to set alarm sounds.
     */
    private boolean alarmAllowed = false;

    /**
     * Whether or not to allow sharing.
     */
    private boolean shareAllowed = false;

    /**
     * Whether or not to show the share icon in the menu.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Receiver for AudioService broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver for SetRingtone Service broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Whether the audio cache service is currently bound.
     */
    private boolean cacheBound;

    /**
     * Receiver for Playlist Manager broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A task that will refresh caching status while an activity of this type is running.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Whether the current time indicator is shown on the next blink.
     */
    private boolean blinkOn = false;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * runnables posted from showTrackInfo and the track-info error paths run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The seek bar which allows the user to select song position.
     */
    private SeekBar seekBar;

    /**
     * A TextView which displays the current time.
     */
    private TextView currentTimeView;

    /**
     * A TextView which displays the total time.
     */
    private TextView totalTimeView;

    /**
     * A TextView which shows the current track title.
     */
    private TextView titleView;

    /**
     * The Play button.
     */
    private ImageButton playButton;

    /**
     * The Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSyncTask cacheTask;

    /**
     * Blinker helper which is used to blink the current time indicator.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips visibility, so successive runs alternate between shown and hidden
                // while paused. The Preparing, Stopped and Playing states and onStop stop the
                // blinker and force VISIBLE, so the label is not left hidden.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Status text displayed as the track title.
     */
    private String statusText;

    /**
     * Used for displaying a track info dialog.
     */
    private View trackInfoView;

    /**
     * Scroll Y offset for track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Stores track info string.
     */
    String trackInfoTitle;
    /**
     * Like trackInfoTitle, these strings are saved and restored through the instance-state bundle
     * and read by onPrepareDialog for dialog 2. A null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Whether or not track info is currently showing.
     */
    boolean showingTrackInfo;

    /**
     * The task currently getting track info.
     */
    TrackInfoTask currentTask;

    /**
     * Item whose info is being fetched. It is set by context menu group 6 before showDialog(3) and
     * consumed by onPrepareDialog for dialog 3. It is parcelled across restarts and cleared when
     * the fetch finishes or the progress dialog is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Compared against a stream address to decide whether to fetch stream info.
     */
    volatile String lastStatusHtml;

    /**
     * Scheduled task for updating the seekbar while a track plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service position into the bar and the current-time label. It
            // goes through the seekBar field, which onStop nulls, so a pending run after onStop
            // does nothing.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 means the service has no position. The bar gets -1,
                        // which ProgressBar clamps to its minimum, and the label shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The chain reposts itself every 1000 ms only while the service reports
                        // playing. After a pause or stop it ends, and refreshSeekBar starts it
                        // again when playback resumes.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Display rotation at creation time.
     */
    private int displayRotation = -1;

    /**
     * Whether the first track should be played as soon as the playlist is ready.
     */
    private boolean refreshPending;

    /**
     * Playlist for this Activity.
     */
    private Playlist playlist;

    /**
     * Whether or not this is in the process of retaining its instance.
     */
    private boolean retainingInstance;

    /**
     * RecyclerView which contains the audio list.
     */
    protected RecyclerView recyclerView;

    /**
     * RecyclerView LayoutManager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether progress should be shown on the Refresh action once it is ready.
     */
    private boolean progressShowing;

    /**
     * Whether the Refresh action is shown.
     */
    private boolean needRefreshAction;

    /**
     * Whether or not the audio for this activity is expandable/downloadable.
     */
    private boolean playlistExpandable;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // A null item still gets a generic header and the permission or share entries, but
                // no info or download entries.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is only offered on devices with a cellular radio.
            if (ringtoneAllowed && hasCellularRadio()) {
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

            // Download entries appear only for cacheable, non-live items while the cache service
            // is bound. The item's cache state picks exactly one entry: DOWNLOADING gives cancel
            // (13), a saved file gives delete (19), and anything else gives download (12).
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320338_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service first, so the TRACK_INDEX
                    // extra (the playlist's current index, or 0 without a playlist) refers to
                    // these tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Create an intent to play the current track.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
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
                // When the service is playing this playlist it does the move and starts playback.
                // Otherwise only the local current index moves and the list is redrawn, so the
                // highlight changes without any sound.
                if (isPlayingThisPlaylist()) {
                    // This will send an intent to the audio service to point
                    // it to the previous item in the list and initiate play.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Notify adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // This will send an intent to the audio service to point
                    // it to the next item in the list and initiate play.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Notify adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between the two modes, starting from the persisted value rather
                // than the playlist's field, so the toggle matches what the indicator and options
                // menu show.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles ALL_TRACKS to OFF to ONE_TRACK and back to ALL_TRACKS. For
                // example, three taps from OFF give ONE_TRACK, then ALL_TRACKS, then OFF.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored by onCreateContextMenu. An id of -1 comes from
        // menus this activity did not build, so it goes to the base class.
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // If the app may already write system settings, the flow goes straight to the
                    // storage-permission step. Otherwise the user is first sent to the
                    // write-settings screen, and onActivityResult with request code 50 resumes the
                    // flow. Groups 2 and 3 follow the same path with their own sound type.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, menuId);
                    } else {
                        requestWriteSettingsAndSet(1, menuId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, menuId);
                    } else {
                        requestWriteSettingsAndSet(2, menuId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, menuId);
                    } else {
                        requestWriteSettingsAndSet(3, menuId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Sharing uses the tapped row's item rather than the playing track, and
                        // sends the text as plain text through the system chooser flow of
                        // ACTION_SEND.
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                            }

                            // Create intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        // Start sharing.
                        startActivity(intent);
                    }
                }
                break;

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog for
                        // dialog 3 reads pendingItem to decide which fetch task to start.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // With the cache service bound it is called directly. Otherwise a DOWNLOAD
                        // intent starts it, and its AUTOPLAY extra matches the third argument of
                        // the direct call (true here, false for group 12).
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            // Initiate download.
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            // Initiate download.
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case 13: {
                // Cancelling needs the bound service, because no intent fallback exists for this
                // action.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            // Both groups play the row at the position carried in the item id, the same way as a
            // row tap.
            case 15: {
                // Play
                playTrack(menuId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause, and stop in group 17, apply only when the service plays this playlist
                    // and the row is its current track. startIndex and autoplay are reset first so
                    // the service does not restart playback.
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Initiate pause intent
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Initiate stop intent
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    boolean needNotify = false;
                    // Restart-from-beginning: for the row now playing, the service seeks to 0 and
                    // the cached progress for that address is reset. For any other row only the
                    // cached progress is reset. Either way the list is redrawn only if something
                    // changed.
                    if (isPlaying && playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuId), 0);
                        }
                        needNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuId), 0);
                        needNotify = true;
                    }

                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        // Deletes the downloaded copy through the bound service, or by starting
                        // the cache service with a DELETE intent carrying the address.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Initiate uncache
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached for every listed group, even when a permission flag blocked the action, so the
        // event is consumed rather than passed to the base class.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320338_activity_title);

        // The controls stub is filled with the music controls layout. setInflatedId(View.NO_ID)
        // keeps the layout's own root id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Repeat indicator
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change the list's
        // own size, so notifyDataSetChanged calls do not trigger a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ResourceUtils.getAppNameResId(this);
        }

        // Whether a track info dialog was showing or being prepared before a restart.
        boolean trackInfoPending;

        // The keys read here are the ones written by onSaveInstanceState. A restored pendingItem
        // means a fetch was in progress, so it counts as a pending track-info dialog too.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set status text.
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away so the controls are not blank before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;

        // When the playlist manager is idle, expandable tracks are loaded from the saved JSON file
        // with a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day). A track-info dialog
        // that was showing or pending passes 0 instead.
        if (!Audio320338_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320338_track_types, R.array.Audio320338_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else
            {
                // Load playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable tracks are built synchronously from four parallel resource
                // arrays, given the persisted shuffle and repeat modes, and shown at once through
                // refreshList.
                expander.playlistId = "Audio320338/playlist_800052_703316_320338";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio320338_track_files, R.array.Audio320338_track_titles,
                        R.array.Audio320338_track_descriptions, R.array.Audio320338_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // While the manager is still working, a fresh start recomputes the expandable flag,
            // but a restart keeps the restored flags. Progress is shown if an expansion is
            // running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320338_track_types, R.array.Audio320338_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio320338_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Enable volume buttons to adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout delayedContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, delayedContentAdLayout);

        // Initialize display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is sampled once at creation and is not updated on later rotations.
            displayRotation = display.getRotation();
        }

        // Set up the buttons and indicators with colors taken from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:// track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the dialog and it is not reopened after a restart.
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

            case 3:
                // Build a progress dialog to indicate download of the track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task, drops the
                        // pending item and removes the managed dialog, so the next showDialog(3)
                        // builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is forced into the toolbar with its icon. When disabled,
        // the item is removed from the inflated menu.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable tracks and its reference is stored, because
        // show and hide of refresh progress act on it. A progress request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshProgress();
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
        LinearLayout delayedContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, delayedContentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items leave handled false, so they also go to the base class, whose
                // return value becomes the result.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Initiate stop intent
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Figure track name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // Add the address if the item has one.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                }

                // Create intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                // Start sharing.
                startActivity(intent);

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
    protected void onPause() {
        super.onPause();
        // The list position, playback state and current track are persisted on every pause so they
        // survive the activity being killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2)// Track info dialog
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // The title is always shown, with a placeholder string when the stored title
                    // is null or empty.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the view has not laid out its new text
                            // yet. An immediate scrollTo would be applied before the content
                            // height is known.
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
        } else if (id == 3) {
            // Process the pending request if there is one.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    if (hasNewStatusHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener callback = new Audio320338MetadataListener(this, item);

                        // Start the task to retrieve stream information.
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new Audio320338TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        // Start the task to retrieve asset info.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Asset names are resolved relative to the playlist folder when one is
                            // set. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
                            // while a null or empty folder opens "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a task
                            // is posted that shows the dialog for the item, so the progress dialog
                            // does not stay open forever.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio320338ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Start the task to retrieve track information.
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        currentTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, as when the dialog comes back after a restart without one,
                // an error task is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Audio320338TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffeModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffeModeItem != null) {
            SubMenu subMenu = shuffeModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type that requestStoragePermissionAndSet passed to
        // requestPermissions. Only the first result is checked because exactly one permission was
        // asked for, and an empty array means the dialog was dismissed.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, so a later unrelated result cannot act on an old index.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable tracks are refreshed when coming back from stopped. An EXPANDED status
        // leads to a new expansion, and a SAVED status reloads the file with the one-day maximum
        // age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio320338_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration-change restart in progress. onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is parcelled only when set, and onCreate reads its absence back as
        // null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastStatusHtml);

        // Remember to display track info dialog.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is visible, because trackInfoView
        // still exists after the dialog closes.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Keep progress and refresh action in same state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not try to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Create filter for the playlist manager broadcast receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Sets up the seek bar with whatever the service state is right now. If the service is not
        // connected yet, the bar is disabled until onServiceConnected calls this again.
        refreshSeekBar();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving only when the tracks are expandable and
        // the manager is not already saving or expanding.
        if (playlistExpandable && !Audio320338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop receiving broadcasts.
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

        // serviceConnection starts the blink again when it connects to a paused player.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached title and seek bar references are dropped so later lookups find the views
        // again. The seek bar field being null also makes a pending progressUpdater run do
        // nothing.
        titleView = null;
        seekBar = null;

        // Progress is collapsed on stop, so a later start shows it again only if the manager is
        // still expanding.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
        // A swatch of -1 keeps the layout's background colour. The text colour is always passed on
        // to applyTheme to tint the controls.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(swatchTextColor);
    }

    /**
     * Receives the audio service broadcasts registered in onStart and drops all of them unless the
     * service is playing this activity's playlist, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // The STATE extra is turned back into the enum by name, and valueOf throws for a
                // missing or unknown name. The PLAYER_TYPE extra is read but does not affect the
                // switch.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Set the track title for the new song.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button.
                        updatePlayPauseButtons(true);

                        // Show current time indicator as non-blinking.
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seekbar.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the seekbar and time indicator and show the play button.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Show current time indicator as non-blinking.
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Show the pause button.
                        refreshSeekBar();
                        updatePlayPauseButtons(true);

                        // Show current time indicator as non-blinking.
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Show the play button.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                }

                // The list is redrawn after every state change, so each row's playing indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek the seek bar.
                if (seekBar != null) {
                    // The bar and the current-time label jump to the position the service reports,
                    // for example after a seek.
                    int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text is still blanked while
                // the service is stopped, unless the title is already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the track title while stopped.
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs one pass over the playlist on a background thread, reading the activity's playlist,
     * cache service and audio service fields. It reconciles cache entries with file existence and
     * player state, returns whether any entry changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320338 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    boolean isPlaying = playlist.matches(player.getPlaylist());
                    // When the service plays another playlist, isPlaying is false, and the
                    // branches below that depend on the current track all require isPlaying or
                    // treat it as not current.
                    AudioItem currentItem = isPlaying ? player.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (cache.containsItem(fileName)) {
                                CacheItem cacheItem = cache.getItem(fileName);

                                // Uncache items whose file is no longer available.
                                if (cacheItem.saved && !(storageAvailable && activity.hasCachedFile(fileName))) {
                                    cache.setSaved(fileName, false);
                                    changed = true;
                                }

                                // Check start/stop cache states.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloads are currently
                                // allowed. Otherwise they stay queued for a later pass.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isCurrentTrack)) {
                                    cache.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the player: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED.
                            // Any other player state skips the row through continue and leaves its
                            // entry unchanged.
                            if (isPlaying && isCurrentTrack) {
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

                                cache.setStatus(fileName, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player, only the saved-file check runs, since there is
                    // no playback state to mirror.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (cache.containsItem(fileName)
                                    && cache.getItem(fileName).saved
                                    && !(storageAvailable && activity.hasCachedFile(fileName))) {
                                cache.setSaved(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Notify the adapter.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist and
     * sync it to the service, NOT_LOADED falls back to expanding, and ERROR hides refresh progress
     * for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean needSync = true;
                // The service is resynced only when it is connected and either has no playlist or
                // already plays a matching one, so a service playing another playlist keeps its
                // own.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    needSync = false;
                }

                // Restore the saved modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Update the playlist.
                Playlist pm = Audio320338_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    playlist = pm;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list normally.
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // After a load, the playlist is handed back to the manager to be written
                    // again.
                    savePlaylistToFile();

                    // And sync the audioService.
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();

                    // Blink the current time indicator while paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too-old saved playlist falls back to a full expansion, which later
                // reports PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needSync = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    needSync = false;
                }

                // Restore the saved modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Update the playlist.
                Playlist pm = Audio320338_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    playlist = pm;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list normally.
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // And sync the audioService.
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // The status extra is turned back into the enum by name. Only an expansion
                    // error affects the UI, by collapsing the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service already holds this same playlist object, only its playback state is
        // copied. If it holds a matching but different copy, the service's current track is found
        // in the new list before the swap. If it holds a playlist that does not match, the method
        // returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (activePlaylist != newPlaylist) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The old current index is kept when it still points at the service's current
                    // item. Otherwise the item is searched for by identity, then by address. For
                    // example, a service playing "b.mp3" at index 2 of the old list, which sits at
                    // index 4 in the new list, ends up at index 4.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            // Fall back to comparing by path.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that could not be found (-1) or that is out of range leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, in which case the new one is handed
            // over without any index mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean hasCachedFile(String path) {
        // A null or empty path counts as not cached. Otherwise the cache service maps the address
        // to a local path, and the file must exist there.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    private boolean isPlayingThisPlaylist() {
        // This check gates most controls. The service must be connected, this screen must have a
        // playlist, and that playlist must match the one the service is playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 on, setting system sounds needs the user-granted write-settings access.
        // Earlier versions grant it with the manifest permission, so the check passes.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        // Always true for older versions.
        return true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having a radio. PHONE_TYPE_NONE, as on a
        // Wi-Fi-only device, makes ringtone setting unavailable.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void requestStoragePermissionAndSet(int type, int menuId) {
        // Save this.
        pendingRequestCode = type;
        pendingRequestIndex = menuId;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode as it is at click time as the
                                        // request code, and onRequestPermissionsResult maps that
                                        // back to the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio320338.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear these out.
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    default:
                                        // Clear these out.
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear these out.
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // No explanation needed - we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear these out.
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Check whether "Modify system settings" was enabled.
            if (canWriteSettings()) {
                // We need to save files to external storage, so check for that permission.
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                // Clear these out if writing settings was not allowed.
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(final String text,
                                   final DialogInterface.OnClickListener li,
                                   final DialogInterface.OnCancelListener lc) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Dismissing without a button goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(getString(android.R.string.ok), li)
                .setNegativeButton(getString(android.R.string.cancel), li)
                .setOnCancelListener(lc)
                .create().show();
    }

    private void requestWriteSettingsAndSet(int type, int menuId) {
        // Save this.
        pendingRequestCode = type;
        pendingRequestIndex = menuId;

        // Ask the user for permission to modify system settings.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent setNotificationIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                setNotificationIntent.setData(
                                        Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(setNotificationIntent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear these out.
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            default:
                                // Clear these out.
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear these out.
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Asks the ringtone service to set the given playlist item as a ringtone, notification or alarm sound.
     */
    private void setItemAsSound(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and a cellular radio for ringtones. Each failure shows its own toast and
        // stops. Only an item that passes every check is sent to SetRingtoneService with its
        // folder and sound type.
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
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void updatePlayPauseButtons(boolean showPauseButton) {
        // The pause button is shown only when asked for and when the service is playing this
        // playlist. Exactly one of the two buttons is visible after each call.
        boolean showPause = showPauseButton && isPlayingThisPlaylist();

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

    private void playTrack(int index) {
        // Set this immediately so it shows as the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Create an intent to play the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // Bind to the service. If successful, this will update the track display.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display names. Any other value throws, and the
        // callers here only pass those three constants.
        int nameResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResource);
    }

    private void loadPlaylist(long maxAgeMSecs)
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.action.LOAD", null,
                this, Audio320338_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320338_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs);
        startService(intent);
    }

    private String buildListeningText(AudioItem audioItem) {
        // Formats an item as title plus any of artist, album and year in parentheses, with the
        // address appended for shareable items. For example, "Song" with artist "A" and year
        // "1999" gives "Song (A, 1999)". Without a title, only the address is used. The result is
        // always wrapped in the listening_to string.
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasDate) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            title += ", " + year;
                        }
                    } else if (hasDate) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                // Append the address for items that have one.
                if (audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else {
                String address = audioItem.uri;
                if (address != null && address.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffles the local playlist every time SHUFFLE is chosen. The service's playlist is
        // reshuffled only when its order differs from the local one, so the two stay aligned once
        // they agree. The mode is then persisted and the indicator updated.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean resetHistory = true;
                if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    resetHistory = false;
                }

                if (resetHistory) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously under PLAYLIST_MODE, the key loadShuffleMode reads,
                // so a menu prepared right after sees the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode goes to the service, the local playlist and preferences, so playback,
        // indicator and menu checks all agree.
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasNewStatusHtml(String streamUri) {
        // True if the address differs from the last recorded status.
        return streamUri != null && !streamUri.equals(lastStatusHtml);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. Otherwise the single shared toast gets its text
        // replaced and is shown again.
        if (text != null && text.length() > 0) {
            // Reuse a single toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Off uses the plain repeat icon with the secondary tint. One-track swaps in the
        // repeat-one icon and all-tracks uses the plain icon, both with the primary tint. Any
        // other value falls back to the off look.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint and keeps whatever icon is already set.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // The persisted name is the main source, and a missing key defaults to OFF. valueOf throws
        // for an unknown stored name. The playlist and service fallbacks are used only when no
        // preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        // Save the current list position.
        if (layoutManager != null) {
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the layout manager returns -1, and position 0 is stored
            // instead so restoring scrolls to the top.
            if (currentListIndex == -1) {
                currentListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name.
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setTrackTitle(String text) {
        // The text is also kept in statusText, so onSaveInstanceState can restore the title after
        // a restart.
        statusText = text;

        // Display the text.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void refreshSeekBar() {
        // Get the seekbar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // If not already set, set the track title.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTimeString = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTimeString);

                    int duration = audioService.getDuration();
                    String totalTimeString = "0:00";
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(totalTimeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from the updater and broadcasts also fire this
                        // callback, with fromUser false. Filtering on it keeps those updates from
                        // sending seeks back to the service.
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek if the service plays this playlist.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                // The buttons follow the service's actual playing state after every refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Display the text.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // Display the text.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistToFile() {
        // The intent carries only the file name, so the playlist itself is handed to the manager
        // through its static setter before the service starts.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.action.SAVE", null,
                this, Audio320338_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320338_playlist.json");
        Audio320338_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyTheme(int rgb) {
        // Get the primary color.
        if (rgb == -1) {
            // Use the toolbar theme if one is specified.
            int swatchResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, swatchResId));
            }
        } else {
            primaryColor = rgb;
        }

        secondaryColor = primaryColor;

        int swatchResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, swatchResId), primaryColor);
        }

        // Update the music control widgets.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle and repeat start with the secondary tint. Their update methods later switch
            // to the primary tint when a mode is active.
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // Hands the manager a freshly built, empty-source playlist with the persisted modes, plus
        // the four resource array ids to fill it from. It asks for the result to be saved
        // afterwards and shows refresh progress until PLAYLIST_EXPANDED or an ERROR arrives.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320338_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320338/playlist_800052_703316_320338";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        // Hand the playlist to the manager.
        Audio320338_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320338_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320338_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320338_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320338_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320338_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress in the action bar.
        showRefreshProgress();
    }

    /**
     * Hides the refresh progress (if currently visible).
     */
    private void hideRefreshProgress() {
        // Collapsing the action view ends the progress shown on the refresh item. Clearing the
        // flag stops onCreateOptionsMenu from showing it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressShowing = false;
    }

    private void showRefreshProgress() {
        // Without a refresh item yet, the request is only recorded, and onCreateOptionsMenu shows
        // progress once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        } else
        {
            // Show it once the menu item exists.
            progressShowing = true;
        }
    }

    /**
     * Sets the playlist on the list adapter and restores the list position.
     */
    private void refreshList() {
        // The adapter is created on the first call and only gets a new playlist afterwards, so row
        // views are reused. The list then scrolls to the position savePlaybackState stored, or to
        // 0.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio320338));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With a pending refresh, the first track starts if the service is stopped, or paused on
        // another playlist. The flag is then cleared either way.
        if (refreshPending && playlist != null && audioService != null) {
            boolean isSameAudio = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameAudio)) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder holds the service behind a reference that is read once here. When the
        // service's non-empty playlist matches this one, the activity adopts the service's object
        // so both share one current index. When the service has nothing, it receives this playlist
        // without autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshSeekBar();

            // Reconnecting to a paused player starts the time blink again, which onStop had
            // stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that does not match is left alone, so another
                // screen's playback continues.
                if (activePlaylist != null && activePlaylist.size() != 0)
                {
                    if (playlist.matches(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Notify adapter of the changed playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are refreshed from the persisted modes once the service is available,
            // since loadShuffleMode and loadRepeatMode can fall back to its values.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.queueFile("Audio320338_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320338.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Clears the fetch state, then posts the dialog work to the handler so it runs on the UI
     * thread. The progress dialog is removed and the info fields are filled before dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description = "";
                    // Compared by identity with TrackMetadata.empty(). Empty or null metadata
                    // shows the item title alone. Otherwise the current song title, if any, is
                    // appended after a blank line.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        String streamTitle = trackMetadata.getSongTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Build the stream status text.
                        StringBuilder shoutcastText = new StringBuilder();
                        shoutcastText.append(getString(trackMetadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastText.append(lineBreak);
                        shoutcastText.append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(trackMetadata.currentListeners),
                                Integer.valueOf(trackMetadata.uniqueListeners))).append(lineBreak);
                        shoutcastText.append(getString(
                                R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)))
                                .append(lineBreak);
                        shoutcastText.append(getString(
                                R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)))
                                .append(lineBreak);
                        shoutcastText.append(getString(
                                R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)));

                        description = shoutcastText.toString();
                    }

                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked, so those sections are hidden for every
                    // track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    // Reset scroll location.
                    trackInfoScrollY = 0;

                    // Show the info dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewStatusHtml(audioItem.uri);
                }
            });
        }
    }

}
