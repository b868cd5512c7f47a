/*
 * Runs an audio playlist screen whose state is spread over a bound AudioService, a bound
 * AudioCacheService, the Audio320297_PlaylistManager service and two preference files. onCreate
 * builds the list from resource arrays or asks the manager to load or expand it. onStart binds
 * both services and registers three receivers, and onStop saves, cancels, unbinds and unregisters
 * them again. Controls, menu items and context entries either send action intents to the service
 * or, when the service plays another list, only move the local index. Track info goes from
 * progress dialog 3 through a fetch started in onPrepareDialog and showTrackInfo to dialog 2.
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
 * Player screen for one fixed playlist built from resource arrays. It binds to AudioService for
 * playback and to AudioCacheService for downloads, and takes loaded or expanded lists from
 * Audio320297_PlaylistManager through broadcasts. Shuffle and repeat modes live in the shared
 * "AudioActivity" preferences, and the list scroll position and current track live in the
 * activity's own preferences.
 */
public class Audio320297
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance, because the field is static. isParentReachable only
     * forwards to it, with this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Written when instance state is restored and read by isNewBadHtml. It is saved under the key
     * "LastBad7Html", which must match in save and restore.
     */
    volatile String lastBadHtml;
    /**
     * The list shown by the adapter and the target of every local playback command. onCreate
     * builds it straight from resources for a fixed list, while the playlist receiver replaces it
     * with the manager's result for an expandable one. After onServiceConnected adopts the
     * service's matching list, this field and audioService.getPlaylist() are the same object, so
     * index and mode changes on it reach the playing list directly.
     */
    private Playlist playlist;
    /**
     * The cache sync run started by the latest cache connection. onStop cancels it with
     * interruption and clears the field. The next connection after a restart creates a fresh task,
     * because an AsyncTask instance can be executed only once.
     */
    private CacheSyncTask cacheTask;
    /**
     * The background fetch started by onPrepareDialog for dialog 3: a stream metadata, asset or
     * stream info task. showTrackInfo clears it when a result arrives, and so do the progress
     * dialog's cancel listener and onDestroy. The cancel listener does anything only while this is
     * non-null: it then cancels the task, clears pendingItem and removes dialog 3.
     */
    TrackInfoTask infoTask;
    /**
     * The track whose info dialog (id 3) is being prepared or fetched; null when none. It is saved
     * across recreation only when non-null.
     */
    AudioItem pendingItem;
    /**
     * The bound AudioCacheService, set by cacheConnection and read by the context menu, the sync
     * task and isCachedFileAvailable. onStop unbinds without clearing it, so until the next
     * connection the old reference is still in the field. Only onCreateContextMenu also checks
     * cacheBound before using it.
     */
    private AudioCacheService cacheService;
    /**
     * Posts from this handler run on the thread that created the activity, after the current
     * callback has returned. onPrepareDialog posts its fallback and error tasks through it, so
     * they run only after showDialog has finished showing the dialog being prepared.
     */
    private final Handler handler;
    /**
     * Track index waiting for a permission grant, paired with pendingRequestCode; -1 means nothing
     * is pending.
     */
    private int pendingTrackIndex;
    /**
     * Scroll offset of the description in dialog 2. onSaveInstanceState reads it from the scroll
     * view while the dialog is shown, and onCreate restores it from the bundle with 0 as the
     * default. onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for every new
     * result.
     */
    int trackInfoScrollY;
    /**
     * Background color from the toolbar swatch. onToolbarSwatchReady stores it and paints it
     * behind the music controls; a swatch of -1 leaves the previous value.
     */
    private int toolbarColor;
    /**
     * Read only by onCreateOptionsMenu: true keeps the share item as an always-visible action with
     * its own icon, false removes it from the menu.
     */
    private boolean shareMenuShown;
    private boolean retainingInstance;
    /**
     * Together with notificationAllowed, alarmAllowed and shareAllowed, this decides which set-as
     * and share entries onCreateContextMenu adds. It also decides whether onContextItemSelected
     * acts on groups 1 to 4 or lets them fall through to the final return true.
     */
    private boolean ringtoneAllowed;
    /**
     * True when the track arrays describe a list the manager can expand. It decides whether
     * onCreate asks the manager to load a saved file, whether onStop saves the list and whether
     * onRestart checks the manager's status. It survives recreation under PlaylistIsExpandable,
     * and onCreate recomputes it whenever the manager is idle.
     */
    private boolean playlistExpandable;
    private boolean notificationAllowed;
    /**
     * The one Toast reused by showToast. It is created empty on first use, and each message then
     * replaces its text.
     */
    private Toast toast;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) waiting for a permission grant; -1 means
     * nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * When true, the next refreshList with a bound service, or the next service connection, may
     * start track 0, and both paths clear it. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    String trackInfoYear;
    /**
     * Set while a bind is in flight, so that onStart does not bind a second time before
     * onServiceConnected sets serviceBound.
     */
    private boolean bindRequested;
    /**
     * Display rotation read once in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation;
    String trackInfoTitle;
    private boolean shareAllowed;
    /**
     * The last text passed to setTrackTitle. It is saved as StatusText and reapplied in onCreate.
     * The service receiver compares it with the no_track string before it blanks the title on stop
     * or on a now-playing change.
     */
    private String statusText;
    /**
     * Resource id of the app name from ResourceUtils, used when a share text would otherwise be
     * empty. It is -1 until the first onCreate fills it, and later onCreate calls on the same
     * instance keep it.
     */
    int defaultTitleIndex;
    /**
     * Starts as STREAM, and every onStart replaces it with the value from
     * PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType;
    private boolean alarmAllowed;
    /**
     * Set when audioConnection connects and cleared only in onDestroy, not in onStop. Between an
     * onStop and the next connection it still points at the service from the previous binding,
     * which updateSeekBar and the receivers may then read.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a bindService call that returned true until onStop or a disconnect. onStart binds
     * only while it is false, so a failed bind is retried on the next start.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content view of dialog 2, inflated by onCreateDialog. It is null until dialog 2 is first
     * created, which is why onPrepareDialog and onSaveInstanceState test it before use.
     */
    private View trackInfoView;
    private boolean serviceBound;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheObserver cacheObserver;
    /**
     * Tint for the active controls and for the shuffle and repeat icons in their on states.
     * applyToolbarTheme sets it from a swatch color or from the toolbar theme's primary color.
     */
    private int highlightColor;
    /**
     * Tint for the shuffle and repeat icons in their off states. applyToolbarTheme derives it from
     * highlightColor through the toolbar theme's inactive color, and leaves it equal to
     * highlightColor when the theme attribute is absent.
     */
    private int normalColor;
    /**
     * True when the refresh progress is wanted but the menu item did not exist yet.
     * updateRefreshItem sets it, onCreateOptionsMenu consumes it once the item is found, and
     * stopRefreshAnimation clears it. It survives recreation as StartProgressWhenActionReady, so a
     * refresh started before rotation shows again afterwards.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item. It is true whenever the list is expandable,
     * and it is restored from NeedRefreshAction after recreation.
     */
    private boolean refreshEnabled;
    /**
     * True while dialog 2 shows track info. It is set just before showDialog(2), cleared by the
     * dialog's OK button and cancel listener, and saved as ShowingTrackInfo. onPrepareDialog fills
     * the views only while it is true, and onCreate uses it to load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Play, pause, the seek bar, the time labels and the title are looked up lazily and cached in
     * these fields. onStop drops seekBar and trackTitleView, so both are looked up again after a
     * restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Visibility that the next blinker tick applies to the current time label; every tick flips
     * it.
     */
    private boolean blinkVisible;
    String trackInfoAlbum;
    String trackInfoArtist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the current options menu. It is null when refresh is disabled or the
     * menu has not been created yet, and updateRefreshItem and stopRefreshAnimation then only
     * change refreshAnimating.
     */
    private MenuItem refreshMenuItem;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // If the service already holds a non-empty list and it is the same list as ours, our
            // reference is switched to the service's object so that index and state match what is
            // playing. Otherwise the service gets our list, without auto-resume.
            Audio320297.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio320297.this.serviceBound = true;
            // The seek bar is refreshed from the service's list as it stands on connection, before
            // the lists are compared below. When the service has no list yet, the bar is disabled
            // here and stays so until a later updateSeekBar.
            Audio320297.this.updateSeekBar();
            // A service that is already paused starts the blinking time label at once, without
            // waiting for a STATE_CHANGED broadcast.
            if (Audio320297.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio320297.this.startBlinking();
            }
            if (Audio320297.this.playlist != null && Audio320297.this.audioService != null) {
                Playlist servicePlaylist = Audio320297.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio320297.this.playlist.matches(servicePlaylist)) {
                        Audio320297.this.playlist = servicePlaylist;
                        Audio320297.this.audioService.startIndex = 0;
                        Audio320297.this.audioService.setAutoPlay(false);
                        // The adapter exists only after refreshList has run. When present, it is
                        // pointed at the service's object so that the rows and the service read
                        // the same list.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio320297.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A non-empty service list that does not match stays untouched, and from then
                    // on this screen treats the service as playing another list. Only an absent or
                    // empty service list is replaced by this activity's list.
                    Audio320297.this.audioService.setPlaylist(Audio320297.this.playlist);
                    Audio320297.this.audioService.startIndex = 0;
                    Audio320297.this.audioService.setAutoPlay(false);
                }
                // A pending refresh starts the first track only once the service is available,
                // because playTrackAt needs audioService.
                if (Audio320297.this.refreshPending) {
                    Audio320297.this.playTrackAt(0);
                    Audio320297.this.refreshPending = false;
                }
            }
            // The mode icons are redrawn from the saved preferences on every connection, even when
            // there is no list.
            Audio320297.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio320297.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef is read, so AudioCacheService
            // has to return that binder type from onBind.
            Audio320297.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio320297.this.cacheBound = true;
            // The cache index is loaded from its own file as soon as the service connects.
            Audio320297.this.cacheService.queueFile("Audio320297_cache.dat");
            // A new CacheSyncTask is made for each connection, and its activity field is set
            // before execute, so that doInBackground can read this activity's playlist and both
            // services.
            Audio320297.this.cacheTask = new CacheSyncTask();
            Audio320297.this.cacheTask.activity = Audio320297.this;
            Audio320297.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio320297.this.cacheBound = false;
            // The observer belongs to the lost cache connection, so it is dropped with it.
            Audio320297.this.cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio320297.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space while it is off, so the layout does not shift.
                Audio320297.this.currentTimeView.setVisibility(Audio320297.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible starts false, so the first tick hides the label, the second shows
                // it, and so on until stopBlinking forces it visible.
                Audio320297.this.blinkVisible = !Audio320297.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends quietly once the service or the seek bar is gone, because the repost
            // below is reached only through both checks.
            if (Audio320297.this.audioService != null) {
                if (Audio320297.this.seekBar != null) {
                    int position = Audio320297.this.audioService.getPosition();
                    // A position of -1 shows as "0:00". The bar still receives the -1.
                    if (position != -1) {
                        Audio320297.this.seekBar.setProgress(position);
                        Audio320297.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio320297.this.seekBar.setProgress(position);
                        Audio320297.this.setCurrentTimeText("0:00");
                    }
                    if (Audio320297.this.audioService.isPlaying()) {
                        // Reposts itself every 1000 ms only while the service is playing, so
                        // pausing or stopping ends the loop. Once onStop nulls seekBar, the next
                        // tick stops it as well.
                        Audio320297.this.seekBar.postDelayed(Audio320297.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Every -1 below means "unset": no default title yet, no pending permission request, no track,
     * no rotation read.
     */
    public Audio320297() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.defaultTitleIndex = -1;
        // Both colors start at the same constant. applyToolbarTheme, called at the end of
        // onCreate, overwrites them before updateModeIcons tints any mode icon.
        this.highlightColor = -536870913;
        this.normalColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.displayRotation = -1;
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the listIndex, playerState
     * and currentTrack values that savePlaylistState writes to getPreferences.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog with back calls the cancel listener instead, so both listeners have to
     * clear any pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isNewBadHtml(String uri) {
        // True when the URI is non-null and differs from the last stored one; null URIs always
        // give false.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Dispatches clicks on the music controls by view id. A null view or an unknown id does
     * nothing, and play, pause and stop do nothing while no service reference is held.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands the service this activity's list, starting at its current
                    // index or 0 when there is no list. Position and player type are reset to 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this, this.audioService.getClass());
                    // Play, pause and stop are sent through startService as intents carrying the
                    // action strings the bound service reports, rather than as direct calls on the
                    // service.
                    intent.setAction(this.audioService.getPlayAction());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio320297.getEventName();
                    this.getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this, this.audioService.getClass());
                    intent.setAction(this.audioService.getPauseAction());
                    this.startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this, this.audioService.getClass());
                    intent.setAction(this.audioService.getStopAction());
                    this.startService(intent);
                }
                return;
            }
            if (id == R.id.prev) {
                // When the service is playing this list, it moves the track. Otherwise only the
                // local current index moves and the rows are redrawn, so nothing starts playing.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this, this.audioService.getClass());
                    intent.setAction(this.audioService.getPrevAction());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this, this.audioService.getClass());
                    intent.setAction(this.audioService.getNextAction());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, not from the list, so the toggle
                // always flips what the icon shows.
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                // Anything other than SEQUENTIAL toggles to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                    String message = this.getString(R.string.audio_shuffle_is_on);
                    this.setPlaylistMode(shuffleOn, message);
                    return;
                }
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                String message = this.getString(R.string.audio_shuffle_is_off);
                this.setPlaylistMode(shuffleOff, message);
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Example: a saved ONE_TRACK becomes ALL_TRACKS, the repeat icon keeps
                // highlightColor, and the repeating_all_songs toast is shown.
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Example: playing is true while the service plays
     * another list; the play button still shows, so the user can start this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service is playing this list. Playback of another
        // list shows the play button here.
        if (playing && this.isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                // GONE: exactly one of play and pause takes space at a time.
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getTypeLabel(int type) {
        int labelId;
        // The type values match setTrackAs: 1 ringtone, 2 notification sound, 4 alarm sound. Any
        // other value throws.
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 4: {
                labelId = R.string.alarm_sound;
                break;
            }
            case 2: {
                labelId = R.string.notification_sound;
                break;
            }
            case 1: {
                labelId = R.string.ringtone;
            }
        }
        return this.getString(labelId);
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio320297_activity_title);
    }

    /**
     * Inflates the options menu and trims it for this screen: share and refresh are removed when
     * disabled, and the rest goes to the three-argument superclass call.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is kept only when enabled, and then always shown as an action with its own icon.
        if (this.shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshEnabled) {
            // The refresh item is captured so that a refresh started before the menu existed
            // (refreshAnimating) can begin its progress now. It stays null while refresh is
            // disabled, so later calls do nothing to it.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Example: SEQUENTIAL resets the plain shuffle icon and tints it normalColor, while SHUFFLE
     * keeps the current drawable and tints it highlightColor. SRC_IN replaces the icon's own color
     * with the tint while keeping its shape.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.normalColor;
                    break;
                }
                case SHUFFLE: {
                    // SHUFFLE only recolors the icon and keeps the drawable it already has.
                    color = this.highlightColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.normalColor;
                    break;
                }
                case ONE_TRACK: {
                    // ONE_TRACK is the only mode with the repeat-one icon. Both active modes end
                    // up tinted with highlightColor by the filter set after the switch.
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.highlightColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This primary-color filter is replaced by the SRC_IN filter set after the
                    // switch, so the icon ends up in highlightColor, like ONE_TRACK.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.highlightColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it is read: the local list, the service's list, the icon
     * and the PLAYLIST_MODE preference. The options-menu items pass a null message, so only the
     * toolbar button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            // The local list is reshuffled right away when shuffle is turned on.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when it is not identical to the local
            // list, which was already shuffled above, so the same list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so a later read of the preference sees the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sends a repeat mode to the service, the local list, the icon and the REPEAT_MODE preference.
     * getSavedRepeatMode reads that preference, so the icon and the menu checks follow it even
     * when neither a list nor a service exists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // The service is told first, so a list it replaces later still follows the new mode.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * statusText is stored even when the layout has no title view, so the title is still saved and
     * restored with the bundle.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Finds and caches the time label on first use; does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Builds the "listening to" text from the item, for example title "Song", album "A", artist
     * "B" giving "Song (A, B)". The URI is appended after a space when the item shares it. Without
     * a title only the URI is used, and a null item gives an empty label inside the format string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Examples: artist and year only give "Song (B, 1999)"; year only gives "Song
                    // (1999)"; album and year give "Song (A, 1999)".
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isShareable()) {
                    // title is non-empty at this point, so the URI is always separated from it by
                    // one space.
                    label = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    label = title;
                }
            } else {
                // Example: no title and uri "x.mp3" give the label "x.mp3"; no title and no uri
                // leave the label empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored. Any other index goes
     * to playTrackAt, which moves the local index even when nothing can be played.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        Audio320297.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Wires the controls, restores dialog, title and refresh state from the bundle, and then
     * either builds the list at once from resources or leaves it to the manager's broadcasts. It
     * ends by reading the display rotation and tinting the controls from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio320297_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is filled with music_controls; if inflation yields no view, the stub is
            // hidden so that it takes no space.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from the layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later; the other controls only need this activity as click listener.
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
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view must exist in audio_main; there is no null check before it is used.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The recycler view's own size does not depend on its adapter contents, so adapter updates
        // need not remeasure it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Computed only once per instance.
        if (this.defaultTitleIndex == -1) {
            this.defaultTitleIndex = ResourceUtils.getAppNameResId(this);
        }
        // restoringTrackInfo is true only when a pending info item was saved, which means the
        // fetch was still running.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // lastBadHtml is restored here, before any onPrepareDialog(3) can run, because
            // isNewBadHtml compares the live stream URI against it.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            boolean hasPendingItem = this.pendingItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            // 0 when the key is absent, which puts a restored info dialog at the top of its
            // description.
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title is pushed to the view at once, so it shows before the service
            // sends any broadcast.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshEnabled = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            restoringTrackInfo = hasPendingItem;
        } else {
            restoringTrackInfo = false;
        }
        this.refreshPending = false;
        // When the manager is not busy with this list, an expandable list is loaded from its saved
        // file and a fixed list is built straight from the resource arrays. When the manager is
        // busy, its broadcasts deliver the list later.
        if (!Audio320297_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable looks at the track type and file arrays. Its result is kept in the
            // field, so that onStop and onRestart follow the same choice later.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320297_track_types, R.array.Audio320297_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                // While a track-info dialog is shown or is still being fetched, the playlist is
                // loaded with a max age of 0 instead of 24 h (86,400,000 ms).
                long maxAge = !(this.showingTrackInfo || restoringTrackInfo) ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist builds its template with the same id, source, modes and class
                // name, so both construction paths describe this list in the same way.
                playlistExpander.playlistId = "Audio320297/playlist_800052_703316_320297";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio320297_track_files, R.array.Audio320297_track_titles, R.array.Audio320297_track_descriptions, R.array.Audio320297_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved modes are applied while building, so a fresh list starts in the modes
                // the icons show.
                resourceExpander.shuffleMode = this.getSavedShuffleMode();
                resourceExpander.repeatMode = this.getSavedRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // refreshList attaches or updates the adapter and scrolls to the saved listIndex.
                this.refreshList();
            }
        } else {
            // After recreation, both flags come from the bundle instead.
            if (bundle == null) {
                this.refreshEnabled = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320297_track_types, R.array.Audio320297_track_files);
            }
            if (Audio320297_PlaylistManager.isExpanding(this)) {
                // An expansion still running for this list keeps the refresh progress on this new
                // instance until PLAYLIST_EXPANDED or an expansion error stops it.
                this.updateRefreshItem();
            }
        }
        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call when ads
        // are loaded later.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take both colors from the toolbar theme; onToolbarSwatchReady
        // may call it again later with a swatch color.
        this.applyToolbarTheme(-1);
    }

    /**
     * Paints the music controls with the swatch background and retints them with the swatch
     * foreground. A foreground of -1 falls back to the theme colors, as in onCreate.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color was found; the controls keep their current background.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(foregroundColor);
    }

    /**
     * Play, pause, prev, next, the title and both time labels get highlightColor. Shuffle and
     * repeat get normalColor, which updateShuffleIcon and updateRepeatIcon later replace according
     * to the mode.
     */
    private void applyToolbarTheme(int color) {
        TextView textView;
        // -1 takes the highlight color from the toolbar theme's primary color. normalColor then
        // comes from the theme's secondary color, with highlightColor as fallback.
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, highlightColor keeps its previous value.
            if (theme != 0) {
                this.highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.highlightColor = color;
        }
        this.normalColor = this.highlightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.highlightColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView) this.findViewById(R.id.track_title)) != null) {
            textView.setTextColor(this.highlightColor);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.highlightColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.highlightColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are saved on every pause, so refreshList can
        // restore them.
        this.savePlaylistState();
        // Set in onRetainCustomNonConfigurationInstance and cleared here, so it is true only
        // between those two calls.
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key is written only while a fetch is pending. On restore, getParcelable then returns
        // null, and onCreate treats that as no fetch in progress.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is saved only while it is shown; otherwise the last stored
        // value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // These three flags bring back the refresh menu state and tell onCreate whether the list
        // is expandable while the manager is still busy.
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshEnabled);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items this method does not handle, and the shuffle items, fall through to the
        // superclass. The result is true when either this method or the superclass handled the
        // item.
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text fallbacks, in order: the service's now-playing text (unless it is the
                // "no track" string) plus the URI if shared; then the label of the local current
                // item; then the app title.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // Example: with now-playing text "Song" and a shareable current item with uri
                    // "u", the text becomes the listening_to string for "Song", then a space, then
                    // "u".
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.defaultTitleIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items report "unhandled", so the superclass also sees them after the
                // mode is changed.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items act only when a playlist exists; otherwise they go to the
                // superclass.
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this, this.audioService.getClass());
                    intent.setAction(this.audioService.getStopAction());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored first, so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives with the new list.
                this.savePlaylistState();
                this.expandPlaylist();
                Audio320297.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // The go-to-current-track item only shows a toast on this screen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    /**
     * Marks the shuffle and repeat submenu entries from the saved preferences each time the menu
     * is prepared, so they agree with the icons even when no list exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    // OFF, and any mode not listed, keeps the default repeat_mode_off.
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blinker started by startBlinking, so it no longer toggles the time label of
        // this instance.
        this.blinker.stop();
        // cancel(true) may interrupt the fetch thread; the result callbacks then have no pending
        // item.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on every start, so a change to that preference takes effect
        // when this screen starts again.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent; onServiceConnected
            // does the rest once the bind completes.
            Intent intent = new Intent(this, AudioService.class);
            intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START");
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes the result of bindService, so a bind that fails leaves it false and
            // is retried on the next onStart.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so registrations never pile up.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // audioService is not cleared in onStop, so after a restart this uses the previous
        // reference until onServiceConnected replaces it. On a first start it is null, and the bar
        // is only disabled.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved only when no save or expand is running.
        if (this.playlistExpandable && !Audio320297_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            // cancel(true) ends the sync loop, which tests isCancelled before each item, and stops
            // onPostExecute from redrawing the rows.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            // Unbinding resets both flags, so the next onStart binds again.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are dropped so they are looked up again on return; a null seekBar also
        // stops the progress loop.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapsing the progress and clearing refreshAnimating keeps onCreateOptionsMenu from
        // restarting it when the screen comes back.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Picks up what the manager finished while the activity was stopped: an expanded list is
        // expanded again, and a saved one is reloaded with the 24 h max age.
        if (this.playlistExpandable) {
            // The ad manager is refreshed on every restart of a screen with an expandable list.
            AdManager.refresh();
            PlaylistStatus status = Audio320297_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager learns the file name and max age only from the intent; the result comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.action.LOAD", null, this, Audio320297_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320297_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.action.SAVE", null, this, Audio320297_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320297_playlist.json");
        // The playlist goes through the manager's static holder, not the intent, so it must be set
        // before the service starts.
        Audio320297_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 (no fully visible row) is stored as 0. This uses the activity-private
            // preferences, not the AudioActivity file.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: a list scrolled so that no row is fully visible stores 0, and refreshList
            // then scrolls back to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current track are stored only when a list exists; listIndex
                    // is always written.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = this.getAudioPrefs();
        if (sharedPreferences != null) {
            // valueOf throws on a stored name that is not a ShuffleMode constant, so renaming a
            // constant breaks saved preferences. The fallbacks below are used only when no
            // preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            // Fallback order: the local list's mode, then the service's mode, then SEQUENTIAL.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = this.getAudioPrefs();
        if (sharedPreferences != null) {
            // Same rule as for the shuffle mode: the stored value must be a RepeatMode constant
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            // Same fallback order as for shuffle, ending at OFF.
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

    private boolean isPlayingThisPlaylist() {
        // False while unbound or without a list, so all playback commands fall back to local
        // behaviour.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Points the adapter at the current list and restores the saved scroll row. When a first-track
     * start is pending and the service is bound, it decides whether to start track 0. It returns
     * at once while the recycler view is not set.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as click and context-menu listener;
        // later lists only replace its data.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320297));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // listIndex is the first fully visible row stored by savePlaylistState, or 0 when
            // nothing was ever stored.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.refreshPending && this.playlist != null && this.audioService != null) {
            boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
            // Starts the first track only when the service is stopped, or paused on a different
            // list. A paused session of this same list is left as it is.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                this.playTrackAt(0);
            }
            this.refreshPending = false;
        }
    }

    private void expandPlaylist() {
        // The application context keeps the intent independent of this activity instance.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320297_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio320297/playlist_800052_703316_320297";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getSavedShuffleMode();
        playlistExpander.repeatMode = this.getSavedRepeatMode();
        playlistExpander.className = this.getClass().getName();
        // The template list sets path, source, modes and owner class. The manager fills it from
        // the resource ids below and saves it after expanding.
        Audio320297_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320297_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320297_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320297_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320297_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320297_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The progress then runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // stops it.
        this.updateRefreshItem();
    }

    // Starts the refresh progress, or remembers to start it once the menu item exists
    private void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * With no menu item only the flag is cleared, so a later menu creation does not start the
     * progress.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    private void updateSeekBar() {
        // Looked up again on every call, because onStop clears the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is disabled unless this list is playing, so dragging cannot seek someone
            // else's playback.
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                // Returning here skips the listener and button updates below, so a disabled bar
                // keeps its previous listener and the buttons keep their state.
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                // The maximum is the service's duration, the same scale as the positions given to
                // setProgress here and to seekTo by the listener.
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // An unknown duration (-1) shows as "0:00".
                String totalText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                this.setTotalTimeText(totalText);
                if (this.audioService.isPlaying()) {
                    // Starts the one-second progress loop; progressUpdater keeps reposting itself
                    // while the service plays.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on every call, so repeated updates never stack listeners.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser skips the setProgress calls made by this class. When another list
                    // is playing, only the label follows the thumb.
                    if (fromUser && Audio320297.this.audioService != null) {
                        if (Audio320297.this.isPlayingThisPlaylist()) {
                            Audio320297.this.audioService.seekTo(progress);
                        }
                        Audio320297.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The buttons follow the service's playing flag, and updatePlayPauseButtons checks
            // again that this list is the one playing.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The local index moves first, so even when nothing starts, the chosen row becomes this list's
     * current item.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this must not be called before onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Plays only when the adapter has an item at the index and the service is connected;
        // otherwise only the local index changes.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // startIndex 0 and autoplay off are set as on the other play paths; the track itself
            // is named by the TRACK_INDEX extra.
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar refetch it and reload
            // the title from the service, because updateSeekBar only sets the title while
            // trackTitleView is null.
            this.trackTitleView = null;
            // When unbound, the play intent is also used to bind; onServiceConnected then updates
            // the seek bar.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Blinking stops only when the time view has been looked up, and the label is always left
        // visible.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The time label is reset even when the layout has no seek bar.
        this.setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getSavedShuffleMode());
        this.updateRepeatIcon(this.getSavedRepeatMode());
    }

    private boolean isCachedFileAvailable(String uri) {
        // Requires the cache service and a non-empty URI; the file is the one the service maps the
        // URI to.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the track it is playing current
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the one shown here, it is touched only
                // if it is the same list as newPlaylist. In that case the service's current item
                // is looked up in the new list, first by item and then by URI, so that playback
                // keeps its place.
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list is at index 3 holding item X, but the service
                    // reports item Y as current. Y is then searched in newPlaylist, first as an
                    // item and then by its URI. If it is found at 5, the new list's index becomes
                    // 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, whether or not the index
                // was carried across.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // When the service had no list, newPlaylist is handed over with no index or state
            // changes.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context entries carry the action in the group id and the track index in the item id, as
        // added by onCreateContextMenu; groups not handled here go to the superclass.
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so the item is passed on without being handled
        // here.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 is the track-info entry; the item id is the track index. Info is fetched while
        // progress dialog 3 is open.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    // showDialog(3) leads to onPrepareDialog(3), which starts the fetch for
                    // pendingItem.
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        groups:
        switch (groupId) {
            // Groups 1 to 3 are ringtone, notification and alarm. The system write-settings
            // permission is needed first; the storage permission is then requested in
            // requestWriteAndSet.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.hasWriteSettingsPermission()) {
                        this.requestWriteAndSet(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsAndSet(1, itemId);
                    return true;
                }
                // A disallowed entry still counts as handled, because this break reaches the final
                // return true.
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.hasWriteSettingsPermission()) {
                        this.requestWriteAndSet(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsAndSet(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.hasWriteSettingsPermission()) {
                        this.requestWriteAndSet(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsAndSet(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The text is built the same way as the toolbar share's fallback:
                            // title with album, artist and year, plus the URI when the item is
                            // shareable.
                            String label = this.buildTrackLabel(audioItem);
                            String text = label.length() == 0 ? this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.defaultTitleIndex)) : label;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                switch (groupId) {
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true);
                                    break;
                                }
                                // Without a bound cache service, the download goes to the service
                                // through an intent. AUTOPLAY matches the third argument of the
                                // direct call.
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                this.startService(intent);
                                break;
                            }
                        }
                        break groups;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, false);
                                    return true;
                                }
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; unlike download and delete, it
                        // has no intent fallback.
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // 14 and 15 both start the track at the item's index.
                    case 14:
                    case 15: {
                        this.playTrackAt(itemId);
                        break;
                    }
                    case 16: {
                        // Pause and stop act only on the track the service is playing from this
                        // list.
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        break groups;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        break groups;
                    }
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            // Rewind seeks the playing track to 0 and clears the cache's stored
                            // position for the item. For any other item only the stored position
                            // is cleared.
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            // Rows are redrawn only when something changed; without an adapter the
                            // outer break still ends in return true.
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    }
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                // Only the paths that break out of the inner switch with a plain break (cases 11,
                // 14, 15) reach these analytics calls. The "break groups" paths return true
                // without them.
                Audio320297.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        // Any index the list does not accept gives no menu at all.
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Group ids here must match onContextItemSelected; the item id carries the track
            // index.
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            // A null item still gets a menu, with a generic header and no info or download
            // entries.
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony.
        if (this.ringtoneAllowed && this.hasTelephony()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && this.cacheBound && this.cacheService != null) {
            CacheItem cacheItem = this.cacheService.getItem(audioItem.uri);
            // Exactly one cache entry is added: cancel while downloading, delete once saved,
            // download otherwise.
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.saved) {
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a new message replaces the one on screen instead of
            // queueing behind it.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Second step of setting a track as a sound, once write-settings is granted. With storage
     * permission it calls setTrackAs at once. Otherwise the pending code and index wait for
     * onRequestPermissionsResult or for the rationale dialog.
     */
    private void requestWriteAndSet(int requestCode, int trackIndex) {
        // Stored before any prompt, so the permission result and the dialog callbacks can resume
        // or clear the request.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without the permission it asks first, with an explanation dialog when
        // the platform wants a rationale.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                Audio320297.this.pendingRequestCode = -1;
                                Audio320297.this.pendingTrackIndex = -1;
                                return;
                            }
                            // The positive button requests the permission under the pending code.
                            // The negative button, and any other button, clear the request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio320297.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio320297.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                        Audio320297.this.pendingRequestCode = -1;
                        Audio320297.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio320297.this.pendingRequestCode = -1;
                        Audio320297.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is passed on to onRequestPermissionsResult, which maps 1, 2 and 3
            // to the same types as the switch below.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to types: 1 ringtone, 2 notification, 3 alarm sound (type 4).
        switch (requestCode) {
            default: {
                break;
            }
            case 3: {
                int alarmType = 4;
                this.setTrackAs(trackIndex, alarmType);
                break;
            }
            case 2: {
                int notificationType = 2;
                this.setTrackAs(trackIndex, notificationType);
                break;
            }
            case 1: {
                int ringtoneType = 1;
                this.setTrackAs(trackIndex, ringtoneType);
                break;
            }
        }
        // Cleared after a direct set. When a prompt was shown instead, the earlier returns keep
        // both fields for the result callback.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only dialogs 2 and 3 are built here; other ids go to the superclass.
        switch (id) {
            case 2: {
                // Dialog 2 shows track info. Its view is kept so that onPrepareDialog and
                // onSaveInstanceState can read and fill it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo. onSaveInstanceState then stops saving
                // the scroll offset, and a recreated screen goes back to loading with the 24 h
                // age.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio320297.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio320297.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                // Indeterminate, because no progress value is ever set on it.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog drops the fetch and removes the dialog,
                        // so the next request builds a new one.
                        if (Audio320297.this.infoTask != null) {
                            Audio320297.this.infoTask.cancel(true);
                            Audio320297.this.infoTask = null;
                            Audio320297.this.pendingItem = null;
                            Audio320297.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (heading, line, text) is shown only when its field is non-empty;
            // otherwise all three are GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // Example: a null or empty trackInfoTitle shows the track_has_no_title string
                    // instead.
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                // The artist, album, year, shoutcast and description sections below follow the
                // same pattern; only the description section also restores the scroll offset.
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Scroll restoration sits inside the description branch, so without a
                        // description the saved offset is not reapplied.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll happens after the text is laid out;
                            // otherwise the restored offset would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio320297.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // onPrepareDialog runs on every showDialog(3), so each show starts a new fetch for
            // pendingItem.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream's metadata is fetched only when its URI differs from
                    // lastBadHtml. For the URI stored there, the dialog is shown straight away
                    // with empty metadata.
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        TrackInfoListener streamListener = new Audio320297MetadataListener(this, audioItem);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamListener);
                        // infoTask holds the running task, so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        this.infoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // fillTrackInfo tells this case apart by comparing the reference with
                    // TrackMetadata.empty(), so the dialog shows the item's title with no stream
                    // section.
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoListener trackInfoCallback = new Audio320297TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    this.infoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set, for
                        // example folder "a" and uri "b.mp3" giving "a/b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException when the asset is absent or stored
                        // compressed; the catch then clears the fetch state and posts a fallback
                        // task.
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException exception) {
                        exception.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            // Posting the task, instead of running it here, makes it run after
                            // onPrepareDialog has returned.
                            this.handler.post(new Audio320297ShowTrackInfoTask(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched from their URI.
                StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                this.infoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                // The dialog was prepared without an item, for example after recreation without a
                // saved one.
                this.handler.post(new Audio320297TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Writes the trackInfo fields for a stream result. Example: item title "Station" and song
     * title "Live" give "Station", two line separators, then "Live"; an empty song title leaves
     * just "Station".
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With metadata, the title gets the stream's song title after a blank line, and the
            // status, listener, peak, max and bitrate lines fill the stream section. Artist, album
            // and year are always cleared for this path.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            // An online value of 0 gives the offline status line, any other value the online one.
            // The listener counts, peak, maximum and bitrate follow on separate lines.
            shoutcastInfo = this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                    + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                    + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // Cleared at once on the calling thread, so a cancel arriving after this finds no task and
        // leaves the dialogs to the posted runnable.
        this.infoTask = null;
        this.pendingItem = null;
        // The dialog changes run on the handler's thread, which is the thread that built the
        // activity, not the one that delivered the result.
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio320297.this.removeDialog(3);
                    Audio320297.this.fillTrackInfo(audioItem, trackMetadata);
                    // Each new result starts at the top of the description.
                    Audio320297.this.trackInfoScrollY = 0;
                    Audio320297.this.showingTrackInfo = true;
                    Audio320297.this.showDialog(2);
                    Audio320297.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        // Finishes a storage permission request started in requestWriteAndSet. Request codes 1, 2
        // and 3 become types 1, 2 and 4 for setTrackAs, the same mapping requestWriteAndSet uses
        // when permission is already held.
        switch (requestCode) {
            case 1: {
                // A denial or an empty result only clears
                // the pending request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex is not saved in the bundle, so it holds -1 when this
                    // result arrives after recreation.
                    trackIndex = this.pendingTrackIndex;
                    int ringtoneType = 1;
                    this.setTrackAs(trackIndex, ringtoneType);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    int notificationType = 2;
                    this.setTrackAs(trackIndex, notificationType);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    int alarmType = 4;
                    this.setTrackAs(trackIndex, alarmType);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Every result clears the pending request, including codes passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean hasWriteSettingsPermission() {
        // Write-settings permission exists only from API 23; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as telephony when the manager is unavailable or the phone type is anything but
        // PHONE_TYPE_NONE.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * First step of setting a track as a sound when write-settings is not granted. It stores the
     * pending code and index and asks whether to open the system settings page; the flow resumes
     * in onActivityResult.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio320297.this.pendingRequestCode = -1;
                        Audio320297.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        // Request code 50 brings the result back to onActivityResult, which
                        // resumes the pending set-as request.
                        Audio320297.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio320297.this.pendingRequestCode = -1;
                        Audio320297.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio320297.this.pendingRequestCode = -1;
                Audio320297.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The permission itself is checked again to decide whether to continue.
        if (requestCode == 50) {
            if (this.hasWriteSettingsPermission()) {
                // Resumes only when both pending values survived; otherwise nothing is set.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestWriteAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Hands one track to SetRingtoneService as ringtone (1), notification (2) or alarm (4). Each
     * failed precondition shows its own long toast and stops there.
     */
    private void setTrackAs(int trackIndex, int type) {
        // Setting a sound needs mounted external storage. Live streams cannot be set, and a
        // ringtone cannot be set without telephony.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Example: an alarm request (type 4) for a live stream shows
                        // unable_to_set_live_stream with the alarm_sound label.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the type go to SetRingtoneService, which
                    // reports back through RINGTONE_SET or ERROR broadcasts.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the shown one and is
     * synced with the service, a failed load falls back to expanding from resources, and an
     * expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService;
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService has to be decided before this.playlist is replaced below,
                // because it compares the service's playlist with the list shown until now. It is
                // true when the service has no playlist or is already on the old list.
                if (Audio320297.this.audioService == null || Audio320297.this.audioService.getPlaylist() != null && !Audio320297.this.audioService.getPlaylist().matches(Audio320297.this.playlist)) {
                    attachToService = false;
                } else {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = Audio320297.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio320297.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio320297_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio320297.this.playlist = loadedPlaylist;
                    // The saved modes override whatever the file stored, so the preferences win
                    // over the loaded list.
                    Audio320297.this.playlist.repeatMode = repeatMode;
                    Audio320297.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's place when its list matches the new
                    // one. The attach step below also hands the list to a service that was on the
                    // old list or had none.
                    Audio320297.this.syncServicePlaylist(Audio320297.this.playlist);
                    Audio320297.this.refreshList();
                    Audio320297.this.updateModeIcons();
                    // Only a loaded list is saved again, so the stored file matches the modes just
                    // applied.
                    Audio320297.this.savePlaylist();
                    if (attachToService) {
                        Audio320297.this.audioService.setPlaylist(Audio320297.this.playlist);
                        Audio320297.this.audioService.startIndex = 0;
                    }
                    // After the seek bar update, a paused service that plays this list restarts
                    // the blinking label.
                    Audio320297.this.updateSeekBar();
                    if (Audio320297.this.audioService != null && Audio320297.this.isPlayingThisPlaylist()
                            && Audio320297.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio320297.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is built again from the resource
                // arrays.
                Audio320297.this.expandPlaylist();
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same attach rule as for PLAYLIST_LOADED; unlike a loaded list, an expanded one
                // is not saved again here.
                if (Audio320297.this.audioService == null || Audio320297.this.audioService.getPlaylist() != null && !Audio320297.this.audioService.getPlaylist().matches(Audio320297.this.playlist)) {
                    attachToService = false;
                } else {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = Audio320297.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio320297.this.getSavedShuffleMode();
                Playlist expandedPlaylist = Audio320297_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio320297.this.playlist = expandedPlaylist;
                    Audio320297.this.playlist.repeatMode = repeatMode;
                    Audio320297.this.playlist.shuffleMode = shuffleMode;
                    Audio320297.this.syncServicePlaylist(Audio320297.this.playlist);
                    Audio320297.this.refreshList();
                    Audio320297.this.updateModeIcons();
                    if (attachToService) {
                        Audio320297.this.audioService.setPlaylist(Audio320297.this.playlist);
                        Audio320297.this.audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                Audio320297.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED is ignored; only ERROR reaches the status switch.
            if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio320297.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must be a PlaylistStatus constant name, or valueOf throws.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only an expansion error needs the refresh animation stopped; load and
                        // save errors change nothing here.
                        case ERROR_EXPANDING: {
                            Audio320297.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * The owning activity, whose playlist and services are read once from the background thread.
         */
        Audio320297 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            AudioCacheService cache = this.activity.cacheService;
            AudioService player = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                boolean connected = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean playingThisList = playlist.matches(player.getPlaylist());
                    // When another list is playing, items are compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = playingThisList ? player.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // The cached flag is cleared only when the device is connected and
                                // the cached file is gone; otherwise it is kept.
                                if (cacheItem.saved && connected && !this.activity.isCachedFileAvailable(uri)) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when downloads are allowed, and
                                // never for live streams or items that cannot be cached.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        // continue skips the setStatus below, so the state of the
                                        // current item is left alone while the service is stopped.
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
                    // Without the audio service, only the cached flags are checked.
                    int size = playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cache.containsItem(uri) && cache.getItem(uri).saved && connected && !this.activity.isCachedFileAvailable(uri)) {
                                cache.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The flag is true when any state changed; onPostExecute redraws only then.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when a state changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the title, the buttons, the seek bar and the blinking label in step with the
            // service's broadcasts.
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist, so another list's playback never changes these controls.
            if (!Audio320297.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio320297.this.audioService != null) {
                            Audio320297.this.setTrackTitle(Audio320297.this.audioService.getNowPlayingText());
                        }
                        // Pause already shows while the track is preparing, so the buttons change
                        // before playback starts.
                        Audio320297.this.updatePlayPauseButtons(true);
                        Audio320297.this.stopBlinking();
                        if (Audio320297.this.seekBar != null) {
                            Audio320297.this.seekBar.setProgress(0);
                        }
                        Audio320297.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // resetProgress looks the bar up when needed and zeroes both the bar and
                        // the time label.
                        Audio320297.this.resetProgress();
                        Audio320297.this.updatePlayPauseButtons(false);
                        Audio320297.this.stopBlinking();
                        // Stopping clears the title unless it already shows the "no track" text.
                        if (Audio320297.this.statusText != null && !Audio320297.this.statusText.equals(Audio320297.this.getString(R.string.no_track))) {
                            Audio320297.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing rereads the maximum, position and duration and restarts the
                        // progress loop through updateSeekBar.
                        Audio320297.this.updateSeekBar();
                        Audio320297.this.updatePlayPauseButtons(true);
                        Audio320297.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio320297.this.updatePlayPauseButtons(false);
                        Audio320297.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows, including states that fall to the default
                // branch.
                RecyclerView.Adapter adapter = Audio320297.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio320297.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    Audio320297.this.seekBar.setProgress(position);
                    Audio320297.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows "no track". While the service is stopped, any
                // other text is blanked unless the title already shows "no track".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio320297.this.audioService != null && Audio320297.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio320297.this.statusText != null
                            && !Audio320297.this.statusText.equals(Audio320297.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio320297.this.getString(R.string.no_track);
                }
                Audio320297.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // Only ERROR carries a message; TRACK_CHANGED does nothing here.
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio320297.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
