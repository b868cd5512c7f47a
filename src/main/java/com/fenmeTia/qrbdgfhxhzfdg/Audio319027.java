/*
 * Runs a track-list screen that gets a playlist, shows it in a RecyclerView and turns button, row
 * and menu actions into start intents for a bound AudioService. onStart binds the player and cache
 * services and registers three broadcast receivers, and onStop undoes those steps, so service
 * calls run only once a connection callback has filled the fields. Audio319027_PlaylistManager
 * loads, expands and saves the playlist in the background and reports back by broadcast;
 * PlaylistManagerReceiver then replaces the playlist field and hands it to the player.
 * Context-menu actions set ringtones after a write-settings and storage permission chain, share
 * text, manage cached downloads and open a track-info dialog that background tasks fill. Shuffle
 * and repeat modes are stored in shared preferences and copied onto both this screen's playlist
 * and the service's.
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
 * The activity is its own click listener for the player buttons and the adapter's row-click and
 * context-menu listener, so button taps, row taps and long presses all arrive in onClick,
 * onItemClick and onCreateContextMenu of this class.
 */
public class Audio319027 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Constants
    private static final String RETURN_TO_STYLE = "material";

    /**
     * File name sent with every load, expand and save request to the playlist manager, so all
     * three requests work on the same stored playlist.
     */
    protected static final String PLAYLIST_FILENAME = "Audio319027_playlist.json";

    /**
     * Delay between seek bar updates; progressUpdater posts itself again with this delay only
     * while the service reports that it is playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MILLIS = 1000;

    // Members
    private boolean cacheBound;
    /**
     * When true, refreshList or the player connection starts track 0 once both a playlist and the
     * service are present, and then clears the flag; onCreate sets it to false.
     */
    private boolean refreshPending;
    /**
     * True when the track resources have to be expanded by the playlist manager service instead of
     * being built on the spot; it is kept in the instance state and checked by onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh animation was asked for before the menu existed, so that
     * onCreateOptionsMenu can run updateRefreshItem again; also saved in the instance state.
     */
    private boolean progressActive;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list of tracks; refreshList sets its adapter and the broadcast receivers redraw it
     * through notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. The manager broadcasts replace it, and the player connection
     * swaps it for the service's own instance when the two match, so both then share one object.
     */
    private Playlist playlist;

    /**
     * Registered in onStart and unregistered and set to null in onStop; null also means it is not
     * registered, which stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Both receivers follow the same rule: a null field means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when cacheConnection connects. While it is null, the context menu offers no cache
     * entries and the download and delete actions use start intents instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSyncTask cacheLoader;

    /**
     * Set by playerConnection when it connects and cleared in onDestroy; most handlers skip their
     * work while it is null.
     */
    private AudioService audioService;

    /**
     * The refresh item of the options menu, kept only while needRefresh is true; null means the
     * menu does not exist yet or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Filled lazily through findViewById; updatePlayPauseButtons shows exactly one of the two
     * buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set to null by onStop and playTrack so that the next setStatusText or refreshSeekBar looks
     * the view up again and rewrites the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Starts at -1, is filled from ResourceUtils.getAppNameResId in onCreate and is passed to
     * ResourceUtils.getAppName when share text must fall back to the app name.
     */
    int accentColor = -1;
    /**
     * Tint for play, pause, previous, next and the time texts; applyColors recomputes it before
     * any view is tinted.
     */
    private int activeTint = -1 ^ (1 << 29);
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyColors derives it from
     * activeTint.
     */
    private int inactiveTint = -1 ^ (1 << 29);
    /**
     * Last text put in the track title view; saved in the instance state and compared with the
     * no_track string by AudioServiceReceiver.
     */
    private String statusText;

    /**
     * A single Toast that showToast reuses, so a new message replaces the one on screen instead of
     * waiting behind it.
     */
    private Toast toast = null;

    /**
     * The ringtone action waiting on a permission step (1 ringtone, 2 notification, 3 alarm), or
     * -1 for none. It is also the request code of the storage permission request.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track to set, passed as trackIndex to startSetRingtone; -1
     * means none.
     */
    private int pendingRingtoneType = -1;

    /**
     * Each of these flags gates one context-menu entry and its handler in onContextItemSelected;
     * shareMenuShown decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;

    /**
     * Flipped on every titleBlinker tick to switch the visibility of the current-time view.
     */
    private boolean blinkOn = false;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Started when the cache service connects and cancelled in onStop, which ends its loop through
     * isCancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Built together with the activity on the main thread, so runnables posted through it from
     * loader callbacks run on the main thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A value of -1 means no color. Only a real background color recolors the music controls,
     * while applyColors runs in every case, so a -1 title color falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The controls are found by the id of the root inflated from the ViewStub in onCreate;
            // the lookup is null-checked because that inflation may not have taken place.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleTextColor);
    }

    /**
     * Sets activeTint from the given title color or, when that is -1, from the primary color of
     * the toolbar theme. inactiveTint starts equal to activeTint and is derived from it whenever a
     * toolbar theme resolves. Play, pause, skip buttons and time texts get activeTint, shuffle and
     * repeat get inactiveTint, and updateShuffleIcon and updateRepeatIcon switch those two later
     * by mode. Each view is null-checked because the controls come from a stub.
     */
    private void applyColors(final int titleTextColor) {
        if (titleTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeTint = titleTextColor;
        }
        // If no toolbar theme resolves, the inactive tint stays equal to the active one, so the
        // shuffle and repeat icons look the same on and off.
        inactiveTint = activeTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeTint);
        }
        ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Decides if the up navigation can reach a parent, checked against the "material" style by the
     * shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, RETURN_TO_STYLE);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319027_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * 50 is the request code requestWriteSettingsAndSet passes when it opens the write-settings
     * screen. On return the grant is read from canWriteSettings, not from resultCode. If access
     * was granted and an action is still pending, the chain continues with the storage permission
     * step; otherwise the pending action and track index are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Already have permission to write settings. Ask for storage permission.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist; without a bound service nothing happens.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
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
            // When the service already plays this playlist, the skip goes to the service.
            // Otherwise only the local selection moves and the list is redrawn so the highlighted
            // row follows it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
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
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle switches between its two modes; setShuffleMode stores the choice, updates
            // the icon and shows the toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the long-press menu for one track. The group id of each entry encodes the action (1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 12 download, 13 cancel download,
     * 19 delete download), and the item id carries the track index, which onContextItemSelected
     * reads back. An invalid index or a missing playlist gives no menu at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }
        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, since startSetRingtone refuses a phone ringtone
        // on a device without it.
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
        // Cache entries appear only for cacheable items that are not live streams, and only while
        // the cache service is bound. Exactly one of cancel, delete or download is offered, chosen
        // from the cache state of the item's URI.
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reads the action from the group id and the track index from the item id that
     * onCreateContextMenu set. A known group returns true even when its checks fail, so a disabled
     * action still consumes the selection; unknown groups, and item id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            Intent intent = null;
            boolean logAction = false;
            int category = item.getGroupId();
            switch (category) {
                case 1:
                    // From API 23 setting a system sound needs write-settings access first. With
                    // access the storage step runs directly; otherwise the user is asked and
                    // onActivityResult continues the chain. The same pattern repeats for groups 2
                    // and 3.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, id);
                        } else {
                            requestWriteSettingsAndSet(1, id);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, id);
                        } else {
                            requestWriteSettingsAndSet(2, id);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, id);
                        } else {
                            requestWriteSettingsAndSet(3, id);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Share text comes from getListeningText; when that is empty, the
                        // listening_to string is filled with the app name instead. A missing item
                        // or playlist gives a toast and no share intent.
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    String colorName = ResourceUtils.getAppName(this, accentColor);
                                    shareText = getString(R.string.listening_to, colorName);
                                } else {
                                    shareText = listeningText;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Stores the item in pendingItem and shows dialog 3, the progress dialog;
                // onPrepareDialog for dialog 3 then starts the metadata loader for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and then play. With the cache service bound the call goes direct;
                // otherwise an intent carrying the URI and an autoplay flag starts the cache
                // service, so the request works before the binding completes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            logAction = true;
                        }
                    }
                    break;
                // Same as group 11 but without autoplay, and not sent to analytics.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing changes.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the chosen track and are counted for analytics.
                case 14:
                case 15:
                    playTrack(id);
                    logAction = true;
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen
                // index is its current track, so they cannot stop a different track.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // If the chosen track is the service's current one, playback seeks to 0 and the
                // cache progress of that URI is reset too; otherwise only the cache progress is
                // reset, and only when the cache service is bound. The list is redrawn only when
                // one of these steps ran.
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        boolean isPlayable = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean handled = false;
                        if (isPlayable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly or through a DELETE intent to the cache service
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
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
            // Only download with autoplay and the play actions reach the analytics calls.
            if (logAction) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores dialog and status
     * state, then gets a playlist in one of three ways. If the manager is already loading, its
     * broadcast will deliver the playlist. If the resources need expanding, the manager is asked
     * to load the stored copy. Otherwise the playlist is built at once from resource arrays and
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319027_activity_title);

        // The stub shares the id R.id.music_controls with the root of the layout it inflates, so
        // onToolbarSwatchReady later finds the inflated LinearLayout under the same id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields and looked up only while still null;
        // updatePlayPauseButtons uses the same fields.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip a full relayout when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once; -1 marks the value as not yet set.
        if (accentColor == -1) {
            accentColor = ResourceUtils.getAppNameResId(this);
        }

        // Restore the instance state if possible
        boolean trackInfoRequested;
        // A non-null pendingItem means a track-info lookup was running, so trackInfoRequested is
        // set; that makes the load below pass 0 instead of the 24-hour limit.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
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
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        // A new instance never inherits a pending start of track 0.
        refreshPending = false;
        if (!Audio319027_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319027_track_types, R.array.Audio319027_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 86400000 ms, which is 24 hours, when no track-info dialog is
                // or was showing, and 0 otherwise.
                loadPlaylist(!this.showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built directly from the file, title, description
                // and type arrays with the stored shuffle and repeat modes and are shown at once,
                // without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio319027/playlist_800052_703316_319027";
                expander = expander.fromResources(this,
                        R.array.Audio319027_track_files,
                        R.array.Audio319027_track_titles,
                        R.array.Audio319027_track_descriptions,
                        R.array.Audio319027_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is loading, the flags are recomputed only on a first creation;
            // after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio319027_track_types,
                        R.array.Audio319027_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation starts now or, when the menu is
            // not ready, when onCreateOptionsMenu runs.
            if (Audio319027_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Applies theme-based tints now; onToolbarSwatchReady applies them again once a swatch
        // color is known.
        applyColors(-1);
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the pause blinker, cancels any running track-info loader and drops the pending item
     * and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBlinker.stop();
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is kept and pinned to the toolbar only when shareMenuShown is set. The
     * refresh item is kept only when needRefresh is set; otherwise the field is cleared so
     * updateRefreshItem and stopRefreshAnimation never touch a removed item. If an expansion
     * started before the menu existed, the animation starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the base class's own variant of this callback.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu item that matches the stored shuffle and repeat
     * modes; repeat uses the off item for OFF and for any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu shuffleMenu = shuffleParent.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu repeatMenu = repeatParent.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatOff = repeatMenu.findItem(id);
                if (repeatOff != null) {
                    repeatOff.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items fully handled here return true. The shuffle items, and the repeat items when there is
     * no playlist, set handled to false, so the superclass also sees them and its answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        if (id == R.id.refresh) {
            // Saves the scroll position and playback state first, then asks the manager for a
            // fresh expansion.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            // Share text in order of preference: the service's now-playing text plus the item's
            // URI when the service has a prepared track; else the local current item through
            // getListeningText; else listening_to with the app name. Example: now playing "S" with
            // a shareable item gives the listening_to text for "S", a space, then the URI.
            String listeningText = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                listeningText = getListeningText(audioItem);
            }
            if (listeningText.length() == 0) {
                String colorName = ResourceUtils.getAppName(this, accentColor);
                listeningText = getString(R.string.listening_to, colorName);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(sendIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist == null) {
                handled = false;
            } else {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist == null) {
                handled = false;
            } else {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist == null) {
                handled = false;
            } else {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else {
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground,
     * and clears the retained-instance mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is the track-info dialog: each optional field (artist, album, year, stream
     * statistics, description) shows its heading, divider and text only when it is non-empty, and
     * all three are hidden otherwise. Dialog 3 is the progress dialog, and preparing it starts the
     * loader for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(R.string.track_has_no_title);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View view = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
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
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        // Scroll to the saved position after the content is set
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the description is
                        // measured; an earlier scrollTo would be clamped to the old content
                        // height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            // The loader is picked by item kind: stream metadata for live streams, asset info for
            // files packaged with the app and stream info for any other URI. Every path stores the
            // loader in pendingLoader so the progress dialog's cancel can stop it.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // A live-stream URI equal to lastBadHtml skips the network query, and the dialog
                // opens with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    // A live stream.
                    if (isNewBadHtml(audioItem.uri)) {
                        // Not a dupe - start loading status
                        pendingItem = audioItem;
                        TrackInfoListener callback = new Audio319027MetadataListener(this, audioItem);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        pendingLoader = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoListener callback = new Audio319027TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingLoader = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path gets the playlist folder as a prefix when one is set;
                            // for example folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + FILE_SEPARATOR + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (final IOException e) {
                            // Unable to open the asset. Show an error.
                            e.printStackTrace();
                            // Pending state is cleared before the error task is posted, so
                            // cancelling the progress dialog afterwards finds no loader to cancel.
                            pendingLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio319027ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingLoader = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without a pending item, for example when the dialog is prepared again after
                // recreation with no lookup running, an error task is posted.
                if (handler != null) {
                    handler.post(new Audio319027TrackInfoErrorTask(this));
                }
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

    /**
     * For expandable playlists, on return from the stopped state the manager's stored status
     * decides what happens: EXPANDED expands again, SAVED loads the stored copy with the 24-hour
     * limit, and any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio319027_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player service unless it is bound or a bind is pending, binds the cache service,
     * registers each receiver only when its field is null, then updates the seek bar.
     * serviceBinding stops a second bind request while the first has not connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind leaves it false and the
            // next onStart tries again.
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
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the services connect, so it may only disable the bar; playerConnection calls
        // it again once the service is known.
        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * and undoes every binding and registration from onStart. It also drops the cached title and
     * seek bar views, which stops progressUpdater, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio319027_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a completed or a pending bind. Both flags are reset so that onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Keys match the ones onCreate reads. The dialog scroll offset is taken from the open dialog
     * at this moment, so after rotation the description reopens at the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds share text: the title, then the non-empty album, artist and year in parentheses
     * joined by ", ", then the URI when the item is shareable. Without a title only the URI is
     * used. Example: title "T", artist "B", no album or year, shareable uri "u" gives "T (B) u",
     * which is then filled into listening_to.
     */
    private String getListeningText(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    itemText = audioItem.uri;
                }
            } else {
                itemText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " (";
                    if (hasAlbum) {
                        itemText += album;
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemText += artist;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                if (audioItem.isShareable()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Records the action and track index, then either sets the sound at once when storage write
     * access is granted or asks for it. The permission request uses the action number as its
     * request code, so onRequestPermissionsResult knows which sound type to set. When a rationale
     * is due, a confirm dialog comes first; cancelling it or pressing the negative button clears
     * the pending action.
     */
    private void requestStorageAndSet(final int followActionId, final int ringtoneType) {
        pendingRequestCode = followActionId;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) //
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request storage permission
                                ActivityCompat.requestPermissions(Audio319027.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, followActionId);
            }
        } else {
            // Maps the action number to the RingtoneManager type; the pending values are cleared
            // afterwards because no permission callback will follow.
            switch (followActionId) {
                case 1:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from requestStorageAndSet; on a grant the stored track index is
     * set as ringtone, notification or alarm sound. The pending values are cleared in every case,
     * including a denial, an empty result and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions,
                                           int[] grantResults) {
        switch (requestId) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestId, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so it returns true there.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Stores the pending action, explains the need in a dialog, and on OK opens the system
     * write-settings screen for this package with request code 50, where onActivityResult
     * continues. The negative button or a cancel clears the pending values.
     */
    private void requestWriteSettingsAndSet(final int followActionId, final int ringtoneType) {
        pendingRequestCode = followActionId;
        pendingRingtoneType = ringtoneType;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, 50);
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
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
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
     * Shows exactly one of play and pause. Pause appears only when playing and the service's
     * playlist matches this screen's, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog 2 inflates the track-info layout into trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads; closing it either way clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the loader and removes the dialog, so the next
                        // request builds a fresh one and onPrepareDialog starts a new loader.
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Stores in this activity's private preferences the first fully visible row, or 0 when there
     * is none, for example with an empty list, plus the playlist's playback state and current
     * index. refreshList scrolls back to listIndex; commit writes at once.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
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
     * Null or empty text shows nothing; otherwise the shared toast gets the new text.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is present and its playlist matches this one under
     * Playlist.matches; it says nothing about whether sound is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThis = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            isPlayingThis = playlist.matches(currentPlaylist);
        }
        return isPlayingThis;
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False while the cache service is unbound or the URL is null or empty; otherwise checks the
     * file at the path the cache service gives for the URL.
     */
    private boolean isCachedFilePresent(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Applies the mode to this playlist and to the service's, reshuffling each when shuffle is
     * turned on. The service's list is reshuffled only when its order differs from this list's new
     * order, or when there is no local playlist. Then updates the icon, stores PLAYLIST_MODE for
     * getShuffleMode and shows the toast when text is given; the menu path passes null and shows
     * none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the icon, stores REPEAT_MODE for
     * getRepeatMode and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the drawable and
     * uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by tint. In ALL_TRACKS the primary-color filter set first is
     * replaced by the activeTint filter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then scrolls to the row
     * saved by savePlaylistState. If a refresh is pending and the service is stopped, or paused on
     * another playlist, playback starts at track 0. The pending flag clears whenever a playlist
     * and the service both exist, even when nothing starts.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio319027));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshPending && playlist != null && audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.matches(currentPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                // Start playing from the beginning.
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
     * while the service plays this playlist. With a prepared track it gets the duration as maximum
     * plus the position and both time texts, showing "0:00" where the service reports -1; while
     * playing, the progressUpdater loop starts. A new listener seeks the service only for user
     * drags.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, after onStop or
                    // playTrack.
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String current;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    int duration = audioService.getDuration();
                    String total;
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    } else {
                        total = "0:00";
                    }
                    setTotalTime(total);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLIS);
                    }
                } else {
                    // No track is loaded.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, final int progress, boolean byUser) {
                        if (byUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                // Button state follows the service here, after the bar has been set.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void expandPlaylist() {
        // Create and expand the playlist asynchronously.
        String playlistName = "Audio319027/playlist_800052_703316_319027";
        // Places a playlist carrying the id, the current modes and the class name in the manager's
        // shared slot, then sends the resource array ids and file name so the manager service
        // expands it and saves it afterwards. The result comes back as a PLAYLIST_EXPANDED
        // broadcast; the refresh animation starts now.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio319027_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = playlistName;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio319027_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319027_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319027_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319027_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319027_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist asynchronously
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.action.LOAD",
                null, this, Audio319027_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second answer
        // starts an expansion.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * startService or an older list would be saved.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.action.SAVE",
                null, this, Audio319027_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio319027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the local selection, then needs the adapter's row at that index; without it nothing
     * else happens. Hands the playlist to the service and sends a play intent with the index. If
     * the service is not bound yet, it binds with the same intent; otherwise the seek bar is
     * updated at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next refresh fill the title with the new track's
            // text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the phone ringtone type; each failure shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeString), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Collapses the refresh action view and clears progressActive, so a menu created later does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Both time setters look up their view lazily and do nothing while it is missing.
     */
    private void setTotalTime(String totalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    private void setCurrentTime(String currentText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    /**
     * The text is stored even when the view is missing, so it can still be saved and restored.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets progressActive
     * so onCreateOptionsMenu runs this method again once the item is there.
     */
    private void updateRefreshItem() {
        boolean refreshActive;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshActive = false;
        } else {
            // The menu is not ready yet; retry when it is created.
            refreshActive = true;
        }
        progressActive = refreshActive;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list is not newPlaylist itself, the new list is handed over
                // only when it matches the service's list. Otherwise the service keeps its own
                // list and nothing changes.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while the item at that index is
                    // still the service's current item. Otherwise the current item is searched in
                    // the new list, first with indexOf and then by URI. Example: the service plays
                    // URI "x" and the new list holds "x" at 5, so the new list's current index
                    // becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The list takes over the service's playback state, so saved state and row display
                // agree with the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connect: stores the service, updates the seek bar and starts the blinker when paused. A
     * non-empty service playlist that matches is adopted as this screen's, so both share one index
     * and order; a missing or empty one is replaced by this screen's; a non-matching one is left
     * alone. A pending refresh then plays track 0, and the icons show the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Make sure the service has the same playlist
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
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
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; onStart will bind again while serviceBinding is also
            // false.
            serviceBound = false;
        }
    };

    /**
     * On connect, queues the file "Audio319027_cache.dat" with the cache service and starts a
     * CacheSyncTask that brings the cache states in line with this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Audio319027_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio319027.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound makes onStart bind again on its next run.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The track whose info dialog is being prepared; non-null while a lookup runs and kept across
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask pendingLoader;
    /**
     * The inflated body of dialog 2, read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Compared with item URIs by isNewBadHtml, where a match skips the live-stream lookup.
     * Volatile, so a write from any thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Contents of the track-info dialog, filled by showTrackInfo and kept across recreation so the
     * dialog can be rebuilt.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoTitle;

    /**
     * Reads REPEAT_MODE from the app preferences with OFF as default; valueOf throws for an
     * unknown stored name. The playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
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

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws for an unknown stored name,
     * and the fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleText = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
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

    /**
     * One named preferences file for the modes, unlike getPreferences(MODE_PRIVATE), which
     * savePlaylistState and refreshList use and which belongs to this activity class alone.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Loader listeners call this; pending state is cleared at once and the view work is posted to
     * the main thread. With non-empty metadata the title gets the song title after a blank line,
     * and stream statistics fill the stream field; for example title "T" and song "S" give "T",
     * two line breaks, then "S". Artist, album and year are blanked, the scroll offset is reset
     * and dialog 2 opens.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        pendingLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    String trackTitle = "";
                    if (result != null && result != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = result.getSongTitle();
                        if (description.length() > 0) {
                            description = lineSeparator + lineSeparator + description;
                            trackTitle = item.title + description;
                        } else {
                            trackTitle = item.title;
                        }
                        String onlineText;
                        // A zero online value shows the offline string, any other value the online
                        // one.
                        if (result.online != 0) {
                            onlineText = getString(R.string.metadata_status_online);
                        } else {
                            onlineText = getString(R.string.metadata_status_offline);
                        }
                        String currentText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakText = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxText = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcastText = onlineText + lineSeparator + currentText + lineSeparator + peakText + lineSeparator + maxText + lineSeparator + bitrateText;
                    } else {
                        trackTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoTitle = trackTitle;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Blinker runs this over and over while paused; each run flips the current-time view's
     * visibility, so the time blinks. It starts on Paused and stops on other states and in
     * onDestroy.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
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
     * Background pass over the playlist that brings cache entries in line with the player. It
     * clears saved flags whose files are gone when NetworkUtils.isCacheAvailable is true, starts
     * queued downloads when downloads are allowed, marks PLAYING or STREAMING entries that are not
     * current as STOPPED, and gives the current item PLAYING, STREAMING or PAUSED. It reads the
     * activity's fields directly and checks isCancelled on each pass so onStop's cancel ends the
     * loop.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio319027 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean refreshNeeded = false;
            if (playlist != null && cache != null) {
                boolean deleteUnused = NetworkUtils.isCacheAvailable();
                boolean shouldAutoCache = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean samePlaylist = playlist.matches(player.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current item so the checks below can still call matches.
                    AudioItem currentItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audio = playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            boolean isCurrentItem = audio.matches(currentItem);
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // While unused files are being deleted, the saved flag is cleared
                                // unless the cached file exists.
                                if (cacheItem.saved && deleteUnused && !activity.isCachedFilePresent(url)) {
                                    cache.setSaved(url, false);
                                    refreshNeeded = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (shouldAutoCache && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audio.isCacheable() && !audio.type.isLiveStream()) {
                                        cache.download(audio.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // In any state other than playing or paused, the current
                                    // item's cache status is left as it is.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(url, newState);
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // Before the player connects, only the saved-flag cleanup runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audio = playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            if (cache.containsItem(url)
                                    && cache.getItem(url).saved
                                    && deleteUnused && !activity.isCachedFilePresent(url)) {
                                cache.setSaved(url, false);
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The result tells onPostExecute whether any cache status changed.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a run that finished uncancelled and changed something, and
         * only while the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;
            if (!this.isCancelled() && refreshNeeded && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posts itself again every second on the seek bar while the service is playing. The loop ends
     * when playback stops, when the service is gone, or when onStop has cleared the seek bar. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLIS);
                }
            }
        }
    };

    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * serviceBound is set on connect and serviceBinding when a bind is requested; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private static boolean firstLaunch = true;

    /**
     * Joins the playlist folder and an asset name when opening a packaged file.
     */
    protected static final String FILE_SEPARATOR = "/";

    /**
     * Drops every broadcast unless the service plays this screen's playlist. STATE_CHANGED updates
     * the buttons, seek bar and blinker and redraws the list; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and the
                // title shows something other than no_track, an empty title is used instead, the
                // same rule as on stop.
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
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it with
     * the service and update the list and icons. LOADED also saves it again and restarts the
     * blinker when paused. NOT_LOADED starts an expansion; EXPANDED and ERROR_EXPANDING stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = null;
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service exists and
                // either has no playlist or matches the old one.
                boolean isPlaying = true;
                if (audioService == null || (
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio319027_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // In that case the service is given the new list as well, even when
                    // syncServicePlaylist left the service with its own.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null || (
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio319027_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; saving and loading errors change
                    // nothing on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
