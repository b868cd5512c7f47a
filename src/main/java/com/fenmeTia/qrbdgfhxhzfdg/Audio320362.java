/*
 * Shows an audio playlist with transport controls and drives a separately running player service
 * and cache service from the UI thread. onStart binds both services and registers receivers for
 * player, ringtone and playlist-manager broadcasts; onStop saves the playlist, unbinds the
 * services and unregisters the receivers. The list is either built directly from resource arrays
 * or, when expandable, loaded or expanded by a playlist-manager service. That service's broadcasts
 * replace the list and pass it to the player through attachPlaylist. Buttons, the seek bar and
 * context-menu entries become intents or direct calls on the services, while shuffle and repeat
 * modes live in shared preferences and are mirrored into both the local and the service's
 * playlist. Two further flows fetch track metadata into a managed dialog and set a track as
 * ringtone, notification or alarm sound once the needed permissions are granted.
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

import java.io.File;
import java.io.IOException;

public class Audio320362 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * One helper shared by every instance of the activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the label view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop or a text
     * change should blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Visibility the blink tick applies next: true shows the current-time label and false hides
     * it; the tick flips the value after each use.
     */
    private boolean blinkVisible;
    /**
     * True from showTrackInfoDialog until the info dialog is closed with OK or cancelled. It is
     * saved across recreation, so onPrepareDialog refills the dialog and onCreate passes a zero
     * maximum age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description. onSaveInstanceState captures it while the
     * dialog shows, and a posted scrollTo in onPrepareDialog applies it again.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the cache service is bound or a bind has been accepted. onStart stores
     * bindService's return value, and the connection callback sets the flag again on connect.
     */
    private boolean cacheBound;
    /**
     * Set when the player connection reports the service; serviceStarting marks a bind that has
     * been requested but not yet answered. Either flag stops onStart from binding a second time,
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * These four flags gate the context-menu entries for groups 1 to 4 and the handlers for those
     * groups; the constructor starts them all at false.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides whether the share item stays in the options menu, as an always-shown action, or is
     * removed.
     */
    private boolean shareMenuShown;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * When true the playlist comes through the playlist-manager service (load, expand, save)
     * instead of being built in onCreate; the value is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts playback at track 0 and clears
     * the flag; onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Records that refresh progress is wanted while no refresh menu item exists yet;
     * onCreateOptionsMenu starts the progress once it finds the item.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item is kept in the options menu; it is turned on when the playlist is
     * expandable.
     */
    private boolean refreshEnabled;
    private MenuItem refreshMenuItem;
    /**
     * Tint for the active controls and for the inactive shuffle and repeat icons. applyColors
     * replaces both at the end of onCreate when a toolbar theme resolves, and again when the
     * toolbar swatch arrives.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Display rotation read in onCreate; it stays -1 until then, or when no default display is
     * available.
     */
    private int lastRotation;
    /**
     * A set-as-sound request waiting for a permission. The code is the menu group (1 ringtone, 2
     * notification, 3 alarm) and the type is the track position taken from the menu item id. Both
     * are -1 when nothing is pending, and they carry the request across the settings screen and
     * the permission prompt.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    /**
     * String resource of the app name used in fallback share text; -1 until onCreate looks it up.
     */
    int shareTextResId;
    /**
     * Uri of a stream for which onPrepareDialog, through isNewHtml, skips the metadata lookup and
     * shows empty metadata instead. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Track-info fields written by populateTrackInfo, read when onPrepareDialog fills the info
     * dialog, and saved across recreation; a null or empty field hides its row.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Each receiver is non-null exactly while it is registered, from onStart to onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * In-process reference to the player service, taken from its binder on connect and cleared in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The activity's own playlist. It can be a separate object from the service's playlist;
     * matches() decides whether the two stand for the same list.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Running metadata task for the info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and showTrackInfoDialog clears it.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask pendingLoader;
    /**
     * Item whose info is being fetched. onSaveInstanceState parcels it, so a recreated activity
     * can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Sync task started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * A single toast reused by showToast, so quick successive mode changes replace the text on
     * screen instead of queueing new toasts.
     */
    private Toast toast;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinkController;
    /**
     * Created during construction, so posted work runs on the thread that built the activity,
     * which is the main thread.
     */
    private final Handler uiHandler;
    private Runnable progressUpdater;

    /**
     * Starts the request fields and the rotation at -1 ("none"); shareTextResId stays -1 until
     * onCreate. The two service connections, the blink tick and the progress loop are built here
     * so they exist before onStart binds.
     */
    public Audio320362() {
        this.shareTextResId = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = false;
        this.shareMenuShown = false;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        this.playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder carries a reference to the service object itself, so the activity
                // calls its methods directly instead of sending intents.
                Audio320362.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio320362.this.serviceBound = true;
                // Refreshes the seek bar, times and buttons from the service state before anything
                // else changes.
                Audio320362.this.updateSeekBar();
                if (Audio320362.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio320362.this.startBlink();
                }
                // Reconciles the two lists. If the service already holds a non-empty list that
                // matches ours, the activity adopts the service's instance, so both share one
                // current index and playback state; a non-matching service list is left alone. An
                // empty or missing service list gets our list.
                if (Audio320362.this.playlist != null && Audio320362.this.audioService != null) {
                    final Playlist playlist = Audio320362.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio320362.this.playlist.matches(playlist)) {
                            Audio320362.this.playlist = playlist;
                            // Each hand-off of a list to the service sets startIndex to 0 and
                            // turns autoplay off, so passing a list does not by itself start
                            // playback.
                            Audio320362.this.audioService.startIndex = 0;
                            Audio320362.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) Audio320362.this.recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Audio320362.this.audioService.setPlaylist(Audio320362.this.playlist);
                        Audio320362.this.audioService.startIndex = 0;
                        Audio320362.this.audioService.setAutoPlay(false);
                    }
                    // A pending start fires once, here or in refreshList, whichever runs first
                    // with a bound service and a playlist.
                    if (Audio320362.this.startPlaybackPending) {
                        Audio320362.this.playTrack(0);
                        Audio320362.this.startPlaybackPending = false;
                    }
                }
                // The icons show the modes stored in preferences, which may differ from those of
                // the service's list.
                Audio320362.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio320362.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio320362.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio320362.this.cacheBound = true;
                // Gives the cache service the name of this screen's data file, then starts a sync
                // task that reads the activity's fields through its back-reference.
                Audio320362.this.cacheService.queueFile("Audio320362_cache.dat");
                Audio320362.this.cacheSyncTask = new CacheSyncTask();
                Audio320362.this.cacheSyncTask.activity = Audio320362.this;
                Audio320362.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio320362.this.cacheBound = false;
                Audio320362.this.pendingLoader = null;
            }
        };
        // Each tick flips the current-time label between visible and invisible, so it
        // blinks while paused. blinkOff stops it and forces the label visible again.
        this.blinkController = new Blinker(new Runnable() {

            @Override
            public final void run() {
                // Nothing happens until setCurrentTime has looked the label up.
                if (Audio320362.this.currentTimeView != null) {
                    int visibility;
                    if (Audio320362.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    Audio320362.this.currentTimeView.setVisibility(visibility);
                    Audio320362.this.blinkVisible = !Audio320362.this.blinkVisible;
                }
            }
        });
        // Copies the service position into the seek bar and time label, then posts itself again
        // 1000 ms later only while the service is playing. The loop therefore ends on its own on
        // pause or stop, and updateSeekBar starts it again. A null seekBar, set in onStop, also
        // ends it.
        this.progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (Audio320362.this.audioService != null && Audio320362.this.seekBar != null) {
                    final int position = Audio320362.this.audioService.getPosition();
                    // -1 means no position is known: the label shows 0:00, and the bar gets -1,
                    // which SeekBar clamps to its minimum.
                    if (position != -1) {
                        Audio320362.this.seekBar.setProgress(position);
                        Audio320362.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio320362.this.seekBar.setProgress(position);
                        Audio320362.this.setCurrentTime("0:00");
                    }
                    if (Audio320362.this.audioService.isPlaying()) {
                        Audio320362.this.seekBar.postDelayed(Audio320362.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    private static String getEventName() {
        // Yields "audio_event": the word "audio" in lower case plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported to analytics is the activity's title string.
        return this.getString(R.string.Audio320362_activity_title);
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
        // The parent activities are named by the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio320362.sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is pending, the set-as-sound flow resumes with the
     * stored code and track. If it is not granted, the pending pair is cleared. Every result code
     * still reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    setAsSoundWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop become intents to the player
     * service and do nothing until it is bound. Prev and next step the service only when it plays
     * this list; otherwise they just move the local cursor and redraw the rows, without starting
     * playback.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands this list to the service. It then sends the play action
                    // with the local current index, or 0 when there is no playlist, and player
                    // type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // From here on audioService is known to be non-null, because
                // isCurrentPlaylistActive checks it.
                if (this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // Reached only when there is no playlist at all.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between the two modes and shows a toast naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; pressing it twice from
                // OFF lands on ALL_TRACKS.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu items carry the track position as item id and the action as group id, as added in
     * onCreateContextMenu. The method returns true for every known group, whether or not the
     * action ran. Item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 (track info) is handled at the end; all other groups go through this switch.
        if (groupId != 6) {
            groups:
            switch (groupId) {
                // Groups 1 to 3 set the track as a sound. Without the write-settings permission
                // the request is parked and the settings screen offered; with it, the
                // storage-permission step follows.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettings(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettings(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettings(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        // Share builds a text/plain SEND intent from nowPlayingText and uses the
                        // app-name fallback only when that text is empty; a missing playlist or
                        // item shows a toast instead.
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String text = this.nowPlayingText(item);
                                final String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.shareTextResId))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    // Cache and playback groups. An unlabelled break leaves only this inner switch
                    // and reaches the shared true return below it, while "break groups" leaves the
                    // outer switch and reaches the final return.
                    switch (groupId) {
                        // Group 11 downloads a cacheable, non-live item with autoplay on. It uses
                        // the bound cache service if there is one and otherwise starts that
                        // service with a DOWNLOAD intent.
                        case 11:
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(item.uri, false, true);
                                        break;
                                    }
                                    final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                    break;
                                }
                            }
                            break groups;
                        // Group 12 is the plain download entry: cacheable, non-live items only,
                        // with autoplay off.
                        case 12:
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(item.uri, false, false);
                                        return true;
                                    }
                                    final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                    return true;
                                }
                            }
                            break groups;
                        // Cancelling needs the bound cache service; there is no intent path for
                        // it.
                        case 13:
                            if (this.playlist != null && this.cacheService != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.cacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            break groups;
                        // Groups 14 and 15 both start playback at the chosen position.
                        case 14:
                        case 15:
                            this.playTrack(itemId);
                            break;
                        // Pause and stop act only when the service plays this list and the chosen
                        // row is its current track; other rows fall through without effect.
                        case 16:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break groups;
                        case 17:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break groups;
                        // Resets a track's saved progress to 0. For the service's current track it
                        // also seeks to 0; for any other row it needs the cache service. The rows
                        // are redrawn only when something was reset.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean reset = false;
                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    reset = true;
                                }
                                else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    reset = true;
                                }
                                if (reset) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;
                        // Deletes the cached copy, either through the bound cache service or by
                        // starting that service with a DELETE intent.
                        case 19:
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCachedFile(item.uri);
                                        return true;
                                    }
                                    final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                    this.startService(intent);
                                    return true;
                                }
                            }
                            break groups;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
            }
        }
        else if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                item.type.isLiveStream();
                this.pendingItem = item;
                this.showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio320362_activity_title);
        // The controls layout lives in a ViewStub. NO_ID keeps the id given by the inflated layout
        // instead of replacing it; if nothing inflates, the stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached from an earlier lookup, so each is looked up only while
        // still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.shareTextResId == -1) {
            this.shareTextResId = ResourceUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores state. A fetch in progress (pendingItem present) counts like an open info
        // dialog, so the playlist is then loaded with a maximum age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // A restored title is written to the label at once.
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshEnabled = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        this.startPlaybackPending = false;
        // If the manager service is not already loading or expanding, the source is chosen now. An
        // expandable list is loaded from its saved file with a maximum age of 86400000 ms (24
        // hours), or 0 while track info is being restored. The result arrives as a broadcast.
        if (!Audio320362_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320362_track_types, R.array.Audio320362_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays, with the stored shuffle and repeat modes, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320362/playlist_800052_703316_320362";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio320362_track_files,
                        R.array.Audio320362_track_titles, R.array.Audio320362_track_descriptions, R.array.Audio320362_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // The manager is busy, so the list will arrive through PlaylistManagerReceiver. Only a
            // fresh start recomputes the flags, and an expansion in progress shows the refresh
            // progress.
            if (bundle == null) {
                this.refreshEnabled = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320362_track_types, R.array.Audio320362_track_files);
            }
            if (Audio320362_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to take the colours from the toolbar theme.
        this.applyColors(-1);
    }

    /**
     * Managed dialogs: showDialog creates a dialog once per id, and onPrepareDialog runs before
     * every showing. Id 2 is the track-info dialog, whose content view is kept in trackInfoView so
     * it can be filled. Id 3 is an indeterminate progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio320362.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio320362.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes dialog 3, so the
                // next showDialog(3) builds a fresh dialog and onPrepareDialog starts a new fetch.
                // Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio320362.this.trackInfoTask != null) {
                            Audio320362.this.trackInfoTask.cancel(true);
                            Audio320362.this.trackInfoTask = null;
                            Audio320362.this.pendingItem = null;
                            Audio320362.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept as an always-visible action only when shareMenuShown is set. The
        // refresh item is remembered for startRefresh and stopRefresh, and a refresh requested
        // before the menu existed is started now.
        if (this.shareMenuShown) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.refreshEnabled) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefresh();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the blink tick, cancels any info fetch and drops the service reference; unbinding
        // has already happened in onStop.
        super.onDestroy();
        this.blinkController.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled stays true for the items this screen fully deals with; false passes the item on
        // to the superclass.
        boolean handled = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // With a prepared service, the text is listening_to with the now-playing title,
                // skipped when that title equals no_track, followed by a space and the uri of a
                // shareable item. Without a prepared service, the local current item goes through
                // nowPlayingText. Text that is still empty falls back to the app name.
                String string = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (string.length() > 0) {
                            string += " ";
                        }
                        string += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.nowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if (string.length() != 0) {
                    shareText = string;
                }
                else {
                    shareText = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.shareTextResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Mode items leave handled false so the superclass also sees the selection. Repeat items
            // also go on to the superclass when there is no playlist.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, then asks the manager to rebuild the list from
                // resources and shows the progress.
                this.saveListIndex();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll row, the playback state and the current index each time the screen
        // leaves the foreground.
        this.saveListIndex();
        this.retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Dialog 3 starts the fetch that fits the pending item; dialog 2 fills the info view from
        // the trackInfo fields.
        super.onPrepareDialog(id, dialog);
        if (id == 3) {
            if (this.pendingItem != null) {
                final AudioItem pendingItem = this.pendingItem;
                // Live streams use a metadata task, unless the uri equals lastBadHtml; then the
                // empty-metadata instance goes straight to the dialog.
                if (pendingItem.type.isLiveStream()) {
                    final String url = pendingItem.uri;
                    if (this.isNewHtml(url)) {
                        this.pendingItem = pendingItem;
                        final StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio320362MetadataListener(this, pendingItem));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(url);
                    }
                    else {
                        this.showTrackInfoDialog(pendingItem, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;
                    final TrackInfoListener trackInfoListener = new Audio320362TrackInfoListener(this, pendingItem);
                    // Packaged assets are opened from the app's assets, under the playlist folder
                    // when one is set: folder "music" and uri "a.mp3" open "music/a.mp3". Other
                    // items are read from their uri by a StreamInfoTask.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask infoTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = infoTask;
                        try {
                            final String url = pendingItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String string;
                            if (folder != null && !"".equals(folder)) {
                                string = folder + "/" + url;
                            }
                            else {
                                string = url;
                            }
                            final AssetFileDescriptor openFd = this.getAssets().openFd(string);
                            infoTask.execute(openFd);
                            return;
                        }
                        catch (IOException detail) {
                            detail.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio320362ShowTrackInfoTask(this, pendingItem));
                            }
                            return;
                        }
                    }
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(pendingItem.uri);
                }
            }
            else if (this.uiHandler != null) {
                // Without a pending item, an error task is posted instead of starting a fetch.
                this.uiHandler.post(new Audio320362TrackInfoErrorTask(this));
            }
        }
        else if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackInfoTitle;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackInfoTitle = this.trackInfoTitle;
                }
                else {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                textView.setText(trackInfoTitle);
            }
            final View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio320362.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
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
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Ticks the submenu entry that matches the stored modes; any repeat mode other than
        // ALL_TRACKS and ONE_TRACK ticks "off".
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleModeItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatModeItem;
                switch (this.getRepeatMode()) {
                    case ALL_TRACKS: {
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    default: {
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1–3 are those passed by setAsSoundWithPermission. A grant is PERMISSION_GRANTED in the
     * first slot, and an empty result array counts as denied. The pending pair is cleared on every
     * path, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 (alarm) maps to sound type 4, the value getTypeLabel and
                    // setAsSound expect for alarms.
                    this.setAsSound(this.pendingRequestType, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background, an expandable list is brought in line with the
        // manager's last status. EXPANDED expands again from resources, SAVED reloads the file
        // with a 24-hour maximum age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio320362_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is measured only while the info dialog shows; otherwise the key is
        // left out and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshEnabled);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player with a START intent; serviceStarting blocks a second bind while the
        // first is unanswered.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound records whether the bind request was accepted, which onStop uses to
            // decide whether to unbind.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once for its own set of actions, and onStop unregisters it.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver(this.audioReceiver = new AudioServiceReceiver(), intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver(this.ringtoneReceiver = new SetRingtoneReceiver(), ringtoneFilter);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver(this.playlistReceiver = new PlaylistManagerReceiver(), playlistFilter);
        }
        // Picks up any playback that went on while the screen was stopped.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio320362_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even when the bind is still pending, since bindService has already registered
        // the connection.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next updateSeekBar look them up again, and the null
        // seekBar ends the progress loop.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int titleColor) {
        // A toolbar colour of -1 leaves the controls background unchanged. The title colour goes
        // to applyColors, where -1 means taking it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private boolean isCurrentPlaylistActive() {
        // True when the service is bound and its playlist matches ours, meaning this screen's list
        // is the one being played; many controls act on the service only in this case.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Builds the listening_to text. With a title, a non-empty album, artist and year are added in
     * brackets in that order: title "T", album "A" and year "Y" give "T (A, Y)", and with no
     * details the bare title is used. A shareable item adds a space and its uri. Without a title,
     * only the uri or an empty string goes in.
     */
    private String nowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String string = title + " (";
                    if (hasAlbum) {
                        String withDetails = string + album;
                        if (hasArtist) {
                            withDetails = withDetails + ", " + artist;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                        string = withDetails;
                    }
                    else if (hasArtist) {
                        String withDetails = string + artist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                        string = withDetails;
                    }
                    else if (hasYear) {
                        string += year;
                    }
                    title = string + ")";
                }
                s = title;
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    s = title + audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                s = "";
                if (url != null) {
                    s = "";
                    if (url.length() > 0) {
                        s = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Asks the manager service to read the playlist file and passes the maximum age through; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.action.LOAD", null, this, Audio320362_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320362_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.action.SAVE", null, this, Audio320362_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320362_playlist.json");
        // The list reaches the manager through its static setter, not through the intent, and is
        // set before the service is started.
        Audio320362_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Sends a skeleton expander (id, source, modes, class name) through the static setter and the
     * resource array ids in the intent, and asks for a save afterwards. The refresh progress runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320362_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320362/playlist_800052_703316_320362";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio320362_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320362_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320362_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320362_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320362_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320362_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefresh();
    }

    /**
     * Hands a newly loaded or expanded playlist to the player service. It tries to keep the
     * service's current track selected in the new list. When the service has no playlist yet, the
     * new one is set as is. When the service holds a playlist that is neither the new one itself
     * nor a match for it, the method returns early and leaves the service alone.
     */
    private void attachPlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very object there is nothing to remap; only
                // the playback state is copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Keeps the service's current index while the item there is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by equality and then by uri: if the playing track moved from
                    // position 2 to 5, indexOf finds 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                    // A result of -1 or one out of range leaves the new list's own current index
                    // as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the rows show the same playing or paused state as the
                // service.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    private SharedPreferences getPrefs() {
        // The mode settings live in a named preferences file, separate from the activity's own
        // preferences, which hold the scroll row and track state.
        return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    private boolean isCachedFile(final String url) {
        // True only when the cache service is bound and a file exists at the path it gives for the
        // uri; an empty uri counts as not cached.
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getPath(url)).exists();
    }

    // Brings the cache entries of the playlist in line with the saved files and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's playlist and both services through it.
         */
        Audio320362 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cache = this.activity.cacheService;
            final AudioService player = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                final boolean wiFi = NetworkUtils.isCacheAvailable();
                final boolean cacheEnabled = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    final boolean matches = playlist.matches(player.getPlaylist());
                    // When the service is playing a different list, AudioItem.empty() stands in for
                    // the current item. No entry of this list then counts as the playing track.
                    final AudioItem currentItem = matches ? player.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.matches(currentItem);
                            if (cache.containsItem(url)) {
                                final CacheItem cacheItem = cache.getItem(url);
                                // On Wi-Fi, a saved flag is cleared when the cached file no longer
                                // exists on disk. Off Wi-Fi it is kept.
                                if (cacheItem.saved && wiFi && !this.activity.isCachedFile(url)) {
                                    cache.setSaved(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded when downloads are allowed and the
                                // item is cacheable and not a live stream.
                                if (cacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: playing while
                            // streaming gives STREAMING, playing otherwise PLAYING, and paused
                            // PAUSED. Any other state skips the write.
                            if (matches && sameTrack) {
                                CacheItem.CacheState cacheState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the saved flags are checked.
                    final int size = playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (cache.containsItem(url) && cache.getItem(url).saved
                                    && wiFi && !this.activity.isCachedFile(url)) {
                                cache.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Reports whether any entry changed, so the rows are redrawn only then.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean modified = (Boolean) result;
            if (!this.isCancelled() && modified && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    /**
     * Moves the local cursor to the position. If the adapter has an item there and the service is
     * bound, it hands the list to the service and sends play for that index; otherwise it returns
     * quietly, with the cursor already moved.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (recyclerAdapter != null) {
            audioItem = recyclerAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", currentIndex);
        this.startService(intent);
        // Clearing the cached title view makes updateSeekBar fetch the now-playing title again.
        this.trackTitleView = null;
        // When unbound, the same intent is used to bind, and the connection callback finishes the
        // UI update.
        if (!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.updateSeekBar();
        }
    }

    /**
     * Applies the mode to both lists and stores its enum name under PLAYLIST_MODE. The service's
     * list is shuffled only when there is no local list or its order differs from ours, so one
     * object shared by both is not shuffled twice. Null or empty toast text shows nothing, which
     * is what the menu path passes.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // The service is told through setRepeatMode and the local list through its field; the mode
        // is stored under REPEAT_MODE.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its list. The list scrolls to
        // the row saved by saveListIndex, or 0 if none was saved. A pending start plays track 0
        // only when the service is stopped, or paused on a different list.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320362));
            }
            else {
                final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.startPlaybackPending && this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
                this.startPlaybackPending = false;
            }
        }
    }

    private void startRefresh() {
        // The progress shows as the refresh item's expanded action view. Without the item, the
        // request is kept in refreshAnimating for onCreateOptionsMenu.
        boolean refreshAnimating = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshAnimating = false;
        }
        this.refreshAnimating = refreshAnimating;
    }

    private void stopRefresh() {
        // Also clears the deferred request, so a later menu creation does not start the progress
        // again.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    private void setTrackTitle(final String statusText) {
        // The text is recorded even when no label exists; the label is looked up lazily and
        // cached, and onStop clears the cache so it is looked up again.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Puts the bar back to 0 and the time label to 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up afresh on each call and is enabled only while the service
        // plays this list. A prepared track sets the maximum, the position and both times, with a
        // position or duration of -1 shown as 0:00, and starts the progress loop when playing.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTime(format);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Each call replaces the previous listener. Only user drags seek, and only while
                // this list is active; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && Audio320362.this.audioService != null) {
                            if (Audio320362.this.isCurrentPlaylistActive()) {
                                Audio320362.this.audioService.seekTo(n);
                            }
                            Audio320362.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause while this list is playing, and play
        // otherwise, including while the service plays a different list.
        playing = (playing && this.isCurrentPlaylistActive());
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int playVisibility;
            if (playing) {
                playVisibility = View.GONE;
            }
            else {
                playVisibility = View.VISIBLE;
            }
            this.playButton.setVisibility(playVisibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int pauseVisibility;
            if (playing) {
                pauseVisibility = View.VISIBLE;
            }
            else {
                pauseVisibility = View.GONE;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored enum name decides, and an unset key reads as OFF. The fallbacks to the
        // playlist or the service apply only when no preferences object is returned. A stored name
        // that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF uses the plain repeat icon in the inactive colour. ONE_TRACK uses the repeat-one
            // icon and ALL_TRACKS the plain icon, and the final filter tints both with the active
            // colour.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as getRepeatMode, with SEQUENTIAL as the default name.
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SHUFFLE only recolours the existing drawable; SEQUENTIAL resets it to the shuffle
            // icon in the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveListIndex() {
        // Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
        // list's playback state name and current index, in the activity's preferences. Nothing is
        // saved before the layout manager exists.
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE (no radio). In
     * that case the ringtone entry is left out of the context menu and setAsSound refuses type 1.
     */
    private boolean hasTelephony() {
        boolean b = true;
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    /**
     * Records the request and then checks the storage permission. Without it, the system prompt is
     * shown directly, or after a confirm dialog when a rationale is advised; the answer arrives in
     * onRequestPermissionsResult under the same code. With it, the sound is set now, with code 3
     * becoming type 4, and the pending pair is cleared.
     */
    private void setAsSoundWithPermission(final int pendingRequestCode, final int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            }
            else {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the stored code rather than the parameter, because the
                                // dialog answer comes later.
                                ActivityCompat.requestPermissions(Audio320362.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio320362.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio320362.this.pendingRequestCode = -1;
                                Audio320362.this.pendingRequestType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio320362.this.pendingRequestCode = -1;
                        Audio320362.this.pendingRequestType = -1;
                    }
                });
            }
        }
        else {
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(pendingRequestType, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingRequestType, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingRequestType, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so only newer versions ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private void requestWriteSettings(final int pendingRequestCode, final int pendingRequestType) {
        // Parks the request and offers the system screen. OK launches it with request code 50,
        // answered in onActivityResult, while Cancel or back clears the pending pair.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        Audio320362.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio320362.this.pendingRequestCode = -1;
                        Audio320362.this.pendingRequestType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio320362.this.pendingRequestCode = -1;
                Audio320362.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * The first argument is a track position and the second a sound type (1, 2 or 4). It refuses,
     * each time with a toast, without mounted external storage, without a valid item, for live
     * streams, and for ringtones on devices without a phone radio. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or a
        // touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isNewHtml(final String html) {
        // False for a null uri, so nothing is fetched without one.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Can be called from the info listeners. The fetch state is cleared at once and the dialog
     * work is posted to the UI handler: there, progress dialog 3 is removed, the fields are
     * filled, the scroll is reset and dialog 2 is shown, so its onPrepareDialog reads the new
     * fields.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio320362.this.removeDialog(3);
                    Audio320362.this.populateTrackInfo(item, trackMetadata);
                    Audio320362.this.trackInfoScrollY = 0;
                    Audio320362.this.showingTrackInfo = true;
                    Audio320362.this.showDialog(2);
                    Audio320362.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stream metadata, the title gets the current song after a blank line: "Station" and
     * "Song" give "Station", two line separators, then "Song". The shoutcast block lists status,
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * emptied, so their rows stay hidden.
     */
    private void populateTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity, so only that exact instance counts as "no
        // metadata".
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            String status;
            // Any non-zero online value counts as online.
            if (trackMetadata.online != 0) {
                status = this.getString(R.string.metadata_status_online);
            }
            else {
                status = this.getString(R.string.metadata_status_offline);
            }
            shoutcast = status + lineSeparator + this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private void startBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Stops the blink; before the time label has been looked up there is nothing to make
     * visible again.
     */
    private void blinkOff() {
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyColors(int primaryColor) {
        // -1 means resolving the primary colour from the toolbar theme; if the theme attribute is
        // missing, activeColor keeps its previous value. The inactive colour is derived from the
        // active one through the theme, or equals it when there is no theme. Transport icons and
        // time texts take the active colour, and shuffle and repeat take the inactive one until
        // updateModeIcons recolours them.
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = primaryColor;
            }
        }
        else {
            this.activeColor = primaryColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private String getTypeLabel(final int type) {
        // Labels exist for types 1, 2 and 4 only; any other value throws IllegalArgumentException.
        int labelResId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                labelResId = R.string.ringtone;
                break;
            }
            case 2: {
                labelResId = R.string.notification_sound;
                break;
            }
            case 4: {
                labelResId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(labelResId);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // Every entry uses the row position as its item id and the action as its group id, and an
        // invalid position leaves the menu empty. The cache entry depends on the item's cache
        // state: downloading offers cancel, saved offers delete, and anything else offers
        // download.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && this.cacheBound && this.cacheService != null) {
                final CacheItem cacheItem = this.cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this list. Preparing shows the new
            // title and the pause button, stops the blink and zeroes the progress. Stopped resets
            // the progress and blanks the title unless it shows the no_track text. Playing reloads
            // the seek bar, which starts the progress loop again, and Paused starts the blink. The
            // rows are redrawn after any state change.
            if (!Audio320362.this.isCurrentPlaylistActive()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (Audio320362.this.audioService != null) {
                            Audio320362.this.setTrackTitle(Audio320362.this.audioService.getNowPlayingText());
                        }
                        Audio320362.this.updatePlayPauseButtons(true);
                        Audio320362.this.blinkOff();
                        if (Audio320362.this.seekBar != null) {
                            Audio320362.this.seekBar.setProgress(0);
                        }
                        Audio320362.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio320362.this.resetProgress();
                        Audio320362.this.updatePlayPauseButtons(false);
                        Audio320362.this.blinkOff();
                        if (Audio320362.this.statusText != null
                                && !Audio320362.this.statusText.equals(Audio320362.this.getString(R.string.no_track))) {
                            Audio320362.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio320362.this.updateSeekBar();
                        Audio320362.this.updatePlayPauseButtons(true);
                        Audio320362.this.blinkOff();
                        break;
                    case Paused:
                        Audio320362.this.updatePlayPauseButtons(false);
                        Audio320362.this.startBlink();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio320362.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the label only while the bar is known.
                if (Audio320362.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    Audio320362.this.seekBar.setProgress(position);
                    Audio320362.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is replaced by an empty title while
                // the service is stopped, unless the title currently shown is the no_track text.
                if (text != null && text.length() != 0) {
                    if (Audio320362.this.audioService != null && Audio320362.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio320362.this.statusText != null
                            && !Audio320362.this.statusText.equals(Audio320362.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio320362.this.getString(R.string.no_track);
                }
                Audio320362.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is received but changes nothing here; ERROR shows its message as the
            // title when one is given.
            if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                final String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (text != null) {
                    Audio320362.this.setTrackTitle(text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean attachToService = true;
            // Loaded and expanded lists replace the local one and take the modes from preferences.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before the local list is replaced, so it compares the service's
                // list with the old local list. The new list is pushed to the service when the
                // service has no list or was playing the list being replaced.
                if (Audio320362.this.audioService == null
                        || Audio320362.this.audioService.getPlaylist() != null && !Audio320362.this.audioService.getPlaylist().matches(Audio320362.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio320362.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio320362.this.getShuffleMode();
                final Playlist loaded = Audio320362_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Audio320362.this.playlist = loaded;
                    Audio320362.this.playlist.repeatMode = repeatMode;
                    Audio320362.this.playlist.shuffleMode = shuffleMode;
                    Audio320362.this.attachPlaylist(Audio320362.this.playlist);
                    Audio320362.this.refreshList();
                    Audio320362.this.updateModeIcons();
                    Audio320362.this.savePlaylist();
                    if (attachToService) {
                        Audio320362.this.audioService.setPlaylist(Audio320362.this.playlist);
                        Audio320362.this.audioService.startIndex = 0;
                    }
                    Audio320362.this.updateSeekBar();
                    if (Audio320362.this.audioService != null && Audio320362.this.isCurrentPlaylistActive()
                            && Audio320362.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio320362.this.startBlink();
                    }
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                Audio320362.this.expandPlaylist();
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio320362.this.audioService == null
                        || Audio320362.this.audioService.getPlaylist() != null && !Audio320362.this.audioService.getPlaylist().matches(Audio320362.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio320362.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio320362.this.getShuffleMode();
                final Playlist expanded = Audio320362_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio320362.this.playlist = expanded;
                    Audio320362.this.playlist.repeatMode = repeatMode;
                    Audio320362.this.playlist.shuffleMode = shuffleMode;
                    Audio320362.this.attachPlaylist(Audio320362.this.playlist);
                    Audio320362.this.refreshList();
                    Audio320362.this.updateModeIcons();
                    if (attachToService) {
                        Audio320362.this.audioService.setPlaylist(Audio320362.this.playlist);
                        Audio320362.this.audioService.startIndex = 0;
                    }
                }
                // The progress stops even when the manager returned no list.
                Audio320362.this.stopRefresh();
                return;
            }
            // PLAYLIST_SAVED needs no action. An ERROR broadcast stops the refresh progress only
            // for ERROR_EXPANDING; other statuses leave the screen as it is.
            if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio320362.this.stopRefresh();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
