/*
 * Drives a playlist screen that builds or loads the Audio320349 track list, shows it in a
 * RecyclerView, and controls playback by sending intents to a bound AudioService; the service's
 * broadcasts then update the title, seek bar and play/pause buttons. Loading, expanding and saving
 * the list go through Audio320349_PlaylistManager, whose broadcasts make PlaylistManagerReceiver
 * swap in the new list and hand it to the service. Track info is a two-dialog flow: preparing the
 * progress dialog starts a background lookup, and its listener later fills the track-info fields
 * and opens the info dialog. Shuffle and repeat modes live in shared preferences and are reapplied
 * to every new list, while CacheSyncTask reconciles download states with the cache and the player.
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

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen for the Audio320349 track set. Playback goes through AudioService using intents,
 * downloads through AudioCacheService, and ringtone, notification and alarm sounds through
 * SetRingtoneService. Broadcast receivers are held only between onStart and onStop.
 */
public class Audio320349 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog. Showing track info runs in two stages: a progress dialog while
     * metadata is fetched, then the info dialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * showTrackInfo removes this progress dialog before showing the info dialog, and its cancel
     * listener removes it too, so each showDialog(3) builds and prepares a fresh one.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request codes used for the storage permission request
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes also serve as the runtime permission request codes in setSoundWithPermission, so
     * onRequestPermissionsResult can map an answer back to a sound type. They are kept apart from
     * 50, the request code of the write-settings screen.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // Sound types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * TYPE_ values differ from REQUEST_ values (alarm is 4 here but 3 there), so a request code is
     * always turned into a type through a switch and never passed straight to setSound.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last vibrant swatch colour from onToolbarSwatchReady; it is used only as the controls'
     * background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state, and it is compared with
     * the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder. onServiceDisconnected leaves it as it is and only
     * onDestroy nulls it, so most handlers null-check it because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and nulls it. ringtoneReceiver and playlistReceiver follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheBound;
    /**
     * Set from the binder when the cache service connects. Handlers fall back to intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is started on each cache connection; onStop cancels it before the services are
     * unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. It stays null until dialog 2
     * has been created once, and onPrepareDialog does nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved in onSaveInstanceState,
     * reapplied in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. The lookup listeners and setTrackInfo write
     * them, onPrepareDialog reads them, and they survive recreation through the saved state; a
     * null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is non-null while a lookup is pending and is saved in
     * the instance state, so a recreated activity starts the lookup again; the result and
     * cancelling the dialog clear it.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it. Depending on the item it is a stream metadata, asset info or stream info task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's uri in isNewHtml, where a match skips the metadata request. It is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onStop saves the list and onRestart reloads it, and through
     * needRefreshAction whether the refresh item appears.
     */
    private boolean playlistExpandable;
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the menu has a refresh item; startRefreshIndicator and stopRefreshIndicator
     * expand or collapse its action view to show or hide the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner that was asked for before the menu existed. It is saved in the instance
     * state so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is true exactly when the list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible, and saved in the instance state. onPrepareDialog
     * fills the dialog only when it is set, so it must be set before showDialog(2).
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen, null until it is built or loaded. It may be the very object the
     * service holds (adopted in onServiceConnected) or a separate list that only matches it.
     */
    private Playlist playlist;
    private CacheSyncTask loadTask;
    /**
     * Looked up afresh in bindSeekBar and nulled in onStop; progressUpdater and the
     * POSITION_CHANGED handler do nothing while it is null.
     */
    private SeekBar progressBar;
    /**
     * Found lazily in setCurrentTime. The blinker toggles this same cached view, so blinking has
     * no effect until some time text has been set.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Null also serves as a signal: bindSeekBar refreshes the title from the service only when
     * this is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from ResourceUtils.getLabelResId.
     */
    int themeColor = -1;
    /**
     * -1 means no sound request is pending. Both pending fields are set together and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    /**
     * This holds the playlist position of the track waiting for permission, not one of the TYPE_
     * constants.
     */
    private int pendingTrackType = -1;
    /**
     * Read from PodcastPreferences in onStart. The intents built in this class send a fixed player
     * type of 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value until applyThemeColors runs at the end of onCreate. primaryColor keeps it if
     * neither a swatch colour nor a toolbar theme supplies one.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True from onServiceConnected until a disconnect or onStop. playTrack binds again whenever it
     * is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected. A false flag hides
     * the menu entry and makes its handler fall through to the final return of true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Visibility that the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there. It moves dialog
     * changes out of onPrepareDialog and out of lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 if no default display was available in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection to AudioService. onStart's bind and playTrack's bind both use it, and onStop
     * unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef; the service instance is read from
            // there.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The seek bar is bound before the lists are synced below, so at this point
            // isPlayingPlaylist compares against whatever list the service already held.
            bindSeekBar();
            // A paused service makes the elapsed time blink right away, so the state shows after
            // rebinding.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // If the service is already playing an equivalent list, its instance is
                    // adopted, so the service and the list view share one current index and state.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // Every place that hands a list to the service, or acts on its current
                        // track, writes startIndex 0 and setAutoPlay(false) together; keep the
                        // pair with any new hand-over.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance, so its rows show the
                        // service's current index and playback state.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // If the service has no list or an empty one, it receives ours. This is what
                    // lets the play button work right after binding.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An automatic start waits for the binding, because playTrack needs audioService.
                if (autoStartPending) {
                    playTrack(0);
                    // The flag is cleared after the start, so a later reconnection does not start
                    // playback again.
                    autoStartPending = false;
                }
            }
            // The indicators are set only once bound, because the saved-mode lookup can fall back
            // to the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its reference here; only onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // Also set in onStart from bindService's return value; setting it here covers a
            // connection made through a later rebind.
            cacheBound = true;
            // The cache index file name is specific to this screen.
            cacheService.queueFile("Audio320349_cache.dat");
            // AsyncTask instances run only once, so a new task is made for every connection.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320349.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A load that was running belongs to the lost cache service, so it is dropped.
            loadTask = null;
        }
    };
    /**
     * While paused, the elapsed-time view toggles between visible and invisible on each Blinker
     * tick.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Without the time view nothing toggles and blinkOn keeps its value.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reschedules itself every second only while the service is playing. Pause or stop ends the
     * loop, and bindSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Any missing piece ends the loop, because nothing posts the next tick.
            if (audioService == null) {
            } else if (progressBar == null) {
            } else {
                int position = audioService.getPosition();
                String timeText = "0:00";
                // -1 means the position is unknown; the time text then stays "0:00".
                if (position != -1) {
                    progressBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    // -1 is passed on to the bar as it is; ProgressBar clamps progress to its
                    // range, so it shows as 0.
                    progressBar.setProgress(position);
                }

                setCurrentTime(timeText);
                if (audioService.isPlaying()) {
                    // The next tick is posted through the seek bar. After onStop nulls
                    // progressBar, the following tick finds it null and the loop ends.
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is the key passed to the parent check.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.fenmeTia.qrbdgfhxhzfdg.R.array.activity_000_classes);
    }

    private SharedPreferences getAppPreferences() {
        // Named preferences shared by this screen; they hold the shuffle and repeat modes.
        // Per-activity scroll and track state go to getPreferences instead.
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.Audio320349_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.play:
                    // Play hands our list to the service and resets its error count before
                    // starting. The service therefore always plays what is on screen, from the
                    // selected index or 0 with no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        // The command targets the service's own class with its play action, so it
                        // reaches the service through onStartCommand even though the service is
                        // also bound.
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.pause:
                    if (audioService != null) {
                        // Pause and stop need the bound service only for the action name and
                        // class; the command itself is sent with startService.
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.prev:
                    // While the service plays this list, prev and next go to the service.
                    // Otherwise only the selection in our list moves and the rows are redrawn.
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // previous() moves only the list's current index and nothing plays; the
                        // redraw shows the new selection.
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.fenmeTia.qrbdgfhxhzfdg.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.next:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.fenmeTia.qrbdgfhxhzfdg.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_shuffle:
                    // The button cycles between sequential and shuffle, starting from the saved
                    // mode, not from the playlist field.
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_repeat:
                    // The saved mode is the starting point, so each tap advances from the value
                    // last stored, even after recreation.
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.repeat_is_off));
                            break;
                        // Any other mode is left unchanged.
                        default:
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position (see onCreateContextMenu). -1 marks items
        // not built here.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens track info for the row; the dialog does the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored first, because preparing dialog 3 reads gettingTrackItem
                    // to choose and start the lookup.
                    gettingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent;
        switch (groupId) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound. They ask for the
            // write-settings permission first when it is missing.
            case 1:
                if (ringtoneAllowed) {
                    if (myCanWriteSettings()) {
                        // Both paths store the row position in pendingTrackType before anything
                        // asynchronous happens, so the position is known when the answer comes
                        // back.
                        setSoundWithPermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (myCanWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (myCanWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                    return true;
                }
                break;
            case 4:
                // Group 4 shares the row's description as plain text.
                if (shareAllowed) {
                    String extraText;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // buildNowPlayingText adds the item's uri when it is shareable, so the
                            // shared text can carry a link to the track.
                            extraText = buildNowPlayingText(audioItem);
                            if (extraText.length() == 0) {
                                extraText = getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", extraText);
                        } else {
                            Toast.makeText(this, com.fenmeTia.qrbdgfhxhzfdg.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.fenmeTia.qrbdgfhxhzfdg.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads and then plays; group 12 only downloads. Live streams and
            // non-cacheable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null
                            && cacheItem.isCacheable()
                            && !cacheItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The third argument matches the AUTOPLAY extra sent on the intent
                            // path below: true here, and false for group 12.
                            cacheService.download(cacheItem.uri, false, true);
                        } else {
                            // With no bound cache service, the same request goes by intent, so the
                            // service is started and handles it by itself.
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", cacheItem.uri);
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
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null
                            && cacheItem.isCacheable()
                            && !cacheItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(cacheItem.uri, false, false);
                        } else {
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // A download can be cancelled only through a bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                // playTrack sets the current index and sends the play intent, the same as tapping
                // the row through onItemClick.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the track the service is currently on in
            // this list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // The same pair of resets is made before every command sent to the service for
                    // its current track.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restarting the current track seeks to 0. For any other row with a cache service,
            // only the stored resume position is reset. Either way the rows are redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The stored position is reset as well, so the row shows the track
                            // starting again from 0.
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row, through the bound service or by intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups above 4 go to the superclass. Groups 1 to 4 whose feature is
                // disabled are still consumed.
                if (groupId > 4) {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        // Every handled group reports the item as consumed, even when nothing was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below expects the layout from setContentView() to be in place once
        // super.onCreate returns.
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.fenmeTia.qrbdgfhxhzfdg.R.string.Audio320349_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.fenmeTia.qrbdgfhxhzfdg.R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout, so findViewById(music_controls)
            // later finds the inflated root.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already held; updatePlayPauseButtons fills the
        // same fields lazily.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.play);
        }
        if (playButton != null) {
            // This activity handles every control click in onClick, keyed by view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton tempButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.prev);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.next);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_shuffle);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_repeat);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.recycler);
        // playlistView is required from here on; playTrack and several handlers use it without a
        // null check.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // themeColor is used only as the argument to ResourceUtils.getAppName when share text
        // falls back to the app name.
        if (themeColor == -1) {
            themeColor = ResourceUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            // restoringTrackInfo starts from the saved dialog flag, and gettingTrackItem can raise
            // it below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation also counts as restoring track info. It changes
            // the load age below.
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The key is written only while the dialog is open, so the default of 0 applies
            // otherwise.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service has bound.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // No automatic start is requested from this screen; updateAdapter and onServiceConnected
        // only act when this flag is true.
        autoStartPending = false;

        // While the playlist manager is already loading, no new load is started. The
        // PLAYLIST_LOADED broadcast delivers the list instead.
        if (!Audio320349_PlaylistManager.isLoading(this)) {
            // isExpandable looks at the track type and file arrays. Its answer chooses between the
            // path that loads through the manager and the list built in place below.
            playlistExpandable = Playlist.isExpandable(this, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_types, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_files);
            if (playlistExpandable) {
                // This is set before the load so the menu keeps the refresh item.
                // DateUtils.DAY_IN_MILLIS, passed below, is 86,400,000 ms.
                needRefreshAction = true;
                // The maximum age passed is zero while a track-info dialog is being restored, and
                // one day otherwise.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot expand is built in place from the resource arrays and shown
                // at once, using the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id and settings as in expandPlaylist, so both paths build comparable
                // lists.
                expander.playlistId = "Audio320349/playlist_800052_703316_320349";
                // fromResources returns the expander to continue with, so its result replaces the
                // local variable.
                expander = expander.fromResources(this, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_files, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_titles, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_descriptions, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // The list is shown at once. The service receives it later in onServiceConnected,
                // when the service has no list or only an equivalent one.
                updateAdapter();
            }
        } else {
            // After recreation, the flags restored from the bundle are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_types, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_files);
                // On a fresh start while loading, the refresh item follows whether the list can
                // expand.
                needRefreshAction = playlistExpandable;
            }
            if (Audio320349_PlaylistManager.isExpanding(this)) {
                // Without a menu yet the spinner is deferred; see startRefreshIndicator.
                startRefreshIndicator();
            }
        }
        // Volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }
        // -1 derives the colours from the toolbar theme. onToolbarSwatchReady may call this again
        // later with a palette colour.
        applyThemeColors(-1);
    }

    /**
     * -1 asks for the colour to be derived from the toolbar theme. The accent is a dimmed version
     * of the primary colour against the toolbar background, used for shuffle and repeat when off.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, com.fenmeTia.qrbdgfhxhzfdg.R.attr.toolbar_theme);
            // If the theme attribute is missing, primaryColor keeps its previous value.
            if (theme != 0) {
                // The primary colour of the themed context becomes both the local swatch value and
                // primaryColor.
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        // The accent falls back to primaryColor when no toolbar theme is found.
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, com.fenmeTia.qrbdgfhxhzfdg.R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Play, pause, prev, next, the title and the time texts take the primary colour; only the
        // shuffle and repeat indicators take the accent.
        ImageView control = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.play);
        if (control != null) {
            control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.pause);
        if (control != null) {
            control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        control = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.prev);
        if (control != null) {
            control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.next);
        if (control != null) {
            control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_shuffle);
        if (control != null) {
            // updateModeIndicators later tints these two indicators again according to the saved
            // modes.
            control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.fenmeTia.qrbdgfhxhzfdg.R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and the current track are stored each time the screen goes to the
        // background.
        savePlaybackState();
        // The flag set in onRetainCustomNonConfigurationInstance lasts only until the next pause.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.fenmeTia.qrbdgfhxhzfdg.R.menu.audio_list_options_menu, menu);
        // The share action is shown in the toolbar only when shareMenuVisible is set, and
        // otherwise removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without this removal the inflated menu would still contain the share item.
            menu.removeItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.share);
        }
        // The refresh action exists only for expandable lists. refreshMenuItem is kept so the
        // spinner can be driven from it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.refresh);
            // This picks up a refresh that began before the menu existed (see
            // startRefreshIndicator).
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items follow the saved modes, not the current playlist.
        MenuItem shuffleItem = menu.findItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode_off
                        : com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF, and any mode not listed, leave repeat_mode_off checked.
                int checkedId = com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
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
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Tapping a row always plays it; it does not only select it.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group ids used here must match the cases in onContextItemSelected. Each item's id is
        // the position.
        if (playlist != null && playlist.isValidIndex(position)) {
            // getItem can still return null for a valid index. The menu then gets the generic
            // title and no track-info entry.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony; setSound checks this again.
            if (ringtoneAllowed && hasTelephony()) {
                // The item id is the position, so onContextItemSelected knows which row the choice
                // refers to.
                menu.add(1, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_share);
            }
            // Download entries need a cacheable, non-live item and a bound cache service. Exactly
            // one of cancel, delete or download is offered, depending on the cache state.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()
                    && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // and scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(com.fenmeTia.qrbdgfhxhzfdg.R.layout.audio_track_info, null);
                // The AlertDialog is built once and reused by later showDialog(2) calls, while
                // onPrepareDialog refills it each time.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.fenmeTia.qrbdgfhxhzfdg.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on close and on cancel keeps the dialog from
                                // being reopened after the next recreation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                // Other ids are left to the superclass.
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView text;
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // The dialog is filled only while it is meant to be shown and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                // A dialog that is re-shown after recreation while the flag is false keeps
                // whatever text it had.
                return;
            }
            text = (TextView) trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.title_text);
            if (text != null) {
                String title = null;
                // An empty title is replaced by the no-title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }

                if (title == null) {
                    title = getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.track_has_no_title);
                }
                // Example: a null or empty trackInfoTitle shows the track_has_no_title string
                // instead.
                text.setText(title);
            }
            View heading = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.artist_heading);
            view = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.artist_text);
            // Each optional field hides its heading, divider line and text together when empty.
            // The same rule applies to album, year, Shoutcast and description below.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.album_heading);
            view = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.album_line);
            text = (TextView) trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.year_heading);
            view = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.year_line);
            text = (TextView) trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.shoutcast_heading);
            view = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.description_heading);
            view = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.description_line);
            text = (TextView) trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the dialog has been laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                // trackInfoScrollY is read when the post runs, so the most recent
                                // value is used.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here rather than in the menu handler, so every showDialog call
            // starts one. That includes the automatic re-show after the activity is recreated,
            // which resumes the lookup for the item restored from the saved state.
            final AudioItem stream = gettingTrackItem;
            // A recreated dialog with no pending item cannot start any lookup, so it is closed by
            // the posted task.
            if (stream == null) {
                if (handler != null) {
                    // The dialog is being prepared inside showDialog at this point, so removing it
                    // is posted to run after showDialog returns.
                    handler.post(new Audio320349TrackInfoErrorTask(this));
                }
                return;
            }
            if (stream.type.isLiveStream()) {
                // A stream whose address last answered with HTML only is not asked again. It goes
                // straight to the empty-metadata dialog, until another stream's address replaces
                // lastBadHtml.
                if (isNewHtml(stream.uri)) {
                    gettingTrackItem = stream;
                    // The listener captures this item, so its result is shown for this item even
                    // if gettingTrackItem changes in the meantime.
                    StreamMetadataTask task = new StreamMetadataTask(new Audio320349MetadataListener(this, stream));
                    trackInfoTask = task;
                    // The uri is the task's only argument, and the outcome comes back through the
                    // listener.
                    task.execute(new String[]{stream.uri});
                    return;
                }
                // TrackMetadata.empty() is the value setTrackInfo recognises by reference, so the
                // dialog shows only the item's title and description.
                showTrackInfo(stream, TrackMetadata.empty());
                return;
            }
            // Files and assets use the title, artist, album and year lookup; streams use the
            // metadata path above.
            gettingTrackItem = stream;
            // One listener type serves both the asset path and the uri path below.
            TrackInfoListener trackInfoListener = new Audio320349TrackInfoListener(this, stream);
            if (stream.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                trackInfoTask = task;
                try {
                    String uri = stream.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Asset tracks are stored relative to the playlist folder; for example, folder
                    // "Audio320349/playlist_800052_703316_320349" and uri "a.mp3" open
                    // "Audio320349/playlist_800052_703316_320349/a.mp3".
                    if (!(folder == null || "".equals(folder))) {
                        uri = folder + "/" + uri;
                    }
                    // openFd throws IOException when the asset cannot be opened as a file
                    // descriptor, which leads to the catch below.
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Both lookup fields are cleared, since no task is running any more; the item
                    // is then handed to the posted Audio320349ShowTrackInfoTask.
                    trackInfoTask = null;
                    gettingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Audio320349ShowTrackInfoTask(this, stream));
                    }
                    return;
                }
            }
            // Non-asset items are looked up by their uri.
            StreamInfoTask task = new StreamInfoTask(trackInfoListener);
            trackInfoTask = task;
            // Here too the uri is the task's only argument.
            task.execute(new String[]{stream.uri});
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker is stopped so it no longer posts toggles of the time view.
        blinker.stop();
        // A lookup still running would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // This is the only place audioService is nulled.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ignore;
        // ignore means handled. Items left false also go to the superclass.
        switch (item.getItemId()) {
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.goto_current_track:
                // This item always answers with the no_current_track toast; it does not scroll the
                // list.
                Toast.makeText(this, com.fenmeTia.qrbdgfhxhzfdg.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                ignore = true;
                break;
            // Refresh first stores the list position, then asks the playlist manager to rebuild
            // the list.
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ignore = true;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_all:
                // The repeat items are handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ignore = true;
                } else {
                    ignore = false;
                }
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ignore = true;
                } else {
                    ignore = false;
                }
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ignore = true;
                } else {
                    ignore = false;
                }
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.share:
                String nowPlayingText = "";
                // The share text prefers the service's now-playing text and adds the uri of a
                // public track. It falls back to the selected list item, and then to the app
                // label.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.no_track))) {
                        nowPlayingText = getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.listening_to, trackTitle);
                    }

                    // The uri is added after a space, or stands alone when there is no title.
                    // Example: now-playing "Song" on a shareable item gives listening_to with
                    // "Song", then a space and the item's uri.
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    // The fallback wraps the app name, chosen by themeColor, in listening_to.
                    nowPlayingText = getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(sendIntent);
                ignore = true;
                break;
            // The shuffle items return false, so the superclass still sees them.
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ignore = false;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ignore = false;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.stop:
                if (audioService != null) {
                    // Stop is handled whether or not the service is bound, and the item is
                    // consumed either way.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ignore = true;
                break;
            default:
                ignore = false;
                break;
        }

        return ignore || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the REQUEST_ value that setSoundWithPermission passed to
        // requestPermissions. pendingTrackType carries the row position across the system prompt.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // An empty result means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackType, TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackType, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackType, TYPE_ALARM);
                }
                break;
            default:
                // Codes other than the three REQUEST_ values are passed to the superclass, but the
                // pending fields are still cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reread on every start so a change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bindService between the request and
        // onServiceConnected. Both flags are reset in onStop after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type 0 go with the bind request.
            Intent startIntent = new Intent(
                    "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. onServiceConnected later fills
            // audioService and syncs the list.
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when no binding can be made. cacheBound then stays false
            // and onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            // The DEFAULT category is added to every filter built here.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // These five actions cover every outcome that PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is rebound on every start, because onStop drops the reference.
        bindSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded. An expanded status triggers another expand; a saved
        // one reloads the file if it is under a day old.
        if (playlistExpandable) {
            // AdManager is refreshed only on this expandable path.
            AdManager.refresh();
            // Other statuses start nothing, and the list already shown is kept.
            PlaylistStatus playlistStatus = Audio320349_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void stopRefreshIndicator() {
        // collapseActionView hides the spinner shown as the refresh item's action view.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing this keeps a later menu creation from restarting the spinner.
        startProgressWhenReady = false;
    }

    private void startPlaylistLoad(long maxAgeMilliSecs) {
        // The manager is started as a service, and its answer is expected as one of the broadcasts
        // registered for playlistReceiver in onStart.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.action.LOAD", null, this, Audio320349_PlaylistManager.class);
        // The same file name is used for load, expand and save.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320349_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used, so the request does not hold on to this activity.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320349_PlaylistManager.class);
        // The manager receives a bare list carrying the asset folder and the saved modes. The
        // resource arrays then go in the intent, and the result is saved after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320349/playlist_800052_703316_320349";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        // setCurrentPlaylist runs before startService, so the list is in place before the expand
        // request is sent.
        Audio320349_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320349_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320349_playlist.json");
        // The manager also writes the expanded result to the same file name used for load and
        // save.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshIndicator();
    }

    private void startRefreshIndicator() {
        // If the menu has not been created yet, the spinner is deferred. onCreateOptionsMenu
        // starts it once the refresh item exists.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        // Example: called from onCreate before the menu exists, refreshMenuItem is null, so the
        // flag becomes true. onCreateOptionsMenu then calls this again, which expands the item and
        // sets the flag back to false.
        startProgressWhenReady = startWhenReady;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is running; finding it on restore is what marks
        // an interrupted lookup.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // A null value is written as well, so a restore reads it back as null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise it
        // is not written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                // The fresh value also updates the field, so a dialog shown again in this instance
                // opens at the same place.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped if one is already running.
        if (playlistExpandable && !Audio320349_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // The sync task reads this activity's services, so it is stopped before they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet, since
        // serviceBindRequested alone leads here.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // These are cleared so the next start looks them up again and bindSeekBar refreshes the
        // title.
        trackTitleView = null;
        progressBar = null;
        // The spinner is stopped here because the receiver that would stop it on PLAYLIST_EXPANDED
        // was unregistered above.
        stopRefreshIndicator();
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
        } else {
            // The result is the adapter index of the first row fully on screen, which
            // updateAdapter later scrolls back to.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible. It is stored as 0 so that scrollToPosition in
            // updateAdapter gets a valid index.
            if (listIndex == -1) {
                listIndex = 0;
            }
            // getPreferences is this activity's own file, separate from getAppPreferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) {
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor == null) {
                } else {
                    String stateName;
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state is stored by enum name.
                        stateName = playlist.playbackState.name();
                        editor.putString("playerState", stateName);
                        // This can be -1 when the list has no current item.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void bindSeekBar() {
        progressBar = (SeekBar) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        // The seek bar is enabled only while the service holds this list.
        if (audioService == null
                || !isPlayingPlaylist()) {
            progressBar.setEnabled(false);
        } else {
            progressBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The maximum is the track duration, in the same units as getCurrentPosition and
                // seekTo.
                progressBar.setMax(audioService.getDuration());
                // A null title view means the title was dropped (playTrack, onStop) and needs
                // refreshing from the service.
                if (trackTitleView == null) {
                    // The title is refreshed from the service's now-playing text.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // The current position, the seek bar maximum and the seek positions all use the
                // service's own units.
                int currentPosition = audioService.getPosition();
                String currentText;
                if (currentPosition != -1) {
                    progressBar.setProgress(currentPosition);
                    currentText = TimeFormatter.format(currentPosition);
                } else {
                    progressBar.setProgress(0);
                    currentText = "0:00";
                }

                setCurrentTime(currentText);

                // The duration reuses the same variable; -1 again leaves "0:00".
                currentPosition = audioService.getDuration();
                String totalText = "0:00";
                if (currentPosition != -1) {
                    totalText = TimeFormatter.format(currentPosition);
                }

                // Example: a duration of -1 leaves the total time at "0:00".
                setTotalTime(totalText);

                boolean playing = audioService.isPlaying();
                if (playing) {
                    // Each bind started while playing posts a tick, and the tick keeps itself
                    // going while the service plays.
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                progressBar.setProgress(0);
            }
            // A new listener replaces the old one on every bind.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list.
                    // Programmatic progress updates do not seek.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time text follows the drag even when no seek is made because the
                            // service plays another list.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            progressBar.setOnSeekBarChangeListener(listener);
            boolean playing = audioService.isPlaying();
            // The buttons are updated only on this branch; with no service, or with another list,
            // they keep their state.
            updatePlayPauseButtons(playing);
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            // The bar may have been nulled in onStop, so it is looked up again here.
            progressBar = (SeekBar) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        // The time view is reset along with the bar.
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            // Blinking only toggles the time view; the blinker's own timing decides the rate.
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Without the time view there is nothing to restore, but the blinker is still stopped.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the saved preferences rather than the playlist fields.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void savePlaylistToFile() {
        // The manager saves the list set through setCurrentPlaylist, so that is set before the
        // service starts.
        Intent saveIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.action.SAVE", null, this, Audio320349_PlaylistManager.class);
        saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320349_playlist.json");
        // The current list is parked with the manager here, even when it is null.
        Audio320349_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkMutedColor) {
        // -1 means the swatch had no vibrant colour, and the controls keep their background.
        if (vibrantColor != -1) {
            // Kept in a field, and used only for this background.
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The dark muted colour becomes the primary control colour; -1 falls back to the theme.
        applyThemeColors(darkMutedColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean isPlayingPlaylist() {
        // Only the service's current list is compared. matches is used instead of identity, so an
        // equivalent but separate list also counts.
        boolean listMatch = false;
        if (audioService != null
                && playlist != null) {
            listMatch = playlist.matches(audioService.getPlaylist());
        }
        return listMatch;
    }

    private boolean isNewHtml(String uri) {
        // null never counts as new; any uri other than the last HTML-only one does.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isCacheFilePresent(String uri) {
        // A cached file counts as present only when the cache service is bound and the file exists
        // at its cache path.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts empty, so an item with neither title nor uri is wrapped as empty text.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // Null and empty values count as missing alike.
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // Example: album "B" with year "1999" gives "Song (B, 1999)".
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Worked example: title "Song", artist "A", year "1999" gives "Song (A, 1999)";
                // album only gives "Song (B)". When the uri is public, a space and the uri are
                // appended.
                text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title, the uri alone is used. With neither, the text inside listening_to
                // is empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    // The uri is used whether or not the item is shareable.
                    text = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in listening_to.
        return getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.listening_to, text);
    }

    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcastText;
        // Any metadata other than what TrackMetadata.empty() returns, compared by reference, adds
        // the stream title and the listener figures.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // The platform line separator joins the title to the stream title and separates the
            // lines of the status block.
            String line = System.getProperty("line.separator");
            // Example: title "Radio" with stream title "Song" gives "Radio", a blank line, then
            // "Song".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + line + line + metadata.getSongTitle()
                    : audioItem.title;
            // The block has five lines: online or offline status, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate, each from its own string resource.
            // An online value of 0 shows as offline.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? com.fenmeTia.qrbdgfhxhzfdg.R.string.metadata_status_online
                            : com.fenmeTia.qrbdgfhxhzfdg.R.string.metadata_status_offline)).append(line)
                    .append(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(line)
                    .append(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(line)
                    .append(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(line)
                    .append(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            // With no real metadata only the item's title is shown, and the Shoutcast section is
            // hidden by its empty text.
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream metadata has no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // The lookup is finished, so cancelling or saving state must no longer see it.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // Posting runs the dialog swap on the main thread whatever thread called this, and
            // after any dialog work already in progress.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, metadata);
                    // New info always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The flag is set on the line above, so onPrepareDialog fills the dialog
                    // during this call.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * This hands a freshly loaded or expanded playlist to the service without disturbing what it
     * is playing. If the service is playing a different list, the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very object, there is nothing to carry over
                // except the playback state.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own idea of the current track is the starting point.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index may not point at the item actually playing. In
                    // that case the playing item is looked up in the new list, first by item and
                    // then by uri, and -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service list's index 2 holds an item other than the
                            // playing one, and the playing item sits at 5 in the new list, so the
                            // new list's index becomes 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the adapter shows the
                // right playing or paused row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service held no list at all; then only the hand-over
            // happens.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            // Our list is shuffled first, so the service check below can compare against the new
            // order.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Each shuffle call reorders the list; SEQUENTIAL only changes the mode and keeps
                // the current order.
                playlist.shuffle();
            }
        }
        // The service's list is read after ours has been shuffled, so the order check below sees
        // the new order.
        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only if it does not already share our order. That way a
            // list we just shuffled, or the same object, is not shuffled a second time into an
            // order the screen does not show.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator shows the mode asked for, even when neither list exists.
        updateShuffleIndicator(mode);
        // The mode is persisted so both new lists and the menu pick it up.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored by enum name, which getSavedShuffleMode parses with valueOf.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null
                && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant, so only enum names may be written under this key. The fallbacks below are
            // reached only if the preferences are null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // The service is asked only when there is no playlist.
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The same rule holds here: only RepeatMode names may be stored under "REPEAT_MODE".
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // As with shuffle, the service is asked only when there is no playlist.
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_shuffle);
        if (indicator != null) {
            int drawableColor;
            // Only SEQUENTIAL resets the icon; SHUFFLE keeps the current drawable and only tints
            // it. On states use the primary colour, off states the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_shuffle_black_24dp));
                    drawableColor = accentColor;
                    break;
                case SHUFFLE:
                    drawableColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_repeat);
        if (repeatImage != null) {
            int drawableColor;
            // ONE_TRACK has its own icon; OFF and ALL_TRACKS share one and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_repeat_black_24dp));
                    drawableColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_repeat_one_black_24dp));
                    drawableColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_repeat_black_24dp));
                    // ALL_TRACKS first gets the theme's colorPrimary as its filter, but the filter
                    // set after the switch replaces it with primaryColor.
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, com.fenmeTia.qrbdgfhxhzfdg.R.attr.colorPrimary));
                    drawableColor = primaryColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // ONE_TRACK and ALL_TRACKS end up tinted with primaryColor, and OFF with accentColor.
            repeatImage.setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTotalTime(String timeText) {
        // The view is found once and then kept.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void showToast(String toastMessage) {
        if (toastMessage == null) {
        } else if (toastMessage.length() <= 0) {
        } else {
            // One Toast is reused, so quick taps replace its text instead of queueing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service and to our list separately, because they may hold different
        // instances.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored by name for getSavedRepeatMode's valueOf.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null
                && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    final void updateAdapter() {
        // Without a RecyclerView there is nothing to show or scroll.
        if (playlistView == null) {
        } else {
            PlaylistAdapter adapter;
            // The adapter is created once and only given the new list afterwards.
            if (playlistView.getAdapter() == null) {
                // This activity serves as the context and as both listener interfaces it
                // implements; the row layout is specific to this screen.
                adapter = new PlaylistAdapter(this, this, this, playlist, com.fenmeTia.qrbdgfhxhzfdg.R.layout.audio_list_row_audio320349);
                playlistView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The scroll position saved by savePlaybackState is restored on every update.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (!autoStartPending) {
            } else if (playlist == null) {
            } else if (audioService == null) {
            } else {
                // samePlaylist matters only for the paused case below.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean playNow = audioService.isStopped();
                // The automatic start plays from the top when the service is stopped, or paused on
                // another list.
                if (playNow || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                // The flag is cleared even when nothing was started, so the automatic start is
                // tried at most once here.
                autoStartPending = false;
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the adapter lookup, so the service starts on the chosen
            // track.
            playlist.setCurrentIndex(trackIndex);
        }
        // playlistView is used without a null check; onCreate has set it up.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The adapter's item decides whether anything plays; with no adapter nothing is sent.
        AudioItem track = adapter == null ? null : adapter.getItem(trackIndex);
        if (track == null) {
        } else if (audioService == null) {
        } else {
            // The service always receives the list shown on screen before it plays, so the index
            // below refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track index goes with the intent as well as being set on the list.
            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the title view makes bindSeekBar show the new track's title.
            trackTitleView = null;
            // If not bound yet, the play intent doubles as the bind intent; the seek bar is bound
            // in onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                // Binding with the play intent carries the same action and index extra.
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept for onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTimeText) {
        // The blinker toggles this same cached view, which is set only here.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service holds this list.
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setSound(int trackIndex, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED; without external storage no sound is set.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem audioItem = null;
        // Each failure case below ends with its own toast and sets nothing.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem == null) {
                Toast.makeText(this, com.fenmeTia.qrbdgfhxhzfdg.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony()
                    && ringtoneType == TYPE_RINGTONE) {
                Toast.makeText(this, com.fenmeTia.qrbdgfhxhzfdg.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                // The AudioItem travels as a Parcelable extra together with the list's folder and
                // the sound type.
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                // The folder goes with the item so the service can locate asset tracks.
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                // The receiver registered in onStart for the service's RINGTONE_SET and ERROR
                // broadcasts changes nothing on screen for either result.
                startService(serviceIntent);
            }
        } else {
            Toast.makeText(this, com.fenmeTia.qrbdgfhxhzfdg.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                stringId = com.fenmeTia.qrbdgfhxhzfdg.R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                stringId = com.fenmeTia.qrbdgfhxhzfdg.R.string.notification_sound;
                break;
            case TYPE_ALARM:
                stringId = com.fenmeTia.qrbdgfhxhzfdg.R.string.alarm_sound;
                break;
            // Only the three TYPE_ constants are valid.
            default:
                // Example: passing a REQUEST_ value of 3 lands here, because the alarm type is 4.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private boolean hasTelephony() {
        boolean has = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        if (telephonyManager == null) {
            has = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            // Any phone type other than PHONE_TYPE_NONE counts as telephony.
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                has = true;
            }
        }
        return has;
    }

    private boolean myCanWriteSettings() {
        boolean canWrite = true;
        // Below API 23 this is always true.
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 23 on, writing system settings needs a grant the user gives on a separate
            // settings screen.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        // The request is remembered so onActivityResult can finish it after the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackType = trackPosition;

        String askPermission = getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface,
                                              int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action opens the system screen where the user allows this
                                // package to write settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI puts this app first on that screen.
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any other answer drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        };
        // The dialog asks the user before leaving for the settings screen.
        showConfirmDialog(askPermission, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intentData) {
        if (requestCode == 50) {
            // The permission is checked again here instead of relying on responseCode.
            if (myCanWriteSettings()) {
                // Both pending values must survive the trip to the settings screen. If either was
                // cleared by a cancelled dialog, nothing is set.
                if (pendingRequestCode != -1
                        && pendingTrackType != -1) {
                    // setSoundWithPermission continues with the storage permission step.
                    setSoundWithPermission(pendingRequestCode, pendingTrackType);
                }
            } else {
                // Without the grant, the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, responseCode, intentData);
    }

    private void setSoundWithPermission(int requestCode, int trackPosition) {
        // Stored again, so that a storage prompt shown below can finish the request in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackType = trackPosition;
        // Setting a sound takes two permissions in turn: system-settings write, checked by the
        // caller, and then external storage here.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // This is true after the user has already denied the request once, so an explanation
            // is shown before asking again.
            boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShowPermissionRationale) {
                String askPermission = getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code is reused as the permission
                                        // request code, so onRequestPermissionsResult maps the
                                        // answer back to the ringtone, notification or alarm type.
                                        ActivityCompat.requestPermissions(
                                                Audio320349.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                };
                showConfirmDialog(askPermission, listener, cancelListener);
                return;
            }
            // Without a rationale, the system prompt is shown directly, keyed by the request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            // The answer arrives in onRequestPermissionsResult, which sets the sound and clears
            // the pending fields.
            return;
        }
        // With storage access granted, the request code picks the sound type.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setSound(trackPosition, TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setSound(trackPosition, TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setSound(trackPosition, TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared once the sound is set, so a later settings result cannot repeat it.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    private void showConfirmDialog(String askQuestion, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(askQuestion)
                .setPositiveButton(getString(android.R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same ad slot as in onCreate is filled again.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.contentAdLayout));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are matched, but neither changes the screen.
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes. It is registered only between onStart and onStop,
     * so onRestart asks for the list again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded list takes the saved modes, is passed to the service, is shown, and is
            // saved again.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because afterwards
                // isSameAs would compare against the new list.
                boolean serviceListMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode saveRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffle = getSavedShuffleMode();
                Playlist newPlaylist = Audio320349_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new list takes the saved modes in place of whatever modes it was stored
                    // with.
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    // The service's current index and playback state are carried over before the
                    // adapter shows the list.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // The list is written back straight away with the current modes.
                    savePlaylistToFile();
                    // The service list is replaced only if the service had none or held the
                    // previous list.
                    if (serviceListMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is rebound now that the service may hold this list.
                    bindSeekBar();
                    // A paused service on this list makes the elapsed time blink.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceListMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode saveRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffle = getSavedShuffleMode();
                Playlist newPlaylist = Audio320349_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (serviceListMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshIndicator();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored.
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // STATUS must hold a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand failure stops the spinner, since only expanding
                            // starts it.
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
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

    /**
     * Follows the service's state, position, title and error broadcasts for as long as they
     * concern this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if (!isPlayingPlaylist()) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold a PlaybackState name. A missing extra
                // (null) throws NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            // The title is taken from the service when preparing starts, before
                            // any NOW_PLAYING_TEXT_CHANGED arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is already shown, before Playing
                        // arrives.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // resetProgress finds the bar again if onStop dropped it.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already shows the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Rebinding the seek bar sets the maximum from the new track's duration
                        // and restarts the progress loop.
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause shows the play button again and makes the elapsed time blink.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra moves the bar to 0.
                    int actualMills = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    // The same position value drives both the bar and the time text.
                    progressBar.setProgress(actualMills);
                    setCurrentTime(TimeFormatter.format(actualMills));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. While stopped, new text blanks the
                // title instead, unless the placeholder is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.no_track))) {
                    text = "";
                }

                // The text is also kept in statusText through setTrackTitle, so it survives
                // recreation.
                setTrackTitle(text);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when one is supplied.
                String error = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Only the title changes on an error; the buttons and the seek bar wait for
                    // the next state change.
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cache and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * This must be set before execute; doInBackground reads the activity's playlist and
         * services once, off the main thread.
         */
        Audio320349 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to sync, and the result is
            // false.
            if (currentPlaylist != null && cache != null) {
                // Both checks are read once per run, not per item.
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // matches is used, so an equivalent list held by the player counts as active.
                    boolean playlistIsActive = currentPlaylist.matches(player.getPlaylist());
                    // When another list is playing, this is only a placeholder; the
                    // playlistIsActive checks below keep any item from being marked active.
                    AudioItem activeFile = playlistIsActive ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked for each item, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            // Example: when another list is playing, activeFile is the empty
                            // placeholder, and any match it gives is ignored by the
                            // playlistIsActive checks.
                            boolean itemIsActive = audioItem.matches(activeFile);
                            if (cache.containsItem(path)) {
                                CacheItem cacheItem = cache.getItem(path);
                                // With storage available, a cached flag is cleared when the file
                                // is gone, so the list never offers a file that cannot be played.
                                if (cacheItem.saved && storageAvailable && !activity.isCacheFilePresent(path)) {
                                    cache.setSaved(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Items left QUEUED are downloaded only when downloads are
                                // allowed. A PLAYING or STREAMING state on an item that is no
                                // longer the active one is reset to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // The same arguments as the download-only context entry,
                                        // group 12.
                                        cache.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !itemIsActive)) {
                                    cache.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active item's state follows the service. An item that is neither
                            // playing nor paused keeps its cache state.
                            if (playlistIsActive && itemIsActive) {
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
                                // Active items are written on every run, so changed is true
                                // whenever the player is playing or paused on this list.
                                cache.setStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only stale saved flags are cleared and play states are
                    // left alone.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (cache.containsItem(path) && cache.getItem(path).saved
                                    && storageAvailable && !activity.isCacheFilePresent(path)) {
                                cache.setSaved(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is returned boxed, because this AsyncTask is declared with raw types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be told about changes
            // here.
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
