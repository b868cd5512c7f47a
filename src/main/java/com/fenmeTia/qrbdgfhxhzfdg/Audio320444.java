/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by sending intents to a
 * bound AudioService, while a bound AudioCacheService tracks downloads for each track. onStart
 * binds both services and registers three broadcast receivers, and onStop saves the playlist,
 * cancels the cache task and undoes those bindings and registrations, so the two methods must stay
 * paired. The playlist either comes straight from resource arrays or is loaded and expanded by
 * Audio320444_PlaylistManager, whose broadcasts swap in the new list and keep the service's copy
 * in step through syncServicePlaylist. Shuffle and repeat modes are stored in shared preferences
 * and copied onto both the activity's and the service's playlists. Context menu entries carry the
 * track index as the item id and an action code as the group id; onContextItemSelected decodes
 * them to play, download, share, show track info or set a ringtone once the needed permissions are
 * granted.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so the PlaylistAdapter built in refreshAdapter passes taps and
 * long-presses back to this activity.
 */
public class Audio320444 extends AndromoActivity implements View.OnClickListener,
                                                          PlaylistAdapter.ItemClickListener,
                                                          PlaylistAdapter.ContextMenuListener {

    //-- instance variables ---------------------------------------------------

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * while this is set, and it is saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; onCreate, onRestart and
     * onStop use it to decide whether the playlist manager loads, reloads or saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is open; its OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Starts at -1 so onCreate fills it once from ResourceUtils.getAppNameResId; it is then passed
     * to ResourceUtils.getAppName when share text falls back to the app name.
     */
    int themeColor;
    /**
     * Set when the service connection reports in and cleared in onDestroy; it can be null while
     * binding is still pending, which is why the command paths test it before building intents.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value from onStart until the connection callback sets it again;
     * the context menu offers download entries only while it is true.
     */
    private boolean cacheBound;
    /**
     * The activity's own playlist; it can be a different object from the service's playlist, and
     * Playlist.matches decides whether the two describe the same list.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refresh menu item, or null before the menu exists or when the menu removed it;
     * startRefreshSpin defers through refreshSpinning while it is null.
     */
    private MenuItem refreshItem;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True from the bindService call until onStop unbinds, so onStart does not bind a second time
     * while the first connection is still pending.
     */
    private boolean bindRequested;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; playTrack binds again when
     * this is false.
     */
    private boolean serviceBound;
    /**
     * Cache reconciliation task started each time the cache service connects; onStop cancels it
     * before unbinding.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * True when a spin was requested before the refresh item existed; onCreateOptionsMenu starts
     * the spin when it finds this set, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * When set, the first track plays once both a playlist and the service exist; onCreate clears
     * it, and refreshAdapter and onServiceConnected consume it.
     */
    private boolean pendingExpand;
    /**
     * Request code of a ringtone action waiting for permission, or -1 when none;
     * requestRingtoneAction also uses it as the permission request code.
     */
    private int pendingAction;
    /**
     * Playlist index of the track for the pending ringtone action, or -1;
     * onRequestPermissionsResult reads it back as the index to send.
     */
    private int pendingType;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * Created lazily by showToast and reused, so each new mode message replaces the text of the
     * same toast.
     */
    private Toast toast;
    /**
     * These five flags gate the ringtone, notification, alarm and share context menu entries, the
     * share action bar item, and their handlers; the constructor is the only place in this class
     * that sets them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Root of the inflated track info layout; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info texts shown by the dialog; showTrackInfo fills them, onPrepareDialog shows a row
     * only for a non-empty value, and all of them are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for active controls and for the shuffle and repeat indicators when their mode is on;
     * applyToolbarTheme sets it.
     */
    private int primaryColor;
    /**
     * Tint for inactive mode indicators; applyToolbarTheme derives it from primaryColor and the
     * toolbar theme.
     */
    private int secondaryColor;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheLoadTask;
    /**
     * Drives the blinking of the current-time text while playback is paused.
     */
    private Blinker blinker;
    /**
     * Visibility the next blink tick applies; flipped on each tick.
     */
    private boolean blinkOn;
    /**
     * Handler created with the activity, used to post track info results and error tasks back onto
     * the thread that built the activity.
     */
    private final Handler handler;
    /**
     * Updates the seek bar and time text from the service position once a second; refreshSeekBar
     * posts it the first time.
     */
    private Runnable progressUpdater;
    /**
     * Track info task in flight; cancelled when the loading dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched; saved as a Parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Uri compared by isNewHtml to decide whether live stream metadata must be fetched; marked
     * volatile because it is read and written across threads.
     */
    volatile String lastHtml;

    //-- constructor ----------------------------------------------------------

    public Audio320444() {
        super();
        // -1 is the sentinel onCreate checks before resolving the app name resource.
        themeColor = -1;
        // -1 in both pending fields means no ringtone action is waiting for a permission.
        this.pendingAction = -1;
        this.pendingType = -1;
        // Default until onStart reads the stored player type.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both tints are overwritten by applyToolbarTheme at the end of onCreate and again when
        // the toolbar swatch arrives.
        this.primaryColor = 0xDFFFFFFF;
        this.secondaryColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        // Reschedules itself through the seek bar only while the service is playing, so the loop
        // ends by itself after pause or stop; a later Playing broadcast calls refreshSeekBar,
        // which posts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio320444.this.audioService != null) {
                    if (Audio320444.this.seekBar != null) {
                        int pos = Audio320444.this.audioService.getPosition();
                        String timeText;
                        // A position of -1 means the service has none; the time text then falls
                        // back to 0:00.
                        if (pos != -1) {
                            Audio320444.this.seekBar.setProgress(pos);
                            timeText = TimeFormatter.format(pos);
                        } else {
                            Audio320444.this.seekBar.setProgress(pos);
                            timeText = "0:00";
                        }
                        Audio320444.this.setCurrentTimeText(timeText);
                        if (Audio320444.this.audioService.isPlaying()) {
                            // Posting through the seek bar ties the next tick to that view's
                            // message queue, one second later.
                            Audio320444.this.seekBar.postDelayed(Audio320444.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        // Remains -1 until onCreate reads the display rotation.
        this.rotation = -1;

        // On connect, adopts the service and reconciles playlists: an empty service receives the
        // activity's list, while a matching one is adopted so the adapter shows the service's
        // current index and state.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // The service is now known, so the seek bar can show its duration and position.
                refreshSeekBar();
                // A service already paused gets the same blinking time display that the Paused
                // broadcast would start.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list or an empty list is given this screen's playlist
                    // without auto-play, so nothing starts by itself.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                    // Honours a play-first-track request that arrived before the service was
                    // connected.
                    if (pendingExpand) {
                        playTrack(0);
                        pendingExpand = false;
                    }
                }
                // Indicators are redrawn from the stored modes now that the service can supply
                // them too.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) { serviceBound = false; }
        };

        // On connect, queues the cache data file and starts a PlaylistCacheTask that reconciles
        // cache records with disk and playback.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.queueFile("Audio320444_cache.dat");
                // A new task is built for each connection, and activity must be set before execute
                // because doInBackground reads everything through it.
                cacheTask = new PlaylistCacheTask();
                cacheTask.activity = Audio320444.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                cacheLoadTask = null;
            }
        };

        // Each tick flips currentTimeView between visible and invisible; since blinkOn starts
        // false, the first tick hides the time.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio320444.this.currentTimeView != null) {
                    Audio320444.this.currentTimeView.setVisibility(Audio320444.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio320444.this.blinkOn = !Audio320444.this.blinkOn;
                }
            }
        });
    }

    //-- event handling methods -----------------------------------------------

    @Override
    public final void onItemClick(final int index) {
        // A negative index from the adapter is ignored.
        if (index < 0) return;
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        // Each entry uses the track index as its item id and an action code as its group id;
        // onContextItemSelected decodes both.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and is offered only when the index resolves to an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, checked through hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
            // Download entries appear only for cacheable, non-live items while the cache service
            // is bound.
            if ((item != null) && item.isCacheable() && (!item.type.isLiveStream()) && cacheBound && (cacheService != null)) {
                final CacheItem cacheItem = cacheService.getItem(item.uri);
                // Offers cancel (13) while downloading, delete (19) once saved, and download (12)
                // otherwise.
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                else if (cacheItem.saved) menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                else menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    //-- getter/setter methods ------------------------------------------------

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio320444_activity_title); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    //-- activity methods -----------------------------------------------------

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Called when the system write-settings screen returns; a granted permission resumes the
     * stored ringtone action, a refused one clears it.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case RequestCodes.REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // requestWriteSettings sets both pending fields before launching the screen,
                    // so both are needed to resume.
                    if ((pendingAction != -1) && (pendingType != -1)) requestRingtoneAction(pendingAction, pendingType);
                } else {
                    pendingAction = -1;
                    pendingType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Handles the transport and mode buttons; each branch returns, so one view id is handled per
     * click.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this screen's playlist to the service first, so the service plays this
            // list starting at its current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            // Pause and stop go to the service as startService intents built from the service's
            // own action strings.
            if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            // When the service plays this list it moves back itself; otherwise only the local
            // current index moves and the rows redraw, with nothing played.
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Same split as previous, advancing the local index with the MANUAL reason when the
            // service is playing another list or none.
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL, each with
            // a confirming toast.
            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new mode.
            if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                return;
            }
        }
    }

    /**
     * Decodes menu entries built by onCreateContextMenu; handled groups return true and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the playlist index of the long-pressed row.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // If system settings are already writable the ringtone action starts now;
                // otherwise the write-settings request stores the pending pair so onActivityResult
                // can resume it.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) requestRingtoneAction(RequestCodes.REQUEST_SET_RINGTONE, index);
                        else requestWriteSettings(RequestCodes.REQUEST_SET_RINGTONE, index);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) requestRingtoneAction(RequestCodes.REQUEST_SET_NOTIFICATION_SOUND, index);
                        else requestWriteSettings(RequestCodes.REQUEST_SET_NOTIFICATION_SOUND, index);
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) requestRingtoneAction(RequestCodes.REQUEST_SET_ALARM_SOUND, index);
                        else requestWriteSettings(RequestCodes.REQUEST_SET_ALARM_SOUND, index);
                        return true;
                    }
                    break;
                }
                // Share builds text from the chosen track and sends it as a plain-text ACTION_SEND
                // intent; an empty text falls back to the app name.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String nowPlayingText = buildNowPlayingText(track);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to,
                                            ResourceUtils.getAppName(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                }
                // Stores the track and shows the loading dialog; onPrepareDialog starts the actual
                // fetch when that dialog is prepared.
                case 6: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(DialogId.LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;
                }
                // Downloads with auto-play set, by a direct call when the cache service is bound
                // or by a DOWNLOAD intent so the download still starts without a binding.
                case 11: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isCacheable() && (!track.type.isLiveStream())) {
                            if (cacheService != null) cacheService.download(track.uri, false, true);
                            else {
                                final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) cacheService.deleteCachedFile(track.uri);
                            else {
                                final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Same as the auto-play download but with auto-play off, matching the download
                // entry the menu offers.
                case 12: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isCacheable() && (!track.type.isLiveStream())) {
                            if (cacheService != null) cacheService.download(track.uri, false, false);
                            else {
                                final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling requires the bound cache service; there is no intent fallback here.
                case 13: {
                    if ((playlist != null) &&
                        (cacheService != null)) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) cacheService.cancelDownload(track.uri);
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected track.
                case 14: //noinspection fallthrough
                case 15: {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause is sent only when the selected index is the current track of the list the
                // service is playing.
                case 16: {
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        (playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Stop follows the same rule as pause: only for the current track of the list the
                // service plays.
                case 17: {
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        (playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets a track to the start: the current track also seeks the player to 0, while
                // any other track only has its saved cache progress zeroed, and rows redraw when
                // either happened.
                case 18: {
                    boolean resetUI = false;
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(index), 0);
                            resetUI = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                resetUI = true;
                            }
                        }
                        if (resetUI) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                default: return super.onContextItemSelected(item);
            }
            return true;

        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass must create the layout before the views below can be found.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320444_activity_title);

        // Inflates the music controls into the stub; NO_ID lets the inflated root keep the id from
        // its own layout, and a failed inflate hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields because updateControls toggles them later; the other
        // buttons only need a click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at the -1 sentinel.
        if (themeColor == -1) themeColor = ResourceUtils.getAppNameResId(this);
        boolean trackInfoWasShowing = false;

        // Restores track info, title text, refresh spin and playlist flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a track info fetch was under way when the activity was
            // destroyed.
            if (this.pendingItem != null) trackInfoWasShowing = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed into the view at once.
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any play-first-track request from an earlier instance is dropped.
        this.pendingExpand = false;

        // While the manager is still loading, no new load starts; its broadcast will deliver the
        // list, and the flags are computed only on a first start.
        if (Audio320444_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320444_track_types, R.array.Audio320444_track_files);
            }
            if (Audio320444_PlaylistManager.isExpanding(this)) startRefreshSpin();
        } else {
            // An expandable list is loaded through the manager; the max age is 0 when track info
            // was showing or being fetched, otherwise 86400000 ms, which is 24 hours.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320444_track_types, R.array.Audio320444_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                startLoadPlaylist(trackInfoWasShowing || this.showingTrackInfo ? 0L : 86400000L);
            } else {
                // A non-expandable list is built at once from the resource arrays, with the stored
                // shuffle and repeat modes, and shown straight away.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320444/playlist_800052_703316_320444";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio320444_track_files, R.array.Audio320444_track_titles, R.array.Audio320444_track_descriptions, R.array.Audio320444_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation when the display is available.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.rotation = display.getRotation();

        // -1 makes applyToolbarTheme read its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed track info and loading dialogs; their contents are filled in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DialogId.TRACK_INFO_DIALOG: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both ways of closing the dialog clear showingTrackInfo, so saved state no longer
                // reports it open.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) { Audio320444.this.showingTrackInfo = false; }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) { Audio320444.this.showingTrackInfo = false; }
                };
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), listener).setOnCancelListener(cancelListener).create();
            }
            // Indeterminate progress while track info loads; cancelling stops the task and removes
            // the dialog so the next showDialog builds a fresh one.
            case DialogId.LOADING_TRACK_INFO_DIALOG: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface cancelledDialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DialogId.LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default: return super.onCreateDialog(id);
        }
    }

    /**
     * Removes share and refresh items that are turned off and starts a refresh spin that was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as a toolbar action with the share icon.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept and remembered only when the playlist can be refreshed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshSpin();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker, cancels any track info fetch and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Items handled here return true; others, and the shuffle items, are passed to the superclass,
     * whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position and rebuilds the playlist through the manager.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Shuffle items change the mode but leave handled false, so the superclass also sees
            // the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off: {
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
            // While the service is prepared, shares its now-playing text plus the uri of a
            // shareable item; otherwise shares the list's current track, and finally the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    // The no_track string is not shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            handled = false;
        }
        return handled;
    }

    /**
     * Saves the scroll position and the playlist's state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retained = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, and for the loading dialog starts the
     * fetch that will produce them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogId.LOADING_TRACK_INFO_DIALOG: break;
            case DialogId.TRACK_INFO_DIALOG: {
                // Each section is shown only when its text is non-empty, and its heading and line
                // are hidden with it.
                if (this.showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A missing title is shown as the track_has_no_title string.
                            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                                textView.setText(this.trackInfoTitle);
                            else textView.setText(getString(R.string.track_has_no_title));
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(this.trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(this.trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(this.trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(this.trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(this.trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // Posting defers the scroll until the view has been laid out, so
                                // the saved offset can apply.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() { scrollView.scrollTo(0, Audio320444.this.trackInfoScrollY); }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
        // Runs each time the loading dialog is prepared, choosing the fetch task from the item
        // type.
        switch (id) {
            case DialogId.LOADING_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata only when isNewHtml reports a uri
                    // different from lastHtml; otherwise empty metadata is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final TrackInfoListener listener = new Audio320444MetadataListener(this, item);
                            final StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Non-live items are read from app assets through a file descriptor, or
                        // from their uri through StreamInfoTask.
                        pendingItem = item;
                        final TrackInfoListener listener = new Audio320444TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder "music" and uri "a.mp3" the asset path becomes
                                // "music/a.mp3"; a null or empty folder leaves the uri as is.
                                if ((folder != null) && (!"".equals(folder))) path = folder + "/" + path;
                                final AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio320444TrackInfoErrorTask(this));
                                }
                            }
                        } else {
                            final StreamInfoTask streamTask = new StreamInfoTask(listener);
                            this.infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the error task is posted.
                    if (handler != null) {
                        handler.post(new Audio320444TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem subItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                // ONE_TRACK maps to repeat_mode_single, ALL_TRACKS to repeat_mode_all, and OFF
                // keeps repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK: subItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: subItemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                final MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pendingAction passed to requestPermissions; a grant sends the
     * pending index to the ringtone service with the matching ringtone type.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RequestCodes.REQUEST_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int index = pendingType;
                    sendToRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RequestCodes.REQUEST_SET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int index = pendingType;
                    sendToRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RequestCodes.REQUEST_SET_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int index = pendingType;
                    sendToRingtoneService(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending fields are cleared after any result, granted or not.
        pendingAction = -1;
        pendingType = -1;
    }

    /**
     * On return from the stopped state, an EXPANDED playlist is expanded again and a SAVED one is
     * reloaded with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio320444_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping this instance's data across a configuration change.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is captured only while the dialog
     * shows, otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item goes into the bundle as a Parcelable.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Reads the live scroll offset from the dialog's ScrollView.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already waiting, since onStop clears both flags.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            final Intent bindIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound holds whether the bind was accepted, before the connection callback arrives.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered once per start and unregistered in onStop; the null checks
        // stop a second registration.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }
        // Syncs the seek bar with any playback that went on while the activity was stopped.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio320444_PlaylistManager.isSaving(this)) savePlaylist();
        }
        // Cancels the cache task so it stops working on the cache records before the service is
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only requested, because bindService already registered the connection.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // Cached views are dropped so they are looked up again after restart; refreshSeekBar finds
        // the seek bar afresh.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no swatch colour; otherwise the music controls take the swatch as background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        // Controls are retinted with the swatch's text colour.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Assigned in the constructor; onStart and playTrack bind with it and onStop unbinds it.
     */
    private final ServiceConnection serviceConnection;
    private final ServiceConnection cacheServiceConnection;

    /**
     * Reconciles each playlist entry's cache record with the files on disk and with what the audio
     * service is doing. This work runs off the main thread. The task returns whether any record
     * changed, and onPostExecute redraws the list only in that case. The activity field must be
     * set before execute, because the task reads through it. isCancelled is checked once per
     * item, so a cancel from onStop stops the loop at the next entry.
     */
    final class PlaylistCacheTask extends AsyncTask {

        //-- instance variables -----------------------------------------------

        Audio320444 activity;

        //-- constructor ------------------------------------------------------

        PlaylistCacheTask() { super(); }

        //-- AsyncTask methods ------------------------------------------------

        @Override
        protected final Object doInBackground(final Object[] objects) {
            // Fields are read once so the loop works on one set of references even if the
            // activity's fields change meanwhile.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if ((playlist != null) && (cache != null)) {
                // Both network rules are read once per run.
                final boolean saveCache = NetworkUtils.isCacheAvailable();
                final boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // When the service plays this list, each entry is compared with the service's
                    // current item; otherwise with AudioItem.empty().
                    final boolean playingTrack = playlist.matches(player.getPlaylist());
                    final AudioItem playingItem = playingTrack ? player.getCurrentItem() : AudioItem.empty();
                    final int itemCount = playlist.size();
                    changed = false;
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        final String uri = item.uri;
                        final boolean samePlayingItem = item.matches(playingItem);
                        if (cache.containsItem(uri)) {
                            final CacheItem cacheItem = cache.getItem(uri);
                            // a saved item whose file is gone (while keeping is on) is no longer saved
                            if (cacheItem.saved && saveCache && !isCachedFile(activity, uri)) {
                                cache.setSaved(uri, false);
                                changed = true;
                            }
                            final CacheItem.CacheState status = cacheItem.state;
                            // Queued entries start downloading when downloads are allowed, but
                            // only for cacheable, non-live items.
                            if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && (!item.type.isLiveStream()))
                                    cache.download(item.uri, false, false);
                            } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    && (!playingTrack || !samePlayingItem)) {
                                cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED to match
                        // the player; a stopped player leaves its status unchanged.
                        if (playingTrack && samePlayingItem) {
                            if (player.isPlaying()) {
                                if (player.isStreaming())
                                    cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (player.isPaused()) {
                                cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved-file check runs for each entry.
                    final int itemCount = playlist.size();
                    changed = false;
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        final String uri = item.uri;
                        if (cache.containsItem(uri) && cache.getItem(uri).saved
                                && saveCache && !isCachedFile(activity, uri)) {
                            cache.setSaved(uri, false);
                            changed = true;
                        }
                    }
                }
            }
            // Boxed for onPostExecute, which reads it back as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled and some record changed.
            if ((!isCancelled()) && changed && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts: loaded or expanded lists replace the current one, a
     * failed load triggers an expand, and an expand error stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        PlaylistManagerReceiver() { super(); }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean setWatcher = false;
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the new list goes to the service only if the service
                // had no list or one matching the old list.
                setWatcher = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                // Modes are read before the swap so the new list keeps the user's stored shuffle
                // and repeat modes.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio320444_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and playback state onto the new list
                    // before the adapter redraws.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again; the expanded case skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (setWatcher) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // Restarts the blinking time display if the service is paused on this list.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is built again from resources.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                setWatcher = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio320444_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (setWatcher) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spin ends once the expand broadcast arrives, whether or not a
                // playlist came with it.
                stopRefreshSpin();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING acts here, stopping the spin that expandPlaylist
                    // started.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        AudioCacheServiceReceiver() { super(); }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts, ignoring all of them while the service
     * plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The state travels as an enum constant name and is turned back into the enum.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops the
                    // blinking and resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing refreshes the seek bar, which also restarts the once-a-second
                    // progress updates.
                    case Playing: {
                        refreshSeekBar();
                        updateControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updateControls(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    // The seek bar is looked up again because onStop may have dropped it; the
                    // title is cleared unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after any state change so they show the current playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a text that arrives while stopped is blanked
                // unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) nowPlayingText = "";
                    }
                } else nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                final String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        SetRingtoneReceiver() { super(); }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //-- private methods ------------------------------------------------------

    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path for that uri.
     */
    private static boolean isCachedFile(final Audio320444 act, final String uri) {
        return (act.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(act.cacheService.getPath(uri)).exists();
    }

    /**
     * Builds share text from title, album, artist and year, appends the uri when shareable, and
     * wraps the result in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                nowPlayingText = item.title;
                // For title "Song", album "LP" and artist "Band" this yields "Song (LP, Band)";
                // with only artist it yields "Song (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) nowPlayingText += ", " + artist;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) nowPlayingText = item.uri;
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Records the pending pair, then either asks for storage permission, with a rationale dialog
     * when the platform suggests one, or sends the request straight to the ringtone service.
     */
    private void requestRingtoneAction(final int action, final int selectedIndex) {

        this.pendingAction = action;
        this.pendingType = selectedIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending action becomes the request code, so
                                // onRequestPermissionsResult knows which ringtone type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio320444.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingAction = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingAction = -1;
                        pendingType = -1;
                    }
                });
            } else {
                // Without a rationale, the permission is requested directly with the action as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Permission already held: the request goes out at once and the pending fields are
            // cleared.
            switch (action) {
                case RequestCodes.REQUEST_SET_RINGTONE: sendToRingtoneService(selectedIndex, RingtoneManager.TYPE_RINGTONE); break;
                case RequestCodes.REQUEST_SET_NOTIFICATION_SOUND: sendToRingtoneService(selectedIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case RequestCodes.REQUEST_SET_ALARM_SOUND: sendToRingtoneService(selectedIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingAction = -1;
            pendingType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age it may
     * accept; the answer comes back as a broadcast.
     */
    private void startLoadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.action.LOAD", null, this, Audio320444_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320444_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True when the uri is non-null and differs from lastHtml; a null uri gives false.
     */
    private boolean isNewHtml(final String uri) { return ((uri != null) && (!uri.equals(lastHtml))); }

    /**
     * Stores the pending pair and offers the system screen for changing system settings for this
     * package; the result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int action, final int selectedIndex) {
        this.pendingAction = action;
        this.pendingType = selectedIndex;
        final String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, RequestCodes.REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingAction = -1;
                        pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingAction = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service, carrying over the current index and playback state when
     * the service was playing a matching list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    // A service list that does not match the new one is left in place, and the
                    // method returns without handing over.
                    if (!servicePlaylist.matches(newPlaylist)) return;
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // When the service list's index does not point at the service's current item,
                    // that item is looked up in the new list, first by indexOf and then by its
                    // uri.
                    if ((newIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog update to the handler so it runs on
     * the handler's thread whatever thread delivered the metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DialogId.LOADING_TRACK_INFO_DIALOG);
                    // Only null or the TrackMetadata.empty() instance itself counts as no
                    // metadata; the title is then the track title alone.
                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String eol = System.getProperty("line.separator");
                        // A song title from the stream is added below the track title after two
                        // line breaks.
                        if (metadata.getSongTitle().length() > 0) trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        else trackInfoTitle = item.title;
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                             + eol +
                                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                             eol +
                                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                             eol +
                                             getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                             eol +
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both playlists, stores it under PLAYLIST_MODE with a synchronous commit,
     * and shows the optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        final Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        else servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the local one, so a
            // shared Playlist object is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist)))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }

    /**
     * SHUFFLE keeps the current drawable tinted with the active colour; any other mode resets the
     * shuffle drawable and tints it inactive.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, redraws the indicator and stores
     * it under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (this.playlist != null) this.playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and any other value tint the repeat drawable
     * inactive, while active modes use primaryColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private void updateControls(final boolean isPlaying) {
        // The pause button shows only when playing and the service plays this list; otherwise the
        // play button shows.
        final boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 reads the active colour from the toolbar theme; any other value is used as is.
     */
    private void applyToolbarTheme(final int textColor) {
        if (textColor == -1) {
            int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleRes));
            }
        } else {
            this.primaryColor = textColor;
        }
        // The inactive colour equals the active one unless a toolbar theme can supply an inactive
        // variant.
        this.secondaryColor = this.primaryColor;
        int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleRes), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(this.primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(this.primaryColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(this.primaryColor);
    }

    /**
     * Checks in turn mounted external storage, a playlist, a valid item, a non-live item and
     * telephony for ringtones, showing a toast at the first failure.
     */
    private void sendToRingtoneService(final int selectedIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(selectedIndex) ? this.playlist.getItem(selectedIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean phoneService = hasPhoneService();
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (phoneService || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Sets the local index and, when the adapter has an item there and the service is known, sends
     * a play intent for that index.
     */
    private void playTrack(final int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping titleView makes refreshSeekBar reload the title from the service.
                titleView = null;
                // If not bound yet, binds with the same intent; otherwise the seek bar is
                // refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Maps the three ringtone types to labels and throws for any other value; callers pass only
     * those three.
     */
    private String ringtoneTypeLabel(final int ringtoneType) {
        int typeRes = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: typeRes = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: typeRes = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: typeRes = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeRes);
    }

    /**
     * statusText is recorded even when the title view cannot be found.
     */
    private void setTrackTitle(final String trackTitle) {
        this.statusText = trackTitle;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(trackTitle);
    }

    /**
     * Seeds the manager with a playlist built from the stored modes, passes the resource array ids
     * and asks it to expand and then save; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320444_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio320444/playlist_800052_703316_320444";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The static setPlaylist call must come before startService so the manager finds the seed
        // list.
        Audio320444_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320444_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320444_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320444_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320444_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320444_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * The stored name wins, defaulting to OFF; the playlist, the service and OFF are consulted in
     * turn only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * list position.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter;
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, Audio320444.this.playlist,
                R.layout.audio_list_row_audio320444));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        // A pending expand plays the first track when the service is stopped, or paused on a
        // different list.
        if (this.pendingExpand && (playlist != null) && (audioService != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean playing = playlist.matches(servicePlaylist);
            if ((audioService.isStopped()) ||
                (audioService.isPaused() && (!playing))) {
                playTrack(0);
            }
            this.pendingExpand = false;
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) shuffleMode = this.playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's playback
     * state and current index.
     */
    private void savePosition() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (this.playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Modes live in this named preferences file, while savePosition and refreshAdapter use the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE); }

    /**
     * True when the service is known and plays a list matching this screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) &&
               (this.playlist != null) &&
               (this.playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime check exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having phone service.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshSpin() {
        boolean spinPending;
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the spin.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinPending = false;
        } else {
            // no menu item yet: start once the options menu is created
            spinPending = true;
        }
        refreshSpinning = spinPending;
    }

    private void stopRefreshSpin() {
        // Collapses the action view if the item exists and clears any deferred spin.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    private void refreshSeekBar() {
        // Looked up on every call, because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this list; a prepared track
            // sets the range, position and both time texts.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when titleView was dropped, as playTrack and
                    // onStop do.
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    String timeText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) timeText = TimeFormatter.format(duration);
                    else timeText = "0:00";
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {}
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the drag.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current list to the manager and then asks it to save that list to the playlist
     * file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.action.SAVE", null, this, Audio320444_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320444_playlist.json");
        Audio320444_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    //-- classes --------------------------------------------------------------

    private static final class DialogId {
        /**
         * Ids for the managed dialogs shown through showDialog and removeDialog.
         */
        static final int TRACK_INFO_DIALOG = 2;
        static final int LOADING_TRACK_INFO_DIALOG = 3;
    }

    /**
     * The first three codes serve both as pending ringtone actions and as permission request
     * codes; the last identifies the write-settings screen result.
     */
    private static final class RequestCodes {
        static final int REQUEST_SET_RINGTONE = 1;
        static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
        static final int REQUEST_SET_ALARM_SOUND = 3;
        static final int REQUEST_WRITE_SETTINGS = 50;
    }
}
