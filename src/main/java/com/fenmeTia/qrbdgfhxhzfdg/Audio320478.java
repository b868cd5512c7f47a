/*
 * Shows a list of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls. Playback is handed to a bound AudioService, and downloads go to a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * Audio320478_PlaylistManager. That manager loads the saved JSON file or expands the list, places
 * the result in a static slot, and announces it by broadcast. Receivers registered in onStart and
 * removed in onStop carry service state back into the seek bar, buttons and title text, while the
 * two ServiceConnections keep the service references. Shuffle and repeat modes are stored in
 * shared preferences and copied into both this activity's playlist and the service's playlist.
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
 * The activity is its own click listener for the transport buttons, and it receives row clicks and
 * per-row context-menu requests from PlaylistAdapter, which gets this instance in
 * refreshPlaylistView.
 */
public class Audio320478 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Receives the audio service broadcasts that onStart registers: state change, position,
     * now-playing text, track change and error. Each one is turned into updates of the seek bar,
     * time labels, title and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            // Events are only processed while this activity's playlist is the one the service
            // is playing, so one activity does not react to audio started by another one.
            if (! Audio320478.this.isPlaylistActive ()) return;

            // The state extra is parsed with Enum.valueOf, so a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException inside
            // onReceive.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals (action))
            {
                String stateName = intent.getStringExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf (stateName))
                {
                    // Preparing resets the display for the next track: it takes the title from the
                    // service, shows the pause button, clears any blinking and puts the position
                    // back to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitleText (audioService.getNowPlayingText ());
                        updateControlButtons (true);
                        // Blinking from the Paused state can leave the time view INVISIBLE, so
                        // stopping the blinker alone is not enough; the view is also forced
                        // visible.
                        if (blinkHandler != null && currentTimeView != null)
                        {
                            blinkHandler.stop ();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress (0);
                        }
                        setCurrentTimeText ("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // bindPlaybackControls runs again has to look the view up before resetting
                        // it.
                        if (seekBar == null) seekBar = (SeekBar) findViewById (R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress (0);
                        setCurrentTimeText ("0:00");
                        updateControlButtons (false);
                        if (blinkHandler != null && currentTimeView != null)
                        {
                            blinkHandler.stop ();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }
                        
                        // statusText holds the last title shown. On stop the title is cleared
                        // unless it already shows the no-track text, which stays on screen.
                        if (statusText != null && ! statusText.equals (getString (R.string.no_track)))
                        {
                            setTrackTitleText ("");
                        }
                        break;
                    case Playing:
                        // bindPlaybackControls reads duration and position again and schedules
                        // progressUpdater while the service reports playing, so the seek bar
                        // starts moving.
                        bindPlaybackControls ();
                        updateControlButtons (true);
                        if (blinkHandler != null && currentTimeView != null)
                        {
                            blinkHandler.stop ();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinker, which flips the
                    // current-time label between visible and invisible.
                    case Paused:
                        updateControlButtons (false);
                        if (blinkHandler != null)
                        {
                            blinkHandler.start ();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the adapter can mark the current track
                // and its state. This relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) adapter.notifyDataSetChanged ();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals (action))
            {
                // The seek position is in the same units as the seek bar maximum, which
                // bindPlaybackControls takes from getDuration. The same value is formatted for the
                // current-time label.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (seekPosition);
                    setCurrentTimeText (TimeFormatter.format (seekPosition));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                String streamTitle = intent.getStringExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                // An empty or missing title becomes the no-track text. While the service is
                // stopped, a real title is blanked instead, unless the label already shows
                // no-track. For example, with statusText "Song A" and a stopped service, an
                // incoming "Song B" is shown as "".
                if (streamTitle == null || streamTitle.length () == 0)
                {
                    streamTitle = getString (R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState () == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && ! statusText.equals (getString (R.string.no_track)))
                    {
                        streamTitle = "";
                    }
                }
                setTrackTitleText (streamTitle);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals (action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals (action))
            {
                // Error text from the service replaces the title, so it is also stored in
                // statusText and kept across recreation. A missing message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorText != null) setTrackTitleText (errorText);
            }
        }
    }
    
    private static boolean sFirstLaunch = true;
    
    // The index of the item to set
    private int pendingTrackIndex = -1;
    
    /**
     * Request codes for the storage permission. The same values are kept in pendingRequestCode and
     * mapped to RingtoneManager types in requestStoragePermissionFor and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it and then
     * continues the ringtone flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    
    /**
     * Together with pendingTrackIndex, this holds the ringtone operation that is waiting on a
     * permission answer. -1 means none, and both fields are always set and cleared as a pair.
     */
    private int pendingRequestCode = -1;
    
    // The track info we're getting
    AudioItem getting_track_info_;
    /**
     * The running track-info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once the result is displayed.
     */
    TrackInfoTask getting_track_info_task_;

    // Stuff to show again
    String track_info_title_;
    String track_info_artist_;
    String track_info_album_;
    String track_info_year_;
    String track_info_shoutcast_;
    String track_info_description_;
    
    // true if we're showing the track info dialog
    boolean track_info_showing_;
    /**
     * isNewTrackUrl treats this URL as not new. It is saved under "LastBad7Html" and restored in
     * onCreate. The field is volatile, so a write on one thread is seen by reads on others.
     */
    volatile String bad_7_html_;
    
    /**
     * The vertical scroll of the track-info dialog. onSaveInstanceState captures it from the live
     * view, and onPrepareDialog applies it after layout.
     */
    int track_info_scroll_y_;
    
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker sDefaultState = new AndromoActivity.ParentChecker ();

    /**
     * Mirrors the last text passed to setTrackTitleText. It is saved in the instance state, and
     * the receiver compares it with the no-track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType player_type_ = PlayerType.STREAM;
    /**
     * A single Toast is reused so that rapid status messages replace each other on screen instead
     * of queuing one after another.
     */
    private Toast statusToast = null;
    
    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable ()
    {
        return sDefaultState.isReachable (this, "material");
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Created in onCreate and used without a null check by the receiver, playTrackAt and the
     * service connection, so it must exist in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a list that has to be expanded. It decides between
     * load/expand and a direct build in onCreate, and it controls the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * The list shown by the adapter. onServiceConnected can replace it with the service's own
     * instance when the two match, and after that changes through either reference affect both.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheObserver loadingPlaylistTask;
    /**
     * When true, the next refreshPlaylistView or service connection starts playback at track 0 and
     * then clears the flag. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Records that the refresh spinner should start once the menu item exists. enableRefreshMenu
     * sets it when no menu has been built yet, and onCreateOptionsMenu uses it. It is kept across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    
    /**
     * Keys in the getPrefs() file. Each holds the name() of a Playlist mode enum; PLAYLIST_MODE
     * stores the shuffle mode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    
    /**
     * Flipped on each blinker run to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private final Handler uiHandler = new Handler ();
    /**
     * Display rotation recorded in onCreate. It is -1 until then.
     */
    private int displayRotation = -1;

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1) for a row being removed, is
     * ignored instead of being passed to playTrackAt.
     */
    @Override
    public final void onItemClick (int position)
    {
        if (position < 0) return;
        
        playTrackAt (position);
        broadcastUiUpdate ();
        getActivityTitleForAnalytics ();
    }

    
    // ContextMenu.ContextMenuListener implementation
    @Override
    public final void onCreateContextMenu (ContextMenu menu, int position)
    {
        if (playlist == null || ! playlist.isValidIndex (position))
        {
            return;
        }
        AudioItem item = playlist.getItem (position);
        if (item != null)
        {
            menu.setHeaderTitle (item.title);
            menu.add (MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

        }
        else
        {
            menu.setHeaderTitle (R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && isPhoneCapable ())
        {
            menu.add (MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption)
        {
            menu.add (MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption)
        {
            menu.add (MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption)
        {
            menu.add (MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable () && ! item.type.isLiveStream () && cacheServiceBound && audioCacheService != null)
        {
            CacheItem cacheItem = audioCacheService.getItem (item.uri);
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add (MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheItem.saved)
            {
                menu.add (MENU_GROUP_ID_DELETE_FILE, position, 0, R.string.audio_context_menu_delete_download);
            }
            else
            {
                menu.add (MENU_GROUP_ID_QUEUE_FOR_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    
    /**
     * The item id carries the playlist position set in onCreateContextMenu. An id of -1 is not one
     * of those rows, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int position = item.getItemId ();
        if (position == -1)
        {
            return super.onContextItemSelected (item);
        }
        
        switch (item.getGroupId ())
        {
            // The item is stored in getting_track_info_ before showDialog, because onPrepareDialog
            // for DIALOG_GET_TRACK_INFO reads that field to start the lookup.
            case MENU_GROUP_ID_TRACK_INFO:
            {
                if (playlist == null) break;
                
                AudioItem audioItem = playlist.getItem (position);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream ();
                    getting_track_info_ = audioItem;
                    showDialog (DIALOG_GET_TRACK_INFO);
                }
                break;
            }
                
            // When system settings are writable (always true below API 23), the flow moves on to
            // the storage permission. Otherwise the write-settings screen opens first, and
            // onActivityResult resumes with the storage step. The event counts as handled either
            // way.
            case MENU_GROUP_ID_RINGTONE:
                if (showRingtoneOption)
                {
                    if (canWriteSettings ())
                    {
                        requestStoragePermissionFor (REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_RINGTONE, position);
                    }
                    else requestWriteSettingsFor (REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_RINGTONE, position);
                    return true;
                }
                break;
                
            case MENU_GROUP_ID_NOTIFICATION:
                if (showNotificationOption)
                {
                    if (canWriteSettings ())
                    {
                        requestStoragePermissionFor (REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_NOTIFICATION, position);
                    }
                    else requestWriteSettingsFor (REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_NOTIFICATION, position);
                    return true;
                }
                break;
                
            case MENU_GROUP_ID_ALARM:
                if (showAlarmOption)
                {
                    if (canWriteSettings ())
                    {
                        requestStoragePermissionFor (REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_ALARM, position);
                    }
                    else requestWriteSettingsFor (REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_ALARM, position);
                    return true;
                }
                break;
                
            // The label comes from buildTrackLabel. A zero-length result falls back to the
            // "listening to" text with the app name. A missing item or playlist shows a toast and
            // starts no chooser.
            case MENU_GROUP_ID_SHARE:
                if (showShareOption)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem (position);
                        if (audioItem != null)
                        {
                            String sharedText = buildTrackLabel (audioItem);
                            if (sharedText.length () == 0)
                            {
                                sharedText = getString (R.string.listening_to, ResourceUtils.getAppName (this, defaultColor));
                            }
                            intent = new Intent ("android.intent.action.SEND");
                            intent.setType ("text/plain");
                            intent.putExtra ("android.intent.extra.TEXT", sharedText);
                        }
                        else Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                    }
                    else Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            
                    if (intent != null)
                    {
                        startActivity (intent);
                        return true;
                    }
                }
                break;

            // Downloads with autoplay. If the cache service is not bound yet, the same request
            // goes out as a DOWNLOAD intent with the AUTOPLAY extra, which starts the service.
            // Live streams and items that cannot be cached are skipped.
            case MENU_GROUP_ID_LISTEN_NOW:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem (position);

                    if (audioItem != null && audioItem.isCacheable () && ! audioItem.type.isLiveStream ())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download (audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent ("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext (), AudioCacheService.class);
                            intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService (intent);
                        }
                        broadcastUiUpdate ();
                        getActivityTitleForAnalytics ();
                    }
                }
                break;
                
            // Same as listen-now but with autoplay off. This only puts the file in the download
            // queue.
            case MENU_GROUP_ID_QUEUE_FOR_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem (position);
                    
                    if (audioItem != null && audioItem.isCacheable () && ! audioItem.type.isLiveStream ())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download (audioItem.uri, false, false);
                            return true;
                        }
                        Intent intent = new Intent ("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext (), AudioCacheService.class);
                        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                        startService (intent);
                        return true;
                    }
                }
                break;
            
            // Cancelling needs the bound cache service. There is no intent fallback, so an unbound
            // service leaves the download running.
            case MENU_GROUP_ID_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem (position);
                    
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload (audioItem.uri);
                        return true;
                    }
                }
                break;
                
            // Both play entries start the row through playTrackAt, the same path a normal row
            // click takes.
            case MENU_GROUP_ID_PLAY:
            case MENU_GROUP_ID_PLAY_FROM_BEGINNING:
                playTrackAt (position);
                broadcastUiUpdate ();
                getActivityTitleForAnalytics ();
                break;
                
            // Acts only when this activity's playlist is the service's and the row is its current
            // track. Otherwise the case breaks and the event is still reported as handled.
            case MENU_GROUP_ID_PAUSE_FOR_LATER:
                if (audioService != null && playlist != null)
                {
                    boolean is_current = playlist.matches (audioService.getPlaylist ());

                    if (is_current && playlist.isCurrentIndex (position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay (false);
                        Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
                        startService (intent);
                        return true;
                    }
                }
                break;
                
            case MENU_GROUP_ID_STOP_LISTENING:
                if (audioService != null && playlist != null)
                {
                    boolean is_current = playlist.matches (audioService.getPlaylist ());

                    if (is_current && playlist.isCurrentIndex (position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay (false);
                        Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                        startService (intent);
                        return true;
                    }
                }
                break;
                
            // For the current track, the service seeks to 0 and the stored progress is reset. For
            // any other row, only the cache service's progress record is reset. A change redraws
            // the rows so the progress shown updates.
            case MENU_GROUP_ID_REWIND_PROGRESS:
                if (audioService != null && playlist != null)
                {
                    boolean is_current = playlist.matches (audioService.getPlaylist ());
                    boolean changed = false;

                    if (is_current && playlist.isCurrentIndex (position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay (false);
                        audioService.seekTo (0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress (playlist.getUri (position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress (playlist.getUri (position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged ();
                            return true;
                        }
                    }
                }
                break;
                
            // The file is deleted through the bound cache service, or through a DELETE intent that
            // starts it.
            case MENU_GROUP_ID_DELETE_FILE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem (position);
                    
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile (audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent ("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                null, getApplicationContext (), AudioCacheService.class);
                        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        startService (intent);
                        return true;
                    }
                }
                break;
                
            // Group ids this class does not know go to the superclass. Known groups that take no
            // action still fall through to return true, so the selection is consumed.
            default:
                return super.onContextItemSelected (item);
        }
        return true;
    }
    
    @Override
    public void onBackPressed ()
    {
        super.onBackPressed ();
    }

    /**
     * Buttons are told apart by view id. Play hands this playlist to the service and starts at its
     * current index. Pause and stop only send intents. Previous and next go to the service while
     * this playlist is active; otherwise they only move the local current index and redraw the
     * rows, with no playback.
     */
    @Override
    public void onClick (View v)
    {
        if (v == null) return;

        int id = v.getId ();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist (playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
                // With no playlist the service is asked for index 0.
                intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex () : 0);
                intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService (intent);
                broadcastUiUpdate ();
                getActivityTitleForAnalytics ();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
                startService (intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                startService (intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistActive ())
            {
                Intent intent = new Intent (audioService.getPrevAction (), null, this, audioService.getClass ());
                startService (intent);
            }
            else if (playlist != null)
            {
                playlist.previous ();
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) adapter.notifyDataSetChanged ();
            }
            else Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive ())
            {
                Intent intent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
                startService (intent);
            }
            else if (playlist != null)
            {
                playlist.advance (Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) adapter.notifyDataSetChanged ();
            }
            else Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference rather than
            // the playlist field, so the preference is what decides the state.
            Playlist.ShuffleMode mode = getSavedShuffleMode ();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a status toast for the new mode.
            Playlist.RepeatMode mode = getSavedRepeatMode ();
            switch (mode)
            {
            case OFF:
                setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString (R.string.Audio320478_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }
    
    /**
     * The pending code and index are stored first, because the permission answer arrives later in
     * onRequestPermissionsResult. If the permission is already granted, the ringtone is set at
     * once and the pending values are cleared. If a rationale should be shown, a dialog asks
     * first; its OK button requests with pendingRequestCode, and cancel or back clears both
     * values. Otherwise the request goes out directly.
     */
    private void requestStoragePermissionFor (int code, int index)
    {
        pendingRequestCode = code;
        pendingTrackIndex = index;
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog
                (
                    getString (R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions
                                    (
                                        Audio320478.this,
                                        new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                    
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Any button other than OK, including the negative one, ends
                                    // the flow with nothing pending.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener ()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions
                (
                    this,
                    new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code
                );
            }
        }
        else
        {
            // We're good. Just go right ahead and do it.
            switch (code)
            {
                case REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_RINGTONE:
                    setRingtoneFromItem (index, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_NOTIFICATION:
                    setRingtoneFromItem (index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_ALARM:
                    setRingtoneFromItem (index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Keeps code and index pending and asks the user to open the system MANAGE_WRITE_SETTINGS
     * screen for this package. The answer returns through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which resumes the storage step.
     */
    private void requestWriteSettingsFor (int code, int index)
    {
        pendingRequestCode = code;
        pendingTrackIndex = index;
        showPermissionDialog
        (
            getString (R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener ()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent ("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData (Uri.parse ("package:com.fenmeTia.qrbdgfhxhzfdg"));
                            startActivityForResult (intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener ()
            {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void showPermissionDialog (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Dismissing with back goes to the cancel listener.
        new AlertDialog.Builder (this).setMessage (message).setPositiveButton (getString (android.R.string.ok), clickListener).setNegativeButton (getString (android.R.string.cancel), clickListener).setOnCancelListener (cancelListener).create ().show ();
    }

    private boolean canWriteSettings ()
    {
        // Settings.System.canWrite is only checked from API 23, so earlier versions skip the
        // write-settings step.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite (this);
        }
        return true;
    }

    private boolean isPhoneCapable ()
    {
        // A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, as on a tablet
        // without a modem, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlaylistActive ()
    {
        // True only when the service is bound and holds a playlist that matches this activity's.
        // Receivers and controls use it to ignore playback owned by another playlist.
        return audioService != null && playlist != null && playlist.matches (audioService.getPlaylist ());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item present,
     * not a live stream, and phone-capable when the type is ringtone. Each failure shows a toast
     * and returns. On success the item, the playlist folder and the type are handed to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem (int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex (index))
                {
                    item = playlist.getItem (index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream ())
                    {
                        Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (type)), Toast.LENGTH_LONG).show ();
                        return;
                    }
                    if (! isPhoneCapable () && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
                        return;
                    }
                    Intent intent = new Intent (this, SetRingtoneService.class);
                    intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                    startService (intent);
                    return;
                }
                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                return;
            }
            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            return;
        }
        Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (type)), Toast.LENGTH_LONG).show ();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Types other than alarm, ringtone
     * and notification throw, so callers pass only those three.
     */
    private String getRingtoneTypeName (int type)
    {
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return getString (nameId);
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // resultCode is not used. Whether the user granted access is found by calling
        // canWriteSettings again after returning from the settings screen.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings ())
            {
                // We're good. Just go right ahead and do it.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionFor (pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * An empty grantResults, as for an interrupted request, counts as denied. The pending code and
     * index are cleared at the end for every request code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_PERMISSION_SET_RINGTONE_TO_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * The playlist goes to the manager through its static slot, and the intent carries only the
     * file name. The slot is filled before startService so the service finds the list when it
     * handles SAVE.
     */
    private void savePlaylistToFile ()
    {
        Intent intent = new Intent
        (
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.action.SAVE",
            null, this, Audio320478_PlaylistManager.class
        );
        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", _PLAYLIST);
        Audio320478_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    }
    
    /**
     * The first call creates the adapter with this activity as row-click and context-menu
     * listener; later calls only swap in the new playlist. The list is then scrolled to the
     * "listIndex" that savePlaylistState wrote to the activity preferences.
     */
    private void refreshPlaylistView ()
    {
        if (recyclerView == null) return;
        
        if (recyclerView.getAdapter () == null)
        {
            recyclerView.setAdapter
            (
                new PlaylistAdapter
                (
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio320478
                )
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
            if (adapter != null) adapter.setPlaylist (playlist);
        }
        
        SharedPreferences settings = getPreferences (0);
        if (settings != null)
        {
            int position = settings.getInt ("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition (position);
            }
        }
        
        // With a pending refresh, track 0 starts when the service is stopped, or when it is paused
        // on a different playlist. A service paused on this same list keeps its place.
        if (pendingRefresh && playlist != null && audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist ();
            boolean matches = playlist.matches (servicePlaylist);
            if (audioService.isStopped () || (audioService.isPaused () && ! matches))
            {
                playTrackAt (0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Marks the row current, then reads the item through the adapter, which refreshPlaylistView
     * points at the same playlist. recyclerView must be set. Nothing is sent without an item and a
     * service.
     */
    private void playTrackAt (int position)
    {
        if (playlist != null) playlist.setCurrentIndex (position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
        AudioItem item = adapter != null ? adapter.getItem (position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist (playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay (false);
            Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
            intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
            startService (intent);
            // Clearing trackTitleView makes bindPlaybackControls look the view up again and fill
            // it with the service's now-playing text.
            trackTitleView = null;
            // When not bound yet, the service is bound instead, and onServiceConnected later runs
            // bindPlaybackControls. serviceStarted marks the bind as requested so onStart does not
            // issue a second one.
            if (! serviceBound)
            {
                serviceStarted = true;
                bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlaybackControls ();
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track in sync
     * with the one the service is playing.
     */
    private void syncWithServicePlaylist (Playlist newPlaylist)
    {
        // If the service holds no playlist, the new list is handed over as it is. If it holds the
        // same object, only the playback state is copied. If it holds a different list that does
        // not match, the method returns without giving the new list to the service.
        if (audioService == null || newPlaylist == null) return;

        Playlist service_playlist = audioService.getPlaylist ();
        if (service_playlist != null)
        {
            Playlist.prepare ();
            if (service_playlist != newPlaylist)
            {
                if (! service_playlist.matches (newPlaylist)) return;

                // Update the current index in our playlist and correlate it with the index in
                // the service playlist. If the current playing track is still in the file being
                // loaded, it probably won't be where it was, so we need to search for it.
                int index = service_playlist.getCurrentIndex ();
                // The service's index is trusted only while the item at that index is still the
                // one the service reports as current. Otherwise the track is searched for in the
                // new list, first as the same item and then by URI. For example, item X at service
                // index 3 found at position 5 sets the new list's current index to 5. If nothing
                // is found, the index stays -1 and the current index is left alone.
                if
                (
                    index == -1 ||
                    ! AudioItem.areSame
                    (
                        service_playlist.getItem (index),
                        audioService.getCurrentItem ()
                    )
                )
                {
                    AudioItem current_item = audioService.getCurrentItem ();
                    if (current_item != null)
                    {
                        index = newPlaylist.indexOf (current_item);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri (current_item.uri);
                        }
                    }
                    else index = -1;
                }
                if (newPlaylist.isValidIndex (index))
                {
                    newPlaylist.setCurrentIndex (index);
                }
            }
            newPlaylist.playbackState = audioService.getPlaybackState ();
        }
        audioService.setPlaylist (newPlaylist);
        audioService.startIndex = 0;
    }
    
    /**
     * Handles the playlist manager's notifications.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the broadcasts from Audio320478_PlaylistManager: a loaded, missing or expanded
         * playlist, a finished save, and errors. A loaded or expanded list becomes this activity's
         * playlist.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();
            boolean service_is_current = false;
            
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                if (audioService != null)
                {
                    Playlist service_playlist = audioService.getPlaylist ();
                    // This is computed before the playlist field is replaced, so it compares the
                    // service's list with the one this activity showed until now. A service with
                    // no playlist counts as current.
                    service_is_current = service_playlist == null ||
                                         service_playlist.matches (playlist);
                }
                
                Playlist.RepeatMode repeat = getSavedRepeatMode ();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode ();
                // The playlist comes over through a static slot rather than the broadcast. A null
                // here means nothing was waiting, and the broadcast is ignored.
                Playlist loaded = Audio320478_PlaylistManager.getCurrentPlaylist ();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The saved preferences win over any modes the loaded file carries.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    // The sync comes before refreshPlaylistView, so the adapter already shows the
                    // track the service is playing.
                    syncWithServicePlaylist (playlist);
                    
                    refreshPlaylistView ();
                    updateShuffleIcon (getSavedShuffleMode ());
                    updateRepeatIcon (getSavedRepeatMode ());
                    
                    // The loaded list, with the saved modes applied, is written back to the
                    // playlist file through the manager.
                    savePlaylistToFile ();
                
                    if (service_is_current)
                    {
                        // service_is_current can only be true when audioService was non-null
                        // above, so this call does not need its own null check.
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                    }
                    
                    // bindPlaybackControls () will ensure that seeking is enabled/disabled
                    // properly.
                    bindPlaybackControls ();
                    
                    // Resumes the blinking pause indicator when the service is paused on this
                    // newly loaded list.
                    if
                    (
                        audioService != null && isPlaylistActive () &&
                        audioService.getPlaybackState () == AudioService.PlaybackState.Paused
                    )
                    {
                        if (blinkHandler != null)
                        {
                            blinkHandler.start ();
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
            {
                // No usable saved playlist, so expand it.
                startPlaylistExpand ();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // Same handover as for a loaded list, except that nothing is saved here, because
                // the expand request already asked the manager to save afterwards.
                if (audioService != null)
                {
                    Playlist service_playlist = audioService.getPlaylist ();
                    service_is_current = service_playlist == null ||
                                         service_playlist.matches (playlist);
                }
                
                Playlist.RepeatMode repeat = getSavedRepeatMode ();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode ();
                Playlist expanded = Audio320478_PlaylistManager.getCurrentPlaylist ();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    syncWithServicePlaylist (playlist);
                    
                    refreshPlaylistView ();
                    updateShuffleIcon (getSavedShuffleMode ());
                    updateRepeatIcon (getSavedRepeatMode ());
                    
                    if (service_is_current)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops even when no expanded playlist was waiting in the
                // slot.
                disableRefreshMenu ();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.ERROR".equals (action))
            {
                String status_string = intent.getStringExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status_string != null)
                {
                    // Parsed with Enum.valueOf, so a status name outside PlaylistStatus throws.
                    // Only ERROR_EXPANDING has an effect, which is to stop the spinner that
                    // startPlaylistExpand started.
                    PlaylistStatus status = PlaylistStatus.valueOf (status_string);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                            
                        case ERROR_EXPANDING:
                            disableRefreshMenu ();
                            break;
                            
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Fills the manager's static slot with a playlist built only from id, source, saved modes and
     * class name, and sends the ids of the four resource arrays the manager expands from.
     * SAVE_AFTER_EXPANDING asks it to write the file when done, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void startPlaylistExpand ()
    {
        Intent intent = new Intent
        (
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.action.EXPAND",
            null, getApplicationContext (), Audio320478_PlaylistManager.class
        );
        
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
        builder.playlistId = "Audio320478/playlist_800052_703316_320478";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode ();
        builder.repeatMode = getSavedRepeatMode ();
        
        builder.className = getClass ().getName ();
        Audio320478_PlaylistManager.setCurrentPlaylist (builder.build ());
        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320478_track_files);
        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320478_track_titles);
        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320478_track_descriptions);
        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320478_track_types);
        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", _PLAYLIST);
        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (intent);
        enableRefreshMenu ();
    }

    /**
     * Context-menu group ids. Each action has its own value, because the item id already holds the
     * row position and the group id alone tells the actions apart.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_ALARM = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_LISTEN_NOW = 11;
    private static final int MENU_GROUP_ID_QUEUE_FOR_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_PLAY_FROM_BEGINNING = 15;
    private static final int MENU_GROUP_ID_PAUSE_FOR_LATER = 16;
    private static final int MENU_GROUP_ID_STOP_LISTENING = 17;
    private static final int MENU_GROUP_ID_REWIND_PROGRESS = 18;
    private static final int MENU_GROUP_ID_DELETE_FILE = 19;
    
    // Control variables
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = false;
    private boolean showShareMenu = false;

    // Other resources and references
    int defaultColor = -1;

    /**
     * Set when the audio service connects and cleared in onDestroy. It stays set after
     * onServiceDisconnected.
     */
    private AudioService audioService;
    
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    
    private int toolbarColor;

    /**
     * serviceStarted is set as soon as a bind is requested, before it connects, and serviceBound
     * once it has connected. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * On connect, the binder gives the service through serviceRef. Then the controls are bound,
     * blinking resumes if the service is paused, and the playlists are reconciled: a matching
     * non-empty service list replaces this activity's list, and an empty or missing one receives
     * this activity's list. A non-matching, non-empty service list is left as it is.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get ();
            serviceBound = true;

            bindPlaybackControls ();
            if (audioService.getPlaybackState () == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                {
                    blinkHandler.start ();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist service_playlist = audioService.getPlaylist ();
                if (service_playlist != null && service_playlist.size () != 0)
                {
                    if (playlist.matches (service_playlist))
                    {
                        // Adopting the service's own instance means later index and mode changes
                        // made here also reach the playing list.
                        playlist = service_playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay (false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
                        if (adapter != null) adapter.setPlaylist (service_playlist);
                    }
                }
                else
                {
                    audioService.setPlaylist (playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay (false);
                }
               
                if (pendingRefresh)
                {
                    playTrackAt (0);
                    pendingRefresh = false;
                }
            }

            // Update the shuffle and repeat icons
            updateShuffleIcon (getSavedShuffleMode ());
            updateRepeatIcon (getSavedRepeatMode ());
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * On connect, the cache file name is queued with the service and a PlaylistCacheTask is
     * started to bring each row's cache state in line with the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get ();
            cacheServiceBound = true;
            
            audioCacheService.queueFile (_CACHE);
            cacheTask = new PlaylistCacheTask ();
            cacheTask.execute ();
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            cacheServiceBound = false;
            loadingPlaylistTask = null;
        }
    };
    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();
            
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals (action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals (action))
            {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }
    
    /**
     * Runs on start, on Playing broadcasts, after a track starts and after a playlist loads. The
     * seek bar is looked up each time because onStop drops it, and it is disabled while there is
     * no service or another playlist is playing. When the service is prepared, the maximum,
     * position, both time labels and the one-second updater are set up.
     */
    private void bindPlaybackControls ()
    {
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null)
        {
            seekBar.setEnabled (false);
            return;
        }
        
        if (! isPlaylistActive ())
        {
            seekBar.setEnabled (false);
            return;
        }
        
        seekBar.setEnabled (true);
        if (audioService.isPrepared ())
        {
            seekBar.setMax (audioService.getDuration ());
            if (trackTitleView == null) setTrackTitleText (audioService.getNowPlayingText ());
            int position = audioService.getPosition ();
            String positionText;
            // A position of -1 from the service shows as zero instead of going to the bar.
            if (position != -1)
            {
                seekBar.setProgress (position);
                positionText = TimeFormatter.format (position);
            }
            else
            {
                seekBar.setProgress (0);
                positionText = "0:00";
            }
            setCurrentTimeText (positionText);
            
            String totalTime = "0:00";
            int duration = audioService.getDuration ();
            // A duration of -1 leaves the total label at 0:00.
            if (duration != -1)
            {
                totalTime = TimeFormatter.format (duration);
            }
            setTotalTimeText (totalTime);
            
            if (audioService.isPlaying ())
            {
                seekBar.postDelayed (progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress (0);
        }
        // User drags seek the service only while this playlist is active, but the time label
        // follows the thumb whenever a service is present. Changes made in code (fromUser false)
        // are ignored, so progress updates do not cause seeks.
        seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
        {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        if (isPlaylistActive ())
                        {
                            audioService.seekTo (progress);
                        }
                        
                        setCurrentTimeText (TimeFormatter.format (progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar)
            {
            }
        });
        
        updateControlButtons (audioService.isPlaying ());
    }

    /**
     * Builds the track text used for sharing. With title "Song", album "LP", no artist and year
     * "1999", the label is "Song (LP, 1999)", and a shareable item adds " " and its URI. With no
     * title, the URI alone is used. A null item gives an empty label. The result is always passed
     * through the listening_to format string.
     */
    private String buildTrackLabel (AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            if (item.title != null && item.title.length () > 0)
            {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbumMetadata = false;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                
                if (album != null && album.length () > 0) hasAlbum = true;
                if (artist != null && artist.length () > 0) hasArtist = true;
                if (year != null && year.length () > 0) hasYear = true;
                if (hasAlbum || hasArtist || hasYear) hasAlbumMetadata = true;
                
                if (hasAlbumMetadata)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                label = title;

                if (item.isShareable ())
                {
                    if (label.length () > 0)
                    {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length () > 0)
            {
                label = item.uri;
            }
        }
        return getString (R.string.listening_to, label);
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setToolbarTitle (R.string.Audio320478_activity_title);

        // The transport controls sit in a ViewStub and are inflated here before any button lookup,
        // because findViewById cannot find them while the stub is uninflated.
        ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource (R.layout.music_controls);
            // NO_ID keeps the id that the music_controls layout gives its root, instead of
            // replacing it with the stub's inflated id.
            stub.setInflatedId (View.NO_ID);
            View inflated = stub.inflate ();

            if (inflated == null)
            {
                stub.setVisibility (View.GONE);
            }
        }
        
        // The buttons are cached in fields only when not yet set. Previous, next, shuffle and
        // repeat are only wired up and not kept.
        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (playButton != null)
            playButton.setOnClickListener (this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener (this);
        ImageButton prevButton = (ImageButton) findViewById (R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener (this);
        ImageButton nextButton = (ImageButton) findViewById (R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener (this);
        ImageButton shuffleButton = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener (this);
        ImageButton repeatButton = (ImageButton) findViewById (R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener (this);

        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        if (defaultColor == -1) defaultColor = ResourceUtils.getAppNameResId (this);

        // True when the restored state shows the track-info dialog open or a lookup still in
        // progress.
        boolean notifyUser = false;
        if (savedInstanceState != null)
        {
            notifyUser = savedInstanceState.getBoolean ("ShowingTrackInfo");
            track_info_showing_ = notifyUser;
            // Restored from the same keys that onSaveInstanceState writes, so the two key lists
            // must stay in step.
            bad_7_html_ = savedInstanceState.getString ("LastBad7Html");
            getting_track_info_ = savedInstanceState.getParcelable ("GettingTrackInfo");
            if (getting_track_info_ != null)
            {
                notifyUser = true;
            }
            
            track_info_title_ = savedInstanceState.getString ("TrackInfoTitle");
            track_info_album_ = savedInstanceState.getString ("TrackInfoAlbum");
            track_info_artist_ = savedInstanceState.getString ("TrackInfoArtist");
            track_info_year_ = savedInstanceState.getString ("TrackInfoYear");
            track_info_shoutcast_ = savedInstanceState.getString ("TrackInfoShoutcast");
            track_info_description_ = savedInstanceState.getString ("TrackInfoDescription");
            
            track_info_scroll_y_ = savedInstanceState.getInt ("TrackInfoScrollY", 0);

            // Restore the status display
            statusText = savedInstanceState.getString ("StatusText");
            if (statusText != null)
            {
                // Puts the restored title back in the label so it shows before the service sends
                // its own text.
                setTrackTitleText (statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }
        
        pendingRefresh = false;
        // If the manager is not loading or expanding, an expandable list is read from the saved
        // file, and the manager expands it if that fails. A fixed list is built synchronously from
        // the resource arrays.
        if (! Audio320478_PlaylistManager.isLoadingOrExpanding (this))
        {
            playlistExpandable = Playlist.isExpandable (this, R.array.Audio320478_track_types, R.array.Audio320478_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 = 24 × 60 × 60 × 1000 ms, one day. While the track-info dialog is open
                // or its lookup is running, 0 is passed as the maximum age instead.
                long timeout = (! track_info_showing_ && ! notifyUser) ? 86400000L : 0L;	// 1 day in millisecs
                startPlaylistLoad (timeout);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
                builder.playlistId = "Audio320478/playlist_800052_703316_320478";
                // fromResources gives back the builder that is then configured, and it reads the
                // same four arrays that the expand request passes by id.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources
                        (
                            this,
                            R.array.Audio320478_track_files,
                            R.array.Audio320478_track_titles,
                            R.array.Audio320478_track_descriptions,
                            R.array.Audio320478_track_types
                        );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode ();
                resourceBuilder.repeatMode = getSavedRepeatMode ();
                resourceBuilder.className = getClass ().getName ();
                playlist = resourceBuilder.build ();
                refreshPlaylistView ();
            }
        }
        else
        {
            // While the manager is busy with the playlist, the refresh flags are recomputed only on a
            // fresh start; after recreation the restored values stand.
            if (savedInstanceState == null)
            {
                // The chained assignment sets both fields to the same result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable (this, R.array.Audio320478_track_types, R.array.Audio320478_track_files);
            }
            
            if (Audio320478_PlaylistManager.isExpanding (this))
            {
                enableRefreshMenu ();
            }
        }
        
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (this, adLayout);
        
        Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
        if (display != null)
            displayRotation = display.getRotation ();
        
        // -1 makes applyThemeColors read the primary color from the toolbar theme.
        // onToolbarSwatchReady repeats the call later with the real body text color.
        applyThemeColors (-1);
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad ();
        AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }
    
    /**
     * Shows the refresh progress by expanding the menu item's action view. If the menu has not
     * been built yet, the request is kept in startProgressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void enableRefreshMenu ()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView (refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the action view if there is one, and always drops any deferred start.
     */
    private void disableRefreshMenu ()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView (refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }
    
    /**
     * Puts the check mark on the submenu items for the stored shuffle and repeat modes, so the
     * menu matches preferences changed through the buttons. Any repeat mode other than ALL_TRACKS
     * or ONE_TRACK marks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem item = menu.findItem (R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleSubMenu = item.getSubMenu ();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode ();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = shuffleSubMenu.findItem (itemId);
                if (submenuItem != null)
                {
                    submenuItem.setChecked (true);
                }
            }
        }
    
        item = menu.findItem (R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubMenu = item.getSubMenu ();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode ();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = repeatSubMenu.findItem (itemId);
                if (submenuItem != null)
                {
                    submenuItem.setChecked (true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    protected void setContentView ()
    {
        setContentView (R.layout.audio_main);
    }
    
    @Override
    protected void onToolbarSwatchReady (int swatchColor, int bodyTextColor)
    {
        // -1 means no swatch color, so the control bar keeps its background. The body text color
        // is still applied as the primary control color.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById (R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor (toolbarColor);
            }
        }

        applyThemeColors (bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    /**
     * -1 reads the primary color from the toolbar theme. If that theme attribute is missing,
     * primaryColor keeps its previous value. secondaryColor is the theme's inactive variant of
     * primaryColor, or primaryColor itself without a theme. Play, pause, previous, next and the
     * time and title texts use the primary color, and the shuffle and repeat indicators use the
     * secondary one.
     */
    private void applyThemeColors (int primary_color)
    {
        if (primary_color == -1)
        {
            int attr_id = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);
            if (attr_id != 0)
            {
                primary_color = ThemeUtils.getPrimaryColor (ThemeUtils.getThemedContext (this, attr_id));
                primaryColor = primary_color;
            }
        }
        else
        {
            primaryColor = primary_color;
        }
        secondaryColor = primaryColor;

        int attr_id = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);
        if (attr_id != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor (ThemeUtils.getThemedContext (this, attr_id), primaryColor);
        }
        
        ImageView controlView;
        
        // Play control
        controlView = (ImageView) findViewById (R.id.play);
        if (controlView != null)
        {
            controlView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause control
        controlView = (ImageView) findViewById (R.id.pause);
        if (controlView != null)
        {
            controlView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Track title
        TextView textView = (TextView) findViewById (R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor (primaryColor);
        }
        textView = (TextView) findViewById (R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor (primaryColor);
        }    
        
        // Prev control
        controlView = (ImageView) findViewById (R.id.prev);
        if (controlView != null)
        {
            controlView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Next control
        controlView = (ImageView) findViewById (R.id.next);
        if (controlView != null)
        {
            controlView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle indicator
        controlView = (ImageView) findViewById (R.id.indicator_shuffle);
        // These indicators start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // later switch them to primaryColor when a mode is on.
        if (controlView != null)
        {
            controlView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat indicator
        controlView = (ImageView) findViewById (R.id.indicator_repeat);
        if (controlView != null)
        {
            controlView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Track duration
        textView = (TextView) findViewById (R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor (primaryColor);
        }
    }
    
    @Override
    protected void onStart ()
    {
        super.onStart ();
        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect when the activity becomes visible again.
        player_type_ = PodcastPreferences.getPlayerType (this);

        // The bind carries the START action, and BIND_AUTO_CREATE creates the service if it is not
        // running. serviceStarted stops a second bind before the first has connected.
        if (! serviceBound && ! serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent ("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound)
        {
            // bindService returns whether the bind was accepted, so onStop unbinds only a
            // connection that exists.
            cacheServiceBound = bindService (new Intent (this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only once per start. onStop unregisters it and
        // sets it back to null, so register and unregister stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null)
            {
                registerReceiver (audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver ();
            if (setRingtoneReceiver != null)
            {
                registerReceiver (setRingtoneReceiver, filter);
            }
        }
        
        // Notifications from the playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver ();
            if (playlistManagerReceiver != null)
            {
                registerReceiver (playlistManagerReceiver, filter);
            }
        }


        // Enables or disables the seek bar at once based on what is known now. When the service
        // connects, it runs again.
        bindPlaybackControls ();
    }
    
    @Override
    protected void onRestoreInstanceState (Bundle state)
    {
        super.onRestoreInstanceState (state);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Marks that this destruction is a configuration change. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance ();
    }
    
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
    
        if (getting_track_info_ != null)
        {
            outState.putParcelable ("GettingTrackInfo", getting_track_info_);
        }
    
        // The track-info fields are always written, even when the dialog is closed, so onCreate
        // restores whatever was shown last.
        outState.putString ("LastBad7Html", bad_7_html_);
    
        outState.putBoolean ("ShowingTrackInfo", track_info_showing_);
        
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is not written and onCreate falls back to 0.
        if (track_info_showing_ && track_info_view_ != null)
        {
            View scroll_view = track_info_view_.findViewById (R.id.scrollview);
            if (scroll_view != null)
            {
                track_info_scroll_y_ = scroll_view.getScrollY ();
                outState.putInt ("TrackInfoScrollY", track_info_scroll_y_);
            }
        }
    
        outState.putString ("TrackInfoTitle", track_info_title_);
        outState.putString ("TrackInfoAlbum", track_info_album_);
        outState.putString ("TrackInfoArtist", track_info_artist_);
        outState.putString ("TrackInfoYear", track_info_year_);
        outState.putString ("TrackInfoShoutcast", track_info_shoutcast_);
        outState.putString ("TrackInfoDescription", track_info_description_);
        
        outState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean ("NeedRefreshAction", needRefreshAction);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }
    
    @Override
    protected void onResume ()
    {
        super.onResume ();
    }
    
    /**
     * When an expandable playlist comes back from being stopped, ads refresh and the manager's
     * last status decides the next step: EXPANDED expands again, and SAVED reloads the file if it
     * is less than a day old (1000 × 60 × 60 × 24 = 86,400,000 ms). Any other status does nothing.
     */
    @Override
    protected void onRestart ()
    {
        super.onRestart ();
        if (playlistExpandable)
        {
            AdManager.refresh ();
            PlaylistStatus status = Audio320478_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED) startPlaylistExpand ();
            else if (status == PlaylistStatus.SAVED) startPlaylistLoad (1000 * 60 * 60 * 24);
        }
    }

    @Override
    protected void onPause ()
    {
        super.onPause ();
        // Stores the list position and playback info before the activity may be killed in the
        // background.
        savePlaylistState ();
        retainingInstance = false;
    }

    /**
     * The first fully visible row, or 0 when none is fully visible, goes to the activity's own
     * preferences as "listIndex", which refreshPlaylistView scrolls back to. The playlist's
     * playback state name and current index are stored next to it. commit writes synchronously.
     */
    private void savePlaylistState ()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences settings = getPreferences (0);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit ();
                if (editor != null)
                {
                    editor.putInt ("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString ("playerState", playlist.playbackState.name ());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }
                    editor.commit ();
                }
            }
        }
    }
    
    /**
     * These views are looked up lazily by their setters and kept. onStop drops trackTitleView and
     * seekBar so they are found again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Undoes onStart in the same groups. An expandable list is saved unless the manager is busy
     * with it, the cache task is cancelled, both services are unbound, the three receivers are
     * unregistered, the cached views are dropped and the refresh spinner is stopped.
     */
    @Override
    protected void onStop ()
    {
        super.onStop ();
        
        // An expandable playlist is written out before the activity stops, unless the manager is
        // saving or expanding.
        if (playlistExpandable && ! Audio320478_PlaylistManager.isSavingOrExpanding (this))
        {
            savePlaylistToFile ();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel (true);
            cacheTask = null;
        }
        
        // A bind that was requested but has not connected yet (serviceStarted) still has to be
        // unbound, because bindService was already called.
        if (serviceBound || serviceStarted)
        {
            unbindService (audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound)
        {
            unbindService (cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
 
        trackTitleView = null;
        seekBar = null;
        disableRefreshMenu ();
    }

    @Override
    protected void onDestroy ()
    {
        // The blinker is stopped, a running lookup is cancelled and the service references are
        // dropped, so no lookup result or callback uses this destroyed activity.
        super.onDestroy ();
        blinkHandler.stop ();
        if (getting_track_info_task_ != null)
        {
            getting_track_info_task_.cancel (true);
            getting_track_info_task_ = null;
        }

        getting_track_info_ = null;
        audioService = null;
    }
    
    /**
     * The share item stays in the action bar with its icon only when showShareMenu is set;
     * otherwise it is removed. The refresh item is kept only for expandable playlists, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.audio_list_options_menu, menu);
        
        if (showShareMenu)
        {
            MenuItem item = menu.findItem (R.id.share);
            if (item != null)
            {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
            
                if (item != null)
                {
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem (R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (startProgressWhenReady) enableRefreshMenu ();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }
        
        return super.onCreateOptionsMenu (inflater, menu, false);
    }
    
    /**
     * The file name the playlist manager uses to load, save and expand this activity's playlist.
     */
    private static final String _PLAYLIST = "Audio320478_playlist.json";

    /**
     * The file name queued with the cache service when it connects.
     */
    private static final String _CACHE = "Audio320478_cache.dat";
    
    /**
     * The shuffle choices are applied but leave handled false, so they are also passed to the
     * superclass. The repeat choices need a playlist. Refresh saves the list position and then
     * expands the playlist again. Stop counts as handled even without a service.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId ();
        switch (itemId)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.shuffle_mode_on:
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            
            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                handled = true;
                break;
            
            case R.id.refresh:
                savePlaylistState ();
                startPlaylistExpand ();
                broadcastUiUpdate ();
                getActivityTitleForAnalytics ();
                handled = true;
                break;
            
            // The share text comes from the service's now-playing text while a track is prepared,
            // with the URI added for shareable items. Otherwise it is built from the playlist's
            // current item. If both are empty, it falls back to the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared ())
                {
                    String trackLabel = audioService.getNowPlayingText ();
                    if (trackLabel != null && trackLabel.length () > 0 && ! trackLabel.equals (getString (R.string.no_track)))
                    {
                        text = getString (R.string.listening_to, trackLabel);
                    }
                    AudioItem audioItem = audioService.getCurrentItem ();
                    if (audioItem != null && audioItem.isShareable ())
                    {
                        if (text.length () > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex () != -1)
                {
                    AudioItem info = playlist.getCurrentItem ();
                    text = buildTrackLabel (info);
                }
                if (text.length () == 0)
                {
                    text = getString (R.string.listening_to, ResourceUtils.getAppName (this, defaultColor));
                }
                Intent intent = new Intent ("android.intent.action.SEND");
                intent.setType ("text/plain");
                intent.putExtra ("android.intent.extra.TEXT", text);
                startActivity (intent);
                handled = true;
                break;
            
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                    startService (stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        
        if (! handled)
        {
            if (super.onOptionsItemSelected (item)) return true;
            else return false;
        }
        return true;
    }
    
    /**
     * Sets the mode on both playlists and reshuffles the local one. The service's list is shuffled
     * only when its order differs from the local list, so two lists that already share an order
     * are not shuffled twice. The mode is then stored and an optional toast shown.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String status)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle ();
        }
        Playlist service_playlist = audioService != null ? audioService.getPlaylist () : null;
        if (service_playlist != null)
        {
            service_playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! service_playlist.hasSameOrder (playlist)))
            {
                service_playlist.shuffle ();
            }
        }
        
        updateShuffleIcon (mode);

        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                editor.putString (PLAYLIST_MODE, mode.name ());
                editor.commit ();
            }
        }

        if (status != null && status.length () > 0)
        {
            showStatusToast (status);
        }
    }
    
    /**
     * SHUFFLE only changes the tint to the primary color and keeps the current drawable. Every
     * other mode resets the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode)
    {
        ImageButton shuffleView = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * The stored name defaults to SEQUENTIAL. A stored name that is not a ShuffleMode makes
     * valueOf throw. The fallbacks to the playlist, then the service, then SEQUENTIAL are used
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode ()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            String modeName = prefs.getString (PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name ());
            mode = Playlist.ShuffleMode.valueOf (modeName);
        }
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode ();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode, and the local
     * playlist field is set directly. The icon and the preference follow.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String status)
    {
        if (audioService != null) audioService.setRepeatMode (mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon (mode);
        
        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                editor.putString (REPEAT_MODE, mode.name ());
                editor.commit ();
            }
        }

        if (status != null && status.length () > 0)
        {
            showStatusToast (status);
        }
    }

    /**
     * Empty or null text shows nothing. Otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showStatusToast (String status)
    {
        if (status != null && status.length () > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText (status);
                statusToast.show ();
            }
        }
    }
    
    /**
     * One drawable shows ONE_TRACK and another shows every other mode; only ALL_TRACKS and
     * ONE_TRACK use the primary tint.
     */
    private void updateRepeatIcon (Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById (R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    repeatView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary));
                    repeatView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Same lookup as getSavedShuffleMode, with OFF as the default and last fallback.
     */
    private Playlist.RepeatMode getSavedRepeatMode ()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            String modeName = prefs.getString (REPEAT_MODE, Playlist.RepeatMode.OFF.name ());
            mode = Playlist.RepeatMode.valueOf (modeName);
        }
        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode ();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    
    /**
     * A named, app-private file for the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs ()
    {
        return getSharedPreferences ("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The pause button is shown only when the caller reports playing and this playlist is the
     * service's. For example, if another activity's playlist is playing, the play button is shown
     * here.
     */
    private void updateControlButtons (boolean playing)
    {
        boolean playable = playing && isPlaylistActive ();
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null)
        {
            if (playable) playButton.setVisibility (View.GONE);
            else playButton.setVisibility (View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playable) pauseButton.setVisibility (View.VISIBLE);
            else pauseButton.setVisibility (View.GONE);
        }
    }

    private void setTotalTimeText (String totalText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById (R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText (totalText);
        }
    }
    
    private void setCurrentTimeText (String currentText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText (currentText);
        }
    }
    
    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * shown again after recreation.
     */
    private void setTrackTitleText (String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById (R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText (trackTitle);
        }
    }
    
    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void startPlaylistLoad (long timeout)
    {
        // The maximum age is sent along. The manager answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the latter starts an expand.
        Intent intent = new Intent
        (
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.action.LOAD",
            null, this, Audio320478_PlaylistManager.class
        );
        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", _PLAYLIST);
        intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService (intent);
    }
    
    /**
     * Each run flips the current-time label between visible and invisible, as long as the label
     * has been looked up.
     */
    private Blinker blinkHandler = new Blinker (new Runnable ()
    {
        @Override
        public void run ()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Gives the fixed event name "audio_event": "Audio" lowercased to "audio" plus the suffix.
     */
    private static String broadcastUiUpdate ()
    {
        return "Audio".toLowerCase () + "_event";
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing. The loop ends when playback
     * stops or when onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable ()
    {
        @Override
        public void run ()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int pos = audioService.getPosition ();
                if (pos != -1)
                {
                    seekBar.setProgress (pos);
                    setCurrentTimeText (TimeFormatter.format (pos));
                }
                else
                {
                    // A -1 position is passed to the bar, and SeekBar clamps it to its minimum,
                    // while the label shows 0:00.
                    seekBar.setProgress (pos);
                    setCurrentTimeText ("0:00");
                }
                if (audioService.isPlaying ())
                {
                    seekBar.postDelayed (progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Clears the lookup state right away, then builds and shows the dialog on the UI thread
     * through uiHandler. Without metadata, only the item title is shown. Otherwise the song title
     * is added after a blank line, and five listener and bitrate lines fill the shoutcast section.
     */
    void showTrackInfo (final AudioItem item, final TrackMetadata metadata)
    {
        // Only one background task at a time.
        getting_track_info_task_ = null;
        getting_track_info_ = null;

        // Show the track information dialog.
        if (uiHandler != null)
        uiHandler.post (new Runnable ()
        {
            @Override
            public void run ()
            {
                // The progress dialog is removed, not just dismissed, so the next track-info
                // request builds a fresh one with its cancel listener.
                removeDialog (DIALOG_GET_TRACK_INFO);
                String full_title, shoutcast, description;
                
                if (metadata == null || metadata == TrackMetadata.empty ())
                {
                    full_title = item.title;
                    shoutcast = "";
                }
                else
                {
                    description = metadata.getSongTitle ();
                    String separator = System.getProperty ("line.separator");
                    // For example, item "Radio" with song "Tune" gives "Radio", two line
                    // separators and then "Tune". An empty song title leaves just "Radio".
                    if (description.length () > 0)
                    {
                        full_title = item.title + separator + separator + description;
                    }
                    else full_title = item.title;
                
                    String online_status_text = getString (metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                    // Format the shoutcast/icecast stuff for display here.
                    shoutcast = online_status_text + separator +
                                getString (R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString (R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString (R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString (R.string.metadata_bitrate, metadata.bitrate);
                }

                // The artist, album and year fields are cleared, so onPrepareDialog hides those
                // sections for this result.
                track_info_title_ = full_title;
                track_info_shoutcast_ = shoutcast;
                track_info_artist_ = "";
                track_info_album_ = "";
                track_info_year_ = "";
                track_info_description_ = item.description;
                track_info_scroll_y_ = 0;
                track_info_showing_ = true;
                showDialog (DIALOG_TRACK_INFO);
                isNewTrackUrl (item.uri);
            }
        });
    }
    
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View track_info_view_;

    /**
     * True if the given URL is not the last one whose track info lookup failed.
     */
    private boolean isNewTrackUrl (String html)
    {
        // A null URL never counts as new.
        return html != null && ! html.equals (bad_7_html_);
    }

    private boolean isCachedFileAvailable (String url)
    {
        // True only with a bound cache service, a non-empty URL and an existing file at the path
        // the service maps that URL to. PlaylistCacheTask calls it from its background thread.
        return audioCacheService != null && url != null && url.length () > 0 && new File (audioCacheService.getPath (url)).exists ();
    }
    
    /**
     * Ids for the managed showDialog/removeDialog calls. The framework creates each dialog once in
     * onCreateDialog and calls onPrepareDialog on every show.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog (this);
                progress.setMessage (getString (R.string.getting_track_info));
                progress.setIndeterminate (true);
                // Cancelling while a lookup runs stops the task and removes the dialog, so its
                // result is not shown and the next request builds a fresh progress dialog.
                progress.setOnCancelListener (new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        if (getting_track_info_task_ != null)
                        {
                            getting_track_info_task_.cancel (true);
                            getting_track_info_task_ = null;
                            getting_track_info_ = null;
                            removeDialog (DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from (this);
                track_info_view_ = inflater.inflate (R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder (this)
                            .setTitle (R.string.track_info_dialog_title)
                            .setView (track_info_view_)
                            .setPositiveButton (getString (android.R.string.ok), new DialogInterface.OnClickListener ()
                            {
                                // Both OK and back clear track_info_showing_, so a closed dialog
                                // is not reopened after recreation.
                                @Override
                                public void onClick (DialogInterface dialog, int button)
                                {
                                    track_info_showing_ = false;
                                }
                            }).setOnCancelListener
                            (
                                new DialogInterface.OnCancelListener ()
                                {
                                    @Override
                                    public void onCancel (DialogInterface dialog)
                                    {
                                        track_info_showing_ = false;
                                    }
                                }
                            ).create ();
                            
                break;
                
            default:
                dialog = super.onCreateDialog (id);
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);
        switch (id)
        {
            // Starts the lookup for the item picked in the context menu. Live streams use
            // StreamMetadataTask, unless the URL is the one isNewTrackUrl rejects, in which case
            // empty metadata is shown. Assets are read through AssetInfoTask. Other URIs use
            // StreamInfoTask. With no item, an error task is posted.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = getting_track_info_;
                if (item != null)
                {
                    if (item.type.isLiveStream ())
                    {
                       if (isNewTrackUrl (item.uri))
                       {
                          getting_track_info_ = item;
                          TrackInfoListener callback = new Audio320478MetadataListener (this, item);

                          StreamMetadataTask task = new StreamMetadataTask (callback);
                          getting_track_info_task_ = task;
                          task.execute (new String [] {item.uri});
                       }
                       else
                       {
                           // The last lookup for this URL failed, so don't retry it.
                           showTrackInfo (item, TrackMetadata.empty ());
                       }
                    }
                    else
                    {
                        getting_track_info_ = item;
                        TrackInfoListener callback = new Audio320478TrackInfoListener (this, item);
                    
                        if (item.isAsset ())
                        {
                            AssetInfoTask task = new AssetInfoTask (callback);
                            getting_track_info_task_ = task;
                            try
                            {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals (folder))
                                {
                                    // A playlist folder is put in front of the asset path; for
                                    // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                                    url = folder + "/" + url;
                                }
                                task.execute (new AssetFileDescriptor [] {getAssets ().openFd (url)});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace ();
                                getting_track_info_task_ = null;
                                getting_track_info_ = null;
                                if (uiHandler != null)
                                uiHandler.post (new Audio320478ShowTrackInfoTask (this, item));
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask (callback);
                            getting_track_info_task_ = task;
                            task.execute (new String [] {item.uri});
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    uiHandler.post (new Audio320478TrackInfoErrorTask (this));
                }
                break;
            
            case DIALOG_TRACK_INFO:
                // Fills the dialog from the stored fields only while it is marked as showing. Each
                // section's heading, rule and text are shown for a non-empty value and hidden
                // together otherwise.
                if (track_info_showing_ && track_info_view_ != null)
                {
                    TextView text_view;
                    View heading_view, rule_view;
                    text_view = (TextView) track_info_view_.findViewById (R.id.title_text);
                    if (text_view != null)
                    {
                        String title = track_info_title_;
                        // A missing or empty title shows the track_has_no_title text.
                        if (title == null || title.length () == 0)
                            title = getString (R.string.track_has_no_title);
                        text_view.setText (title);
                    }
                    
                    heading_view = track_info_view_.findViewById (R.id.artist_heading);
                    rule_view = track_info_view_.findViewById (R.id.artist_line);
                    text_view = (TextView) track_info_view_.findViewById (R.id.artist_text);
                    if (track_info_artist_ != null && track_info_artist_.length () > 0)
                    {
                        if (heading_view != null) heading_view.setVisibility (View.VISIBLE);
                        if (rule_view != null) rule_view.setVisibility (View.VISIBLE);
                        if (text_view != null)
                        {
                            text_view.setText (track_info_artist_);
                            text_view.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading_view != null) heading_view.setVisibility (View.GONE);
                        if (rule_view != null) rule_view.setVisibility (View.GONE);
                        if (text_view != null) text_view.setVisibility (View.GONE);
                    }
                    
                    heading_view = track_info_view_.findViewById (R.id.album_heading);
                    rule_view = track_info_view_.findViewById (R.id.album_line);
                    text_view = (TextView) track_info_view_.findViewById (R.id.album_text);
                    if (track_info_album_ != null && track_info_album_.length () > 0)
                    {
                        if (heading_view != null) heading_view.setVisibility (View.VISIBLE);
                        if (rule_view != null) rule_view.setVisibility (View.VISIBLE);
                        if (text_view != null)
                        {
                            text_view.setText (track_info_album_);
                            text_view.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading_view != null) heading_view.setVisibility (View.GONE);
                        if (rule_view != null) rule_view.setVisibility (View.GONE);
                        if (text_view != null) text_view.setVisibility (View.GONE);
                    }
                    
                    heading_view = track_info_view_.findViewById (R.id.year_heading);
                    rule_view = track_info_view_.findViewById (R.id.year_line);
                    text_view = (TextView) track_info_view_.findViewById (R.id.year_text);
                    if (track_info_year_ != null && track_info_year_.length () > 0)
                    {
                        if (heading_view != null) heading_view.setVisibility (View.VISIBLE);
                        if (rule_view != null) rule_view.setVisibility (View.VISIBLE);
                        if (text_view != null)
                        {
                            text_view.setText (track_info_year_);
                            text_view.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading_view != null) heading_view.setVisibility (View.GONE);
                        if (rule_view != null) rule_view.setVisibility (View.GONE);
                        if (text_view != null) text_view.setVisibility (View.GONE);
                    }
                    
                    heading_view = track_info_view_.findViewById (R.id.shoutcast_heading);
                    rule_view = track_info_view_.findViewById (R.id.shoutcast_line);
                    text_view = (TextView) track_info_view_.findViewById (R.id.shoutcast_text);
                    if (track_info_shoutcast_ != null && track_info_shoutcast_.length () > 0)
                    {
                        if (heading_view != null) heading_view.setVisibility (View.VISIBLE);
                        if (rule_view != null) rule_view.setVisibility (View.VISIBLE);
                        if (text_view != null)
                        {
                            text_view.setText (track_info_shoutcast_);
                            text_view.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading_view != null) heading_view.setVisibility (View.GONE);
                        if (rule_view != null) rule_view.setVisibility (View.GONE);
                        if (text_view != null) text_view.setVisibility (View.GONE);
                    }
                    
                    heading_view = track_info_view_.findViewById (R.id.description_heading);
                    rule_view = track_info_view_.findViewById (R.id.description_line);
                    text_view = (TextView) track_info_view_.findViewById (R.id.description_text);
                    if (track_info_description_ != null && track_info_description_.length () > 0)
                    {
                        if (heading_view != null) heading_view.setVisibility (View.VISIBLE);
                        if (rule_view != null) rule_view.setVisibility (View.VISIBLE);
                        if (text_view != null)
                        {
                            text_view.setText (track_info_description_);
                            text_view.setVisibility (View.VISIBLE);
                            // Restore the scroll position once the dialog has been laid out.
                            final ScrollView scroll_view = (ScrollView) track_info_view_.findViewById (R.id.scrollview);
                            if (scroll_view != null)
                            {
                                scroll_view.post (new Runnable ()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        scroll_view.scrollTo (0, track_info_scroll_y_);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading_view != null) heading_view.setVisibility (View.GONE);
                        if (rule_view != null) rule_view.setVisibility (View.GONE);
                        if (text_view != null) text_view.setVisibility (View.GONE);

                    }
                }
                break;
            
            default:
                break;
        }
    }

    /**
     * Updates the cache states of the playlist items to match what the audio service is doing.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground (Object[] params)
        {
            // Runs in the background and brings each item's cache record in line with the settings
            // and the service. A saved flag is cleared when caching is on and the file is gone.
            // Queued items download if auto-download is on. Playing or streaming marks on anything
            // but the active current item are reset to STOPPED. The current item's status follows
            // the service.
            Playlist current = playlist;
            AudioCacheService cache = audioCacheService;
            AudioService player = audioService;
            boolean changed = false;
            if (current != null && cache != null)
            {
                boolean cacheEnabled = NetworkUtils.isCacheAvailable ();
                boolean autoDownload = NetworkUtils.isDownloadAllowed ();
                if (player != null)
                {
                    boolean isActive = current.matches (player.getPlaylist ());
                    // When this playlist is not the service's, an empty item stands in for the
                    // current one, and isCurrentItem is computed against it.
                    AudioItem currentItem = isActive ? player.getCurrentItem () : AudioItem.empty ();
                    int count = current.size ();
                    // The loop also checks isCancelled, so cancel(true) from onStop ends it
                    // between items.
                    for (int index = 0; index < count && ! isCancelled (); index++)
                    {
                        AudioItem trackItem = current.getItem (index);
                        if (trackItem == null) continue;

                        String url = trackItem.uri;
                        boolean isCurrentItem = trackItem.matches (currentItem);
                        if (cache.containsItem (url))
                        {
                            CacheItem cacheItem = cache.getItem (url);
                            // For example, an item marked saved whose file has been deleted from
                            // cache storage loses its saved flag, but only while caching is
                            // available.
                            if (cacheItem.saved && cacheEnabled && ! isCachedFileAvailable (url))
                            {
                                cache.setSaved (url, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (trackItem.isCacheable () && ! trackItem.type.isLiveStream ())
                                {
                                    cache.download (trackItem.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! isActive || ! isCurrentItem))
                            {
                                cache.setStatus (url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even for URLs with no cache record, so the current track's
                        // record follows the player: STREAMING or PLAYING while playing, PAUSED
                        // while paused.
                        if (isActive && isCurrentItem)
                        {
                            if (player.isPlaying ())
                            {
                                if (player.isStreaming ())
                                {
                                    cache.setStatus (url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    cache.setStatus (url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (player.isPaused ())
                            {
                                cache.setStatus (url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the saved-flag check runs, and no playing states are
                    // touched.
                    int count = current.size ();
                    for (int index = 0; index < count && ! isCancelled (); index++)
                    {
                        AudioItem trackItem = current.getItem (index);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            if (cache.containsItem (url) && cache.getItem (url).saved && cacheEnabled && ! isCachedFileAvailable (url))
                            {
                                cache.setSaved (url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean (changed);
        }

        @Override
        protected final void onCancelled ()
        {
        }

        @Override
        protected final void onPostExecute (Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the UI thread only when something changed and the task was not
            // cancelled.
            if (! isCancelled () && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
        }
    }
}
