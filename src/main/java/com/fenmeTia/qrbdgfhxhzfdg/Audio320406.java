/*
 * Shows one audio playlist and drives playback through a bound AudioService, with track info,
 * sound-setting, sharing and download actions on each row. onStart binds the playback and cache
 * services and registers three broadcast receivers, and onStop undoes all of that. The playlist is
 * either built from resource arrays in onCreate or loaded and expanded by the playlist manager
 * service, whose broadcasts install it locally and pass it to AudioService. Shuffle and repeat
 * modes are kept in a shared preferences file and copied into both the local and the service
 * playlist. Track info takes two dialogs: preparing the waiting dialog starts a background fetch,
 * and a listener posts the result back to show the info dialog.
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

public class Audio320406 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog id for showDialog and removeDialog. onCreateDialog inflates the info view for it
     * once, and onPrepareDialog refills that view from the trackInfo fields each time the dialog
     * is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog id for the indeterminate waiting dialog. Preparing this dialog is what starts the
     * metadata task for pendingTrackItem, so showing it is how a track info request begins.
     */
    private static final int METADATA_WAITING_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * sound request held in pendingRequestCode and pendingRingtoneType.
     */
    private static final int ACTIVITY_WRITE_SETTINGS = 50;

    private static boolean sFirstRun = true;
    /**
     * Shared helper that isParentReachable queries to decide whether a parent activity can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls bar.
     */
    int toolbarColor;
    /**
     * -1 means not yet set; onCreate then fills it from ResourceUtils.getAppNameResId, and the
     * share actions pass it to ResourceUtils.getAppName for their fallback text.
     */
    int themeColor = -1;
    
    /**
     * Last text given to setTrackTitleText. It is saved and restored with the instance state, and
     * the service receiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service instance, set in cacheConnection once the bind completes; until then it is
     * null and the context actions fall back to sending intents to the service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService, so it can be true before the connection callback
     * has delivered audioCacheService; code that needs the service checks both.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background sync started on every cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, or null when no request is pending. Listeners compare
     * their track against it and drop results for a request that was cancelled or replaced.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelling the waiting dialog, onDestroy and the result handler
     * cancel it and set it to null.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. It is written by the result
     * listener and read by hasNewHtml, so a failing page is not fetched again until another stream
     * succeeds or a different uri is asked for.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list has entries that the playlist manager must expand. It decides
     * whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or playback connection starts track 0, and then clears the
     * flag.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) kept while a dialog or system
     * screen is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track position passed in from the context menu, because
     * callers pass the position as the second argument of the request methods; -1 means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refresh action item; null until onCreateOptionsMenu finds it, or when the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should be shown once refreshMenuItem exists. It is saved in
     * the instance state so a rotation keeps the progress shown.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True while the track info dialog is meant to be visible; saved across recreation so the
     * dialog contents can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheObserver pendingLoader;

    // Widgets in custom layout
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Single toast reused by showStatusToast, so fast repeated toggles replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Color for active controls; applyThemeColors overwrites this default from the toolbar theme
     * or the swatch color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set only by the playback connection callback. serviceBindRequested marks a bind already in
     * flight, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These four flags decide which context menu entries are added and which selected entries are
     * acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread; metadata results are posted through it so
     * dialogs are shown on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // The binder carries a reference to the service object, so the activity calls
            // AudioService methods directly instead of sending intents.
            ServiceBinder service = (ServiceBinder) iBinder;

            audioService = (AudioService) service.serviceRef.get();
            serviceBound = true;

            // Now that the service is known, the seek bar can be enabled and filled with position
            // and duration.
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // A paused service makes the elapsed time label blink, as the state receiver does
                // on a Paused broadcast.
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service holding a non-empty list keeps it unless it matches ours, in which
                // case we adopt the service's object so both sides share one cursor. A service
                // with no list, or an empty one, gets ours. A non-matching list is left alone, so
                // another playlist keeps playing.
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    // Adopt the service playlist when it holds the same tracks as ours
                    if (playlist.matches(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        // Auto-play is turned off so handing over or adopting a list does not
                        // itself start playback.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are refreshed here because getShuffleMode and getRepeatMode may fall
            // back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;

            // Same binder pattern as the playback connection: the service object is read from the
            // binder.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The cache service is told about this player's data file before the sync task reads
            // cache entries.
            audioCacheService.queueFile("Audio320406_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services in doInBackground, so the
            // activity must be set before execute.
            cacheSyncTask.activity = Audio320406.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // Disconnection clears only the flag and the loader; audioCacheService keeps its last
            // value.
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed time label between visible and invisible, which makes it blink
     * while paused. It is started only for the Paused state and stopped for the other states and
     * in onDestroy.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position once a second and reposts itself while the service reports
     * playing. It ends on its own when playback stops, when the service is gone or when seekBar is
     * cleared in onStop.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    
                    switch (position)
                    {
                    // -1 means the service has no position yet; the label shows "0:00" instead of
                    // formatting -1.
                    case -1:
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        break;
                    }

                    // Continue to update seek bar if playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, the non-empty fields of album, artist and
     * year are joined in that order inside parentheses: title "Song", album "A" and year "2001"
     * give "Song (A, 2001)", and a title alone stays "Song". A shareable track gets a space and
     * its uri appended. With no title the uri is used alone, and a null track gives an empty
     * description. The result is always wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem track)
    {
        String description = "";

        if (track != null)
        {
            String title = track.title;

            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    description = title + " (";

                    if (hasAlbum)
                    {
                        description += album;

                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }
                else
                {
                    description = title;
                }

                if (track.isShareable())
                {
                    if (description.length() == 0)
                    {
                        description = track.uri;
                    }
                    else
                    {
                        description += " " + track.uri;
                    }
                }
            }
            else
            {
                String url = track.uri;

                if (url != null && url.length() > 0)
                {
                    description = track.uri;
                }
            }
        }
        
        // Because of this wrapping the return value is never empty, even for a null track.
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            // Play, pause and stop go to the service as start intents. Previous and next use the
            // service only while it plays this list, and otherwise just move the local cursor. The
            // two indicators toggle shuffle and cycle through the repeat modes.
            switch (v.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // The whole list is handed over first so the service plays from this
                    // activity's playlist, starting at the local cursor or 0 without a playlist.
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
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
                
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else
                {
                    // When the service is on another list or unbound, only the highlighted row
                    // moves; nothing starts playing.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
                
            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step
                // saves the mode and shows a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                
                switch (mode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                    
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                    
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as a row that is no longer bound, is ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows refresh progress by expanding the refresh action view. If the menu is not built yet,
     * it only sets refreshInProgress, and onCreateOptionsMenu calls back here once the item
     * exists.
     */
    private void updateRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            // Show the progress once the menu item exists
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always clears the pending flag, so a
     * later menu rebuild does not show progress again.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * True only when the service is known and its playlist matches ours. Most playback commands,
     * broadcasts and seek bar updates are gated on this, so a service busy with another list is
     * not disturbed.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony manager counts as having phone service. A phone type of NONE marks a device
        // without a phone, where ringtone actions are hidden or refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager service to expand this player's tracks. An empty playlist with
     * this player's id, modes and class name is stored as the manager's current playlist, and the
     * intent carries the resource array ids and the file name to save to. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and refresh progress is shown until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320406_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio320406/playlist_800052_703316_320406";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio320406_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320406_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320406_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320406_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320406_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320406_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshItem();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.action.SAVE",
                null, this, Audio320406_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320406_playlist.json");
        // The manager reads the list to save from its static current playlist, so this must be set
        // before the intent is sent.
        Audio320406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, which keeps the
        // RecyclerView from being reset.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio320406));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll list to last scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // The position comes from the activity-private preferences written by
            // savePlaybackState, so after a restart the list scrolls back to the first fully
            // visible row of the last pause.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null)
        {
            boolean sameLists = playlist.matches(audioService.getPlaylist());

            // With pendingRefresh set, playback starts from the first track only if the service is
            // stopped, or is paused on a different list.
            if (audioService.isStopped() || (audioService.isPaused() && !sameLists))
            {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * Moves the local cursor to position and, when the adapter has an item there and the service
     * is known, sends a play intent for that index. Without a bound connection it binds first and
     * returns, and the connection callback updates the seek bar.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar load the service's now playing text
            // into the title, since that call only sets the title when titleView is null.
            titleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Stores the text in statusText even when the title view cannot be found, so the text survives
     * into the saved instance state.
     */
    private void setTrackTitleText(String string)
    {
        statusText = string;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(string);
        }
    }

    /**
     * Updates the current time text view.
     *
     * @param string String to set in form "hh:mm:ss"
     */
    private void setCurrentTimeText(String string)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(string);
        }
    }

    /**
     * Updates the total time text view.
     *
     * @param string String to set in form "hh:mm:ss"
     */
    private void setTotalTimeText(String string)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(string);
        }
    }

    /**
     * Lazily finds the seek bar, sets it to 0 and resets the elapsed time label to "0:00"; used
     * when the service reports Stopped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Checks whether the cache service has a file for the given URL.
     */
    private static boolean sameCacheItem(Audio320406 activity, String url)
    {
        return activity.audioCacheService != null && url != null && url.length() > 0
                && new File(activity.audioCacheService.getPath(url)).exists();
    }

    /**
     * Always returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName()
    {
        String info = "Audio";
        return info.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types handled.
     */
    private String getSoundTypeName(int soundType)
    {
        int stringRes;

        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            stringRes = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringRes = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            stringRes = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringRes);
    }

    /**
     * Sets the track at index as a ringtone, notification or alarm sound. Checks run in this
     * order: external storage mounted, playlist present, index valid, not a live stream, and for
     * ringtones a phone present. Only when all pass is the item, the playlist folder and the type
     * sent to SetRingtoneService; each failing check shows its own toast.
     */
    private void setAsSound(int index, int soundType)
    {
        // First, make sure we can save files
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An invalid index gives null here and ends in the could-not-get-item toast
                // instead of an exception.
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (track != null)
                {
                    // Don't save live streams
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the repeat mode from the preferences, falling back to the playlist, the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the shuffle mode from the preferences, falling back to the playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row to the activity-private preferences, along with the
     * playlist's playback state and current index. The function returns -1 when no row is fully
     * visible, which is stored as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; it is separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local list, then to the service list, refreshes the indicator,
     * saves the mode and shows a toast if one is given. Choosing SEQUENTIAL only changes the mode
     * field here and does not reorder either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        // After adoption the service may hold the very same list object, which was just shuffled
        // above.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service playlist only if it does not already include this playlist
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist))
                {
                    svcPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Menu paths pass null, so they change the mode silently; the indicator buttons pass a
        // message.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local list directly, then
     * refreshes the indicator, saves the mode and shows a toast if one is given. Menu paths pass
     * null for the message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears the field. The bar is enabled
     * only while the service plays this list. Its maximum is the track duration, and a position or
     * duration of -1 shows as 0 and "0:00". A one-second update loop is started while playing, and
     * a new change listener is set on each call.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    if (titleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText = "0:00";

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();

                    String durationText = "0:00";

                    if (duration != -1)
                    {
                        durationText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(durationText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this list; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // This line is reached only when the service exists and is playing this list, so
                // the buttons follow its playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows the pause button while this playlist is playing and the play button otherwise.
     *
     * @param playing True if playback has started, false if stopped or not started yet
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playback is on and the service holds this list; in
        // every other case the play button shows. Exactly one of the two is visible when both
        // views exist.
        boolean playVisible = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playVisible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playVisible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines if the URL differs from the last one that gave a bad result.
     *
     * @param url URL to check
     * @return True if last error URL is not same as this URL
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the pending request at once on the calling thread, which may be a background thread,
     * and posts the dialog work to the main thread. Empty metadata, compared by reference with
     * TrackMetadata.empty(), shows only the track title and description.
     */
    void showTrackInfoDialog(final AudioItem track, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(METADATA_WAITING_DIALOG);

                    String shoutcast = "";

                    // Track has no metadata means no shoutcast info
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is placed below the track title after a blank
                        // line: "Radio" and "Song" give "Radio", two line separators, then "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? track.title + lineSeparator + lineSeparator
                                + metadata.getSongTitle() : track.title;

                        // online is non-zero for an online station; the status line is followed by
                        // the current and unique listeners, then peak, maximum and bitrate, each
                        // on its own line.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive color; SHUFFLE keeps the
     * current icon and uses the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorView != null)
        {
            int color;
            
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;
                
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon with
     * the active or the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorView != null)
        {
            int color;

            switch (repeatMode)
            {
            case ONE_TRACK:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The primary color filter set here is replaced by the active color filter at the
                // end of the method.
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                indicatorView.setColorFilter(color);
                color = activeColor;
                break;

            case OFF:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the active and inactive colors to the music controls. -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        // With -1 and no toolbar theme, activeColor keeps its previous value, which is the
        // 0xDFFFFFFF default on the first call.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and is then derived from it through
        // the toolbar theme when one exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator later recolor them for the mode in use.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Shows the specified toast message.
     *
     * @param message Message
     */
    private void showStatusToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Replaces the service playlist with the given one, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service list is not the new list object itself, the new list only
                // takes over if it matches the service list. Otherwise the method returns and the
                // service keeps its own playlist untouched.
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // If the service's own cursor still points at the item it is playing, that
                    // index is reused in the new list. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by uri. For example, a playing item
                    // found at position 5 of the new list moves its cursor to 5, and an item not
                    // found leaves the cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Only replace index if found item is valid
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the service's playback state, so rows show playing or
                // paused correctly after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks before opening the system write-settings screen for this package. OK starts the screen
     * and leaves the request pending for onActivityResult. Cancel, other buttons and a dismissed
     * dialog clear the pending values.
     */
    private void requestWriteSettingsAndSet(final int permissionRequestCode, final int soundType)
    {
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneType = soundType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                    startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The second parameter carries the track position chosen in the context menu. With storage
     * permission granted, the request code picks the sound type (1 ringtone, 2 notification, 3
     * alarm) and setAsSound runs at once. Otherwise a rationale dialog or the system prompt is
     * shown, and onRequestPermissionsResult finishes the job with the pending position.
     */
    private void requestPermissionAndSet(final int permissionRequestCode, final int soundType)
    {
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneType = soundType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code comes from the field set above; the dialog callback
                            // runs later, after this method has returned.
                            ActivityCompat.requestPermissions(Audio320406.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
            }
        }
        else
        {
            switch (permissionRequestCode)
            {
            case 1:
                setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One listener handles both buttons, so the callers switch on the button that was pressed;
     * cancelHandler covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), handler).setNegativeButton(getString(android.R.string.cancel), handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * An empty grantResults array, which happens when the request is interrupted, counts as a
     * denial. The pending values are cleared for every request code, including ones passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Modifying system settings needs explicit user approval only from API 23; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Returning from the settings screen with permission granted resumes the flow at the storage
     * permission step; without it, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case ACTIVITY_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestPermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts playlist loader for this player.
     *
     * @param maxAgeMillis Maximum age of the saved playlist
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.action.LOAD",
                null, this, Audio320406_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320406_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320406_activity_title);

        // The controls stub is replaced by the music_controls layout; if inflation yields nothing,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout with its own root id.
            stub.setInflatedId(View.NO_ID);
            
            View controls = stub.inflate();
            
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause may already be cached, so they are looked up only if missing; all six
        // controls send their clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // A fixed-size list lets the RecyclerView skip relayout when only the items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 initial value marks the field as unset, so it is filled only once per instance.
        if (themeColor == -1)
        {
            themeColor = ResourceUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        // Restores the track info dialog state, the status text and the refresh flags. The keys
        // must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress counts as restoring track info, which affects the age
            // limit used when the playlist is loaded below.
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;

        // While the manager is idle, an expandable list is loaded asynchronously through the manager,
        // and a fixed list is built here from the resource arrays. While it is busy, the bundle's
        // values are kept, and the expandable flag is recomputed only on a fresh start.
        if (!Audio320406_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320406_track_types,
                    R.array.Audio320406_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load without an age limit while restoring track info, otherwise accept a day-old playlist
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A fixed list is built synchronously from the four resource arrays; the expander
                // returned by fromResources is kept, and the remaining fields are set on it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                
                expander.playlistId = "Audio320406/playlist_800052_703316_320406";
                expander = expander.fromResources(this, R.array.Audio320406_track_files, 
                        R.array.Audio320406_track_titles, R.array.Audio320406_track_descriptions,
                        R.array.Audio320406_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320406_track_types, R.array.Audio320406_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before recreation shows its progress again.
            if (Audio320406_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme; onToolbarSwatchReady
        // applies them again once a swatch color is known.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused; removeDialog forces a rebuild. Both
     * closing paths of the info dialog clear showingTrackInfo, so a later save does not restore a
     * dialog that was closed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case METADATA_WAITING_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the wait also stops the fetch and clears the pending item;
                    // removing the dialog means the next request rebuilds and prepares it again,
                    // which starts a new task.
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(METADATA_WAITING_DIALOG);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position, and
     * onContextItemSelected decodes both. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, 12 download, 13 cancel download, 19 delete download. Invalid positions get no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);

            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Download entries need a cacheable, non-live track and a bound cache service; the
            // cache state picks exactly one of cancel, delete or download.
            if (track != null && track.isCacheable() && !track.type.isLiveStream() && cacheServiceBound && audioCacheService != null)
            {
                CacheItem cacheItem = audioCacheService.getItem(track.uri);

                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved)
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The share action is kept only when shareMenuShown is set, and the refresh action only when
     * needRefreshAction is set. Refresh progress requested before the menu existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus from the current modes each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels the metadata fetch and drops the pending item and the service reference; unbinding
     * and receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        blinkController.stop();

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Items that are not handled here go on to super, whose result is returned when it is true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The scroll position is saved before the list is replaced by the expansion.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.share:
            String message = "";

            // While the service has a prepared track, the share text is its now-playing text,
            // unless that is the no_track placeholder, followed by the uri of a shareable track.
            // Otherwise the local current track is described, and an empty result falls back to
            // the app name.
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem track = audioService.getCurrentItem();

                if (track != null && track.isShareable())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }

                    message += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = buildTrackDescription(playlist.getCurrentItem());
            }

            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The mode is applied here, but the item still counts as unhandled, so super also sees
            // it.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat modes are changed from the menu only when a playlist exists; otherwise the
            // item goes to super.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        default:
            handled = false;
        }

        // Didn't handle it. Pass to super to detect custom or OS-defined menu items
        if (!handled && super.onOptionsItemSelected(item))
        {
            return true;
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        // The list position is saved on every pause, so refreshList can restore it later.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the info dialog each optional section,
     * made of heading, divider and text, is shown only when its value is non-empty and hidden
     * together otherwise. For the waiting dialog the fetch for pendingTrackItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        String formatted;

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null)
                {
                    // An empty or null title shows the track_has_no_title string, so the title
                    // line is never blank.
                    formatted = (trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    text.setText(formatted);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position after the text is set
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling at once would be limited by the old content height.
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
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == METADATA_WAITING_DIALOG)
        {
            AudioItem track = pendingTrackItem;

            if (track != null)
            {
                // A live stream whose page failed before skips the fetch and shows the info
                // without stream data.
                if (track.type.isLiveStream())
                {
                    // A page that failed before is not requested again
                    if (hasNewHtml(track.uri))
                    {
                        pendingTrackItem = track;
                        Audio320406MetadataListener downloadListener = new Audio320406MetadataListener(this, track);
                        StreamMetadataTask downloadTask = new StreamMetadataTask(downloadListener);

                        metadataTask = downloadTask;
                        downloadTask.execute(new String[] { track.uri });
                    }
                    else
                    {
                        showTrackInfoDialog(track, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = track;

                    Audio320406TrackInfoListener listener = new Audio320406TrackInfoListener(this, track);

                    // Packaged assets are read through a file descriptor. The playlist folder,
                    // when set, is prefixed: folder "music" and uri "a.mp3" open "music/a.mp3".
                    // Other tracks are read from their uri.
                    if (track.isAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        metadataTask = infoTask;

                        try
                        {
                            String filePath = track.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filePath);

                            infoTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the pending request and posts a runnable
                            // instead of leaving the waiting dialog open.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio320406ShowTrackInfoTask(this, track));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { track.uri });
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Audio320406TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * The item id holds the row position and the group id the action, as set in
     * onCreateContextMenu. Items with id -1 and unknown groups go to super. Most group cases end
     * at break and return true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();

        switch (groupId)
        {
        case 1:
            // The sound actions first make sure system settings can be written, then ask for
            // storage permission, then set the sound.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestPermissionAndSet(1, position);
                }
                else
                {
                    requestWriteSettingsAndSet(1, position);
                }
            }
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestPermissionAndSet(2, position);
                }
                else
                {
                    requestWriteSettingsAndSet(2, position);
                }
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestPermissionAndSet(3, position);
                }
                else
                {
                    requestWriteSettingsAndSet(3, position);
                }
            }
            break;

        case 4:
            if (shareEnabled)
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                    {
                        String description = buildTrackDescription(track);

                        if (description.length() == 0)
                        {
                            description = getString(R.string.listening_to,
                                    ResourceUtils.getAppName(this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        case 6:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);

                if (track != null)
                {
                    // Only records the track and shows the waiting dialog; onPrepareDialog then
                    // starts the fetch.
                    pendingTrackItem = track;
                    showDialog(METADATA_WAITING_DIALOG);
                }
            }
            break;

        case 11:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);

                // Without a bound cache service, the download request is sent as an intent
                // instead; the autoplay extra is true here and false for group 12.
                if (track != null && track.isCacheable() && !track.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(track.uri, false, true);
                    }
                    else
                    {
                        intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            
        case 12:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                
                if (track != null && track.isCacheable() && !track.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(track.uri, false, false);
                        return true;
                    }

                    intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;

        case 13:
            if (playlist != null)
            {
                if (audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(position);
                    
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
            }
            break;
            
        case 14:
        case 15:
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;
            
        case 16:
            if (audioService != null && playlist != null)
            {
                // Only pause if it's the service's current track
                boolean shouldPause = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                if (shouldPause)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                    return true;                    
                }
            }
            break;
            
        case 17:
            if (audioService != null && playlist != null)
            {
                // Only stop if it's the service's current track
                boolean shouldStop = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                if (shouldStop)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                    return true;                    
                }
            }
            break;
            
        case 18:
            if (audioService != null && playlist != null)
            {
                // Resets the saved progress to 0; the track is also seeked to the start only when
                // it is the service's current one. The rows are redrawn only if something changed.
                boolean modified = false;
                
                // Seek the service only if it is playing this track
                if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    
                    modified = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    modified = true;
                }

                if (modified)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
            
        case 19:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                
                if (track != null)
                {
                    // A bound service deletes the cached file directly; otherwise a delete intent
                    // goes to the cache service.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(track.uri);
                        return true;
                    }

                    intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                    startService(intent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Coming back to an expandable list: an already expanded list is expanded again, and a saved
     * one is reloaded with the 24-hour age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio320406_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info dialog state, the refresh flags and the status text under the keys
     * that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            // Remember the item whose track info is being fetched
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start cycle; the connection callback finishes the setup.
     * The cache service is bound too, and the three receivers are registered while their fields
     * are null; onStop unregisters them and nulls them again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // The bind intent carries the start action and player type 0, matching the play
            // intents sent elsewhere.
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The service may still be unbound here, which leaves the seek bar disabled until
        // onServiceConnected updates it.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // An expandable list is saved when the activity leaves the screen, unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio320406_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind still pending is unbound too. Both flags are cleared together so the next
        // onStart binds again. Clearing only serviceBound would leave serviceBindRequested set and
        // block the rebind.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The cache service is unbound on the same flag that was set from bindService's return
        // value.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so that the next start looks them up again in the current
        // layout.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        // -1 means no swatch color was found, so the controls keep their background; the theme
        // color is applied either way.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout classic = (LinearLayout) findViewById(R.id.music_controls);

            if (classic != null)
            {
                classic.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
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

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and the "material" label to the shared parent checker.
        return sActivityHelper.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320406_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Drops every broadcast while the service is not playing this list. Otherwise, state changes
     * update the title, buttons, seek bar and blinking and redraw the rows; position broadcasts
     * move the seek bar; text broadcasts set the title; error broadcasts show their message in the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the service must always send a
                // valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                
                // blinkController.stop is called for Preparing, Stopped and Playing, and start
                // only for Paused. The time label is forced visible right after each stop.
                switch (state)
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    
                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    
                    setCurrentTimeText("0:00");
                    break;
                    
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    
                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // On stop, a real track title is blanked, while the no_track placeholder is
                    // kept.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText("");
                    }
                    break;
                    
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    
                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                case Paused:
                    updatePlayPauseButtons(false);
                    
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                    break;

                default:
                    break;
                }
                
                // Rows are redrawn after every state change so the row for the current track shows
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. A text arriving while the service
                // is stopped blanks a title that holds real text, which matches the Stopped
                // handling above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitleText(text);
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action))
            {
                
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Runs in the background and reads the activity's playlist and services once. Cancellation
     * is checked between tracks, so onStop can end it midway.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio320406     activity;
       
        /**
         * Synchronizes the saved and playback states of the cache service with the current playlist.
         *
         * @param objects unused
         * @return <code>true</code> if anything changed and the list must be redrawn
         */
        @Override
        protected final Object doInBackground(Object... objects)
        {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean modified = false;
            
            if (playlist != null && cache != null)
            {
                // Both network checks are taken once at the start and used for every track.
                boolean syncAllowed = NetworkUtils.isCacheAvailable();
                boolean queueAllowed = NetworkUtils.isDownloadAllowed();

                if (player != null)
                {
                    boolean samePlaylists = playlist.matches(player.getPlaylist());
                    // With a different service list, the empty item makes sameTrack false for
                    // every row, so any PLAYING or STREAMING entry in this list is reset to
                    // STOPPED.
                    AudioItem currentTrack = samePlaylists ? player.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);

                        if (track != null)
                        {
                            String url = track.uri;
                            boolean sameTrack = track.matches(currentTrack);

                            if (cache.containsItem(url))
                            {
                                CacheItem cacheItem = cache.getItem(url);

                                // While syncing is allowed, the saved flag survives only when the
                                // cached file still exists.
                                if (cacheItem.saved && syncAllowed && !sameCacheItem(activity, url))
                                {
                                    cache.setSaved(url, false);
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued download is started only when downloads are allowed and
                                // the track can be cached and is not live.
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isCacheable() && !track.type.isLiveStream())
                                    {
                                        cache.download(track.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylists || !sameTrack))
                                {
                                    // Track is no longer playing
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state the entry is left as it
                            // is.
                            if (samePlaylists && sameTrack)
                            {
                                if (player.isPlaying())
                                {
                                    if (player.isStreaming())
                                    {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                }
                                else if (player.isPaused())
                                {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the saved flags are checked, the same way as
                    // above.
                    int size = playlist.size();
                    
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        
                        if (track != null)
                        {
                            String url = track.uri;
                            
                            if (cache.containsItem(url) && cache.getItem(url).saved
                                    && syncAllowed && !sameCacheItem(activity, url))
                            {
                                cache.setSaved(url, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                AudioCacheService csvc = activity.audioCacheService;
            }
            
            return modified;
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always a Boolean from doInBackground; the rows are redrawn only for a
            // change in a task that was not cancelled.
            boolean modified = (Boolean) result;
            
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the metadata of a live stream and shows it if it is still the requested track.
     */
    protected static class TrackDownloadListener
            implements com.fenmeTia.qrbdgfhxhzfdg.TrackInfoListener
    {
        Audio320406 activity;
        AudioItem track;

        public TrackDownloadListener(Audio320406 activity, AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        /**
         * Runs on whatever thread delivers the result; showTrackInfoDialog posts its own UI work,
         * so only the pending check and lastBadHtml are touched here. A result for a track that is
         * no longer pending is dropped.
         */
        public final void onTrackInfo(TrackMetadata metadata)
        {
            Audio320406 owner = activity;
            AudioItem item = owner != null ? owner.pendingTrackItem : null;

            if (item != null && track.matches(item))
            {
                if (metadata != null)
                {
                    owner.showTrackInfoDialog(track, metadata);
                    // A successful fetch clears the failure record, so a stream that failed before
                    // can be fetched again next time.
                    owner.lastBadHtml = null;
                }
                else
                {
                    // Remember the failed page so it is not requested again
                    owner.showTrackInfoDialog(track, TrackMetadata.empty());
                    owner.lastBadHtml = track.uri;
                }
            }
        }
    }
    
    /**
     * Receives the metadata of an asset or remote file and shows it if it is still the requested track.
     */
    protected static class TrackInfoListener
            implements com.fenmeTia.qrbdgfhxhzfdg.TrackInfoListener
    {
        Audio320406 activity;
        AudioItem track;

        private TrackMetadata metadata;

        public TrackInfoListener(Audio320406 activity, AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        /**
         * Keeps the metadata on the listener and posts the handling to the main thread, where it
         * can show dialogs.
         */
        public final void onTrackInfo(TrackMetadata metadata)
        {
            this.metadata = metadata;

            // Must be on UI thread to show dialog
            if (activity.handler != null)
            {
                final AudioItem item = track;
                final TrackInfoListener listener = this;

                activity.handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio320406 owner = activity;
                        TrackInfoTask task = owner.metadataTask;

                        // A null task means the request was cancelled or already handled, so the
                        // posted result does nothing.
                        if (task != null)
                        {
                            AudioItem pending = owner.pendingTrackItem;

                            if (pending != null && item.matches(pending))
                            {
                                owner.removeDialog(METADATA_WAITING_DIALOG);

                                if (listener.metadata != null)
                                {
                                    // File metadata fills title, artist, album and year. The
                                    // description comes from the metadata when it has one and from
                                    // the track otherwise. Without metadata only the track's own
                                    // title and description are shown.
                                    owner.trackInfoTitle = listener.metadata.getSongTitle();
                                    owner.trackInfoArtist = listener.metadata.artist;
                                    owner.trackInfoAlbum = listener.metadata.album;
                                    owner.trackInfoYear = listener.metadata.year;
                                    owner.trackInfoShoutcast = "";

                                    String description = listener.metadata.getTrackDescription();

                                    if (description != null)
                                    {
                                        owner.trackInfoDescription = description;
                                    }
                                    else
                                    {
                                        owner.trackInfoDescription = item.description;
                                    }
                                }
                                else
                                {
                                    owner.trackInfoTitle = item.title;
                                    owner.trackInfoShoutcast = "";
                                    owner.trackInfoArtist = "";
                                    owner.trackInfoAlbum = "";
                                    owner.trackInfoYear = "";
                                    owner.trackInfoDescription = item.description;
                                }

                                owner.trackInfoScrollY = 0;
                                owner.showingTrackInfo = true;
                                owner.showDialog(TRACK_INFO_DIALOG);
                            }

                            // The task is cancelled and the pending state cleared whether or not
                            // the result matched, so a stale result still ends the current
                            // request.
                            task.cancel(true);
                            owner.metadataTask = null;
                            owner.pendingTrackItem = null;
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Removes the waiting dialog and clears the pending fetch, leaving no info dialog shown.
     */
    static class ClearPendingRunnable
            implements Runnable
    {
        Audio320406 activity;

        ClearPendingRunnable(Audio320406 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            Audio320406 owner = activity;

            owner.removeDialog(METADATA_WAITING_DIALOG);
            owner.metadataTask = null;
            owner.pendingTrackItem = null;
        }
    }
    
    /**
     * Shows the info dialog with empty metadata, so only the track's title and description appear.
     */
    static class TrackInfoErrorRunnable
            implements Runnable
    {
        private Audio320406 activity;
        AudioItem track;

        TrackInfoErrorRunnable(Audio320406 activity, AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public final void run()
        {
            activity.showTrackInfoDialog(track, TrackMetadata.empty());
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded lists replace the local list,
     * take the stored modes, are merged into the service and redrawn. A failed load starts an
     * expansion, and an expansion error only hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist newPlaylist;

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Hand the new playlist to the service unless it is playing a different one
                boolean started = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio320406_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The loaded list takes the modes stored in preferences, not the ones it was
                    // saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again right away.
                    savePlaylist();
                    
                    if (started)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updateSeekBar();

                    // A paused service on this list restarts the blinking elapsed time label,
                    // which the refresh above does not do.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same check as for a loaded list: the expanded list goes to the service only when
                // the service is idle or on our old list.
                boolean isPlaying = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio320406_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Progress is hidden even when the manager has no list to give, so a failed
                // expansion does not leave it spinning.
                hideRefreshItem();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                
                if (statusString != null)
                {
                    // valueOf throws for an unknown status name. Only an expansion error changes
                    // the UI, by hiding refresh progress; load and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
