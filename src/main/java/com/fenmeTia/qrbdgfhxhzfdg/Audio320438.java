/*
 * Runs a screen that lists one playlist's audio tracks, with transport controls and a seek bar,
 * and drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. Playlist data arrives asynchronously: the activity either builds the playlist
 * straight from resource arrays or asks Audio320438_PlaylistManager to load, expand or save it,
 * and PlaylistManagerReceiver adopts the result and pushes it into the player service. Player
 * state reaches the screen through AudioServiceReceiver broadcasts and a self-rescheduling
 * progressUpdater, while CacheSyncTask reconciles per-track cache records in the background after
 * the cache service binds. Context-menu actions cover setting a ringtone, notification or alarm
 * sound after permission flows, sharing, downloads and track info shown through managed dialogs 2
 * and 3. Service bindings and receivers are set up in onStart and torn down in onStop, and shuffle
 * and repeat choices persist in shared preferences.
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

public class Audio320438 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    
    /**
     * Static helper shared by every instance of this activity; its only use here is in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker navHelper =
            new AndromoActivity.ParentChecker();
    
    /**
     * Reconciles the cache service's per-URL records with the current playlist off the main
     * thread. One run starts each time cacheConnection connects. The run returns a Boolean telling
     * whether any record was changed, and onPostExecute uses it to redraw the list once instead of
     * per row.
     */
    final class CacheSyncTask extends AsyncTask {
        
        /**
         * Set by cacheConnection before execute(). doInBackground copies the activity's playlist,
         * cache and player references into locals at the start, so a run keeps working on the
         * objects it saw first even if those fields change meanwhile.
         */
        Audio320438 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            // With no playlist or no bound cache nothing is checked and the task reports false, so
            // the list is not redrawn.
            if (currentPlaylist != null && cache != null) {
                // Both flags are read once per run, so a change in network or cache availability
                // during the loop is not seen until the next run.
                boolean verifySaved = NetworkUtils.isCacheAvailable();
                boolean downloadQueued = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // The player's current item only means something when the service is playing
                    // this same playlist; otherwise the comparison below is made against
                    // AudioItem.empty() instead of a real track.
                    boolean isServicePlaylist = currentPlaylist.matches(player.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop rechecks isCancelled() per item so that onStop's cancel(true) ends
                    // a long scan early instead of touching the cache after the activity stops.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = currentPlaylist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            boolean isCurrentItem = listItem.matches(currentItem);
                            // Only URLs the cache already has a record for are reconciled here;
                            // unknown URLs are left for the current-item update below.
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // A saved entry whose file is gone from an available cache is no longer saved
                                if (cacheItem.saved && verifySaved && !activity.isCachedFileAvailable(url)) {
                                    cache.setSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued record is only turned into a download when downloads
                                // are allowed and the item is cacheable and not a live stream; the
                                // arguments match the plain download action of context-menu group
                                // 12, where the last flag is the autoplay choice.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        cache.download(listItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING)
                                           && (!isServicePlaylist || !isCurrentItem)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track gets its record state from the live
                            // player: playing and streaming gives STREAMING, playing from a file
                            // gives PLAYING, paused gives PAUSED. When the player is neither
                            // playing nor paused, continue leaves the record untouched and does
                            // not mark a change.
                            if (isServicePlaylist && isCurrentItem) {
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
                                cache.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = currentPlaylist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            if (cache.containsItem(url)
                                && cache.getItem(url).saved
                                && verifySaved && !activity.isCachedFileAvailable(url)) {
                                cache.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask type returns Object, so the flag is boxed and unboxed again in
            // onPostExecute.
            return new Boolean(changed);
        }
    
        /**
         * Nothing to undo on cancel; AsyncTask calls this instead of onPostExecute, so a cancelled
         * run never redraws the list.
         */
        @Override
        protected final void onCancelled() {}
    
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; the task does not record which rows changed, so a change
            // redraws the whole adapter.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Last primary color from onToolbarSwatchReady, used as the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved as StatusText, restored in onCreate, and
     * compared against the no_track string by AudioServiceReceiver to decide whether to blank the
     * title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache service succeeds or its connection arrives; cleared in
     * onStop after unbinding so the next onStart binds again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation started on cache connection; onStop cancels it and drops the
     * reference.
     */
    private Audio320438.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text dialog 2 shows; they are saved and restored across
     * recreation so the dialog can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3; set by context group 6, saved as
     * GettingTrackInfo while non-null, and cleared when the fetch finishes or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from saved state and compared against a stream's uri by hasNewErrorHtml; when they
     * are equal, onPrepareDialog skips the metadata fetch for that stream.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through the playlist manager rather than being
     * read directly; it decides whether onStop saves the playlist file and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next playlist refresh or player connection starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set while the framework retains state across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view shows refresh progress; null until the options menu is built or
     * when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * True means a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is available, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh action; only set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; cleared by its OK button or cancel, and saved so a recreated
     * activity reshows the info.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet set; onCreate fills it from ResourceUtils.getAppNameResId, and it is then
     * passed to ResourceUtils.getAppName for share fallbacks.
     */
    int accentColor = -1;
    private static boolean firstRun = true;
    /**
     * A pending sound request: code 1, 2 or 3 from the context menu plus the track index, with -1
     * in both meaning none. They carry the request across the permission dialogs and the
     * write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheTask;
    private Toast toast = null;
    /**
     * Both icon colors start with the same value and are replaced by applyToolbarTheme.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true once the player connection arrives; serviceBindRequested is true from
     * the bind call until onStop, so onStart and playTrackAt do not bind twice while a connection
     * is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu and
     * their actions; shareVisible decides whether the options menu keeps its share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Current phase of the blinking elapsed-time view while paused.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread; showTrackInfo and onPrepareDialog post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 when no display is available.
     */
    private int displayRotation = -1;
    
    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as a row with no adapter position, is ignored.
        if(trackIndex < 0) {
            return;
        }
    
        this.playTrackAt(trackIndex);
        Audio320438.getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Derives the two icon colors and applies them to the control strip. With -1 the active color
     * comes from the toolbar theme's primary color, and if that theme attribute does not resolve,
     * activeIconColor keeps its previous value. The inactive color is derived from the active one
     * through the toolbar theme, or equals it without that theme. Play, pause, prev, next, title
     * and both times get the active color; shuffle and repeat start inactive and are recolored per
     * mode by updateShuffleIcon and updateRepeatIcon.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    
            if (themeId != 0) {
                Context themeRes = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getPrimaryColor(themeRes);
                this.activeIconColor = primaryColor;
            }
        }
        else {
            this.activeIconColor = primaryColor;
        }
    
        this.inactiveIconColor = this.activeIconColor;
    
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    
        if (toolbarThemeId != 0) {
            Context toolbarThemeRes = ThemeUtils.getThemedContext(this, toolbarThemeId);
            this.inactiveIconColor = ThemeUtils
                    .getInactiveColor(toolbarThemeRes, this.activeIconColor);
        }
    
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
    
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
    
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
    
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
    
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeIconColor);
        }
    
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
    
        if (currentTime != null) {
            currentTime.setTextColor(this.activeIconColor);
        }
    
        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
    
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
    
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView shuffleButton = (ImageView) this
                .findViewById(R.id.indicator_shuffle);
    
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView repeatButton = (ImageView) this
                .findViewById(R.id.indicator_repeat);
    
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
    
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
    
        if (totalTime != null) {
            totalTime.setTextColor(this.activeIconColor);
        }
    }
    
    /**
     * Handles entries built by onCreateContextMenu, where the item id carries the track index and
     * the group id picks the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
     * 11 and 12 downloads, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart from
     * the beginning, 19 delete the download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
    
        // An id of -1 is not a track entry, so the superclass handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
    
        AudioItem listItem;
    
        switch (item.getGroupId()) {
            case 1:
                // Setting a sound needs system-settings write access first; without it the
                // write-settings flow stores the request, and onActivityResult resumes it through
                // requestSoundPermission. Group 3 uses request code 3, which later maps to sound
                // type 4.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(1, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
    
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(2, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
    
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(3, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
    
                break;
            case 4:
                // Builds a plain-text share for one track. The app-name fallback only applies when
                // describeTrack returns an empty string.
                if (this.shareAllowed) {
                    Intent sendIntent = null;
    
                    if (this.playlist != null) {
                        listItem = this.playlist.getItem(trackIndex);
    
                        if (listItem != null) {
                            String trackText = this.describeTrack(listItem);
                            if (trackText.length() == 0) {
                                trackText = this.getString(R.string.listening_to,
                                                           ResourceUtils.getAppName(this, this.accentColor));
                            }
        
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", trackText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
    
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
    
                break;
            case 6:
                // Dialog 3 is the progress dialog; onPrepareDialog reads pendingItem to start the
                // right info fetch, so it must be set before showDialog(3).
                if (this.playlist != null) {
                    listItem = this.playlist.getItem(trackIndex);
    
                    if (listItem != null) {
                        listItem.type.isLiveStream();
                        this.pendingItem = listItem;
                        this.showDialog(3);
                    }
                }
    
                break;
            case 11:
                if (this.playlist != null) {
                    // Downloads and plays a cacheable, non-live item. When the cache service is
                    // not bound yet, a DOWNLOAD intent with autoplay true starts the service
                    // instead, so the request is not lost.
                    listItem = this.playlist.getItem(trackIndex);
    
                    if ((listItem == null) || !listItem.isCacheable()
                        || listItem.type.isLiveStream()) {
                        break;
                    }
    
                    if (this.cacheService != null) {
                        this.cacheService.download(listItem.uri, false, true);
                    }
                    else {
                        Intent downloadIntent = new Intent(
                                "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                (Uri) null, this.getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                                              listItem.uri);
                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                                              true);
                        this.startService(downloadIntent);
                    }
    
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
    
                break;
            case 12:
                if (this.playlist != null) {
                    // Same as group 11 but without autoplay, both in the direct call and in the
                    // intent fallback.
                    listItem = this.playlist.getItem(trackIndex);
    
                    if ((listItem == null) || !listItem.isCacheable()
                        || listItem.type.isLiveStream()) {
                        break;
                    }
    
                    if (this.cacheService != null) {
                        this.cacheService.download(listItem.uri, false, false);
                    }
                    else {
                        Intent downloadIntent = new Intent(
                                "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                (Uri) null, this.getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                                              listItem.uri);
                        downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                                              false);
                        this.startService(downloadIntent);
                    }
                }
    
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // nothing happens while it is unbound.
                if ((this.playlist != null) && (this.cacheService != null)) {
                    listItem = this.playlist.getItem(trackIndex);
    
                    if (listItem != null) {
                        this.cacheService.cancelDownload(listItem.uri);
                    }
                }
    
                break;
            case 14:
            case 15:
                // Plays the chosen row exactly as a normal row tap does.
                this.playTrackAt(trackIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause only acts when the service is playing this playlist and the chosen row is
                // its current track; otherwise the entry does nothing but still returns true.
                if (this.audioService != null) {
                    if (this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
    
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                                                            null, this,
                                                            this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                }
    
                break;
            case 17:
                // Stop follows the same rule as pause: only for the service's current track of
                // this playlist.
                if (this.audioService != null) {
                    if (this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
    
                            Intent stopIntent = new Intent(this.audioService.getStopAction(),
                                                           null, this,
                                                           this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                }
    
                break;
            case 18:
                // Restarts a track from zero. For the service's current track it seeks to 0 and
                // also clears the cached progress; for any other track only the cached progress is
                // cleared, which needs the cache service. The rows are redrawn only when something
                // was reset.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
    
                    if (this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
    
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
    
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
    
                break;
            case 19:
                // Deletes the saved download, falling back to a DELETE intent to the cache service
                // when it is not bound.
                if (this.playlist != null) {
                    listItem = this.playlist.getItem(trackIndex);
    
                    if (listItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(listItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    (Uri) null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                                                 listItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
    
                break;
            default:
                return super.onContextItemSelected(item);
        }
    
        // Every handled group returns true, even when a guard above skipped the action.
        return true;
    }

    /**
     * Builds the share text for one item. With a title it is the title plus any of album, artist
     * and year in parentheses, then the uri if the item is shareable. Example: title Song, album
     * A, artist B, no year, shareable gives Song (A, B) followed by a space and the uri. Without a
     * title the uri alone is used, and with neither the text is empty. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem aItem) {
        String trackDescription = "";
    
        if ((aItem != null) && (aItem.title != null) && (aItem.title.length() > 0)) {
            String trackAlbum = aItem.album;
            String trackArtist = aItem.artist;
            String trackYear = aItem.year;
            boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
            boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
            boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
            trackDescription = aItem.title;
    
            if (hasAlbum || hasArtist || hasYear) {
                trackDescription = trackDescription + " (";
                if (hasAlbum) {
                    trackDescription = trackDescription + trackAlbum;
                    if (hasArtist) {
                        trackDescription = trackDescription + ", " + trackArtist;
                    }
    
                    if (hasYear) {
                        trackDescription = trackDescription + ", " + trackYear;
                    }
                }
                else if (hasArtist) {
                    trackDescription = trackDescription + trackArtist;
                    if (hasYear) {
                        trackDescription = trackDescription + ", " + trackYear;
                    }
                }
                else if (hasYear) {
                    trackDescription = trackDescription + trackYear;
                }
    
                trackDescription = trackDescription + ")";
            }
    
            if (aItem.isShareable()) {
                if (trackDescription.length() > 0) {
                    trackDescription = trackDescription + " ";
                }
    
                trackDescription = trackDescription + aItem.uri;
            }
        }
        else if ((aItem != null) && (aItem.uri != null)
                 && (aItem.uri.length() > 0)) {
            trackDescription = aItem.uri;
        }
    
        return this.getString(R.string.listening_to, trackDescription);
    }
    
    /**
     * Stores the request, then checks storage permission. If it is missing, it either shows a
     * rationale dialog whose OK button requests it with the stored code, or requests it directly;
     * the answer comes back in onRequestPermissionsResult under the same request code. If it is
     * already granted, the sound is set immediately and the pending request cleared.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
    
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // One listener handles both buttons, so it branches on the button id.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public final void onClick(DialogInterface dialog,
                                                                        int button) {
                                                  switch (button) {
                                                      case DialogInterface.BUTTON_NEGATIVE:
                                                          Audio320438.this.pendingRequestCode = -1;
                                                          Audio320438.this.pendingTrackIndex = -1;
                                                          break;
                                                      case DialogInterface.BUTTON_POSITIVE:
                                                          ActivityCompat.requestPermissions(Audio320438.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                                                            Audio320438.this.pendingRequestCode);
                                                          break;
                                                      default:
                                                          Audio320438.this.pendingRequestCode = -1;
                                                          Audio320438.this.pendingTrackIndex = -1;
                                                  }
                                              }
                                          }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio320438.this.pendingRequestCode = -1;
                        Audio320438.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                  requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values setSound and
            // getSoundTypeLabel accept; passing a request code straight through would break for
            // alarms.
            switch (requestCode) {
                case 1:
                    this.setSound(trackIndex, 1);
                    break;
                case 2:
                    this.setSound(trackIndex, 2);
                    break;
                case 3:
                    this.setSound(trackIndex, 4);
                default:
            }
        
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as a limit.
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver adopts the playlist or falls back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.action.LOAD",
                null, this, Audio320438_PlaylistManager.class);
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                            "Audio320438_playlist.json");
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    maxAgeMillis);
        this.startService(loadIntent);
    }
    
    /**
     * Finishes a track-info fetch. Clearing trackInfoTask and pendingItem first means a later save
     * no longer stores the item as in progress. The UI work is posted to the main-thread handler
     * so a background caller is safe, and it swaps progress dialog 3 for info dialog 2.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata result) {
        this.trackInfoTask = null;
        this.pendingItem = null;
    
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio320438.this.removeDialog(3);
                    String title;
                    String shoutcast;

                    // With real metadata the title gains two line breaks and the song title, for
                    // example Radio and Tune become Radio, a blank line, then Tune. The shoutcast
                    // text is five lines: online or offline status, current and unique listeners,
                    // peak listeners, maximum listeners and bitrate.
                    if ((result != null) && (result != TrackMetadata.empty())) {
                        String systemNewline = System.getProperty("line.separator");
                        title = audioItem.title;

                        if (result.getSongTitle().length() > 0) {
                            title += systemNewline + systemNewline + result.getSongTitle();
                        }
                        Audio320438.this.trackInfoTitle = title;

                        shoutcast = Audio320438.this.getString(result.online != 0 ?
                                                        R.string.metadata_status_online :
                                                        R.string.metadata_status_offline) +
                                systemNewline + Audio320438.this.getString(R.string.metadata_current_listeners,
                                                                           result.currentListeners,
                                                                           result.uniqueListeners) +
                                systemNewline + Audio320438.this.getString(R.string.metadata_peak_listeners,
                                                                           result.peakListeners) +
                                systemNewline + Audio320438.this.getString(R.string.metadata_max_listeners,
                                                                           result.maxListeners) +
                                systemNewline + Audio320438.this.getString(R.string.metadata_bitrate,
                                                                           result.bitrate);
                    }
                    else {
                        Audio320438.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    Audio320438.this.trackInfoShoutcast = shoutcast;
                    // Stream metadata carries no artist, album or year, so those fields are
                    // blanked and their sections are hidden when dialog 2 is prepared.
                    Audio320438.this.trackInfoArtist = "";
                    Audio320438.this.trackInfoAlbum = "";
                    Audio320438.this.trackInfoYear = "";
                    Audio320438.this.trackInfoDescription = audioItem.description;
                    Audio320438.this.trackInfoScrollY = 0;
                    Audio320438.this.showingTrackInfo = true;
                    Audio320438.this.showDialog(2);
                    Audio320438.this.hasNewErrorHtml(audioItem.uri);
                }
            });
        }

    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
     * the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this
                .findViewById(R.id.indicator_shuffle);
    
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = this.activeIconColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be a
     * different object. The service list is only reshuffled when it does not already share the
     * activity list's order, so both lists stay in the same order. The mode is stored by enum name
     * under PLAYLIST_MODE, which getShuffleMode reads back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
    
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
    
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
    
        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
    
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active. In the ALL_TRACKS case the final setColorFilter call
     * replaces the colorPrimary filter, so the icon ends tinted with activeIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
    
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeIconColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the service and the local playlist, updates the icon, then stores it
     * under REPEAT_MODE; a null or empty message skips the toast, which the options-menu choices
     * rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
    
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    
        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
    
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }
    
    /**
     * Builds and shows a new dialog on each call; the positive and negative buttons share
     * okListener, while dismissing with back or an outside touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(messageText).setPositiveButton(getString(android.R.string.ok), okListener).setNegativeButton(getString(android.R.string.cancel), okListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Shows exactly one of play and pause. Pause shows only when playback is on and the service is
     * playing this activity's playlist, so playback of some other playlist leaves the play button
     * visible. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean mustPause = false;

        if (isPlaying && this.isPlayingPlaylist()) {
            mustPause = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (mustPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (mustPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False when the cache service is unbound or the url is null or empty; otherwise true only if
     * a file exists at the cache service's path for that url. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String url) {
        return this.cacheService != null && url != null && url.length() > 0
               && new File(this.cacheService.getPath(url)).exists();
    }
    
    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null every
     * non-null string counts as new.
     */
    private boolean hasNewErrorHtml(String newErrorHtml) {
        return newErrorHtml != null
               && !newErrorHtml.equals(this.lastBadHtml);
    }
    
    /**
     * Stores the request and asks the user to grant system-settings write access. OK opens the
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the request from the stored pair; cancel or back clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int button) {
                                          switch (button) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  Audio320438.this.pendingRequestCode = -1;
                                                  Audio320438.this.pendingTrackIndex = -1;
                                                  break;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  Intent grantIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                                  grantIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                                  Audio320438.this.startActivityForResult(grantIntent, 50);
                                                  break;
                                              default:
                                                  Audio320438.this.pendingRequestCode = -1;
                                                  Audio320438.this.pendingTrackIndex = -1;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio320438.this.pendingRequestCode = -1;
                Audio320438.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Makes the service follow a freshly loaded playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist actualPlaylist = this.audioService.getPlaylist();
            if (actualPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this exact object, only the playback state is
                // copied below.
                if (actualPlaylist != newPlaylist) {
                    // A playlist with different content is not forced on the service; the early
                    // return leaves the service's own playlist in place.
                    if (!actualPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old current index is trusted only if it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first by
                    // equality and then by uri. Example: the service plays a track at index 3, and
                    // in the new list that track sits at 5, so the new list's current index
                    // becomes 5.
                    int actualPlaylistIndex = actualPlaylist.getCurrentIndex();
                    if (actualPlaylistIndex == -1
                        || !AudioItem.areSame(actualPlaylist.getItem(actualPlaylistIndex),
                                                 this.audioService.getCurrentItem())) {
                        AudioItem actualCurrentItem = this.audioService.getCurrentItem();
                        if (actualCurrentItem != null) {
                            actualPlaylistIndex = newPlaylist.indexOf(actualCurrentItem);
                            if (actualPlaylistIndex == -1) {
                                actualPlaylistIndex = newPlaylist.indexOfUri(actualCurrentItem.uri);
                            }
                        } else {
                            actualPlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(actualPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(actualPlaylistIndex);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, so the new list is installed
            // either way.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Reuses one Toast so quick repeated toggles replace the text shown instead of queueing
     * several toasts; empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones (type 1), that the device has phone service;
     * each failure shows its own toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setSound(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem listItem = null;

                if (this.playlist.isValidIndex(trackIndex)) {
                    listItem = this.playlist.getItem(trackIndex);
                }

                if (listItem != null) {
                    if (listItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                                            this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", listItem);
                        setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
    
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    
    }
    
    /**
     * Sets the local current index first so the playlist handed to the service already points at
     * the chosen track, then sends the service's play action with the index. Nothing is sent until
     * the player service is bound, because its action names come from the bound instance.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
    
        PlaylistAdapter pla = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem listItem = null;
    
        if (pla != null) {
            listItem = pla.getItem(trackIndex);
        }
    
        if ((listItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Dropping the cached title view makes updateSeekBar refresh the title from the
            // service, because it only sets the title while this field is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // The first play after start binds through the play intent itself, and
                // serviceBindRequested stops onStart from binding a second time.
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound: refresh the seek bar and title now instead of waiting for the
                // connection callback.
                this.updateSeekBar();
            }
        }

    }
    
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
    
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }
    
    /**
     * Returns audio_event; callers here discard the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Accepts sound types 1, 2 and 4 only; any other value, including request code 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }
    
    /**
     * statusText is stored even when the view is missing, so the text survives into saved state
     * and is reapplied in onCreate.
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
     * Gives the manager a fresh playlist with the stored modes through its static setter, plus the
     * resource array ids of track files, titles, descriptions and types, and asks it to save after
     * expanding. The manager answers with PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING,
     * and both end the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio320438_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320438/playlist_800052_703316_320438";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio320438_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio320438_track_files);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio320438_track_titles);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio320438_track_descriptions);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio320438_track_types);
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                              "Audio320438_playlist.json");
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position saved by savePlaylistScroll. A pending autostart plays track 0 only when
     * the service is stopped, or paused on another playlist, so resuming playback of this list is
     * not overridden.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
    
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320438));
        }
        else {
            PlaylistAdapter pla = (PlaylistAdapter) this.playlistView.getAdapter();
    
            if (pla != null) {
                pla.setPlaylist(this.playlist);
            }
        }
    
        // Activity-private preferences, a different file from getPrefs, hold the scroll and
        // playback snapshot.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
    
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    
        if (this.startPlaybackPending && (this.playlist != null) && (this.audioService != null)) {
            boolean playing = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                this.playTrackAt(0);
            }
    
            this.startPlaybackPending = false;
        }
    
    }
    
    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any component opening the same
     * name shares these values.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null, so the fallback
     * chain through the playlist and the service only runs when preferences are unavailable; a
     * stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
    
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                                                    Playlist.RepeatMode.OFF
                                                            .name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
    
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    
    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * same fallback chain.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
    
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                                                     Playlist.ShuffleMode.SEQUENTIAL
                                                             .name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
    
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }
    
    /**
     * Saves the first fully visible row, using 0 when none is fully visible (the layout manager
     * reports -1), plus the playlist's playback state name and current index. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaylistScroll() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);

                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }
    
    /**
     * True when the service's playlist matches this one, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) && (this.playlist != null)
               && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 write access to system settings needed no runtime grant, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Devices reporting PHONE_TYPE_NONE cannot take a ringtone, which hides the ringtone entry and
     * blocks type 1 in setSound; a missing telephony service is treated as phone present.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    // Defers the refresh progress until the menu item exists
    private void startRefreshAnimation() {
        boolean deferred;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            deferred = false;
        }
        else {
            deferred = true;
        }
        // refreshAnimating true means waiting for the menu item; it is false once the action view
        // is expanded.
        this.refreshAnimating = deferred;
    }
    
    /**
     * Also clears any deferred start, so a menu built later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }
    
    /**
     * Looks the seek bar up again on each call because onStop clears it. It is enabled only while
     * the service plays this playlist; when the track is prepared, its maximum becomes the
     * duration and the position and times are shown, with a position or duration of -1 shown as
     * 0:00. While playing, progressUpdater is scheduled 1000 ms later and then keeps itself going.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; only user drags seek, and only
                // while this playlist is the service's, though the time label follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio320438.this.audioService != null) {
                            if (Audio320438.this.isPlayingPlaylist()) {
                                Audio320438.this.audioService.seekTo(progress);
                            }
                            Audio320438.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }
    
    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent, so
     * it must be set first; the manager answers with PLAYLIST_SAVED or an ERROR status.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.action.SAVE",
                null, this, Audio320438_PlaylistManager.class);
        saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                            "Audio320438_playlist.json");
        Audio320438_PlaylistManager.setPlaylist(this.playlist);
        this.startService(saveIntent);
    }
    
    /**
     * Item ids carry the track index and group ids the action, decoded by onContextItemSelected.
     * The download entry depends on the cache record: DOWNLOADING offers cancel (13), saved offers
     * delete (19), otherwise download (12). It appears only for cacheable, non-live items while
     * the cache service is bound.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if ((this.playlist != null) && this.playlist.isValidIndex(trackIndex)) {
            AudioItem listItem = this.playlist.getItem(trackIndex);
    
            if (listItem != null) {
                menu.setHeaderTitle(listItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
    
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
    
            if (this.notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
    
            if (this.alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
    
            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            if ((listItem != null) && listItem.isCacheable() && !listItem.type.isLiveStream() && this.cacheBound && (this.cacheService != null)) {
                CacheItem cacheItem = this.cacheService.getItem(listItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio320438_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Parent navigation is resolved by the shared static helper with the material layout key.
        return navHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request 50 returns from the write-settings screen. Access is checked again through
     * canWriteSettings rather than read from resultCode; if granted, the stored request continues
     * to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play sends the service's play action with the local current index, or 0 without a playlist.
     * Prev and next go through the service when it plays this playlist, otherwise they only move
     * the local current index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index = 0;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                Audio320438.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (this.isPlayingPlaylist()) {
                Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                this.startService(prevIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingPlaylist()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();

            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                default:
            }
        }

    }
    
    /**
     * Inflates the control strip into its stub, wires the buttons to onClick and sets up the list,
     * then restores saved dialog and refresh state. If the manager is not already loading, an
     * expandable playlist is loaded from its saved file; otherwise the playlist is built directly
     * from the resource arrays and shown. If a load is already running, no second one starts, and
     * the refresh animation resumes when it is an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio320438_activity_title);
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
    
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id, so the id set in the control layout still
            // finds the strip in onToolbarSwatchReady.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
    
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
    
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
    
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
    
        if (button != null) {
            button.setOnClickListener(this);
        }
    
        button = (ImageButton) this.findViewById(R.id.next);
    
        if (button != null) {
            button.setOnClickListener(this);
        }
    
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    
        if (button != null) {
            button.setOnClickListener(this);
        }
    
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
    
        if (button != null) {
            button.setOnClickListener(this);
        }
    
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ResourceUtils.getAppNameResId(this);
        }
    
        boolean showTrackInfo = false;
    
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showTrackInfo = true;
            }
    
            this.trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
    
            this.refreshAnimating = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
    
        this.startPlaybackPending = false;
    
        if (!Audio320438_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320438_track_types,
                                                            R.array.Audio320438_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0;
                // While track info is being shown or restored the load gets a max age of 0;
                // otherwise it gets 24*60*60*1000 = 86,400,000 ms.
                if (!this.showingTrackInfo && !showTrackInfo) {
                    maxAge = 24*60*60*1000; // 24 hrs
                } 
                this.loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320438/playlist_800052_703316_320438";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio320438_track_files,
                                                                              R.array.Audio320438_track_titles,
                                                                              R.array.Audio320438_track_descriptions,
                                                                              R.array.Audio320438_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.className = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320438_track_types,
                                                                R.array.Audio320438_track_files);
                // On a fresh start during a running load these flags are computed here, since no
                // saved state supplies them.
                this.needRefreshAction = this.playlistExpandable;
            }
    
            if (Audio320438_PlaylistManager.isExpanding(this))
                this.startRefreshAnimation();
        }
    
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill it
     * each time. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the fetch and
     * removes the dialog so the next showDialog(3) builds a fresh one and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
      switch (id)
      {
        case 2:
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                          {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                              Audio320438.this.showingTrackInfo = false;
                            }
                          })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                          {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                              Audio320438.this.showingTrackInfo = false;
                            }
                          })
                        .create();
        case 3:
        {
          ProgressDialog pd = new ProgressDialog(this);
          pd.setMessage(getString(R.string.getting_track_info));
          pd.setIndeterminate(true);
          pd.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              if (Audio320438.this.trackInfoTask != null)
              {
                Audio320438.this.trackInfoTask.cancel(true);
                Audio320438.this.trackInfoTask = null;
                Audio320438.this.pendingItem = null;
                Audio320438.this.removeDialog(3);
              }
            }
          });
          return pd;
        }
        default:
          return super.onCreateDialog(id);
      }
    }

    /**
     * Keeps the share item as an always-shown action only when shareVisible is set, and keeps the
     * refresh item only when needRefreshAction is set. A refresh animation deferred earlier starts
     * here, now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareVisible)
      {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (shareItem != null)
          {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
      else
        menu.removeItem(R.id.share);
      if (needRefreshAction)
      {
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshAnimating)
          startRefreshAnimation();
      }
      else
      {
        refreshItem = null;
        menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and cancels any info fetch; unbinding and unregistering already happened
     * in onStop, so only the service reference is dropped.
     */
    @Override
    protected void onDestroy()
    {
      super.onDestroy();
      blinkController.stop();
      if (trackInfoTask != null)
      {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. Share prefers the service's
     * now-playing text when a track is prepared, skipping the no_track placeholder and adding the
     * uri for shareable items; otherwise it describes the local current track, and it falls back
     * to the app name when both give nothing. Example: now playing Song with a shareable item
     * gives listening_to of Song, a space, then the item's uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      boolean isHandled;
      switch (item.getItemId())
      {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        isHandled = true;
        break;
      case R.id.refresh:
        savePlaylistScroll();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        isHandled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          isHandled = true;
          break;
        }
        isHandled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          isHandled = true;
          break;
        }
        isHandled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          isHandled = true;
          break;
        }
        isHandled = false;
        break;
      case R.id.share:
      {
        String shareMessage = "";
        if (audioService != null && audioService.isPrepared())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            shareMessage = getString(R.string.listening_to, title);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable())
          {
            if (shareMessage.length() > 0)
              shareMessage += " ";
            shareMessage += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          shareMessage = describeTrack(playlist.getCurrentItem());
        }
        if (shareMessage.length() == 0)
          shareMessage = getString(R.string.listening_to,
                                   ResourceUtils.getAppName(this, accentColor));
        Intent sharingIntent = new Intent("android.intent.action.SEND");
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra("android.intent.extra.TEXT", shareMessage);
        startActivity(sharingIntent);
        isHandled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        isHandled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        isHandled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        isHandled = true;
        break;
      default:
        isHandled = false;
        break;
      }
      if (!isHandled)
        return super.onOptionsItemSelected(item);
      return true;
    }

    @Override
    protected void onPause()
    {
      super.onPause();
      // Persist the list position each time the activity leaves the foreground so
      // refreshPlaylistView can restore it.
      savePlaylistScroll();
      retainingInstance = false;
    }

    /**
     * For dialog 3 it starts the fetch that suits pendingItem: StreamMetadataTask for a live
     * stream whose uri differs from lastBadHtml (otherwise empty info is shown at once),
     * AssetInfoTask for a bundled asset, and StreamInfoTask for anything else. With a null
     * pendingItem, or an asset that cannot be opened, an error task is posted instead. For dialog
     * 2 it fills the view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
      super.onPrepareDialog(id, dialog);
      if (id != 2)
      {
        if (id == 3)
        {
          final AudioItem item = pendingItem;
          if (item != null)
          {
            boolean isStream = item.type.isLiveStream();
            if (isStream)
            {
              if (hasNewErrorHtml(item.uri))
              {
                pendingItem = item;
                StreamMetadataTask downloader = new StreamMetadataTask(new Audio320438MetadataListener(this, item));
                trackInfoTask = downloader;
                String[] urls = { item.uri };
                downloader.execute(urls);
              }
              else
              {
                showTrackInfo(item, TrackMetadata.empty());
              }
            }
            else
            {
              pendingItem = item;
              TrackInfoListener assetListener = new Audio320438TrackInfoListener(this, item);
              boolean isAsset = item.isAsset();
              if (isAsset)
              {
                AssetInfoTask assetTask = new AssetInfoTask(assetListener);
                trackInfoTask = assetTask;
                try
                {
                  String tempPath = item.uri;
                  // Assets live under the playlist folder when one is set, for example folder
                  // audio and uri a.mp3 give audio/a.mp3.
                  String mediaFolder = playlist != null ? playlist.folder : null;
                  if (mediaFolder != null && !"".equals(mediaFolder))
                    tempPath = mediaFolder + "/" + tempPath;
                  AssetFileDescriptor afd = getAssets().openFd(tempPath);
                  assetTask.execute(new AssetFileDescriptor[] { afd });
                }
                catch (IOException ioe)
                {
                  ioe.printStackTrace();
                  trackInfoTask = null;
                  pendingItem = null;
                  if (handler != null)
                    handler.post(new Audio320438TrackInfoErrorTask(this));
                }
              }
              else
              {
                // Non-asset, non-stream items are read with StreamInfoTask and share the same
                // listener.
                StreamInfoTask streamTask = new StreamInfoTask(assetListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] { item.uri });
              }
            }
          }
          else if (handler != null)
            handler.post(new Audio320438TrackInfoErrorTask(this));
        }
        return;
      }
      // Each section below (artist, album, year, shoutcast, description) hides its heading,
      // divider and text when its string is null or empty, and shows and fills them otherwise.
      if (showingTrackInfo)
      {
        boolean drawScrollView = false;
        if (trackInfoView != null)
        {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          String text;
          if (titleText != null)
          {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
              text = trackInfoTitle;
            else
              text = getString(R.string.track_has_no_title);
            titleText.setText(text);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistText != null)
              artistText.setVisibility(View.GONE);
          }
          else
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumText != null)
              albumText.setVisibility(View.GONE);
          }
          else
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearText != null)
              yearText.setVisibility(View.GONE);
          }
          else
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null)
              shoutcastText.setVisibility(View.GONE);
          }
          else
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Only a visible description can make the content tall enough to scroll, so only
              // then is the saved scroll offset restored.
              drawScrollView = true;
            }
          }
          if (drawScrollView)
          {
            // Posting waits until the dialog has laid out its content; scrolling before layout
            // would have no height to scroll into.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
      }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes so the menu
     * reflects preferences rather than the possibly unset playlist; any unknown repeat mode checks
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
      boolean result = true;
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      SubMenu shuffleModeSubMenu;
      if (shuffleModeItem != null)
      {
        shuffleModeSubMenu = shuffleModeItem.getSubMenu();
        if (shuffleModeSubMenu != null)
        {
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          int shuffleModeId = 0;
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            shuffleModeId = R.id.shuffle_mode_off;
          else
            shuffleModeId = R.id.shuffle_mode_on;
          MenuItem shuffleModeOffItem = shuffleModeSubMenu.findItem(shuffleModeId);
          if (shuffleModeOffItem != null)
            shuffleModeOffItem.setChecked(true);
        }
      }
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null)
      {
        SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
        if (repeatModeSubMenu != null)
        {
          int repeatMode = 0;
          Playlist.RepeatMode currentRepeatMode = getRepeatMode();
          switch (currentRepeatMode)
          {
          case OFF:
          default:
            repeatMode = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            repeatMode = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeatMode = R.id.repeat_mode_single;
          }
          MenuItem repeatModeSubItem = repeatModeSubMenu.findItem(repeatMode);
          if (repeatModeSubItem != null)
            repeatModeSubItem.setChecked(true);
        }
      }
      if (!super.onPrepareOptionsMenu(menu))
        result = false;
      return result;
    }

    /**
     * Results for request codes 1, 2 and 3 set sound types 1, 2 and 4 for the stored track when
     * the first result is granted. The stored request is cleared for every code, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
      switch (requestCode)
      {
      
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setSound(pendingTrackIndex, 4);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setSound(pendingTrackIndex, 2);
        }
        break;
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setSound(pendingTrackIndex, 1);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status repeats the expansion, and
     * a SAVED status reloads the file with a 24-hour max age of 86,400,000 ms.
     */
    @Override
    protected void onRestart()
    {
      super.onRestart();
      if (playlistExpandable)
      {
        AdManager.refresh();
        PlaylistStatus playlistStatus = Audio320438_PlaylistManager.getStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED)
        {
          expandPlaylist();
          return;
        }
        if (playlistStatus == PlaylistStatus.SAVED)
        {
          loadPlaylistFile(24*60*60*1000L); // 24 hrs
        }
      }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
      super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
      super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
      // Marks that state is being kept across a configuration change; onPause clears it again.
      retainingInstance = true;
      Object result = super.onRetainCustomNonConfigurationInstance();
      return result;
    }

    /**
     * The keys written here must match those read in onCreate exactly, including LastBad7Html. The
     * track-info scroll offset is captured only while dialog 2 is showing; otherwise the last
     * stored offset is not refreshed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
      super.onSaveInstanceState(outState);
      if (pendingItem != null)
        outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          int scrollY = scrollView.getScrollY();
          trackInfoScrollY = scrollY;
          outState.putInt("TrackInfoScrollY", scrollY);
        }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
    }

    /**
     * Binds, rather than starts, the player service with its START action and binds the cache
     * service, then registers the player, ringtone and playlist-manager receivers. Each receiver
     * is registered only while its field is null, which onStop restores, so a repeated onStart
     * does not register twice.
     */
    @Override
    protected void onStart()
    {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      
      // Both flags prevent a second bind while one is pending or active.
      if (!serviceBound && !serviceBindRequested) {
          this.serviceBindRequested = true;
          Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                                     null,
                                     this,
                                     AudioService.class);
          intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
          this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
          // bindService's return value marks the binding at once, so onStop unbinds even when the
          // connection has not arrived yet.
          cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }
      
      if (audioReceiver == null) {
          IntentFilter filter = new IntentFilter(
              "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
          filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
          filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
          filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
          filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          this.audioReceiver = new AudioServiceReceiver();
          if (audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, filter);
          }
      }
      
      if (ringtoneReceiver == null) {
          IntentFilter filter = new IntentFilter(
              "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
          filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          ringtoneReceiver = new SetRingtoneReceiver();
          if (ringtoneReceiver != null) {
            this.registerReceiver(ringtoneReceiver, filter);
          }
      }
      
      if (playlistReceiver == null) {
          IntentFilter filter = new IntentFilter(
              "com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_LOADED");
          filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          this.playlistReceiver = new PlaylistManagerReceiver();
          if (playlistReceiver != null) {
            this.registerReceiver(playlistReceiver, filter);
          }
      }
      this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * and releases both bindings and all three receivers. A bind still pending counts, because
     * serviceBindRequested is also checked. Cached views are dropped so the next start looks them
     * up again, and the refresh animation is ended.
     */
    @Override
    protected void onStop()
    {
      super.onStop();
      
      if (playlistExpandable && !Audio320438_PlaylistManager.isSaving(this)) {
          savePlaylistFile();
      }
      
      if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
      }
      
      if (serviceBound || serviceBindRequested) {
          this.unbindService(playerConnection);
          this.serviceBound = false;
          this.serviceBindRequested = false;
      }
      if (cacheBound) {
          this.unbindService(cacheConnection);
          cacheBound = false;
      }
      
      if (audioReceiver != null) {
          this.unregisterReceiver(audioReceiver);
          audioReceiver = null;
      }
      
      if (ringtoneReceiver != null) {
          this.unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
      }
      
      if (playlistReceiver != null) {
          this.unregisterReceiver(playlistReceiver);
          playlistReceiver = null;
      }
      
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
    }

    /**
     * The primary color paints the control strip background, and the accent color feeds
     * applyToolbarTheme, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
      if (primaryColor != -1)
      {
        toolbarColor = primaryColor;
        LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
        if (musicControlsLayout != null)
          musicControlsLayout.setBackgroundColor(toolbarColor);
      }
      applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On connect, the service instance comes from the binder's serviceRef. If the service already
     * holds a non-empty playlist matching this one, the activity adopts that object so its index
     * and state follow playback; otherwise the activity's playlist is pushed to the service. A
     * pending autostart plays track 0, and both mode icons are refreshed from stored preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        serviceBound = true;
        updateSeekBar();
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          if (blinkController != null)
            blinkController.start();
        if (playlist != null && audioService != null)
        {
          Playlist srvcPlaylist = audioService.getPlaylist();
          if ((srvcPlaylist != null) && (srvcPlaylist.size() != 0))
          {
            if (playlist.matches(srvcPlaylist))
            {
              playlist = srvcPlaylist;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              PlaylistAdapter pla = (PlaylistAdapter)playlistView.getAdapter();
              if (pla != null)
                pla.setPlaylist(srvcPlaylist);
            }
          }
          else
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          }
          if (startPlaybackPending)
          {
            playTrackAt(0);
            startPlaybackPending = false;
          }
        }
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
      }

      // Only the flag is cleared; the audioService reference stays until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        serviceBound = false;
      }
    };

    /**
     * On connect, the cache service is given this screen's cache file name before the sync task
     * starts, so the task sees the records for this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        cacheBound = true;
        cacheService.queueFile("Audio320438_cache.dat");
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio320438.this;
        cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        cacheBound = false;
        // cacheService keeps its reference after a disconnect, so later calls still reach the old
        // instance.
        cacheTask = null;
      }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible; the player receiver
     * starts it on pause and stops it on other states, making the view visible again.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          if (blinkOn)
            currentTimeView.setVisibility(View.VISIBLE);
          else
            currentTimeView.setVisibility(View.INVISIBLE);
          blinkOn = !blinkOn;
        }
      }
    });

    @Override
    protected void setContentView()
    {
      setContentView(R.layout.audio_main);
    }

    /**
     * Refreshes the seek bar and elapsed time once per second while playing and stops rescheduling
     * when playback stops. It also does nothing once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if ((audioService != null) && (seekBar != null))
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    };

  /**
   * Receives SetRingtoneService outcomes registered in onStart; neither action changes the screen
   * here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates
     * title, buttons, blinker and progress per state and then redraws the rows.
     * NOW_PLAYING_TEXT_CHANGED shows the no_track text for an empty title, and blanks the title
     * when the service is stopped and a real title was showing. ERROR shows the error message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra(
                    "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE",
                    0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if ((blinkController != null) && (currentTimeView != null)) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if ((blinkController != null) && (currentTimeView != null)) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null)
                        blinkController.start();
                    break;
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) Audio320438.this
                            .findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if ((blinkController != null) && (currentTimeView != null)) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A stop clears a real title but keeps the no_track placeholder, and a null
                    // status stays null.
                    if ((statusText == null)
                        || statusText.equals(Audio320438.this
                            .getString(R.string.no_track)))
                        break;
                    setTrackTitle("");
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED"
                .equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent
                        .getIntExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String nowPlayingText = intent
                    .getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null)
                    || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null)
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED"
                .equals(action))
                ;
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR"
                .equals(action)) {
                String errorMessage = intent
                    .getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

  /**
   * LOADED and EXPANDED adopt the manager's static playlist, reapply the stored modes, sync it
   * into the service and redraw. LOADED also saves the file again and restarts the blinker when
   * this playlist is paused, and EXPANDED ends the refresh animation even when no playlist came
   * back. NOT_LOADED falls back to expansion, and an ERROR with ERROR_EXPANDING ends the
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, so it compares the service against the
        // old list; a service with no playlist also counts, which hands it the new list below.
        boolean serviceIsPlayingPlaylist = audioService != null &&
                                           (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio320438_PlaylistManager.getPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = playlistRepeatMode;
          playlist.shuffleMode = playlistShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylistFile();
          if (serviceIsPlayingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if ((audioService != null) && isPlayingPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            if (blinkController != null)
              blinkController.start();
        }
        return;
      }
      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean serviceIsPlayingPlaylist = audioService != null &&
                                           (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio320438_PlaylistManager.getPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = playlistRepeatMode;
          playlist.shuffleMode = playlistShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (serviceIsPlayingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // PLAYLIST_SAVED needs no reaction; only ERROR broadcasts read the status extra, and one
      // without a status is ignored.
      if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String sStatus = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");

        if (sStatus == null)
        {
          return;
        }

        PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
        switch (status)
        {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            return;
          default:
            return;
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
