/*
 * Runs an audio playlist screen. The list is built from resource arrays or loaded by a playlist
 * manager service, shown in a RecyclerView, and played by a bound AudioService that receives
 * action intents and is handed this Playlist through setPlaylist. Many actions act only when
 * isPlaylistPlaying finds the service holding a matching list. A bound AudioCacheService tracks
 * downloads, and CacheSyncTask reconciles its entries off the UI thread. Receivers registered in
 * onStart and removed in onStop bring playback and manager broadcasts to the activity, and track
 * info flows from dialog 3, which starts a fetch, to dialog 2, which shows it.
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
 * Implements three callbacks on one object: View.OnClickListener for the control buttons, which
 * onClick tells apart by view id, and the adapter's item click and context menu listeners, which
 * pass a row position instead of a view. refreshList hands this activity to the PlaylistAdapter it
 * creates.
 */
public class Audio320473 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    // Constants
    //
    private static final int DIALOG_VIEW_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog. onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Group ids must stay distinct, because onContextItemSelected switches on the group while the
     * item id carries the row position.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_IN_BACKGROUND = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_VIA_CACHE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;


    // Static fields
    //
    private static boolean sFirstRun = true;


    // Constant static fields
    //
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();


    // Member fields
    //
    private Playlist            playlist;
    /**
     * Looked up in onCreate. Many methods call recyclerView.getAdapter() without a null check, so
     * the layout must contain R.id.recycler and onCreate must have run before them. The adapter
     * itself stays null until refreshList creates it.
     */
    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. Between onStart and the connection
     * callback it is null, which is why nearly every caller checks it before sending an intent or
     * reading state. onServiceDisconnected leaves it in place and clears only serviceBound.
     */
    private AudioService        audioService;
    /**
     * Together with serviceStarting, tells onStop whether unbindService is owed and tells onStart
     * and playTrack whether a new bind is needed. serviceBound turns true only in
     * onServiceConnected, while serviceStarting stays true from the bindService call until onStop.
     */
    private boolean             serviceBound = false;
    private boolean             serviceStarting = false;
    private ServiceConnection   playerConnection = new ServiceConnection()
    {
        // Runs once AudioService binds. audioService must be set before setupSeekBar, which reads
        // it. The two lists are then reconciled: an empty service list receives this activity's
        // list, and a service list that matches this one replaces it, so both hold the same
        // object.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be this app's ServiceBinder. The service instance comes from its
            // serviceRef and is cast to AudioService, so a binder of any other type fails the cast
            // here.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            // If paused, start blinking the current time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // If our playlist is not the same as the one the player has, set it here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex is reset to 0 after each setPlaylist in this class, and
                    // setAutoPlay(false) follows in several of them, this one included. The play
                    // intents carry the track to play in TRACK_INDEX instead.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's instance keeps the current index and playback state
                    // the service is using. The adapter is pointed at the same instance.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A play request made before the bind completed is carried out now, from the first
                // track.
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators are drawn from saved preferences, not from either list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
       }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, and cleared
     * in onStop and on disconnect. The context menu offers cache entries only while this is true
     * and cacheService is non-null.
     */
    private boolean             cacheBound;
    private AudioCacheService   cacheService;
    private ServiceConnection   cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.queueFile("Audio320473_cache.dat");
            // An AsyncTask can be executed only once, so each connection builds a new
            // CacheSyncTask. Its activity field is assigned before execute because doInBackground
            // reads the playlist, cache and player through it. cacheSyncTask keeps the task so
            // that onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320473.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    private CacheSyncTask       pendingLoader;
    private CacheSyncTask       cacheSyncTask;
    /**
     * playButton and pauseButton are found in onCreate and kept, and updatePlayControls looks them
     * up again only while they are still null. trackTitleView, currentTimeView and totalTimeView
     * are found on first use by their setters.
     */
    private       ImageButton   playButton;
    private       ImageButton   pauseButton;
    private       SeekBar       seekBar;
    private       TextView      currentTimeView;
    private       TextView      totalTimeView;
    private       TextView      trackTitleView;


    // Member fields
    //
    private          AudioServiceReceiver sAudioReceiver;
    /**
     * These receivers are instance fields. A null field means the receiver is not registered:
     * onStart registers only while the field is null, and onStop unregisters it and nulls it, so
     * each is registered at most once per start.
     */
    private          SetRingtoneReceiver  sRingtoneReceiver;
    private          PlaylistManagerReceiver
                                          sPlaylistReceiver;

    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType          playerType = PlayerType.STREAM;
    /**
     * The content view of dialog 2, inflated anew each time onCreateDialog builds that dialog and
     * null before the first build. onPrepareDialog fills the text views inside it, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View                trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, in pixels. onSaveInstanceState captures it,
     * onCreate restores it with 0 as the default, onPrepareDialog applies it through a post, and
     * showTrackInfo resets it to 0 for each new result.
     */
    int                         trackInfoScrollY;
    /**
     * Package-visible, so code elsewhere in the package can set it; the same holds for the other
     * trackInfo fields. onPrepareDialog reads them each time dialog 2 is prepared, and they are
     * saved and restored across recreation under their own keys.
     */
    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;
    /**
     * The item dialog 3 is fetching info for. It is set before showDialog and kept while the fetch
     * runs. showTrackInfo, the cancel listener, the asset failure path and onDestroy clear it.
     */
    AudioItem                   trackInfoItem;
    /**
     * The fetch currently running, kept so that cancelling dialog 3 or destroying the activity can
     * call cancel(true) on it. showTrackInfo sets it to null once a result arrives.
     */
    TrackInfoTask               trackInfoTask;
    /**
     * Declared volatile, so a write from one thread is seen by reads on another. It is saved and
     * restored across recreation. isNotLastBadHtml compares a live stream URL with it before a
     * metadata fetch is started.
     */
    volatile String             lastBadHtml;
    private boolean             playlistExpandable;            // Playlist is expanded by the playlist manager
    private boolean             startPlaybackPending;          // If true, play the first track
                                                               // when playlist is ready
    private boolean             retainedForConfigChange;       // True if configuration change in progress

    /**
     * -1 until onCreate looks up the share text resource.
     */
    int                         shareTextResId = -1;
    private Toast               toast = null;
    /**
     * Null until onCreateOptionsMenu runs, and set back to null there when refresh is disabled.
     * startRefreshAnimation and stopRefreshAnimation act on the item only when it is non-null.
     */
    private MenuItem            refreshMenuItem;
    private boolean             refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
     * playlistExpandable, or restores it from the saved state while the manager is still loading.
     */
    private boolean             refreshEnabled;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel closes it.
     * onPrepareDialog fills dialog 2 only while it is true, and onSaveInstanceState saves the
     * scroll offset only then.
     */
    boolean                     showingTrackInfo;
    private int                 activeColor = 0xDFFFFFFF;
    private int                 inactiveColor = 0xDFFFFFFF;
    /**
     * The title last passed to setTrackTitle, kept even when the title view is missing. It is
     * saved across recreation. The broadcast receiver compares it with the no_track string to
     * decide whether a stop clears the title.
     */
    private String              statusText;
    /**
     * Each flag gates one context menu entry in onCreateContextMenu. The matching case of
     * onContextItemSelected checks it again before any permission request starts.
     */
    private boolean             ringtoneEnabled     = false;
    private boolean             notificationEnabled = false;
    private boolean             alarmEnabled        = false;
    private boolean             shareEnabled        = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action and shows it always, or removes
     * it.
     */
    private boolean             shareMenuShown      = false;
    /**
     * The last background color from onToolbarSwatchReady, which also paints the controls layout
     * with it.
     */
    private int                 actionBarColor;
    private int                 lastRotation = -1;

    // UI event handlers and supporting methods
    //
    @Override
    public void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0)
            return;

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id of every entry is the row position, which onContextItemSelected uses to find the
     * track. Invalid positions get no menu. The ringtone entry needs a phone-capable device as
     * well as the enabled flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos)
    {
        if (playlist == null || !playlist.isValidIndex(pos))
            return;

        AudioItem audioItem = playlist.getItem(pos);

        // A null item still gets a menu, with the generic title and no track info entry. The sound
        // and share entries depend only on their flags, so they are offered for that row too.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && isPhoneCapable())
            menu.add(MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(MENU_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(MENU_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null) {
            CacheItem cacheItem = cacheService.getItem(audioItem.uri);
            // Exactly one cache entry is added, chosen from the cache entry's state: cancel while
            // it is downloading, delete once it is saved, download otherwise. Like every other
            // entry, its item id is the row position.
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                menu.add(MENU_CANCEL_DOWNLOAD, pos, 0, R.string.audio_context_menu_cancel_download);
            else if (cacheItem.saved)
                menu.add(MENU_DELETE, pos, 0, R.string.audio_context_menu_delete_download);
            else
                menu.add(MENU_DOWNLOAD_IN_BACKGROUND, pos, 0, R.string.audio_context_menu_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320473_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write settings screen, the stored sound request continues if the
        // grant was given; it may still need to ask for storage permission. Without the grant, the
        // request is forgotten. Other codes go straight to super.
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST_CODE:
            if (canWriteSettings()) {
                // Both pending values must be set. A -1 in either means the request was already
                // dropped, for example by cancelling the rationale dialog, so there is nothing to
                // resume.
                if (pendingRequestCode != -1 &&
                    pendingRequestType != -1)
                    requestSetSoundPermission(pendingRequestCode,
                                              pendingRequestType);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
            break;
        }
        // super.onActivityResult runs for every request code, including the write settings one
        // handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override    
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored. The remaining branches are picked by view id, so a view with
        // none of these ids does nothing.
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null)
                return;
            // Play always hands this list to the service before the play intent. The service then
            // plays the list on screen from its current index, or from 0 without a list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                               playlist != null ? playlist.getCurrentIndex() :
                                                  0);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE",
                            0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            // Pause and stop need only a bound service and send their action whatever list it
            // holds. Prev and next below first check that the service holds this list.
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getPauseAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            // Prev and next go through the service only when it holds this list. Otherwise only
            // the current row of the local list moves, and nothing plays.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // previous() moves only the local current index, and notifyDataSetChanged then
                    // redraws every row, so the new current index is shown.
                    playlist.previous();

                    // Update the list we're using for display.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Next mirrors prev: with this list in the service it sends the next action.
                    // Otherwise it advances the local index with the MANUAL reason and redraws the
                    // rows.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update the list we're using for display.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            Playlist.ShuffleMode  sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The current mode is read from preferences, so the cycle follows what was last saved
            // even before any list is loaded. For example, a saved ONE_TRACK moves to ALL_TRACKS
            // and shows the repeating_all_songs toast.
            Playlist.RepeatMode  rm = getSavedRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (rm) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * The group id picks the action, and the item id carries the row position set in
     * onCreateContextMenu. Most cases return directly. Download and play break out instead, so the
     * analytics calls at the end run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 means no row position, so the item did not come from this list's menu.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case MENU_TRACK_INFO: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Set before showDialog, because onPrepareDialog reads it to start the fetch.
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            // Returning true marks the selection as handled even when the row has no item, so it
            // is not passed on to other handlers.
            return true;
        }
        case MENU_SHARE: {
            // The flag is checked again here as well as when the menu is built.
            if (!shareEnabled)
                return true;

            Intent intent = null;

            if (playlist != null)  {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    String buf = buildNowPlayingText(audioItem);
                    if (buf.length() == 0)
                        buf = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, shareTextResId));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, buf);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
                startActivity(intent);
            return true;
        }
        case MENU_RINGTONE: {
            if (ringtoneEnabled) {
                // On API 23 and up, setting a system sound needs two grants: write settings first,
                // through the settings screen, then storage, through requestSetSoundPermission.
                // The row position travels as the request type. The notification and alarm cases
                // below follow the same steps with their own codes.
                if (canWriteSettings())
                    requestSetSoundPermission(RINGTONE_REQUEST_CODE,
                                              itemId);
                else
                    requestWriteSettingsPermission(RINGTONE_REQUEST_CODE,
                                                   itemId);
            }
            return true;
        }
        case MENU_NOTIFICATION_SOUND: {
            if (notificationEnabled) {
                if (canWriteSettings())
                    requestSetSoundPermission(NOTIFICATION_REQUEST_CODE,
                                              itemId);
                else
                    requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE,
                                                   itemId);
            }
            return true;
        }
        case MENU_ALARM_SOUND: {
            if (alarmEnabled) {
                if (canWriteSettings())
                    requestSetSoundPermission(ALARM_REQUEST_CODE,
                                              itemId);
                else
                    requestWriteSettingsPermission(ALARM_REQUEST_CODE,
                                                   itemId);
            }
            return true;
        }

        case MENU_DOWNLOAD: {
            if (playlist == null)
                return true;
            AudioItem audioItem = playlist.getItem(itemId);
            // Downloads are skipped for items that cannot be cached and for live streams.
            if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                return true;

            // A bound cache service is called directly. Otherwise the request goes by intent, with
            // AUTOPLAY true here and false for a background download.
            if (cacheService != null)
                cacheService.download(audioItem.uri, false, true);
            else {
                // Without a bound cache service the download goes as an intent to
                // AudioCacheService, built on the application context, with the URI in FROM_URI.
                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                audioItem.uri);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                true);
                startService(intent);
            }
            break;
        }

        case MENU_DOWNLOAD_IN_BACKGROUND: {
            if (playlist == null)
                return true;
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                return true;

            // Same checks as the foreground download. Only the last download argument and the
            // AUTOPLAY extra differ, and this case returns before the analytics calls after the
            // switch.
            if (cacheService != null)
                cacheService.download(audioItem.uri, false, false);
            else {
                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                audioItem.uri);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                false);
                startService(intent);
            }
            return true;
        }

        case MENU_CANCEL_DOWNLOAD: {
            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent path.
            if (playlist == null || cacheService == null)
                return true;
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
                cacheService.cancelDownload(audioItem.uri);
            return true;
        }

        case MENU_PLAY:
        case MENU_PLAY_VIA_CACHE: {
            // Both play entries go through playTrack with the row position, and the cache variant
            // is not told apart here. They break instead of returning, so the analytics calls
            // after the switch run.
            playTrack(itemId);
            break;
        }
        case MENU_PAUSE: {
            // Pause acts only when the service holds this list and the chosen row is playable.
            // Stop below follows the same rule.
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId)) {
                // startIndex and autoplay are reset before the intent, as in the stop and restart
                // cases below. A row that is not the current index is ignored without any message.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent    intent = new Intent(audioService.getPauseAction(),
                                              null,
                                              this,
                                              audioService.getClass());
                startService(intent);
            }
            return true;
        }
        case MENU_STOP: {
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent    intent = new Intent(audioService.getStopAction(),
                                              null,
                                              this,
                                              audioService.getClass());
                startService(intent);
            }
            return true;
        }
        case MENU_RESTART: {
            if (audioService == null || playlist == null)
                return true;

            boolean progressReset = false;

            // When this list is in the service, restart also seeks the player to 0. Otherwise only
            // the cached resume position is reset, and only when the cache service is bound.
            if (playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // seekTo acts on the player now. setProgress below then sets the value stored for
                // this URI in the cache service to 0 as well.
                audioService.seekTo(0);
                if (cacheService != null)
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                progressReset = true;
            }
            else if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(itemId), 0);
                progressReset = true;
            }

            // The list is redrawn only if something was reset.
            if (progressReset) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            return true;
        }
        case MENU_DELETE: {
            if (playlist == null)
                return true;
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem == null)
                return true;

            // Delete mirrors download: a direct call when the cache service is bound, otherwise a
            // DELETE intent to AudioCacheService carrying the URI in FROM_URI.
            if (cacheService != null)
                cacheService.deleteCachedFile(audioItem.uri);
            else {
                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                audioItem.uri);
                startService(intent);
            }
            return true;
        }

        default:
            return super.onContextItemSelected(item);
        }

        // Reached only from the cases that break: foreground download and the two play entries.
        // Every other case has already returned.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    // Activity Lifecycle and support methods
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320473_activity_title);

        // Get the player controls area from the XML layout file.
        ViewStub  stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the id that the music_controls layout gives its root, instead of
            // replacing it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A failed inflate hides the stub.
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Set listeners on the player buttons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Prev, next and the two mode indicators are not kept in fields. Each only gets this
        // activity as its click listener, and onClick tells them apart by id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler, because it is used without a null check here and
        // in later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change the view's
        // own size, so it need not remeasure itself on each change.
        recyclerView.setHasFixedSize(true);

        // A vertical LinearLayoutManager, kept in a field so that refreshList can scroll to the
        // saved row and savePreferences can read the first visible one.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareTextResId == -1)
            shareTextResId = ResourceUtils.getAppNameResId(this);

        // Restoring with the info dialog open or a fetch pending means a list was already on
        // screen. In that case the loader gets a max age of 0 instead of 24 hours (86,400,000 ms).
        boolean playlistAlreadyLoaded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            playlistAlreadyLoaded = showingTrackInfo;
            // This key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                playlistAlreadyLoaded = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle puts the restored title back in the view and writes statusText again
            // with the same value.
            if (statusText != null)
                setTrackTitle(statusText);
            // The refresh flags are restored before the options menu exists. onCreateOptionsMenu
            // later reads refreshEnabled to keep the refresh item, and refreshAnimating to start
            // the spinner.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A pending play request never survives recreation; it is cleared here whatever the saved
        // state held.
        startPlaybackPending = false;

        // While the playlist manager is already loading, no new load starts; the result arrives
        // through PlaylistManagerReceiver. The refresh state is recomputed only on a fresh start,
        // and the spinner resumes if an expansion is running.
        if (!Audio320473_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                     R.array.Audio320473_track_types,
                                                     R.array.Audio320473_track_files);
            if (playlistExpandable) {
                // Always enable refresh if playlist is expandable.
                refreshEnabled = true;

                long maxAgeMilliSecs = (!showingTrackInfo && !playlistAlreadyLoaded) ?
                                                      (long)86400 * 1000 :
                                                      0;
                               //    24 hours
                loadPlaylist(maxAgeMilliSecs);
            }
            else {
                // A list that has not changed is built straight from the resource arrays on the UI
                // thread, with no round trip through the manager.
                Playlist.PlaylistExpander expander;
                // The playlistId, source, modes and class name set here are set the same way in
                // expandPlaylist, so both paths build lists with the same settings.
                expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320473/playlist_800052_703316_320473";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                                  R.array.Audio320473_track_files,
                                                  R.array.Audio320473_track_titles,
                                                  R.array.Audio320473_track_descriptions,
                                                  R.array.Audio320473_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                // refreshList creates the adapter on this first build and scrolls to the saved
                // row. It would also start a pending play, but that flag was cleared just above.
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio320473_track_types,
                                                         R.array.Audio320473_track_files);
                refreshEnabled = playlistExpandable;
            }
            // While the manager is expanding, the spinner is started, or queued in
            // refreshAnimating if the menu is not built yet.
            if (Audio320473_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into contentAdLayout; onDelayedAdLoad repeats this same call.
        AdManager.loadContentAd(this,
                               (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize display rotation setting.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // lastRotation stays -1 when no display is available.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no toolbar text color yet. Theme colors are used until onToolbarSwatchReady
        // supplies one.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // showDialog creates each dialog once and caches it until removeDialog. onPrepareDialog
        // fills it in on every show.
        switch (id) {
        case DIALOG_VIEW_TRACK_INFO: {
            // Inflated each time dialog 2 is created, so after removeDialog the next show builds a
            // new view and trackInfoView points at it. It is inflated without a parent because
            // setView attaches it to the dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               // OK and cancel both clear showingTrackInfo, so a later save stores
                               // no scroll offset and onPrepareDialog leaves the dialog as it is.
                               // The dialog itself stays cached until removeDialog.
                               showingTrackInfo = false;
                           }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog)
                           {
                               showingTrackInfo = false;
                           }
                    })
                    .create();
        }
        case DIALOG_GET_TRACK_INFO: {
            // The progress dialog is indeterminate, so it shows only that work is under way, not
            // how much is done. Its cancel listener is the only way the user stops a fetch.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling also clears trackInfoItem, so a later rotation does not restart
                    // the fetch. It removes the dialog so the next request builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            return progress;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is removed unless shareMenuShown is set.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshEnabled == true) {
            // The menu item is kept for the spinner. A spin requested before the menu existed
            // starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                  startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            // With refresh disabled, the item is removed from the menu and the field is nulled, so
            // later spinner calls only change refreshAnimating.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                               (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blinker, which onServiceConnected, the Paused broadcast or the playlist
        // receiver may have started.
        blinkController.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The item is cleared even when no task ran, so nothing can restart a fetch from this
        // instance.
        trackInfoItem = null;
        // Dropping audioService makes later callbacks that check it return early or skip the
        // service.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean                itemProcessed = false;
        String                 text;
        Playlist.RepeatMode    rm;
        Playlist.ShuffleMode   sm;

        switch (item.getItemId()) {
        // The three repeat items act only with a loaded list. Without one, itemProcessed stays
        // false and the item goes to the base class.
        case R.id.repeat_mode_single:
            rm = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(rm, null);
                itemProcessed = true;
            }
            break;
        case R.id.repeat_mode_all:
            rm = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(rm, null);
                itemProcessed = true;
            }
            break;
        case R.id.repeat_mode_off:
            rm = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(rm, null);
                itemProcessed = true;
            }
            break;
        // The shuffle items change the mode but do not set itemProcessed, so the item is then also
        // passed to super.onOptionsItemSelected.
        case R.id.shuffle_mode_on:
            sm = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(sm, null);
            break;
        case R.id.shuffle_mode_off:
            sm = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(sm, null);
            break;
        // Stop is reported as handled even when no service is bound and no intent was sent.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            itemProcessed = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the expansion rebuilds the list.
            savePreferences();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            itemProcessed = true;
            break;
        case R.id.goto_current_track:
            // Only shows the no_current_track toast; the list is not scrolled.
            Toast.makeText(this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            itemProcessed = true;
            break;
        case R.id.share: {
            text = "";
            // Share text prefers what the service has loaded, adding the URL for remote items.
            // Otherwise it uses the current item of this list, and as a last resort a generic
            // share line.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                // Text equal to the no_track string counts as no title, as does an empty one. For
                // example, now playing text Song with a shareable current item gives listening_to
                // filled with Song, then a space and the item URI.
                if (trackTitle != null &&
                    trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to,
                                     trackTitle);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
             }
             else if (playlist != null && playlist.getCurrentIndex() != -1)
                 text = buildNowPlayingText(playlist.getCurrentItem());
            if (text.length() == 0)
                text = getString(R.string.listening_to,
                                 ResourceUtils.getAppName(this, shareTextResId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            itemProcessed = true;
            break;
        }
        }

        if (itemProcessed)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;
        else
            return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list scroll position and the current track are stored on every pause.
        // retainedForConfigChange is cleared here and set again in
        // onRetainCustomNonConfigurationInstance, which runs after the pause during a
        // configuration change.
        savePreferences();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView        textView;

        switch (id) {
        case DIALOG_VIEW_TRACK_INFO: {
            // trackInfoView exists only once the view dialog has been created. Without it, or with
            // the dialog closed, there is nothing to fill.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // An empty or missing title shows a fallback string. Every other field hides its
            // heading, divider and text when empty, so the dialog lists only known fields.
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText((trackInfoTitle != null &&
                                  trackInfoTitle.length() > 0) ? trackInfoTitle :
                                                                 getString(R.string.track_has_no_title));

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // For example, an artist X shows the heading, divider and text with X, while a null or
            // zero-length artist hides all three. The album, year, shoutcast and description
            // blocks below follow the same rule.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine !=null)
                    artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine !=null)
                    artistLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine !=null)
                    albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine !=null)
                    albumLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine !=null)
                    yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine !=null)
                    yearLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine !=null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine !=null)
                    shoutcastLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine !=null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the dialog text has been laid
                    // out. A saved offset of 0 leaves the view at the top.
                    final ScrollView finalScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (finalScrollView != null) {
                        finalScrollView.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                // trackInfoScrollY is read when the posted runnable runs, not when
                                // it is queued, so a value changed in between is the one applied.
                                finalScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine !=null)
                    descriptionLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            break;
        }
        case DIALOG_GET_TRACK_INFO: {
            // If activity is being recreated, start a new track info loader.
            final AudioItem item = trackInfoItem;
            // No item means the fetch was cancelled or had finished before recreation. The dialog
            // is removed through a post because it is being prepared and shown at this moment.
            if (item == null) {
                if (uiHandler != null)
                    uiHandler.post(new Audio320473TrackInfoErrorTask(this));
                break;
            }

            // Live streams get server metadata instead of file tags. A URL whose last metadata
            // fetch failed is not fetched again, and its info is shown at once from empty
            // metadata.
            if (item.type.isLiveStream()) {
                // For a URL that matches lastBadHtml, showTrackInfo runs at once. It posts the
                // dialog change to uiHandler, so calling it while dialog 3 is still being prepared
                // is allowed.
                if (isNotLastBadHtml(item.uri)) {
                    trackInfoItem = item;
                    StreamMetadataTask metadataTask = new StreamMetadataTask(
                            new Audio320473MetadataListener(this, item));
                    // trackInfoTask is stored before execute, so the cancel listener on dialog 3
                    // can reach the task from the moment it starts.
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                }
                else
                    showTrackInfo(item, TrackMetadata.empty());
                break;
            }

            // Kept set while the task runs, so onSaveInstanceState saves it and a recreated
            // activity restarts the fetch.
            trackInfoItem = item;
            final TrackInfoListener callback = new Audio320473TrackInfoListener(this, item);
            // Bundled assets are opened through getAssets().openFd and handed to AssetInfoTask as
            // a file descriptor. All other non-live items go to StreamInfoTask by URI, and both
            // report to the same callback.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                trackInfoTask = assetTask;
                try {
                    String fileName = item.uri;
                    String folderPath = playlist != null ? playlist.folder : null;

                    // Asset paths are relative to the playlist folder when one is set. For
                    // example, folder tracks and url a.mp3 open tracks/a.mp3.
                    if (folderPath != null && !"".equals(folderPath))
                        fileName = folderPath + "/" + fileName;
                    // openFd throws an IOException for a missing path, and also for an asset
                    // stored compressed, since only uncompressed assets have a file descriptor.
                    // Either case takes the catch below.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                } catch (IOException e) {
                    e.printStackTrace();
                    // A missing or unreadable asset still shows the info dialog, with empty
                    // metadata, after the pending fetch is cleared.
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (uiHandler != null)
                        uiHandler.post(new Audio320473ShowTrackInfoTask(this, item));
                }
            }
            else {
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle menu check box properly.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Check marks follow the saved preferences. Any repeat mode other than ONE_TRACK
                // and ALL_TRACKS checks off.
                Playlist.ShuffleMode  sm = getShuffleMode();
                // The check goes on the off item for SEQUENTIAL and on the on item for any other
                // mode.
                menuItem = subMenu.findItem(sm == Playlist.ShuffleMode.SEQUENTIAL ?
                                            R.id.shuffle_mode_off :
                                            R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Set the repeat menu check box properly.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode  rm = getSavedRepeatMode();
                int                  id = R.id.repeat_mode_off;

                switch (rm) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code selects the sound kind. pendingRequestType holds the playlist position
        // chosen in the context menu. Only the first grant result is checked, since one permission
        // is requested at a time.
        switch (requestCode) {
        case RINGTONE_REQUEST_CODE:
            // An empty result array counts as denied. The grant result is for the storage
            // permission asked for in requestSetSoundPermission, and pendingRequestType is the row
            // position stored there.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            break;
        case NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case ALARM_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending values are cleared after every result: granted, denied or passed to super.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable list can change while the activity is stopped. EXPANDED means a new
        // file from the manager is waiting. SAVED reloads the saved list if it is no older than 24
        // hours.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio320473_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                // There is a newly-expanded playlist file waiting for us.
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist((long)86400 * 1000);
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
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
       super.onSaveInstanceState(savedInstanceState);

       // Saved only while a fetch is pending. onCreate treats its presence as a list already
       // loaded.
       if (trackInfoItem != null)
           savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
       savedInstanceState.putString("LastBad7Html", lastBadHtml);
       savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
       // The scroll offset is read from the live view only while the info dialog is open.
       // Otherwise the key is absent, and the restore defaults to 0.
       if (showingTrackInfo && trackInfoView != null) {
           View view = trackInfoView.findViewById(R.id.scrollview);
           if (view != null) {
               // The live offset is copied into trackInfoScrollY before it is saved, so the field
               // also holds the current value if the activity goes on.
               trackInfoScrollY = view.getScrollY();
               savedInstanceState.putInt("TrackInfoScrollY",
                                         trackInfoScrollY);
           }
       }
       savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
       savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
       savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
       savedInstanceState.putString("TrackInfoYear", trackInfoYear);
       savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
       savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
       // The spinner request, the refresh flag and the expandable flag go under these keys.
       // onCreate reads them back under the same names before the options menu is built.
       savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
       savedInstanceState.putBoolean("NeedRefreshAction", refreshEnabled);
       savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
       savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and registers the three receivers; onStop undoes each one. The null
     * checks keep a receiver from being registered twice. Until the bind completes, setupSeekBar
     * leaves the seek bar disabled.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting covers the gap between bindService and onServiceConnected, so a second
        // onStart does not bind again.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action serves here only as the bind intent. bindService with
            // BIND_AUTO_CREATE creates the service if needed but does not call its onStartCommand,
            // so this intent's action is not delivered as a start.
            Intent    intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                                          null,
                                          this,
                                          AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE",
                            0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns whether the bind was accepted, so cacheBound is true from here on,
        // before onServiceConnected has run. cacheService stays null until then.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (sAudioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter. A broadcast matches only if every category
            // it carries is in the filter, so one sent with this category, or with none, is
            // received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            sAudioReceiver = new AudioServiceReceiver();
            if (sAudioReceiver != null)
                registerReceiver(sAudioReceiver, filter);
        }

        if (sRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            sRingtoneReceiver = new SetRingtoneReceiver();
            if (sRingtoneReceiver != null)
                registerReceiver(sRingtoneReceiver, filter);
        }

        if (sPlaylistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            sPlaylistReceiver = new PlaylistManagerReceiver();
            if (sPlaylistReceiver != null)
                registerReceiver(sPlaylistReceiver, filter);
        }

        setupSeekBar();
    }

    /**
     * Mirrors onStart. An expandable list is saved unless a save is already running. The cached
     * title and seek bar views are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
            if (!Audio320473_PlaylistManager.isSaving(this))
                requestSavePlaylist();

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a sync stopped here
        // does not redraw the list afterwards.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting counts too, because a bind still waiting for onServiceConnected also has
        // to be undone here.
        if (serviceBound || serviceStarting) {
               unbindService(playerConnection);
               serviceBound = false;
               serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (sAudioReceiver != null) {
            unregisterReceiver(sAudioReceiver);
            sAudioReceiver = null;
        }

        if (sRingtoneReceiver != null) {
            unregisterReceiver(sRingtoneReceiver);
            sRingtoneReceiver = null;
        }

        if (sPlaylistReceiver != null) {
            unregisterReceiver(sPlaylistReceiver);
            sPlaylistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // stopRefreshAnimation also clears refreshAnimating, so the spinner is not queued to come
        // back by itself after a restart; only a new expansion starts it again.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 means no swatch background, so the controls keep their layout color. The text colors
        // are still applied.
        if (bgColor != -1) {
            actionBarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(actionBarColor);
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    // Cache service handler
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles cache entries with the network state and the service's current track, off the UI
     * thread. The activity field must be set before execute. The result is TRUE when any entry
     * changed, so onPostExecute knows to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio320473 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            int       count;
            int       pos;
            boolean   layoutChanged = false;

            // Each reference is read once into a local, so the loop uses the playlist, cache and
            // player as they were when it started, even if the activity replaces its fields
            // meanwhile.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            if (playlist != null && cache != null) {
                // isWifi gates only the clearing of saved marks, and isNetwork only the start of
                // queued downloads. Neither affects the playing-state steps.
                boolean isWifi = NetworkUtils.isCacheAvailable();
                boolean isNetwork = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // When the service plays some other list, isSameList is false and currentItem
                    // is the empty item, so the current-item branch at the end of the loop never
                    // runs for this list.
                    boolean isSameList = playlist.matches(player.getPlaylist());
                    AudioItem currentItem;
                    if (isSameList)
                        currentItem = player.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    count = playlist.size();
                    // isCancelled is checked on every item, so a cancel(true) from onStop ends the
                    // loop early.
                    for (pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem == null)
                            continue;
                        String itemKey = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentItem);

                        if (cache.containsItem(itemKey)) {
                            CacheItem cacheItem = cache.getItem(itemKey);
                            // A saved mark is cleared only when the cache is available and the cached
                            // file is gone from disk.
                            if (cacheItem.saved && isWifi && !activity.isCachedFile(itemKey)) {
                                cache.setSaved(itemKey, false);
                                layoutChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only with a network, and never for items that
                            // cannot be cached or for live streams.
                            if (isNetwork && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    cache.download(audioItem.uri, false, false);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                      state == CacheItem.CacheState.STREAMING) &&
                                     (!isSameList || !isCurrentItem)) {
                                // An entry still marked playing or streaming is reset to stopped
                                // once it is no longer the service's current track on this list.
                                cache.setStatus(itemKey,
                                                                CacheItem.CacheState.STOPPED);
                                layoutChanged = true;
                            }
                        }

                        // The current item mirrors the service: streaming while the service
                        // streams, playing while it plays, paused while it is paused.
                        if (isSameList && isCurrentItem) {
                            // A stopped player sets nothing here, so the entry keeps whatever
                            // state the steps above left.
                            if (player.isPlaying()) {
                                if (player.isStreaming())
                                    cache.setStatus(itemKey,
                                                                    CacheItem.CacheState.STREAMING);
                                else
                                    cache.setStatus(itemKey,
                                                                    CacheItem.CacheState.PLAYING);
                                layoutChanged = true;
                            }
                            else if (player.isPaused()) {
                                cache.setStatus(itemKey,
                                                                CacheItem.CacheState.PAUSED);
                                layoutChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the saved marks are reconciled.
                    count = playlist.size();
                    for (pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem == null)
                            continue;
                        String itemKey = audioItem.uri;

                        if (cache.containsItem(itemKey) &&
                            cache.getItem(itemKey).saved &&
                            isWifi && !activity.isCachedFile(itemKey)) {
                            cache.setSaved(itemKey, false);
                            layoutChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The raw AsyncTask passes its result as Object, so the flag is boxed here and cast
            // back to Boolean in onPostExecute.
            return new Boolean(layoutChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean layoutChanged = (Boolean)result;
            // Redraws only when doInBackground reported a change.
            if (!isCancelled() && layoutChanged)
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }

    // Audio service handler
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's list, so the
            // controls only follow playback of this list.
            if (!isPlaylistPlaying())
               return;

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // STATE must be a PlaybackState constant name. valueOf throws on unknown text and
                // on a missing extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    // Preparing counts as playing for the buttons, so pause shows while a track
                    // loads. The isPlaylistPlaying check above ensures this list is the one in the
                    // service.
                    updatePlayControls(true);
                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // A new track starts from zero, so the bar and time are reset before the first
                    // position update arrives.
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // Only Stopped looks the seek bar up again when it is null; the other states
                    // use the cached bar or skip it.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayControls(false);
                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // After a stop the title clears, unless it already shows the no track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    // setupSeekBar reads the new duration and position, and it starts the
                    // once-a-second updater if the service reports playing.
                    setupSeekBar();
                    updatePlayControls(true);
                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Paused blinks the current time instead of hiding it. Every other state stops
                    // the blinker and leaves the time visible.
                    updatePlayControls(false);
                    if (blinkController != null)
                        blinkController.start();
                    break;
                default:
                    break;
                }

                // Every state broadcast, including one with an unlisted state, ends with a full
                // redraw of the list, so the rows follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates that arrive before the seek bar is found are dropped.
                if (seekBar == null)
                    return;
                // A missing SEEK_POSITION extra reads as 0 and moves the bar to the start; the
                // time label is formatted from the same value.
                int seekPos = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String buf = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string, which is then what
                // statusText holds.
                if (buf == null || buf.length() == 0)
                    buf = getString(R.string.no_track);
                else if (audioService != null) {
                    // A late text update after a stop clears the title rather than bringing back
                    // the old track name, unless the title already reads as no track.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        buf = "";
                }
                setTrackTitle(buf);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage;
                errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a broadcast without a message leaves
                // the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Ringtone service handler
    //

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String     action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
        }
    }

    // Playlist expander handler
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String   action = intent.getAction();
            boolean  changePlaylist;

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because matches compares the service list
                // with the old list. True when the service has no list yet or holds this
                // activity's list. A service holding some other list is left alone.
                changePlaylist = !(audioService == null ||
                                   (audioService.getPlaylist() != null &&
                                    !audioService.getPlaylist().matches(playlist)));
                // The user's saved modes override whatever modes the loaded file stored.
                Playlist.RepeatMode originalRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();

                // getLoadedPlaylist reads the static handoff. A null result leaves the current
                // list, the service and the screen untouched for this broadcast.
                Playlist newPlaylist = Audio320473_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    // syncServicePlaylist may already give the service the new list. The
                    // changePlaylist step below can give it again, with startIndex reset.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Only the loaded case saves here. The expand request already asks the manager
                    // to save after expanding.
                    requestSavePlaylist();

                    if (changePlaylist) {
                        // Copy the expandable list to the service playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // With the new list possibly now in the service, the seek bar is set up again
                    // and a paused service gets its blinking time back.
                    setupSeekBar();
                    if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist from resources.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED apart from the save request, the seek bar and the
                // blink. Here the spinner is stopped whether or not a list came back.
                changePlaylist = !(audioService == null ||
                                   (audioService.getPlaylist() != null &&
                                    !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode originalRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio320473_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (changePlaylist) {
                        // Copy the expandable list to the service playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved.
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There was a problem saving, loading, or expanding the playlist.
                String statusStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must be a PlaylistStatus constant name, because valueOf throws on any
                    // other text. Only an expansion error stops the refresh spinner, since only
                    // expansion starts it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Member methods
    //
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds the share text. Title T with album Al, artist Ar and year Y gives T (Al, Ar, Y).
        // With only artist and year it gives T (Ar, Y); with no extras, just T. A remote item then
        // gets a space and its URL appended.
        String title;
        String album;
        String artist;
        String year;
        String text = "";

        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        if (audioItem != null) {
            title  = audioItem.title;

            // Without a title, the URL alone is the text and is not appended a second time. A null
            // item passes an empty text into listening_to.
            if (title == null  || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    text = audioItem.uri;
            }
            else {
                album  = audioItem.album;
                artist = audioItem.artist;
                year   = audioItem.year;

                hasAlbum  = (album  != null && album.length()  > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear   = (year   != null && year.length()   > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    // The divider is only used if album, artist, or year is present.
                    text = title + " (";

                    // For example, album Al and year Y without an artist give T (Al, Y), and a
                    // year alone gives T (Y).
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear)
                                text += ", " + year;
                        }
                        else if (hasYear)
                            text += year;
                    }
                    text += ")";
                }
                else
                    text = title;

                if (audioItem.isShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void playTrack(int index)
    {
        // Set the current index in the playlist
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Check that the selected item is playable.
        AudioItem audioItem = null;
        // The adapter, not the playlist, decides whether the index holds a playable row. A miss
        // returns before the service is touched, although the index was already set above.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(index);
        if (audioItem == null)
            return;

        if (audioService == null)
            return;

        // Put the playlist in the service.
        audioService.setPlaylist(playlist);
        // startIndex 0 and autoplay off follow the hand-over. The track to play travels in the
        // TRACK_INDEX extra of the intent, not through startIndex.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // Start player for the current playlist.
        String    action = audioService.getPlayAction();
        Intent    intent = new Intent(action,
                                      null, this,
                                      audioService.getClass());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                            index);
        startService(intent);

        // Clearing the cached title view makes setupSeekBar reload the title from the service for
        // the new track.
        trackTitleView = null;

        // If the service is not bound yet, bind it. Otherwise, update the seekbar.
        if (!serviceBound) {
            // The play intent doubles as the bind intent while the service is unbound.
            // serviceStarting keeps onStart from binding a second time in the meantime.
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            setupSeekBar();
    }

    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent           intent;

        // The load result is not returned here. PlaylistManagerReceiver handles the loaded and
        // not-loaded broadcasts, and a not-loaded answer leads to expandPlaylist.
        intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.action.LOAD",
                            null,
                            this,
                            Audio320473_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                        "Audio320473_playlist.json");
        // The age limit is in milliseconds; 86,400,000 is 24 hours.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliSecs);
        startService(intent);
    }

    private void requestSavePlaylist()
    {
        Intent          intent;

        // Saves under the same file name that loadPlaylist asks for and expandPlaylist passes.
        intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.action.SAVE",
                            null,
                            this,
                            Audio320473_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                        "Audio320473_playlist.json");
        // The list reaches the manager through a static handoff set before startService, not
        // through the intent.
        Audio320473_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Gives the service the newly loaded playlist, keeping the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new list. Both callers assign the playlist
        // field to newPlaylist before calling, so the check below compares the service list
        // with newPlaylist directly.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service holds another instance, the new list is handed over only if it
            // matches the service's list. Otherwise the service keeps the list it has, and this
            // method returns before setPlaylist.
            if (servicePlaylist != newPlaylist) {
                if (!servicePlaylist.matches(newPlaylist))
                    return;

                // Keep the service's index while it still points at the track being played.
                // Otherwise look the playing item up in the new list, first as an item and then by
                // URL, because a reloaded list may hold new objects or a new order. For example, a
                // track at 4 in the old list that sits at 2 in the new one carries index 2 over.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                           audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        currentIndex = -1;
                }

                // An index of -1 or out of range leaves the new list's own current index as it
                // was.
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // Carries the playback state across, so the rows show the same playing or paused state
            // as before the reload.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached when the service had no list, held this very instance, or held a matching one; a
        // non-matching list has returned above. startIndex is reset here, but autoplay is not
        // touched.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void applyColors(int textColor)
    {
        int themeResId;

        // textColor -1 takes the primary color of the toolbar theme. Without that theme,
        // activeColor keeps its previous value. The accent color, with activeColor as fallback,
        // marks the shuffle and repeat indicators.
        if (textColor == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        else
            activeColor = textColor;

        // The inactive color starts as the active one, so without a toolbar theme both indicators
        // are tinted with the active color.
        inactiveColor = activeColor;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);

        ImageView view;
        // Play, pause, prev, next, the title and both time labels take the active color, while the
        // two mode indicators take the inactive one here. updateShuffleIndicator and
        // updateRepeatIndicator later retint them by mode.
        view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private String getSoundTypeName(int soundType)
    {
        int soundTypeResId;

        // Accepts only the three RingtoneManager types used in this class. Any other value throws
        // IllegalArgumentException.
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            soundTypeResId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeResId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(soundTypeResId);
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager phoneManager;
        phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable. Only a device reporting PHONE_TYPE_NONE is
        // treated as unable to ring.
        return (phoneManager == null ||
                phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write settings permission is granted at install time, and
        // Settings.System.canWrite does not exist there.
        if (Build.VERSION.SDK_INT < 23)
            return true;
        else
            return Settings.System.canWrite(this);
    }

    /**
     * Codes 1 to 3 double as the sound kind when permission results come back. 50 is kept apart
     * for the write settings screen in onActivityResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * -1 means no request pending. pendingRequestType holds a playlist position, not a
     * RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Code and position are stored first, because the outcome arrives later through a dialog,
     * onRequestPermissionsResult or onActivityResult. When storage write is already granted, the
     * sound is set now and the pending values are cleared.
     */
    private void requestSetSoundPermission(final int requestCode,
                                           int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        int     ringtoneType;
        String  configureRationale;
        int     permissionCheck;

        // Storage write is checked here. The caller or onActivityResult has already confirmed the
        // write settings grant before this method runs.
        permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown when the system reports that one should be, typically after an
            // earlier denial. In that case a confirm dialog comes first, and only its OK button
            // asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                configureRationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingRequestCode rather than the captured parameter, so the
                            // code stored above is the one reported back.
                            ActivityCompat.requestPermissions(Audio320473.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                // showConfirmDialog uses okListener for both buttons, so Cancel takes the negative
                // branch above and clears the pending request. Back or an outside touch reaches
                // cancelListener, which does the same.
                showConfirmDialog(configureRationale, okListener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
        else {
            // Codes other than the three sound codes set nothing but still clear the pending
            // state.
            switch (requestCode) {
            // For example, a ringtone request for row 4 with storage already granted calls
            // setAsSound(4, TYPE_RINGTONE) at once.
            case RINGTONE_REQUEST_CODE:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setAsSound(position, ringtoneType);
                break;
            case NOTIFICATION_REQUEST_CODE:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAsSound(position, ringtoneType);
                break;
            case ALARM_REQUEST_CODE:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setAsSound(position, ringtoneType);
                break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * From API 23 on, changing system sounds needs the write settings grant, which only the system
     * settings screen can give. Code and position stay parked until onActivityResult sees that
     * screen close.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        String  configureRationale;
        configureRationale = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener finalPermissionListener;
        finalPermissionListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // ACTION_MANAGE_WRITE_SETTINGS opens the system screen for this permission.
                    // The result code is not used; onActivityResult checks canWriteSettings again
                    // instead.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app rather than the general
                    // list.
                    intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                    startActivityForResult(intent,
                                           WRITE_SETTINGS_REQUEST_CODE);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    return;
                }
            }
        };
        final DialogInterface.OnCancelListener  finalCancelListener;
        finalCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(configureRationale, finalPermissionListener, finalCancelListener);
    }

    private void setAsSound(int position,
                            int soundType)
    {
        AudioItem audioItem = null;

        // Checks run in this order: external storage mounted, a playlist, a valid position, not a
        // live stream, and for ringtones a phone-capable device. Each failure shows a toast and
        // returns. The work runs in SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts
        // reach SetRingtoneReceiver.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     soundTypeName),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position leaves audioItem null and takes the error toast below, as does
        // a valid row without an item.
        if (playlist.isValidIndex(position))
            audioItem = playlist.getItem(position);
        if (audioItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream,
                                     soundTypeName),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        // The item goes as a parcelable extra, together with the playlist folder and the
        // RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private static String getEventName()
    {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNotLastBadHtml(String url)
    {
        // A null URL counts as bad, so a live stream without a URL goes straight to empty
        // metadata.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isCachedFile(String url)
    {
        // Null or empty URLs, or an unbound cache service, report not cached without touching the
        // file system.
        return cacheService != null &&
               url != null &&
               url.length() > 0 &&
               new File(cacheService.getPath(url)).exists();
    }

    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata)
    {
        // The pending fetch is cleared at once, so a recreation in the meantime will not start it
        // again. The dialogs change later, on the UI handler.
        trackInfoTask = null;
        trackInfoItem = null;

        Runnable showTask = new Runnable() {

            @Override
            public void run()
            {
                String buf;

                // Runs on the UI thread through uiHandler. Removing dialog 3 first means the next
                // request builds a fresh progress dialog.
                removeDialog(DIALOG_GET_TRACK_INFO);

                // Compared by reference, so only the instance returned by empty() counts as no
                // metadata.
                if (metadata == null || metadata == TrackMetadata.empty()) {
                    trackInfoTitle = item.title;
                    buf = "";
                }
                else {
                    // For example, item title Station with song title Tune gives Station, a blank
                    // line, then Tune; an empty song title leaves just Station.
                    String lineSeparator = System.getProperty("line.separator");
                    // The stream description goes under the title after a blank line. The status
                    // block lists online state, listeners against the limit, peak, max and
                    // bitrate, one per line.
                    trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                     item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                                     item.title;

                    // online is a number, and any non-zero value picks the online text. The
                    // listener counts and the bitrate fill the other format strings in the order
                    // shown.
                    buf = getString(metadata.online != 0 ?
                                                        R.string.metadata_status_online :
                                                        R.string.metadata_status_offline) +
                                    lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                              metadata.currentListeners,
                                              metadata.uniqueListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_peak_listeners,
                                              metadata.peakListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_max_listeners,
                                              metadata.maxListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_bitrate,
                                              metadata.bitrate);
                }
                // Stream status goes into the shoutcast field, and artist, album and year are
                // always cleared on this path, so nothing from an earlier lookup is shown.
                trackInfoShoutcast = buf;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The scroll offset restarts at the top for each new result. showingTrackInfo is
                // then set before showDialog, so onPrepareDialog fills the dialog.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_VIEW_TRACK_INFO);

                isNotLastBadHtml(item.uri);
            }
        };
        if (uiHandler != null)
            uiHandler.post(showTask);
    }

    private void setCurrentTime(String time)
    {
        // The view is cached on first lookup; when the layout has no such view, the call does
        // nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setShuffleMode(Playlist.ShuffleMode sm, String toastText)
    {
        // This list is shuffled in place when shuffle turns on. Turning it off only changes the
        // mode and leaves the current order.
        if (playlist != null) {
            playlist.shuffleMode = sm;

            if (sm == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = sm;
            // The service list is shuffled on its own only when hasSameOrder reports it differs from
            // this list, which was already shuffled above.
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null)
                    servicePlaylist.shuffle();
                else if (!servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(sm);

        SharedPreferences audioPrefs = getAppPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();
            if (audioPrefsEditor != null) {
                // Stored by enum name, which getShuffleMode passes back to valueOf.
                audioPrefsEditor.putString("PLAYLIST_MODE", sm.name());
                // commit writes synchronously, so the next getShuffleMode reads the new mode.
                audioPrefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode rm, String toastText)
    {
        // The service, the local list and the preferences all receive the mode. getSavedRepeatMode
        // reads it back from the preferences.
        if (audioService != null)
            audioService.setRepeatMode(rm);

        if (playlist != null)
            playlist.repeatMode = rm;

        updateRepeatIndicator(rm);

        SharedPreferences audioPrefs = getAppPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();
            if (audioPrefsEditor != null) {
                audioPrefsEditor.putString("REPEAT_MODE", rm.name());
                audioPrefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the title is still saved across
        // recreation and checked by the receiver.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okButtonListener,
                                   DialogInterface.OnCancelListener cancelButtonListener)
    {
        android.support.v7.app.AlertDialog.Builder alertBuilder;
        alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(getString(android.R.string.ok), okButtonListener);
        // The same listener serves OK and Cancel and tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        alertBuilder.setNegativeButton(getString(android.R.string.cancel), okButtonListener);
        alertBuilder.setOnCancelListener(cancelButtonListener);
        alertBuilder.create().show();
    }

    private void expandPlaylist()
    {
        // The manager expands the resource arrays in the background and saves the result. The list
        // built here reaches it through setLoadedPlaylist before the service starts, and it
        // carries the storage key and current modes. The spinner stops on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio320473_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio320473/playlist_800052_703316_320473";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = this.getClass().getName();
        Audio320473_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320473_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320473_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320473_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320473_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320473_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now, or is queued in refreshAnimating if the options menu is not
        // built yet.
        startRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once; after that only its playlist is swapped. The saved first
        // visible row is then restored, defaulting to 0.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                                          this,
                                          this,
                                          playlist,
                                          R.layout.audio_list_row_audio320473);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter)adapter;
            if (pa != null)
                pa.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // For example, a saved listIndex of 12 scrolls so that row 12 is visible; a first run
            // finds no value and stays at row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // A pending play starts track 0 only if the service is stopped, or paused on another list.
        // A paused copy of this list stays paused.
        if (startPlaybackPending && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());

            // Start player for the current playlist.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick changes replace the text instead of queuing several
            // toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getAppPrefs()
    {
        // Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE. The scroll row
        // and track go to getPreferences instead.
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences audioPrefs = getAppPrefs();
        Playlist.RepeatMode rm = null;
        // The stored string must be a RepeatMode constant name, or valueOf throws. valueOf never
        // returns null, so the fallbacks below run only when getAppPrefs returns null.
        if (audioPrefs != null)
            rm = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (rm == null)
            if (playlist != null) {
                rm = playlist.repeatMode;
            }
            else if (audioService != null)
                rm = audioService.getRepeatMode();
            else
                rm = Playlist.RepeatMode.OFF;
        return rm;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences audioPrefs = getAppPrefs();
        Playlist.ShuffleMode sm = null;
        // The stored string must be a ShuffleMode constant name, or valueOf throws. As with
        // repeat, the fallbacks run only without preferences.
        if (audioPrefs != null)
            sm = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (sm == null)
            if (playlist != null)
                sm = playlist.shuffleMode;
            else if (audioService != null)
                sm = audioService.getShuffleMode();
            else
                sm = Playlist.ShuffleMode.SEQUENTIAL;
        return sm;
    }

    private void savePreferences()
    {
        if (layoutManager == null)
            return;

        // Stored in this activity's own preferences, not in getAppPrefs. NO_POSITION (-1) occurs
        // when no row is fully visible, for example with an empty list, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences saved = getPreferences(MODE_PRIVATE);
        if (saved != null) {
            SharedPreferences.Editor editor = saved.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The playback state is stored by enum name and the current index as an int.
                    // That index may be -1, the value the share code treats as no current track.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is remembered in refreshAnimating and carried out
        // by onCreateOptionsMenu. The flag is also saved across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // The flag is cleared even when there is no menu item, so a queued spin is dropped as
        // well.
        refreshAnimating = false;
    }

    private boolean isPlaylistPlaying()
    {
        // True whenever the service holds a list matching this one, whether it is playing, paused
        // or stopped.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private void setupSeekBar()
    {
        // The bar is looked up anew on every call, replacing any cached one; onStop sets it to
        // null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The seek bar stays disabled until the service holds this list. Its range uses the same
        // units as getDuration and getPosition.
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        int duration;
        int position;
        if (audioService.isPrepared()) {
            duration = audioService.getDuration();
            seekBar.setMax(duration);
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            position = audioService.getPosition();
            // -1 from getPosition means no position, so the bar and time show 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Duration is read a second time for the total time label, and -1 shows 0:00 there
            // too.
            duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            // If paused, do not start seekbar updating.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            seekBar.setProgress(0);
        }

        // Only user drags seek. Progress set by the updater or by broadcasts reports fromUser
        // false and is ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar sBar, int progress,
                                          boolean fromUser)
            {
                if (!fromUser || audioService == null)
                    return;

                if (isPlaylistPlaying())
                    audioService.seekTo(progress);

                setCurrentTime(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar sBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sBar)
            {
            }
        });

        // The buttons follow the service's playing state whether or not it was prepared;
        // updatePlayControls also requires this list to be in the service.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Starts false, so the first blink run hides the time and the next one shows it. The value
     * carries over between blink runs, so a later start continues from where the last one stopped.
     */
    private boolean blinkVisible = false;
    /**
     * Each run flips the current time between visible and invisible. The Blinker sets the pace.
     */
    private Blinker blinkController = new Blinker(new Runnable() {

         @Override
         public void run()
         { 
              // Without the time view nothing blinks, and the flag is not flipped.
              if (currentTimeView == null)
                   return; 
              currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
              blinkVisible = !blinkVisible;
         }
    });

    /**
     * Created with the activity, so it posts to the thread that constructed it, the main thread.
     * showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Reschedules itself every 1000 ms while the service plays. It stops after the first tick that
     * finds playback paused or stopped, and setupSeekBar starts it again.
     */
    private Runnable    progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int    seekPos;

            // A missing service or seek bar ends the chain without posting again.
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            seekPos = audioService.getPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
            }
            else {
                seekBar.setProgress(seekPos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    private void updatePlayControls(boolean isPlaying)
    {
        boolean isPlayingLoadedTrack;

        // Pause shows only while this list is the one playing. In every other case play shows, so
        // exactly one of the two is visible.
        isPlayingLoadedTrack = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (isPlayingLoadedTrack)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlayingLoadedTrack)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode sm)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton == null)
            return;

        int         color;

        // Shuffle on uses the active color and off the inactive one.
        switch (sm) {
        // Only SEQUENTIAL resets the icon. SHUFFLE keeps the current drawable and changes only its
        // tint, to the active color.
        case SEQUENTIAL:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;
        case SHUFFLE:
            color = activeColor;
            break;
        default:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode rm)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;

        int         color;

        // ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat
        // icon and differ by tint: inactive for OFF, active for ALL_TRACKS.
        switch (rm) {
        case OFF:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;
        case ONE_TRACK:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeColor;
            break;
        case ALL_TRACKS:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;
        default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
