/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, a
 * seek bar and time labels, and drives playback through a bound AudioService and downloads through
 * a bound AudioCacheService. The playlist is either built at once from resource arrays or loaded
 * or expanded by the Audio320286_PlaylistManager service. That service reports back by broadcast,
 * and the activity then syncs the new list with the player. Player state changes also arrive as
 * broadcasts, which update the buttons, title, seek bar and a blinking time label. onStart binds
 * the services and registers the receivers; onStop undoes this, and scroll and playback state are
 * saved on every pause. Each row's context menu can set the track as a ringtone, notification or
 * alarm sound through a two-step permission flow, share it, show its track info, or manage its
 * cached download.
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

import com.fenmeTia.qrbdgfhxhzfdg.AudioService.PlaybackState;
import com.fenmeTia.qrbdgfhxhzfdg.CacheItem.CacheState;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.AdvanceReason;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio320286 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the playlist file the playlist manager service loads, saves and expands into; every
     * LOAD, SAVE and EXPAND intent carries this same name, so all three act on one file.
     */
    private static final String FILENAME = "Audio320286_playlist.json";
    /**
     * Identifier given to every playlist this activity builds, whether from the resource arrays in
     * onCreate or as the seed handed to the manager in expandPlaylist.
     */
    private static final String playlistKey = "Audio320286/playlist_800052_703316_320286";

    /**
     * Preference key under which savePlaybackState stores the playlist's current index in the
     * activity's own preferences file.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), passed as the maximum age when loading the
     * saved playlist; onCreate passes 0 instead when the track info dialog is involved.
     */
    private static final long DAYS_ONE = 86400000L;

    private static boolean visibleFlag = true;

    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Last primary color reported by onToolbarSwatchReady, used as the background of the music
     * control bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceUtils.getAppNameResId, and the
     * share actions pass it to ResourceUtils.getAppName for their fallback text.
     */
    private int themeColor = -1;

    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read at the end of onCreate; stays -1 if no display is available.
     */
    private int lastRotation = -1;

    /**
     * The controls below are found lazily with findViewById and cached. onStop sets trackTitleView
     * and seekBar back to null so they are looked up again, and a null title view is also what
     * makes refreshSeekBar reload the now-playing text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Both references come from the binders in the service connections. audioService is cleared in
     * onDestroy but not on disconnect, so code checks it for null and also uses isPlayingPlaylist
     * before acting on its state.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested marks
     * that bindService was called but the connection may not have arrived yet, so onStart does not
     * bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from bindService's return value in onStart and again on connect, so onStop only unbinds
     * when a bind actually succeeded.
     */
    private boolean cacheBound = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created anew each time the cache service connects and cancelled in onStop; its onPostExecute
     * checks isCancelled before touching the list.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSyncTask infoLoader;

    /**
     * The refresh action's menu item, or null when the menu has not been created yet or the
     * refresh entry was removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle; saved with the instance state and compared with the "no
     * track" string when playback stops.
     */
    private String statusText;

    private Playlist playlist;
    private Toast toast = null;

    /**
     * Stream URI compared by isDifferentFromLastBad. When a live stream's URI equals it, no
     * metadata fetch is started and empty metadata is shown. Saved and restored through the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a list the playlist manager must expand; decides
     * whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * When true, the next adapter refresh with a connected service, or the next service
     * connection, starts playback at track 0; onCreate always sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * -1 in either field means no ringtone, notification or alarm request is in flight. The values
     * survive the permission dialogs and the system settings screen so the request can resume
     * afterwards; the codes are 1 for ringtone, 2 for notification and 3 for alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * progressActive means the refresh progress should be shown as soon as the refresh menu item
     * exists; needRefreshAction keeps the refresh entry in the options menu. Both survive
     * recreation through the instance state.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    
    /**
     * True while the track info dialog is up. Its OK button and cancel listener clear it, and on
     * recreation it leads to a zero max age for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Starting tints for the controls; applyThemeColors replaces both from the toolbar theme,
     * deriving inactiveColor from activeColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Gates for the context menu entries and their handlers; each entry is added and acted on only
     * when its flag is true, and the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionVisible = false;

    /**
     * Visibility the blink runnable applies next; it flips on every run.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the track info error paths post their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Item whose track info is being fetched. It is set before the progress dialog is shown and
     * read by onPrepareDialog to start the fetch, and it is saved as a parcelable across
     * recreation.
     */
    AudioItem pendingItem;

    /**
     * Scroll offset of the track info dialog's text. onSaveInstanceState captures it, the dialog
     * gets it back when prepared, and each new info result resets it to 0.
     */
    int trackInfoScrollY;
    
    /**
     * Dialog content inflated once in onCreateDialog and filled in onPrepareDialog from the
     * trackInfo fields below.
     */
    private View trackInfoView;

    /**
     * Text shown in the track info dialog; each section is hidden when its string is null or
     * empty. showTrackInfo sets artist, album and year to empty, so those sections stay hidden
     * unless restored values say otherwise.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch, or null; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask metadataTask;

    /**
     * Background pass that brings the cache service's per-item state in line with the playlist
     * and, when the player is bound, with what the player is actually doing. The activity field
     * must be set before execute. doInBackground reads the activity's fields from a worker thread
     * and returns a Boolean telling onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320286 activity = null;

        /**
         * Cancelling needs no cleanup here: the loops stop at their next isCancelled check, and a
         * cancelled AsyncTask gets onCancelled instead of onPostExecute.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] array) {
            // Fields are copied into locals once, so the loop keeps working on the same objects
            // even if the main thread replaces the fields meanwhile.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean update_adapter = false;

            // With no playlist or no cache service the task does nothing and reports no change.
            if (playlist != null && cache != null) {
                // Read once per run: whether keeping saved files is enabled and whether downloads
                // are currently allowed.
                boolean save_keepers = NetworkUtils.isCacheAvailable();
                boolean download_cache = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    int i;

                    // We're connected to our service - get the current track and playing/paused states

                    boolean same_playlist = playlist.matches(player.getPlaylist());

                    // When the player holds a different playlist, the empty item stands in for the
                    // current one, so the now-playing comparison below is never made against a
                    // track from another list.
                    AudioItem current_item = same_playlist ? player.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    // update_adapter becomes true as soon as any item's state is changed;
                    // cancelling the task ends the loop before the next item.
                    for (i = 0, update_adapter = false; i < count && !isCancelled(); i++) {

                        AudioItem playlist_item = playlist.getItem(i);

                        if (playlist_item == null) {
                            continue;
                        }

                        String url = playlist_item.uri;

                        boolean is_now_playing = playlist_item.matches(current_item);

                        // Items the cache service does not contain are left alone; getItem is only
                        // called for URIs that containsItem accepts.
                        if (cache.containsItem(url)) {
                            CacheItem cache_item = cache.getItem(url);

                            // Check whether playlist item is maintained in cache

                            if (cache_item.saved &&
                                save_keepers && (
                                    (cache == null) ||
                                    (url == null) ||
                                    (url.length() <= 0) ||
                                    (!new File(cache.getPath(url)).exists())
                                )
                            ) {
                                // While keeping saved files is switched on, the saved flag is
                                // cleared in any of these cases: the URL is null or empty, or the
                                // cached file no longer exists at the cache service's path.
                                cache.setSaved(url, false);

                                update_adapter = true;
                            }

                            // The state comes from the cache item fetched above, before any status
                            // change made later in this pass.
                            CacheState state = cache_item.state;

                            // Check whether playlist item is starting to download
                            
                            if (download_cache &&
                                    state == CacheState.QUEUED) {

                                // Live streams and items that cannot be cached are never
                                // downloaded, even when queued.
                                if (playlist_item.isCacheable() &&
                                    !playlist_item.type.isLiveStream()) {
                                    cache.download(playlist_item.uri, false, false);
                                    // Don't update the view yet
                                }
                            }

                            // Update states
                            else
                            if (state == CacheState.PLAYING ||
                                state == CacheState.STREAMING) {
                                // Example: the cache says STREAMING for track 2 but the player is
                                // on track 4 of the same list, so track 2 is set to STOPPED.
                                if (!same_playlist ||
                                    !is_now_playing) {
                                    // This cache item says it's playing, but the music service doesn't recognize it.
                                    // Make it stop.
                                    cache.setStatus(url, CacheState.STOPPED);

                                    update_adapter = true;
                                }
                            }
                        }

                        // Example: for the playing item, isPlaying true and isStreaming false
                        // gives PLAYING; isPlaying false and isPaused true gives PAUSED; neither
                        // leaves the cached state as it is.
                        if (same_playlist && is_now_playing) {
                            // Update appropriate state based on service state
                            CacheState new_state = player.isPlaying() ?
                                    (player.isStreaming() ?
                                            CacheState.STREAMING :
                                            CacheState.PLAYING) :
                                    player.isPaused() ?
                                            CacheState.PAUSED :
                                            null;

                            if (new_state != null) {
                                cache.setStatus(url, new_state);

                                update_adapter = true;
                            }
                        }
                    }

                } else {
                    // Without a bound player nothing can be said about playing states, so this
                    // pass only repairs saved flags.
                    int i;

                    // We're not connected to our music service - just remove any "saved" status

                    int count = playlist.size();

                    for (i = 0, update_adapter = false; i < count && !isCancelled(); i++) {

                        AudioItem playlist_item = playlist.getItem(i);

                        if (playlist_item == null) {

                            continue;
                        }

                        String url = playlist_item.uri;

                        if (cache.containsItem(url)) {
                            CacheItem cache_item = cache.getItem(url);

                            // Check whether playlist item is maintained in cache

                            if (cache_item.saved &&
                                    save_keepers && (
                                            (cache == null) ||
                                            (url == null) ||
                                            (url.length() <= 0) ||
                                            (!new File(cache.getPath(url)).exists())
                                    )
                                    ) {
                                cache.setSaved(url, false);

                                update_adapter = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is a raw AsyncTask whose result type is Object.
            return new Boolean(update_adapter);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread with the value doInBackground returned.
            Boolean update_adapter = (Boolean) result;

            // Only a pass that changed something redraws the list; the rows then read the new
            // cache states.
            if (!isCancelled() && update_adapter) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the bound AudioService, hands it a playlist when it needs one and brings the
     * controls in line with its state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to ServiceBinder works only for a local binder, so the service runs in this
            // process and its object is used directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Called after audioService is set, because refreshSeekBar leaves the bar disabled
            // while the service is null or playing another playlist.
            refreshSeekBar();
            
            // When connecting to a paused service, the time label starts blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // While the playlist is still loading the handover is skipped; the playlist manager
            // receiver syncs the list with the service once it arrives.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
    
                if (service_playlist == null ||
                        (service_playlist.size() == 0)) {

                    // The service has lost its playlist - give it ours
                    audioService.setPlaylist(playlist);
                    // startIndex is reset to 0 and autoplay switched off whenever a playlist is
                    // handed to the service here.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
    
                } else
                if (playlist.matches(service_playlist)) {
                    // The activity adopts the service's instance of the same playlist, so both
                    // work on one object and the rows show the service's current index and state.
                    playlist = service_playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
    
                    // The still-running service keeps its playlist; just hand it to the adapter.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }
    
                // A refresh that was waiting for the service connection now starts at the first
                // track and is cleared so it runs only once.
                if (pendingRefresh) {
                    // Start things from the beginning
                    playTrackAt(0);
    
                    pendingRefresh = false;
                }
            }
            
            // Icons follow the modes stored in preferences, not the service's own values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and starts a reconciliation pass each time it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Gives the cache service this activity's own cache file name before the sync pass
            // reads its items.
            cacheService.queueFile("Audio320286_cache.dat");
            // A new task is created for every connection because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320286.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect only flags and the loader are cleared; cacheService keeps its last
            // reference.
            cacheBound = false;
            
            infoLoader = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible; Blinker runs it while
     * started, which the shown code does when playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label while the service plays. Each run posts itself again 1000
     * ms later only if playback continues, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            // onStop sets seekBar to null, so a run arriving after that updates nothing and does
            // not reschedule.
            if (seekBar != null) {
                int pos = audioService.getPosition();

                // Note: -1 means "already released" or inactive, not 0
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    // -1 is passed straight to the bar, which ProgressBar clamps to its minimum,
                    // while the label shows 0:00.
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // If it's still playing, check back later to update again
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title comes first, then the non-empty album, artist
     * and year in parentheses, then the URI when the item is shareable, all placed in the
     * listening_to string. Without a title the URI alone is used. Example: title "A", no album,
     * artist "B", year "C" gives "A (B, C)"; for a shareable item a space and the URI follow.
     */
    private String getNowPlayingText(AudioItem item) {
        String dialog_text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A field counts as present only when it is non-null and non-empty.
                boolean have_album = (album != null) && (album.length() > 0);
                boolean have_artist = (artist != null) && (artist.length() > 0);
                boolean have_year = (year != null) && (year.length() > 0);

                dialog_text = title;

                if (have_album || have_artist || have_year) {
                    dialog_text = title + " (";

                    if (have_album) {
                        dialog_text += album ;
                        if (have_artist) {
                            dialog_text += ", " + artist ;
                        }
                        if (have_year)  {
                            dialog_text = dialog_text + ", " + year ;
                        }
                    } else {
                        if (have_artist) {
                            dialog_text += artist ;
                            if (have_year) {
                                dialog_text = dialog_text + ", " + year ;
                            }
                        } else
                        if (have_year) {
                            dialog_text = dialog_text + year ;
                        }
                    }

                    dialog_text += ")";
                }

                // The URI is appended only to titled items here; the untitled branch below uses
                // the URI whether or not the item is shareable.
                if (item.isShareable()) {
                    if (dialog_text.length() > 0) {
                        dialog_text += " ";
                    }

                    dialog_text += item.uri;
                }
            } else {
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    dialog_text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, dialog_text);
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound, reached once write
     * settings access is available. The request code and track index are stored first because the
     * storage permission prompt answers later through onRequestPermissionsResult, which reads
     * pendingTrackIndex. With the permission already granted the service starts at once and the
     * pending values are cleared.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If we don't have write storage permission, ask for it now
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a confirm dialog comes first and only OK
            // requests the permission; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission to write storage
                                        ActivityCompat.requestPermissions(Audio320286.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the explanation abandons the
                                        // request, so a later settings result cannot resume it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission to write storage
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The pending values stay set here so the permission result can find the track.
            return;
        }

        // Request codes 1, 2 and 3 select ringtone, notification and alarm; any other code starts
        // nothing but still clears the pending values.
        switch (requestCode) {
            case 1: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            case 2: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            case 3: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMs along.
     * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on the
     * latter the receiver expands the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.action.LOAD", null, this, Audio320286_PlaylistManager.class);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * Shows the track info dialog for an item once its metadata is known; result is stream
     * metadata, TrackMetadata.empty() or null. The fetch state is cleared at once and the dialog
     * work is posted to the handler, so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(AudioItem item, TrackMetadata result) {
        metadataTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it again and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_METADATA_PROGRESS);

                    String description = "";

                    // TrackMetadata.empty() is compared by reference. Only a real result adds the
                    // description and listener statistics.
                    if (result != null &&
                            result != TrackMetadata.empty()) {
                        String br = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "News" give "Radio", a
                            // blank line, then "News"; with an empty song title only "Radio" is
                            // used.
                            trackInfoTitle = item.title + br + br + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        description =
                                getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = description;
                    
                    // Artist, album and year are always cleared, so the dialog hides those
                    // sections for info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = item.description;
                    
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills in the
                    // fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, stores the mode in preferences and shows a toast when a prefix is given. A null or
     * empty prefix means no toast, as the options menu uses it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toast_prefix) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the activity's playlist at once; SEQUENTIAL only
                // sets the mode here.
                playlist.shuffle();
            }
        }

        Playlist service_playlist = (audioService != null) ? audioService.getPlaylist() : null;

        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffleMode;

            // The service list is shuffled only when its order differs from the activity's, or the
            // activity has no playlist. When both fields hold the same object it was already
            // shuffled above, and hasSameOrder keeps it from being shuffled a second time.
            if ((shuffleMode == ShuffleMode.SHUFFLE) &&

                (((playlist != null) && !service_playlist.hasSameOrder(playlist)) ||
                
                 (playlist == null))
                    
                ) {
            
                service_playlist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persist shuffle mode
        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf, so renaming a
                // ShuffleMode constant breaks stored values.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toast_prefix != null &&
                (toast_prefix.length() > 0)) {
            showToast(toast_prefix);
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Shows the repeat state on the indicator: OFF uses the plain icon in inactiveColor, ONE_TRACK
     * the repeat-one icon in activeColor, and ALL_TRACKS the plain icon ending up tinted with
     * activeColor, since the last color filter set is the one that applies.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same sequence as setShuffleMode for the repeat mode: service, activity playlist, icon,
     * preferences, then an optional toast. The mode is stored even when no playlist or service
     * exists yet.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Persist repeat mode

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                // Stored by enum name and read back with RepeatMode.valueOf in getRepeatMode.
                editor.putString(REPEAT_MODE, mode.name());

                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * The click listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE in its which argument; the
     * cancel listener covers the back key or a touch outside the dialog.
     */
    private void showConfirmDialog(String messageStr, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Ask the user to confirm, with the same listener for both buttons
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(messageStr).setPositiveButton(getString(android.R.string.ok), clickListener).
                setNegativeButton(getString(android.R.string.cancel), clickListener).
                setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when is_playing is true and the
     * service holds this activity's playlist. Example: the service is playing a different list, so
     * play is shown even though is_playing is true.
     */
    private void updatePlayPauseButtons(boolean is_playing) {
        boolean playing = is_playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; with lastBadHtml null
     * any non-null URI counts as different. onPrepareDialog uses it to decide whether to fetch
     * stream metadata.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean result = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * First step of setting a sound when the app cannot write system settings. A confirm dialog
     * asks, and OK opens the system screen for this package. The result returns in
     * onActivityResult under REQUEST_ACTION_MANAGE_WRITE_SETTINGS_PERMISSION, which resumes with
     * the stored request code and track index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Ask for permission to edit the system settings
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to modify system settings
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));

                                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so onActivityResult has
                                // nothing to resume.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code for the write settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_ACTION_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Shows a short toast, reusing one Toast instance and only changing its text rather than
     * creating one per message. Null or empty messages show nothing.
     */
    private void showToast(String toast_message) {
        if (toast_message != null &&
                (toast_message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toast_message);
                toast.show();
            }
        }
    }

    /**
     * Works out the tint colors and applies them to the control bar. -1 means take the primary
     * color of the toolbar theme; any other value is used directly. inactiveColor starts equal to
     * activeColor and is then derived from it through the toolbar theme when that attribute
     * resolves. The shuffle and repeat indicators get inactiveColor here, and updateShuffleIcon
     * and updateRepeatIcon re-tint them by mode later.
     */
    private void applyThemeColors(int toolbarPrimaryColor) {
        if (toolbarPrimaryColor == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // If the theme has no toolbar style, activeColor keeps its previous value.
            if (toolbarStyle != 0) {
                toolbarPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));

                activeColor = toolbarPrimaryColor;
            }
        }
        else {
            activeColor = toolbarPrimaryColor;
        }

        inactiveColor = activeColor;

        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyle), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after a series of checks, each of which ends with a
     * long toast when it fails. External storage must be mounted, a playlist must exist, the index
     * must be valid and the item must not be a live stream; a ringtone also needs a phone radio.
     * The outcome comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index yields null and the "could not get selected item" message instead
            // of an exception.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes along with the item so the service can locate the
                    // track's file.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only while the cached reference is null, and does nothing if the layout
     * has no such view.
     */
    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Makes the track at index current and asks the service to play it. The item is taken from the
     * adapter; when it is null, or there is no service reference, only the playlist's current
     * index changes. The service gets the playlist, startIndex 0 and autoplay off, then the play
     * intent with TRACK_INDEX. recyclerView must already be set, as onCreate does.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the cached title view makes the next refreshSeekBar fetch the
                // now-playing text from the service.
                trackTitleView = null;

                // If the connection was lost, the same play intent is used to bind again, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

                } else {
                    refreshSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int rawType) {
        int id;

        switch (rawType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + rawType);
        }

        return getString(id);
    }

    /**
     * Records the text in statusText even when no title view is found, so it is still saved with
     * the instance state and restored in onCreate.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText =trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. A seed playlist
     * carrying the id, current modes and class name goes into the manager's static slot first.
     * Then the EXPAND intent names the track arrays and the file, with saving after expansion
     * switched on. The result arrives as a PLAYLIST_EXPANDED broadcast, and refresh progress is
     * shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320286_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = playlistKey;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        
        Audio320286_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320286_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320286_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320286_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320286_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }
    
    /**
     * Binds the playlist to the list: the adapter is created on the first call and only given the
     * new playlist afterwards. Then the scroll position written by savePlaybackState is restored,
     * and a pending refresh starts playback when the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320286);

            recyclerView.setAdapter(adapter);

        } else {
            // Just tell the adapter we have a new playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // This is the activity's own preferences file, separate from getPrefs, which holds the
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Restore scroll position
            final int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With no service yet, pendingRefresh stays set and onServiceConnected acts on it instead.
        if (pendingRefresh &&
                (playlist != null)) {

            if (audioService != null) {
                boolean same_playlist = playlist.matches(audioService.getPlaylist());

 
                // Playback restarts from track 0 only while the service is stopped, or paused on
                // a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {

                    // Start things from the beginning
                    playTrackAt(0);

                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own preferences used for scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. The playlist and service
     * fallbacks apply only when the preferences cannot be obtained, and RepeatMode.valueOf throws
     * for a stored name that is not a constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();

        if (sp != null) {
            String repeatModeName = sp.getString(REPEAT_MODE, RepeatMode.OFF.name());

            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    
    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();

        if (sp != null) {
            String shuffleModeName = sp.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());

            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }
    
    /**
     * SEQUENTIAL and unknown modes get the shuffle icon in inactiveColor; SHUFFLE keeps the
     * current drawable and only changes its tint to activeColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Key for the first fully visible row, written by savePlaybackState and read by
     * refreshPlaylistAdapter.
     */
    private final static String LIST_INDEX_KEY = "listIndex";
    
    /**
     * Saves the list's scroll position to the activity's preferences, plus the playback state name
     * and current index when a playlist exists. Nothing is written without a layout manager. Runs
     * on every pause and before a manual refresh.
     */
    private void savePlaybackState() {
            int firstItemPosition = 0;
            
            if (layoutManager != null) {
                firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                
                // When no row is fully visible the position falls back to 0, so the list reopens
                // at the top.
                if (firstItemPosition == RecyclerView.NO_POSITION) {
                    firstItemPosition = 0;
                }

                SharedPreferences prefs = getPreferences(MODE_PRIVATE);

                if (prefs != null) {
                    SharedPreferences.Editor edit = prefs.edit();

                    if (edit != null) {
                        edit.putInt(LIST_INDEX_KEY, firstItemPosition);

                        if (playlist != null) {
                            edit.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                            edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                        }

                        edit.commit();
                    }
                }
            }
    }

    /**
     * True only when the service is known and holds a playlist matching this activity's; it gates
     * the player broadcasts, the seek bar and the prev and next buttons.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_METADATA_PROGRESS = 3;

    /**
     * Before Android M, writing system settings needed no special grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE means no
     * radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the item does not
     * exist yet, progressActive is set instead, so onCreateOptionsMenu shows the progress once the
     * menu is built.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Rebuilds the seek bar and time labels from the service. The bar is looked up fresh on each
     * call and disabled unless the service plays this activity's playlist. For a prepared track
     * the maximum becomes the duration, the position and times are shown, and progressUpdater is
     * scheduled while playing. The drag listener is installed on every call.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null) {
                    // The title is loaded only when the cached view is null, which playTrackAt and
                    // onStop arrange.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Note: -1 means "already released" or inactive, not 0

                int pos;

                if ((pos = audioService.getPosition()) != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Example: a duration of -1, as from an inactive player, shows 0:00 as the total
                // time.
                if ((pos = audioService.getDuration()) != -1) {
                    setTotalTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // If it's still playing, check back later to update again
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // So we're notified about user dragging
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek, and only on this activity's playlist; setProgress calls
                // made in code report fromUser false and do not seek.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Within this method the buttons are updated only when the bar exists and the service
            // plays this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Saves the playlist through the manager service. The playlist goes into the manager's static
     * slot before the SAVE intent is sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.action.SAVE", null, this, Audio320286_PlaylistManager.class);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", FILENAME);

        Audio320286_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncPlaylistState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist service_playlist = audioService.getPlaylist();

            if (service_playlist != null) {
                Playlist.prepare();

                // When the service already holds the same object, only the playback state below is
                // copied.
                if (service_playlist != newPlaylist) {
                    // A non-matching playlist leaves the service untouched: the method returns
                    // before the handover.
                    if (!service_playlist.matches(newPlaylist)) {
                        return;
                    }

                    int index = service_playlist.getCurrentIndex();

                    // The service's current index is trusted only if the item there is the
                    // service's current item; otherwise that item is searched for in the new list,
                    // first as an item and then by URI. Example: index 3 in the service list no
                    // longer holds the playing track, which sits at position 5 in the new list, so
                    // index becomes 5.
                    if ((index == -1) ||
                            !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so the rows show whether it is
                // playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // With no service playlist, the new list is handed over directly. startIndex is reset
            // to 0 whenever a list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Every entry uses the row position as its item id and an action
     * constant as its group, which is how onContextItemSelected decodes the choice. Track info is
     * offered only for a real item, the sound and share entries depend on their allow flags, and
     * the cache entries appear only for cacheable, non-live items while the cache service is
     * bound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) ||
            !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
            CacheItem cacheItem = cacheService.getItem(item.uri);
            // Exactly one cache entry is added: cancel while downloading, delete once saved,
            // otherwise download only.
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_GROUP_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheItem.saved) {
                menu.add(CONTEXT_MENU_GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
            }
            else {
                menu.add(CONTEXT_MENU_GROUP_CACHE_ONLY, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Group ids for the context menu actions. Groups 1 to 3 have the same values as the request
     * codes passed to setAsSoundWithPermission for the matching sound types.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_REPLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_SAVE_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320286_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether a parent activity can be reached, using the
        // "material" key.
        return parentHelper.isReachable(this, "material");
    }

    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Handles the return from the system write settings screen. If writing is now allowed and a
     * request is pending, the sound request moves on to the storage permission step; if not, the
     * request is dropped. Every request code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case REQUEST_ACTION_MANAGE_WRITE_SETTINGS_PERMISSION :
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist. Prev and next go to the service when it plays this
     * playlist; otherwise they only move the playlist's current index and redraw the list, without
     * playing. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int controlID = view.getId();

            if (controlID == R.id.play) {

                // Nothing happens while the service is not connected; unlike playTrackAt, this
                // path does not bind.
                if (audioService != null) {
                    Intent intent;

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (controlID == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else
            if (controlID == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else
            if (controlID == R.id.prev) {

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);

                } else {

                    // Without playback, the previous track only becomes current, so the
                    // highlighted row changes.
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
            }
            else
            if (controlID == R.id.next) {

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (controlID == R.id.indicator_shuffle) {  // Update shuffle mode to sequential or shuffle
                ShuffleMode currentMode = getShuffleMode();

                if (currentMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (controlID == R.id.indicator_repeat) {
                RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id is the
     * action. Every handled group reports the event as consumed, even when its allow flag is off
     * or its checks fail. Unhandled groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;

        int position = item.getItemId();

        if (position != -1) {
            // For discrete menu items, so we get the position of the row in the list
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // Sound requests take two steps: write settings access first, which only
                        // Android M and later can withhold, then the storage permission inside
                        // setAsSoundWithPermission.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    consumed = true;
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    consumed = true;
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    consumed = true;
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        int errorID = 0;

                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(position);

                            if (selection != null) {
                                String dialog_text = getNowPlayingText(selection);
                                // When the built text is empty, the listening_to string with the
                                // app name is shared instead.
                                String default_text = (dialog_text.length() == 0) ?
                                        getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor)) :
                                        dialog_text;

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, default_text);

                            }
                            else {
                                errorID = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorID = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        else
                        if (errorID != 0) {
                            Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
                        }
                    }
                    consumed = true;
                    break;
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_METADATA_PROGRESS);
                        }
                    }

                    consumed = true;
                    break;

                case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:

                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);

                        if (selection != null) {
                            // With the cache service bound, the file is deleted directly;
                            // otherwise a DELETE intent starts the service with the URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selection.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selection.uri);

                                startService(cacheIntent);
                            }
                        }
                    }

                    consumed = true;
                    
                    break;

                case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
                case CONTEXT_MENU_GROUP_CACHE_ONLY:

                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);

                        if ((selection != null) &&
                            selection.isCacheable() &&
                            !selection.type.isLiveStream())
                        {
                            // Only CACHE_AND_PLAY downloads with autoplay; CACHE_ONLY downloads
                            // without it.
                            final boolean autoplay = ((CONTEXT_MENU_GROUP_CACHE_AND_PLAY == item.getGroupId()));

                            if (cacheService != null) {
                                cacheService.download(selection.uri, false, autoplay);
                            }
                            else {
                                // Start cache, then download using its binder
                                Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selection.uri);

                                cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", autoplay);

                                startService(cacheIntent);
                            }

                            if (autoplay) {
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    consumed = true;

                    break;

                case CONTEXT_MENU_GROUP_CANCEL_CACHE:

                    // Cancelling needs the bound cache service; without it the choice is consumed
                    // and nothing happens.
                    if ((playlist != null) &&
                        (cacheService != null)) {
                        AudioItem selection = playlist.getItem(position);

                        if (selection != null) {
                            cacheService.cancelDownload(selection.uri);
                        }
                    }

                    consumed = true;

                    break;
                    
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_REPLAY:

                    // Select the playlist track and autoplay later
                    playTrackAt(position);

                    consumed = true;

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case CONTEXT_MENU_GROUP_PAUSE:

                    // Pause and stop act only when the row is the current track of this playlist
                    // inside the service.
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        (playlist.isCurrentIndex(position))) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    consumed = true;

                    break;

                case CONTEXT_MENU_GROUP_STOP:

                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(position))) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    consumed = true;

                    break;

                case CONTEXT_MENU_GROUP_SAVE_PROGRESS:

                    // Resets a track's progress to 0. The service seeks to 0 when the row is the
                    // current track, and the cache service clears the stored progress for its URI;
                    // the list is redrawn if either happened.
                    if ((audioService != null) &&
                            (playlist != null)) {
                        boolean is_now_playing = (playlist.matches(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(position)));
                        boolean changed = false;

                        if (is_now_playing) {
                            // Rewind so this track doesn't start over
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            changed = true;
                        }

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if ((adapter != null)) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    consumed = true;

                    break;
            }
        }

        return consumed ?
                    true :
                    super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen and the playlist. The control bar is inflated from its stub and wired to
     * onClick, the list gets a linear layout, and saved state is restored. Without a load in
     * progress, the playlist is either built from the resource arrays at once or requested from
     * the manager service. Ads, the current rotation and the theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio320286_activity_title);

        boolean trackInfoActive = false;

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own XML.
            // onToolbarSwatchReady later looks it up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            // A stub that inflates nothing is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached button fields are filled here so updatePlayPauseButtons can reuse them.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not change the list view's own size.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeColor == -1) {
            themeColor = ResourceUtils.getAppNameResId(this);
        }

        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the activity was destroyed also counts as active
            // track info.
            if (pendingItem != null) {
                trackInfoActive = true;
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
                // Puts the restored title back into the view right away.
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Nothing autoplays after creation, whichever way the playlist arrives.
        pendingRefresh = false;

        // Check for a load in progress
        boolean savedPlaylist = Audio320286_PlaylistManager.isLoading(this);

        // Without a load in progress, expandable track lists are loaded through the playlist manager
        // service. Non-expandable lists are built from the resource arrays right here.
        if (!savedPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320286_track_types, R.array.Audio320286_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: the activity is recreated while track info is being fetched; the
                // restored pendingItem makes trackInfoActive true, so 0 is passed instead of
                // DAYS_ONE.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DAYS_ONE : 0);
            }
            else {
                // Build the playlist from the bundled track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = playlistKey;

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio320286_track_files, R.array.Audio320286_track_titles, R.array.Audio320286_track_descriptions, R.array.Audio320286_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                // The built playlist carries the stored shuffle and repeat modes and is shown at
                // once; no broadcast is involved in this case.
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {

            // With saved state the restored flags are kept; a fresh start reads expandability from
            // the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320286_track_types, R.array.Audio320286_track_files);
            }
            
            // An expansion already running shows refresh progress, or marks it pending until the
            // menu exists.
            if (Audio320286_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }

        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);

        // Remember the current screen rotation

        Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (currentDisplay != null) {
            lastRotation = currentDisplay.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // applies them again later with a reported color.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. Each is created once per id and kept, and onPrepareDialog fills
     * it on every showDialog. Cancelling the progress dialog cancels the fetch and removes the
     * dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a later recreation
                                // does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            break;
        case DIALOG_METADATA_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling while no fetch is recorded leaves the dialog managed and the
                    // state as it is.
                    if (metadataTask != null) {
                        // Get rid of the dialog
                        metadataTask.cancel(true);
            
                        metadataTask = null;
                        pendingItem = null;
            
                        removeDialog(DIALOG_METADATA_PROGRESS);
                    }
                }
            });
            
            result = progressDialog;
            
            break;
        default:
            result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Inflates the options menu, shows share as an action only when shareActionVisible, and keeps
     * the refresh item only when needRefreshAction. A progress request made before the menu
     * existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            // Add the action icon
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base activity's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker is stopped and any metadata fetch cancelled, so neither reaches the activity
        // after destruction; unbinding already happened in onStop.
        blinker.stop();
        
        if (metadataTask != null) {
            metadataTask.cancel(true);
        
            metadataTask = null;
        }

        pendingItem = null;

        // Drop the service reference
        audioService = null;

    }

    /**
     * Handles the options menu. Refresh saves the scroll and playback state, then expands the
     * playlist again. The shuffle items leave result false, so they also reach the superclass; the
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;

                break;

            case R.id.stop:

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                result = true;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
                break;

            case R.id.share:

                String dialog_text = "";

                // A prepared service supplies the text: its now-playing title unless that is the
                // "no track" string, plus the current item's URI when shareable. Otherwise the
                // playlist's current item is formatted with getNowPlayingText.
                if (audioService != null &&
                        audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();

                        if ((title != null) &&
                                title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                                dialog_text = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null &&
                                currentItem.isShareable()) {
                            if (dialog_text.length() > 0) {
                                dialog_text += " ";
                            }

                            dialog_text += currentItem.uri;
                        }
                }
                else {

                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {

                        AudioItem currentItem = playlist.getCurrentItem();

                        dialog_text = getNowPlayingText(currentItem);
                    }
                }

                // With nothing to say about a track, the listening_to string with the app name is
                // sent.
                String default_text = (dialog_text.length() == 0) ?
                        getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor)) :
                        dialog_text;

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, default_text);

                startActivity(shareIntent);

                result = true;

                break;

            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;

                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For track info, each section shows only with a
     * non-empty value, and the title falls back to the "track has no title" string. For the
     * progress dialog the fetch for pendingItem starts here, so showing the dialog is what begins
     * the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);

                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    }
                    else {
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

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    }
                    else {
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

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    }
                    else {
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);

                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout has
                            // measured the text; scrolling earlier would have no content height to
                            // move through.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
            }
        }
        else
        if (id == DIALOG_METADATA_PROGRESS) {
            // Live streams use stream metadata unless their URI equals lastBadHtml, in which case
            // empty metadata is shown at once. Other items use asset info when the item is an
            // asset and stream info otherwise.
            final AudioItem item = pendingItem;

            if (item != null) {

                if (item.type.isLiveStream()) {

                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        // The listener reports back to this activity for this item.
                        metadataTask = new StreamMetadataTask(new Audio320286ResultListener(this, item));

                        ((StreamMetadataTask) metadataTask).execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoListener listener = new Audio320286TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        metadataTask = new AssetInfoTask(listener);
        
                        AssetFileDescriptor fd = null;
        
                        try {
                            String fileName = item.uri;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; with a
                            // null or empty folder the URI is opened as it is.
                            String source = playlist != null ? playlist.folder : null;
        
                            if ((source != null) &&
                                    !"".equals(source)) {
                                fileName = source + "/" + fileName;
                            }
        
                            fd = getAssets().openFd(fileName);
        
                            ((AssetInfoTask) metadataTask).execute(fd);
        
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // track info is shown with the item's own title and description.
                            e.printStackTrace();
        
                            metadataTask = null;
                            pendingItem = null;
        
                            if (handler != null) {
                                handler.post(new Audio320286ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        metadataTask = new StreamInfoTask(listener);
        
                        ((StreamInfoTask) metadataTask).execute(item.uri);
                    }

                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the error task is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio320286TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem check;

                check = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        // Update repeat mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem check;

                RepeatMode repeatMode = getRepeatMode();
                // Starts at the OFF entry, so a mode the switch does not list still checks an
                // entry.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }

                check = subMenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound request after the storage permission prompt. Codes 1, 2 and 3 start the
     * service for ringtone, notification or alarm when the first result is granted, using the
     * track index stored before asking. The pending values are cleared for every code, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
                case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // Permission was granted
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

                case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // Permission was granted
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

                case 3:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // Permission was granted
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's last status decides the reload: EXPANDED
     * expands again, and SAVED loads the file with a one-day maximum age. Other statuses reload
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus listStatus = Audio320286_PlaylistManager.readStatus(this);

            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DAYS_ONE);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks a configuration change in progress; the flag is cleared on the next onPause.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending info item, the last bad URI, the dialog text and
     * scroll, the refresh flags, expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise it is not
        // written and onCreate defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers on each start; onStop undoes all of
     * it. The player is bound with a START intent only when neither bound nor already requested.
     * Each receiver is created only while its field is null, so none registers twice. The seek bar
     * is then refreshed from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, Audio320286.this, AudioService.class);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // bindService's result is kept, so a failed bind leaves cacheBound false and onStop
            // does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Filter for the player broadcasts that AudioServiceReceiver handles.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshSeekBar();
    }

    /**
     * Undoes onStart, and first saves an expandable playlist unless a save is already running. The
     * sync task is cancelled, both services are unbound, the receivers unregistered, and the
     * cached title and seek bar views dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop only if the manager does not already report a
        // save running.
        if (playlistExpandable) {
            if (!Audio320286_PlaylistManager.isSaving(this)) {

                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Unbinding happens once a bind was requested or completed. Both flags are reset so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);

            serviceBound = false;

            bindRequested = false;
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        // Also clears any pending progress request, so a later menu creation does not show it.
        hideRefreshProgress();

    }

    /**
     * Receives the toolbar colors. A primary color other than -1 becomes the control bar
     * background, and the dark primary color goes to applyThemeColors, where -1 again means use
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for both SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither broadcast needs any handling here
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist,
     * apply the stored modes, sync it with the service and refresh the list and icons, and LOADED
     * also saves it back. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if      ("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one; a service without a playlist counts as the same. Example:
                // the service holds no playlist, so the loaded list is handed to it below.
                boolean same_playlist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(playlist))));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio320286_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // After syncPlaylistState, the list is handed to the service again here when
                    // the service had no playlist or a matching one.
                    if (same_playlist) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();

                    // A paused service playing this list starts the time label blinking, as on
                    // connection.
                    if ((audioService != null) &&
                        isPlayingPlaylist() &&
                        (audioService.getPlaybackState() == PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            }
            
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean same_playlist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio320286_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (same_playlist) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden on every EXPANDED broadcast, even when the manager had no
                // playlist to give.
                hideRefreshProgress();
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No-op
            }

            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshProgress();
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
     * Keeps the controls in line with the player. Every broadcast is ignored unless the service
     * plays this activity's playlist. State changes update the buttons, seek bar, title and
     * blinker and then redraw the list; position changes move the bar; text changes and errors set
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            
            if      ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or unknown.
                PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // The time label blinks only in Paused. Preparing, Playing and Stopped stop the
                // blinker.
                switch (state) {
                    // Preparing resets the bar and time to zero and shows pause, since a track is
                    // about to play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
    
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
    
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
    
                        setCurrentTimeText("0:00");

                    break;
                    case Playing:
                        refreshSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
    
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    // Paused is the only state that starts the blinker.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
    
                        updatePlayPauseButtons(false);
    
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
    
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
    
                        // We don't have an explicit "no track" message - it's ready/initial, playing, or stopped
                        
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
    
                    break;
                }
                
                // The list is redrawn after every state change so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the "no track" string. A non-empty text arriving while the
                // service is stopped blanks the title, unless the title already shows "no track".
                String title = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                if ((title == null) || (title.length() == 0)) {
                // We don't have a message for this - make it "no track"
                    title = getString(R.string.no_track);
                }
                else
                if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);

            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
