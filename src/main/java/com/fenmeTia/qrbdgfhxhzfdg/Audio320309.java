/*
 * Shows an audio playlist in a RecyclerView and mirrors a bound AudioService in a control bar with
 * play and pause, previous and next, shuffle, repeat, a seek bar and two time labels. onStart
 * binds the player and cache services and registers three broadcast receivers, and onStop undoes
 * each of these, so the two calls must stay paired. Playback changes reach the screen as
 * AudioServiceReceiver broadcasts. Loading and expanding the list run in
 * Audio320309_PlaylistManager and return through PlaylistManagerReceiver, which replaces mPlaylist
 * and hands it to the service. Context-menu actions lead to track-info dialogs, to cache
 * downloads, or through a chain of permission requests to SetRingtoneService.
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
 * The activity is its own click listener for the control-bar buttons and also the adapter's
 * item-click and context-menu listener, which is why refreshList passes this three times when it
 * creates the PlaylistAdapter.
 */
public class Audio320309 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_PROGRESS is shown
     * first and its prepare step starts a loader; the loader's result later removes it and opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /** Context menu groups. */
    private static final int AUDIO_SET_RINGTONE_GROUP = 1;
    private static final int AUDIO_SET_NOTIFICATION_GROUP = 2;
    private static final int AUDIO_SET_ALARM_GROUP = 3;
    private static final int AUDIO_SHARE_GROUP = 4;
    /**
     * onContextItemSelected reads the group id of a chosen item as the action and the item id as
     * the playlist position. Its switch handles every group declared here, but onCreateContextMenu
     * adds only the manage, ringtone, notification, alarm, share, download, cancel and delete
     * groups.
     */
    private static final int AUDIO_MANAGE_TRACK_GROUP = 6;
    private static final int AUDIO_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int AUDIO_DOWNLOAD_GROUP = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int AUDIO_PLAY_GROUP = 14;
    private static final int AUDIO_PLAY_ALTERNATE_GROUP = 15;
    private static final int AUDIO_PAUSE_GROUP = 16;
    private static final int AUDIO_STOP_GROUP = 17;
    private static final int AUDIO_REWIND_GROUP = 18;
    private static final int AUDIO_DELETE_DOWNLOAD_GROUP = 19;

	private static boolean mFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable hands it
	 * this activity and a theme name.
	 */
	private static AndromoActivity.ParentChecker mActivityHelper = new AndromoActivity.ParentChecker();

	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;

	/**
	 * Stays -1 until onCreate resolves it through ResourceUtils. The share paths use it to fall
	 * back to the app name when there is no track text.
	 */
	int mAppNameId = -1;
	/**
	 * Set in onCreateOptionsMenu only when mNeedRefresh keeps the refresh action. While it is
	 * null, startRefreshAnimation cannot animate anything and records the request in
	 * mRefreshPending instead.
	 */
	private MenuItem mRefreshItem;
	private int mToolbarColor;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state so the title
     * survives recreation. The Stopped handling compares it with the no_track string to decide
     * whether the title should be blanked.
     */
    private String mStatusText;

    /**
     * If the user requests an operation that would require the WRITE_SETTINGS permission, which
     * can only be enabled or disabled by going to a System Settings screen, we save what the request
     * was so that we can finish it up later, in onActivityResult().
     */
    private int mPendingRequestCode = -1;
    /**
     * Holds the playlist position that setAsSound later receives as its first argument. Both
     * pending fields read -1 when nothing is pending, and each path that finishes or drops a
     * request sets both back to -1.
     */
    private int mPendingRequestType = -1;

    /** The type of player to use */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /** Toast reused for mode feedback */
    private Toast mToast = null;

    /** Color constants for handling icons when the shuffle and repeat modes change */
    private int mActiveToolbarTextColor = 0xdfffffff;
    /**
     * Both colors start out equal. applyToolbarColor recomputes them from the theme or the toolbar
     * swatch. The shuffle and repeat icons take the active color when their mode is on and the
     * inactive color when it is off.
     */
    private int mInactiveToolbarTextColor = 0xdfffffff;

    private AudioService mService;
    /**
     * mBound turns true only in onServiceConnected, while mBinding is set as soon as bindService
     * is called. onStop unbinds when either flag is set, so a bind still waiting for its
     * connection is also undone.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share context-menu entries and
     * their handlers. They start false.
     */
    private boolean mCanRingtone = false;
    private boolean mCanNotification = false;
    private boolean mCanAlarm = false;
    private boolean mCanShare = false;
    /**
     * The list this screen shows. It is null while a dynamic list is still loading. It is replaced
     * by PlaylistManagerReceiver, or by the service's own list object when the service already
     * holds an equal list at connect time.
     */
    private Playlist mPlaylist;
    private SetRingtoneReceiver mRingtoneReceiver;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it from
     * the menu.
     */
    private boolean mShowShare = false;
    private boolean mBlinkVisible = false;
    private AudioServiceReceiver mReceiver;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag. onCreate forces it false.
     */
    private boolean mStartingPlay;
    /**
     * True when the track resources need expanding, which onCreate decides through
     * Playlist.isExpandable. A dynamic list arrives through the playlist manager, is saved again
     * in onStop, and may be reloaded in onRestart.
     */
    private boolean mPlaylistIsDynamic;
    /**
     * Controls whether the options menu keeps its refresh action. It is kept across recreation
     * under the key "NeedRefreshAction".
     */
    private boolean mNeedRefresh;
    private PlaylistManagerReceiver mPlaylistReceiver;
    /**
     * Created each time the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask mCacheSyncTask;
    private TextView mTrackTitle;
    private SeekBar mSeekbar;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View mTrackInfoView;
    /**
     * The vertical scroll offset of the track-info ScrollView, in pixels. It is saved on rotation
     * and reapplied by a post after the description is filled in.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    /**
     * The track-info fields, written by setFileTrackInfo or setStreamTrackInfo and read by
     * onPrepareDialog. An empty or null value hides that section of the dialog. All of them are
     * saved with the instance state so the dialog can be rebuilt after recreation.
     */
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    boolean mShowingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved only when non-null, so finding it in the
     * restored state tells onCreate that a fetch was in progress.
     */
    AudioItem mTrackInfoItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption and set it to null.
     */
    TrackInfoTask mTrackInfoLoader;
    /**
     * isNewBadHtml compares a stream URL with this value to skip querying that stream again.
     * Because the field is volatile, a write made on one thread is seen by reads on any other
     * thread.
     */
    volatile String mLastBad7Html;
    /**
     * Set true when a configuration change retains a non-configuration instance, and cleared again
     * in onPause.
     */
    private boolean mLoaningService;
    /**
     * Set from the return value of bindService in onStart, so it turns true as soon as the bind is
     * accepted, before onServiceConnected runs. It is cleared on unbind and on disconnect.
     */
    private boolean mCacheBound;
    private AudioCacheService mCacheService;
    private CacheObserver mCacheObserver;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is available.
	 */
	private boolean mRefreshPending;
    private TextView mTotalTime;
    private TextView mCurrentTime;

    /**
     * Handler for posting to the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The rotation of the default display, recorded in onCreate. It stays -1 if no display is
     * returned.
     */
    private int mLastRotation = -1;

    /**
     * Builds the "listening to" share text for one item. Album, artist and year go in parentheses
     * after the title, and a shareable URI is appended after that. With no title, the URI alone is
     * the track text.
     */
    private String getListeningText(AudioItem item)
    {
        String trackText = "";

        if (item != null)
        {
            // Title "Song", album empty, artist "Band" and year "1999" give "Song (Band, 1999)". A
            // title alone gives just "Song", with no parentheses.
            if (item.title != null && item.title.length() > 0)
            {
                trackText = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Within the parentheses the fields are joined with ", " in the fixed order album,
                // artist, year, and any empty field is skipped, so there is never a leading or
                // doubled comma.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackText += " (";
                    if (hasAlbum)
                    {
                        trackText += album;
                        if (hasArtist)
                        {
                            trackText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            trackText += artist;
                            if (hasYear)
                            {
                                trackText += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            trackText += year;
                        }
                    }
                    trackText += ")";
                }
                // The shareable URI is appended only in the titled branch, after a single space.
                // An untitled item already uses its URI as the whole text in the else branch.
                if (item.isShareable())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    trackText = item.uri;
                }
            }
        }

        // A null item or an empty URI still passes through R.string.listening_to, so what callers
        // receive is the formatted resource string with an empty argument, not an empty string.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Registered in onStart for the state, now-playing-text, position, track and error broadcasts,
     * and unregistered in onStop. It keeps the control bar and the rows in step with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing the same list this screen
            // shows, so events from another playlist never touch these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // When a new track is preparing, the seek bar and current-time label go back
                    // to zero and the pause button shows. Any blinking left from a pause stops.
                    case Preparing:
                        if (mService != null)
                        {
                            setTrackTitle(mService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (mSeekbar != null)
                        {
                            mSeekbar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A stop resets the seek bar and shows play. The title is cleared unless it
                    // already reads no_track, so the "no track" message stays on screen.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar rereads the duration and position and, while playing, posts
                    // progressUpdater to tick each second.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the blinker flashes the current-time label. The next
                    // Preparing, Stopped or Playing state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinker != null)
                        {
                            mBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change, every row is rebound so each one reflects the new
                // playback state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
            {
                if (mSeekbar != null)
                {
                    int iPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    mSeekbar.setProgress(iPosition);
                    setCurrentTime(TimeFormatter.format(iPosition));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. Otherwise, if the service reports Stopped and
                // the title is not no_track, the text is blanked, which matches what the Stopped
                // case does.
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (mService != null && mService.getPlaybackState() == AudioService.PlaybackState.Stopped && mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
            {
                // Only an ERROR broadcast reaches this branch; its message replaces the title when
                // one is present.
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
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

    /**
     * Runs off the UI thread to reconcile the cache service's records for each playlist item with
     * the file system and with the player's current item. It returns a Boolean telling whether any
     * record changed. It is started when the cache service connects and cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast and the unboxing hold. The rows
            // are rebound only for a changed result from a task that was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && mRecyclerView != null)
            {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // return true if data changed
            boolean changed = false;
            // The three fields are read once into locals, so later assignments to them while this
            // pass runs do not switch objects halfway through the loop.
            Playlist playlist = mPlaylist;
            AudioCacheService cacheService = mCacheService;
            AudioService player = mService;

            if (playlist != null && cacheService != null)
            {
                // Read once per pass. When the cache is unavailable, no file-existence check runs,
                // so existsInFilesystem stays false for every saved item.
                boolean cache = NetworkUtils.isCacheAvailable();
                boolean download = NetworkUtils.isDownloadAllowed();
                int count;
                AudioItem playlistItem;
                boolean sameList, sameItem;

                if (player != null)
                {
                    // When the player holds another list, currentItem is AudioItem.empty(), and
                    // each playlist item is compared against that empty item.
                    sameList = playlist.matches(player.getPlaylist());
                    AudioItem currentItem = sameList ? player.getCurrentItem() : AudioItem.empty();

                    count = playlist.size();
                    // The loop tests isCancelled on every step, so cancel(true) from onStop ends
                    // the pass early and leaves the remaining items untouched.
                    for (int i=0; i<count && !isCancelled(); i++)
                    {
                        playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            sameItem = playlistItem.matches(currentItem);

                            // If the file exists in the cache.
                            if (cacheService.containsItem(uri))
                            {
                                CacheItem item = cacheService.getItem(uri);

                                // A record marked saved whose file is missing is marked unsaved.
                                // Because existsInFilesystem starts false, with the cache
                                // unavailable every saved record in the list is marked unsaved.
                                if (item.saved)
                                {
                                    boolean existsInFilesystem = false;
                                    if (cache)
                                    {
                                        // Can't delete if it doesn't exist in the filesystem.
                                        if (cacheService != null && uri != null && uri.length() > 0)
                                        {
                                            String filePath = cacheService.getPath(uri);
                                            File file = new File(filePath);
                                            existsInFilesystem = file.exists();
                                        }
                                    }

                                    if (!existsInFilesystem)
                                    {
                                        cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                // A QUEUED record starts downloading only when downloads are
                                // allowed, the item is cacheable and it is not a live stream. The
                                // two false arguments match the plain download path in
                                // onContextItemSelected.
                                if (download && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                    {
                                        cacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING status on anything other than the
                                    // player's current item in the same list is reset to STOPPED.
                                    if (!sameList || !sameItem)
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current item gets its live status: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each of these writes sets
                            // changed, so a playing list triggers a redraw on every pass.
                            if (sameList && sameItem)
                            {
                                if (player.isPlaying())
                                {
                                    if (player.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (player.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no bound player, only the saved-file check runs, and play statuses are
                    // left as they are.
                    count = playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++)
                    {
                        playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            // If the file exists in the cache.
                            if (cacheService.containsItem(uri))
                            {
                                CacheItem item = cacheService.getItem(uri);

                                if (item.saved)
                                {
                                    boolean existsInFilesystem = false;
                                    if (cache)
                                    {
                                        // Can't delete if it doesn't exist in the filesystem.
                                        if (cacheService != null && uri != null && uri.length() > 0)
                                        {
                                            String filePath = cacheService.getPath(uri);
                                            File file = new File(filePath);
                                            existsInFilesystem = file.exists();
                                        }
                                    }

                                    if (!existsInFilesystem)
                                    {
                                        cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Wrapped as an Object to satisfy the raw AsyncTask signature that onPostExecute casts
            // back.
            return new Boolean(changed);
        }
    }

    /**
     * Connection to the audio player service.
     */
    private ServiceConnection mPlayerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder must be a ServiceBinder; any other binder type throws ClassCastException
			// here. mBound is set before updateSeekBar, which needs mService.
			Audio320309.this.mService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio320309.this.mBound = true;
            Audio320309.this.updateSeekBar();

            if (Audio320309.this.mService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio320309.this.mBlinker != null)
                {
                    Audio320309.this.mBlinker.start();
                }
            }

            // There are three outcomes. If the service has no list, it gets this list with
            // autoplay off. If it holds an equal list, this screen adopts the service's object so
            // both share the current index and state. Otherwise the service's list is left alone.
            if (Audio320309.this.mPlaylist != null && Audio320309.this.mService != null)
            {
                Playlist serviceList = Audio320309.this.mService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    Audio320309.this.mService.setPlaylist(Audio320309.this.mPlaylist);
                    Audio320309.this.mService.startIndex = 0;
                    Audio320309.this.mService.setAutoPlay(false);
                }
                else if (Audio320309.this.mPlaylist.matches(serviceList))
                {
                    // Sharing one object means index and state changes made by the service show up
                    // directly in mPlaylist, and the adapter is pointed at the same object.
                    Audio320309.this.mPlaylist = serviceList;

                    Audio320309.this.mService.startIndex = 0;
                    Audio320309.this.mService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)Audio320309.this.mRecyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A play request made before the service connected is carried out now, with track
                // 0, and then cleared.
                if (Audio320309.this.mStartingPlay)
                {
                    Audio320309.this.playTrack(0);
                    Audio320309.this.mStartingPlay = false;
                }
            }

            // The icons are drawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences first.
            Audio320309.this.updateShuffleIcon(Audio320309.this.getShuffleMode());
            Audio320309.this.updateRepeatIcon(Audio320309.this.getRepeatMode());
        }

		@Override
		public void onServiceDisconnected(ComponentName className) {Audio320309.this.mBound = false;}
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The same ServiceBinder cast as the player connection. queueFile is handed this
            // activity's cache data file name.
            Audio320309.this.mCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio320309.this.mCacheBound = true;
            Audio320309.this.mCacheService.queueFile("Audio320309_cache.dat");
            // Each connection starts a new sync pass. onStop cancels it, so a reconnect after
            // onStart begins a fresh one.
            Audio320309.this.mCacheSyncTask = new CacheSyncTask();
            Audio320309.this.mCacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Audio320309.this.mCacheBound = false;
            // A disconnect clears the bound flag and the observer reference.
            Audio320309.this.mCacheObserver = null;
        }
    };

    /**
     * Receiver for when the ringtone request has been handled.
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
     * Return an event name prefix based on activity type.
     */
	private static String getEventName()
	{
		// Lowercasing the literal yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Get the appropriate activity title to use as analytics data.
     */
	@Override
	protected String getActivityTitleForAnalytics() {return getString(R.string.Audio320309_activity_title);}

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    /**
     * Get the type of activity we are for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}

    /**
     * Get the fully qualified class names of this activity's parent chain.
     */
    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

    /**
     * Report whether this activity's parent is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        // The fixed theme name and this activity are handed to the shared static checker, which
        // gives the answer.
        String theme = "material";
        return mActivityHelper.isReachable(this, theme);
    }

    /**
     * Report whether this activity may have a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320309_activity_title);

        // The control bar lives in a ViewStub and is inflated once here. The buttons below are
        // looked up by id only after inflation, because before it they are not in the view tree.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            // If inflate returns no view, the stub is hidden so the empty space does not take up
            // the layout.
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        // The other buttons only need this activity as their click listener.
        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null)
        {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null)
        {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The result of findViewById is used without a null check, so the layout must contain
        // R.id.recycler.
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Resolved once and kept for the share fallbacks that need the app name.
        if (mAppNameId == -1)
        {
            mAppNameId = ResourceUtils.getAppNameResId(this);
        }

        // firstLoad stays true unless the saved state holds an item whose info was being fetched.
        // It decides the maximum cache age passed to the playlist load below.
        boolean firstLoad = true;
        if (savedInstanceState != null)
        {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mTrackInfoItem != null)
            {
                firstLoad = false;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null)
            {
                setTrackTitle(mStatusText);
            }
            mRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsDynamic = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Forced false on every create, so nothing starts playing merely because the screen was
        // rebuilt.
        mStartingPlay = false;

		// If the manager is not already loading, decide now between a static list built from
		// resources and a dynamic one loaded through the manager.
		if (!Audio320309_PlaylistManager.isLoading(this))
		{
            mPlaylistIsDynamic = Playlist.isExpandable(this, R.array.Audio320309_track_types, R.array.Audio320309_track_files);
            if (mPlaylistIsDynamic)
            {
                mNeedRefresh = true;
                // On a first load with no track-info dialog, maxAge is 1000*60*60*24 = 86,400,000
                // ms. After recreation with an info fetch in progress, or with the dialog showing,
                // 0 is passed instead.
                long maxAge = !firstLoad || mShowingTrackInfo? 0 : 1000*60*60*24;	// default: 1 day
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A static list is built directly from the four resource arrays, with the fixed
                // playlist id, the stored modes and this class's name, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320309/playlist_800052_703316_320309";
                builder = builder.fromResources(this, R.array.Audio320309_track_files, R.array.Audio320309_track_titles, R.array.Audio320309_track_descriptions, R.array.Audio320309_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                mPlaylist = builder.build();
                refreshList();
            }
        }
        else
        {
			// While a load is still running, the dynamic flags are computed only on a fresh
			// create; after recreation the restored values stand. A running expansion restarts the
			// refresh animation, which stays pending until the menu exists.
			if (savedInstanceState == null)
			{
                mPlaylistIsDynamic = Playlist.isExpandable(this, R.array.Audio320309_track_types, R.array.Audio320309_track_files);
                mNeedRefresh = mPlaylistIsDynamic;
			}
            if (Audio320309_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Only the rotation is recorded; it is stored in mLastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            mLastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take its colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is put only when non-null, so its presence on restore is what marks a fetch as
        // in progress.
        if (mTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }
        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The offset is read from the live ScrollView only while the dialog is showing. Otherwise
        // no offset is saved and the restore reads the default 0.
        if (mShowingTrackInfo && mTrackInfoView != null)
        {
            View sv = mTrackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                mTrackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        // These keys differ from the field names. onCreate reads "StartProgressWhenActionReady"
        // back into mRefreshPending, "NeedRefreshAction" into mNeedRefresh and
        // "PlaylistIsExpandable" into mPlaylistIsDynamic, so any rename must change both places.
        outState.putBoolean("StartProgressWhenActionReady", mRefreshPending);
        outState.putBoolean("NeedRefreshAction", mNeedRefresh);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsDynamic);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the service is being loaned across a configuration change. onPause clears the
        // mark.
        mLoaningService = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is kept and shown in the toolbar with its icon only when mShowShare is
        // set; otherwise it is removed from the menu.
        if (mShowShare)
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

        // The refresh action exists only when mNeedRefresh is set. Creating the menu is the moment
        // a deferred animation can finally start, because mRefreshItem now exists.
        if (mNeedRefresh)
        {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mRefreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the shuffle sub-menu entry that matches the stored mode: SEQUENTIAL ticks "off"
        // and any other mode ticks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // For repeat, ONE_TRACK ticks "single", ALL_TRACKS ticks "all", and OFF or any other value
        // ticks "off".
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // true means this activity consumed the item. Otherwise the item is passed to the
        // superclass at the end.
        boolean needToFinish = false;
        Intent intent;

        switch (item.getItemId())
        {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                String text = getString(R.string.no_current_track);
                needToFinish = true;
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                break;

            // Saving first keeps the scroll position, then the expansion request goes to the
            // playlist manager and the refresh animation starts.
            case R.id.refresh:
                needToFinish = true;
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The menu path passes no feedback text, so no toast appears; the on-screen button
            // passes one.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffle = item.getItemId() == R.id.shuffle_mode_on?
                    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;

            // The repeat entries act and consume the item only when a playlist exists. Without
            // one, the item falls through to the superclass.
            case R.id.repeat_mode_off:
                if (mPlaylist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    needToFinish = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    needToFinish = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    needToFinish = true;
                }
                break;

            // The stop request goes to the service as an intent built from the service's stop
            // action and its class.
            case R.id.stop:
                needToFinish = true;
                if (mService != null)
                {
                    intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;

            // Share text is chosen in order. A prepared service gives its now-playing text,
            // skipped when it reads no_track, followed by any shareable URI. Otherwise the list's
            // current item goes through getListeningText. If both are empty, the text names the
            // app.
            case R.id.share:
                needToFinish = true;
                String shareText = "";

                String trackTitle = null;
                if (mService != null && mService.isPrepared())
                {
                    trackTitle = mService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = mService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
                {
                    // The playlist path is taken only when its current index is not -1.
                    AudioItem currentItem = mPlaylist.getCurrentItem();
                    shareText = getListeningText(currentItem);
                }

                // Example: with no prepared service and no current index, shareText stays "" and
                // becomes listening_to formatted with the app name.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, mAppNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                break;
        }

        return needToFinish? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // The inflated view is kept in mTrackInfoView so onPrepareDialog can fill it on every
            // show. Both OK and cancel clear mShowingTrackInfo, which stops it from being saved as
            // open.
            case DIALOG_TRACK_INFO:
                // Inflate the track info layout, and add that to the alert dialog builder.
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title)
                    .setView(mTrackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mShowingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            mShowingTrackInfo = false;
                        }
                    });

                dialog = alertBuilder.create();
                break;

            // An indeterminate spinner that is shown while a track's info is fetched.
            case DIALOG_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the loader, forgets the item and removes the dialog. Because it
                // is removed, the next showDialog builds a fresh one and runs onPrepareDialog
                // again.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (mTrackInfoLoader != null)
                        {
                            mTrackInfoLoader.cancel(true);
                            mTrackInfoLoader = null;
                            mTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filling is skipped unless the dialog is meant to be showing and its view exists.
                if (!mShowingTrackInfo || mTrackInfoView == null)
                {
                    break;
                }

                TextView tv = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty or null title shows the track_has_no_title string instead.
                    tv.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0? mTrackInfoTitle : getString(R.string.track_has_no_title));
                }

                {
                    // Each optional field has a heading, a divider line and a text view. All three
                    // are shown together when the value is non-empty and all three are set to GONE
                    // otherwise. The same pattern repeats for album, year, stream details and
                    // description.
                    View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View line = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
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
                            text.setText(mTrackInfoArtist);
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
                }
                {
                    View heading = mTrackInfoView.findViewById(R.id.album_heading);
                    View line = mTrackInfoView.findViewById(R.id.album_line);
                    TextView text = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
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
                            text.setText(mTrackInfoAlbum);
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
                }
                {
                    View heading = mTrackInfoView.findViewById(R.id.year_heading);
                    View line = mTrackInfoView.findViewById(R.id.year_line);
                    TextView text = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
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
                            text.setText(mTrackInfoYear);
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
                }
                {
                    View heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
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
                            text.setText(mTrackInfoShoutcast);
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
                }
                {
                    View heading = mTrackInfoView.findViewById(R.id.description_heading);
                    View line = mTrackInfoView.findViewById(R.id.description_line);
                    TextView text = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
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
                            text.setText(mTrackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll position is restored only when a description is present,
                            // since that is the part of the dialog that scrolls.
                            final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting the scroll lets the ScrollView lay out its new text
                                // first; scrolling before layout would use the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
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
                break;
            }

            case DIALOG_PROGRESS:
            {
                // Preparing the progress dialog is what starts the fetch. With no item, an error
                // task is posted and no loader starts.
                final AudioItem trackItem = mTrackInfoItem;
                if (trackItem == null)
                {
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Audio320309TrackInfoErrorTask(this));
                    }
                    break;
                }

                // Live streams get a metadata query unless their URL equals mLastBad7Html. In that
                // case the info is shown at once with empty metadata.
                if (trackItem.type.isLiveStream())
                {
                    // Only query the stream if it isn't the one that last failed.
                    if (isNewBadHtml(trackItem.uri))
                    {
                        mTrackInfoItem = trackItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio320309MetadataListener(this, trackItem));
                        mTrackInfoLoader = streamTask;
                        streamTask.execute(new String[] {trackItem.uri});
                    }
                    else
                    {
                        // TrackMetadata.empty() makes setStreamTrackInfo take its no-metadata
                        // branch.
                        showStreamTrackInfo(trackItem, TrackMetadata.empty());
                    }
                    break;
                }

                // Non-stream items share one listener that reports back to this activity with the
                // item.
                mTrackInfoItem = trackItem;
                TrackInfoListener callback = new Audio320309TrackInfoListener(this, trackItem);

                // Assets are opened from the APK's assets. For example, folder "music" with uri
                // "a.mp3" opens "music/a.mp3", and a null or empty folder opens "a.mp3".
                if (trackItem.isAsset())
                {
                    AssetInfoTask loader = new AssetInfoTask(callback);
                    mTrackInfoLoader = loader;

                    try
                    {
                        String assetFilename = trackItem.uri;
                        // mPlaylist is null while a dynamic list still loads.
                        String folder = mPlaylist != null ? mPlaylist.folder : null;
                        // Local assets live under the playlist's folder, if it has one.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                        loader.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    }
                    catch(IOException e)
                    {
                        // If the asset cannot be opened, the fetch state is cleared and a task is
                        // posted that shows the info without file metadata.
                        e.printStackTrace();
                        mTrackInfoLoader = null;
                        mTrackInfoItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Audio320309ShowTrackInfoTask(this, trackItem));
                        }
                    }
                    break;
                }

                // Any other item has its URI read by a StreamInfoTask.
                StreamInfoTask loader = new StreamInfoTask(callback);
                mTrackInfoLoader = loader;
                loader.execute(new String[] {trackItem.uri});
                break;
            }

            default:
                break;
        }
    }

    /**
     * Fill in the track info fields for a local or downloaded file.
     */
    private void setFileTrackInfo(AudioItem item, String album, String artist, String year)
    {
        // The stream-detail section is blanked so it hides. The scroll position is reset because
        // the content is new.
        mTrackInfoTitle = item.title;
        mTrackInfoAlbum = album;
        mTrackInfoArtist = artist;
        mTrackInfoYear = year;
        mTrackInfoShoutcast = "";
        mTrackInfoDescription = item.description;
        mTrackInfoScrollY = 0;
    }

    /**
     * Fill in the track info fields for a live stream.
     */
    private void setStreamTrackInfo(AudioItem item, TrackMetadata info)
    {
        String shoutcast;
        // Identity comparison: only the shared empty() instance, or null, counts as having no
        // metadata.
        if (info != null && info != TrackMetadata.empty())
        {
            String nl = System.getProperty("line.separator");
            // With item title "Radio" and song "Tune", the title becomes "Radio", two platform
            // line separators, then "Tune". An empty song title leaves just "Radio".
            mTrackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // Five lines are joined with the platform separator: online or offline status (any
            // nonzero online counts as online), then current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            shoutcast = getString(info.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            mTrackInfoTitle = item.title;
            shoutcast = "";
        }
        mTrackInfoShoutcast = shoutcast;
        // Artist, album and year do not apply to a stream; blanking them hides those sections.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    void showStreamTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        // The loader fields are cleared at once on the calling thread. The dialog work is posted
        // so it runs on the UI thread's looper.
        mTrackInfoLoader = null;
        mTrackInfoItem = null;

        if (uiHandler != null)
        {
            // The progress dialog is removed rather than dismissed, so the next info request
            // creates it anew and runs its prepare step again.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setStreamTrackInfo(item, info);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onStart()
	{
		super.onStart();
        // The player type preference is reread on every start.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // mBinding prevents a second bind while the first is still waiting for its connection.
        if (!mBound && !mBinding)
        {
            mBinding = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            // The START action and a player type of 0 travel on the bind intent.
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

            bindService(intent, mPlayerConnection, BIND_AUTO_CREATE);
        }
        if (!mCacheBound)
        {
            // The flag takes bindService's return value, so a rejected bind leaves it false and
            // onStart tries again next time.
            mCacheBound = bindService(new Intent(this, AudioCacheService.class), mCacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so every start registers exactly one of each.
        if (mReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mReceiver = new AudioServiceReceiver();
            if (mReceiver != null)
            {
                registerReceiver(mReceiver, filter);
            }
        }

        if (mRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null)
            {
                registerReceiver(mRingtoneReceiver, filter);
            }
        }

        if (mPlaylistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null)
            {
                registerReceiver(mPlaylistReceiver, filter);
            }
        }

        // If the service has not connected yet, this leaves the seek bar disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
	}

    private void expandPlaylist()
	{
        // The application context is used for the intent, so it does not hold this activity.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320309_PlaylistManager.class);

        // This builder gets no track resources. The four array ids travel as extras instead, and
        // the built list is handed to the manager through setCachedPlaylist before the service
        // starts.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio320309/playlist_800052_703316_320309";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio320309_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320309_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320309_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320309_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320309_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320309_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result comes back as PLAYLIST_EXPANDED, whose handler stops the animation started on
        // the next line.
        startService(intent);
        startRefreshAnimation();
	}

    private void refreshList()
    {
        if (mRecyclerView == null)
        {
            return;
        }

        // The adapter is created once. Later refreshes hand the existing adapter the new playlist
        // object.
        if (mRecyclerView.getAdapter() == null)
        {
            // Pass in the layout id here.
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio320309));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // The scroll position comes from this activity's own preferences (getPreferences), a
        // different file from the mode preferences in getPrefs. It defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending play request runs here once a playlist and a service both exist, and the flag
        // is cleared either way.
        if (mStartingPlay && mPlaylist != null && mService != null)
        {
            boolean sameList = mPlaylist.matches(mService.getPlaylist());
            // && binds tighter than ||. So a stopped service always starts track 0, a paused
            // service starts it only when it holds another list, and a playing service is never
            // restarted.
            if (mService.isStopped() || mService.isPaused() && !sameList)
            {
                playTrack(0);
            }
            mStartingPlay = false;
        }
    }

    /**
     * Access the preferences for this application.
     */
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes are kept here under "PLAYLIST_MODE" and "REPEAT_MODE".
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    private void savePreferences()
    {
        if (mLayoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible, is saved as 0.
            int firstItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
            {
                firstItem = 0;
            }
            // Nothing is written without a layout manager. commit writes synchronously, so the
            // values are on disk before onPause returns.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);
                    if (mPlaylist != null)
                    {
                        // The playlist's state name and current index are stored next to the
                        // scroll position.
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistAsync()
    {
		// mPlaylist is handed to the manager through its static cache before the service starts,
		// because the intent carries only the file name.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.action.SAVE", null, this, Audio320309_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320309_playlist.json");
        Audio320309_PlaylistManager.setCachedPlaylist(mPlaylist);
        startService(intent);
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows the animation. Clearing the pending flag
        // stops onCreateOptionsMenu from starting it twice.
        if (mRefreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
            mRefreshPending = false;
        }
        else
        {
            // The menu isn't ready yet; start once it is.
            mRefreshPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (mRefreshItem != null)
        {
            // Collapsing the action view ends the animation when the item exists.
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
        }
        // The pending flag is cleared even with no item, so a menu built later does not start an
        // animation that is no longer wanted.
        mRefreshPending = false;
    }

    /**
     * Called from onStart(), or from the service's onServiceConnected() handler.
     *
     * Needs to be called from the UI thread.
     */
    private void updateSeekBar()
    {
        // Looked up again on every call because onStop sets the field to null.
        mSeekbar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekbar != null)
        {
            // The bar is enabled only while the service is bound and playing this list; any other
            // case falls through to disable it.
            if (mService != null && isPlayingPlaylist())
            {
                mSeekbar.setEnabled(true);
                if (mService.isPrepared())
                {
                    // The maximum is the service's duration, so progress values use the same units
                    // as getPosition and seekTo.
                    mSeekbar.setMax(mService.getDuration());
                    if (mTrackTitle == null)
                    {
                        setTrackTitle(mService.getNowPlayingText());
                    }

                    int iPosition = mService.getPosition();
                    String strTime;
                    // A position of -1 shows the bar at 0 and the label "0:00". A duration of -1
                    // likewise gives a total of "0:00".
                    if (iPosition != -1)
                    {
                        mSeekbar.setProgress(iPosition);
                        strTime = TimeFormatter.format(iPosition);
                    }
                    else
                    {
                        mSeekbar.setProgress(0);
                        strTime = "0:00";
                    }
                    setCurrentTime(strTime);

                    iPosition = mService.getDuration();
                    strTime = "0:00";
                    if (iPosition != -1)
                    {
                        strTime = TimeFormatter.format(iPosition);
                    }
                    setTotalTime(strTime);

                    // The progress loop starts only while playing; progressUpdater then reposts
                    // itself each second.
                    if (mService.isPlaying())
                    {
                        mSeekbar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    mSeekbar.setProgress(0);
                }

                // The listener is replaced on each call.
                mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. A seek is sent only while the service plays this
                        // list, but the time label follows the thumb either way.
                        if (fromUser && mService != null)
                        {
                            if (Audio320309.this.isPlayingPlaylist())
                            {
                                mService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(mService.isPlaying());
                return;
            }

            // Reached when there is no service or it plays another list; the bar stays visible but
            // cannot be dragged.
            mSeekbar.setEnabled(false);
        }
    }

    private void resetSeekBar()
    {
        // Safe to call before updateSeekBar has run; the view is looked up if needed, and the
        // label resets to "0:00" either way.
        if (mSeekbar == null)
        {
            mSeekbar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (mSeekbar != null)
        {
            mSeekbar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private Blinker mBlinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            // Each tick flips the label. With mBlinkVisible false the label is hidden and the flag
            // turns true, so the next tick shows it again.
            if (mCurrentTime != null)
            {
                mCurrentTime.setVisibility(mBlinkVisible? View.VISIBLE : View.INVISIBLE);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    private void stopBlinking()
    {
        // The label is left VISIBLE after stopping, so a blink never ends with it hidden.
        if (mBlinker != null && mCurrentTime != null)
        {
            mBlinker.stop();
            mCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    private void applyToolbarColor(int color)
    {
        // A color of -1 means the active color is the toolbar theme's primary color; any other
        // value is used as it is.
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                mActiveToolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            mActiveToolbarTextColor = color;
        }

        // The inactive color starts equal to the active one and is derived through ThemeUtils only
        // when a toolbar theme resolves.
        mInactiveToolbarTextColor = mActiveToolbarTextColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            mInactiveToolbarTextColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), mActiveToolbarTextColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(mActiveToolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(mActiveToolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(mActiveToolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(mActiveToolbarTextColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(mActiveToolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(mActiveToolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive color. updateShuffleIcon and updateRepeatIcon
        // apply the active one when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(mInactiveToolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(mInactiveToolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(mActiveToolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background of -1 leaves the control bar's color unchanged. Any other value is kept and
        // painted behind the controls.
        if (backgroundColor != -1)
        {
            mToolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(mToolbarColor);
            }
        }
        // The text color is passed through, so -1 again means the theme color.
        applyToolbarColor(textColor);
    }

    private void startPlaylistLoad(long maxAge)
    {
        // The maximum cache age in milliseconds goes to the manager along with the file name. The
        // result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.action.LOAD", null, this, Audio320309_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320309_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onStop()
	{
		super.onStop();

        // A dynamic list is saved on every stop unless the manager is already saving.
        if (mPlaylistIsDynamic && !Audio320309_PlaylistManager.isSaving(this))
        {
            savePlaylistAsync();
        }

        // Cancelling with interruption makes the loop's isCancelled test end the pass, and
        // onPostExecute then skips the redraw.
        if (mCacheSyncTask != null)
        {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // Unbinding on either flag also covers a bind still waiting for its connection. The flags
        // are reset so onStart binds again.
        if (mBound || mBinding)
        {
            unbindService(mPlayerConnection);
            mBound = false;
            mBinding = false;
        }
        if (mCacheBound)
        {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }

        // Each receiver is unregistered and set to null so the matching onStart check registers a
        // new one.
        if (mReceiver != null)
        {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mRingtoneReceiver != null)
        {
            unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }

        if (mPlaylistReceiver != null)
        {
            unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        // mPlayerConnection starts the blink again when it connects to a paused player.
        stopBlinking();

        // Set to null, since they refer to the contained layout, which is about to go away.
        mTrackTitle = null;
        mSeekbar = null;

        // A running refresh animation is stopped, and a pending one is cleared.
        stopRefreshAnimation();
	}

    /**
     * Handle the change of the shuffle mode, either through the options menu or an
     * on-screen button.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String feedback)
    {
        // The local list is reshuffled on each change to SHUFFLE, while a change to SEQUENTIAL
        // only changes the mode field.
        if (mPlaylist != null)
        {
            mPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (mService != null)
        {
            playlist = mService.getPlaylist();
        }
        // When the service's list is the same object as mPlaylist, it was already shuffled above;
        // hasSameOrder decides whether it gets a second shuffle. A service list with no local list
        // is always shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (mPlaylist != null)
                {
                    if (!playlist.hasSameOrder(mPlaylist))
                    {
                        playlist.shuffle();
                    }
                }
                else
                {
                    playlist.shuffle();
                }
            }
        }
        // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first. The toast
        // appears only when feedback text is given, as it is on the button path.
        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    /**
     * Handle the change of the repeat mode, either through the options menu or an
     * on-screen button.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String feedback)
    {
        // The service is told through its setter, while the local list gets its field set
        // directly. The stored REPEAT_MODE value is what getRepeatMode returns later.
        if (mService != null)
        {
            mService.setRepeatMode(newMode);
        }
        if (mPlaylist != null)
        {
            mPlaylist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when playing and the service holds this list. For example, when the
        // service plays another playlist, the play button stays visible. Exactly one of the two
        // buttons is visible after each call.
        boolean podcastPlaying = isPlaying && isPlayingPlaylist();

        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null)
        {
            mPlayButton.setVisibility(podcastPlaying? View.GONE : View.VISIBLE);
        }
        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null)
        {
            mPauseButton.setVisibility(podcastPlaying? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String totalTime)
    {
        // The time labels are looked up lazily and kept in their fields once found.
        if (mTotalTime == null)
        {
            mTotalTime = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTime != null)
        {
            mTotalTime.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (mCurrentTime == null)
        {
            mCurrentTime = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTime != null)
        {
            mCurrentTime.setText(currentTime);
        }
    }

    private boolean isPlayingPlaylist()
    {
        // false whenever the service or this list is null; otherwise the result of
        // Playlist.matches decides.
        boolean retVal = false;
        if (mService != null)
        {
            if (mPlaylist != null)
            {
                Playlist serviceList = mService.getPlaylist();
                retVal = mPlaylist.matches(serviceList);
            }
        }
        return retVal;
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // The loop ends by itself once the service or the seek bar is null. onStop nulls
            // mSeekbar, which stops the polling.
            if (mService != null)
            {
                if (mSeekbar != null)
                {
                    int iPosition = mService.getPosition();
                    // A position of -1 shows the label "0:00".
                    if (iPosition != -1)
                    {
                        mSeekbar.setProgress(iPosition);
                        setCurrentTime(TimeFormatter.format(iPosition));
                    }
                    else
                    {
                        mSeekbar.setProgress(iPosition);
                        setCurrentTime("0:00");
                    }

                    // The next tick is posted only while playing, so a pause or stop ends the
                    // one-second polling.
                    if (mService.isPlaying())
                    {
                        mSeekbar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String title)
    {
        // The title view is cached. onStop and playTrack null it, so the next call finds the
        // current view again.
        mStatusText = title;    // because the layout isn't recreated on a rotation change
        if (mTrackTitle == null)
        {
            mTrackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (mTrackTitle != null)
        {
            mTrackTitle.setText(mStatusText);
        }
    }

    @Override
    protected void onResume()
	{
        super.onResume();
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only dynamic lists react. EXPANDED re-runs the expansion, SAVED reloads with a one-day
        // maximum age, and any other status does nothing.
        if (mPlaylistIsDynamic)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio320309_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(1000*60*60*24);	// default: 1 day
            }
        }
    }

    @Override
    protected void onPause()
	{
        super.onPause();
        // Saves the scroll position, state and current index on every pause.
        savePreferences();
        mLoaningService = false;
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running info task is cancelled with interruption, and the references are dropped.
        if (mTrackInfoLoader != null)
        {
            mTrackInfoLoader.cancel(true);
            mTrackInfoLoader = null;
        }

        mTrackInfoItem = null;
        mService = null;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private boolean isNewBadHtml(String url)
    {
        boolean retVal = false;

        // True only for a non-null URL that differs from mLastBad7Html. A null URL gives false.
        // For example, with "a" stored, "b" gives true and "a" gives false.
        if (url != null && !url.equals(mLastBad7Html))
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Handle showing the toast objects.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast object is reused, with its text replaced on each call. Empty or null text
            // shows nothing.
            if (mToast == null)
            {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null)
            {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the which argument. A
        // back-press goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), listener).setNegativeButton(getString(android.R.string.cancel), listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        switch (id)
        {
            // The service receives this list, and the track index comes from the list's current
            // index (0 when there is no list). PLAYER_TYPE 0 travels on the intent. Without a
            // service, play does nothing.
            case R.id.play:
                if (mService != null)
                {
                    mService.setPlaylist(mPlaylist);
                    mService.startIndex = 0;
                    Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    int trackIndex = 0;
                    if (mPlaylist != null)
                    {
                        trackIndex = mPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                break;

            // Pause and stop only forward their action to a bound service.
            case R.id.pause:
                if (mService != null)
                {
                    Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                    return;
                }
                break;

            case R.id.stop:
                if (mService != null)
                {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                    return;
                }
                break;

            // While the service plays this list, it is told to go back. Otherwise only the local
            // current index moves and the rows are rebound. With no list, an error toast is shown.
            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(mService.getPrevAction(), null, this, mService.getClass());
                    startService(intent);
                    return;
                }

                // Moving the local index does not start playback; the next play uses the new
                // current index.
                if (mPlaylist != null)
                {
                    mPlaylist.previous();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            // Mirrors previous: forward to the service when it plays this list, otherwise advance
            // the local index with a MANUAL reason.
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(mService.getNextAction(), null, this, mService.getClass());
                    startService(intent);
                    return;
                }

                if (mPlaylist != null)
                {
                    mPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            // The button toggles between SEQUENTIAL and SHUFFLE, and any mode other than
            // SEQUENTIAL counts as on. A toast names the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                if (oldShuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                // Each tap moves one step through the cycle OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                switch (oldRepeat)
                {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode newValue)
    {
        // Looked up on each call, so nothing happens before the controls are inflated.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int newColor = mInactiveToolbarTextColor;
            // SHUFFLE keeps the current drawable and takes the active color. SEQUENTIAL, or any
            // other value, resets the drawable and takes the inactive color.
            switch (newValue)
            {
                case SHUFFLE:
                    newColor = mActiveToolbarTextColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = mInactiveToolbarTextColor;
                    break;
            }

            shuffleButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode newValue)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF use the plain
            // repeat drawable and differ only in color.
            int newColor = mInactiveToolbarTextColor;

            switch (newValue)
            {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = mActiveToolbarTextColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = mActiveToolbarTextColor;
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = mInactiveToolbarTextColor;
                    break;
            }

            // This filter is applied last, so newColor decides the final tint whatever was set in
            // the switch.
            repeatIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Return the shuffle mode to use, from the shared preferences, the playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode retVal = null;

        // Stored preferences win. The fallbacks below run only when no preferences object is
        // returned; with one, an unset key yields SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            retVal = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fallback order: the local list's mode, then the service's mode, then SEQUENTIAL.
        if (retVal == null)
        {
            if (mPlaylist != null)
            {
                retVal = mPlaylist.shuffleMode;
            }
            else if (mService != null)
            {
                retVal = mService.getShuffleMode();
            }
            else
            {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    /**
     * Return the repeat mode to use, from the shared preferences, the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode retVal = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The same order applies to repeat: preferences (defaulting to OFF), then the local
            // list, the service, and finally OFF. An unknown stored name makes valueOf throw.
            retVal = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (retVal == null)
        {
            if (mPlaylist != null)
            {
                retVal = mPlaylist.repeatMode;
            }
            else if (mService != null)
            {
                retVal = mService.getRepeatMode();
            }
            else
            {
                retVal = Playlist.RepeatMode.OFF;
            }
        }

        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the one requestWriteSettings uses when it opens the system settings page.
        switch (requestCode)
        {
            // Return from Write System Settings screen.
            case 50:
                // The permission is checked again, because the user may have returned without
                // granting it.
                boolean canIWriteTheFile = canWriteSettings();

                if (!canIWriteTheFile)
                {
                    mPendingRequestCode = -1;
                    mPendingRequestType = -1;
                }
                else
                {
                    // If granted, the saved request resumes at the storage-permission step with
                    // the same code and position.
                    if (mPendingRequestCode != -1 && mPendingRequestType != -1)
                    {
                        requestStoragePermission(mPendingRequestCode, mPendingRequestType);
                    }
                }
                break;

            default:
                break;
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23. Earlier versions treat this permission
        // as granted at install, so those versions return true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE means
        // there is none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request codes 1, 2 and 3 set the track as ringtone (type 1), notification sound (type 2)
     * or alarm sound (type 4).
     */
    private void requestStoragePermission(int requestCode, final int position)
    {
        // Recorded first, so the dialog listener and onRequestPermissionsResult can finish the
        // request later.
        mPendingRequestCode = requestCode;
        mPendingRequestType = position;

        // There are three paths. Not granted with a rationale shows a confirm dialog first. Not
        // granted without one requests at once. Granted acts immediately.
        int permissionCheck = ContextCompat.checkSelfPermission(Audio320309.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio320309.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain we're going to request write permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field when the user confirms, and it
                                // is what onRequestPermissionsResult later switches on.
                                ActivityCompat.requestPermissions(Audio320309.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRequestCode = -1;
                                mPendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mPendingRequestCode = -1;
                        mPendingRequestType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // Just ask for it.
                ActivityCompat.requestPermissions(Audio320309.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // We already have permission.
            switch (requestCode)
            {
                // With permission already held, the sound is set now and the pending request is
                // cleared.
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;

                default:
                    break;
            }

            // Cleared only on the granted path; the other paths leave it for the dialog or the
            // result callback.
            mPendingRequestCode = -1;
            mPendingRequestType = -1;
        }
    }

    private void requestWriteSettings(int requestCode, final int position)
    {
        // Kept so that onActivityResult can resume the request when the user returns from
        // settings.
        mPendingRequestCode = requestCode;
        mPendingRequestType = position;

        // Explain we're going to request write permission.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where this package can be allowed to modify
                        // settings. The result arrives as request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingRequestCode = -1;
                        mPendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                mPendingRequestCode = -1;
                mPendingRequestType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // A code acts only when the first grant result is GRANTED. An empty result array,
                // as when the request is interrupted, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(mPendingRequestType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(mPendingRequestType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(mPendingRequestType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes this activity does not handle.
        mPendingRequestCode = -1;
        mPendingRequestType = -1;
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;
        // Type 4 maps to alarm_sound, 1 to ringtone and 2 to notification_sound. Any other value
        // throws IllegalArgumentException.
        if (type != 4)
        {
            switch (type)
            {
                case 1:
                    resId = R.string.ringtone;
                    break;

                case 2:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setAsSound(int position, int asWhat)
    {
        // Checks run in this order: external storage mounted, a list exists, a valid position, not
        // a live stream, and a phone present for a ringtone. Each failure shows its own toast and
        // returns.
        String extState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(asWhat)), Toast.LENGTH_LONG).show();
            return;
        }

        if (mPlaylist != null)
        {
            AudioItem item = null;
            // When isValidIndex rejects the position, item stays null and the
            // could_not_get_selected_item toast shows.
            if (mPlaylist.isValidIndex(position))
            {
                item = mPlaylist.getItem(position);
            }
            if (item != null)
            {
                // Live streams cannot be set as any of the three sounds.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(asWhat)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type (1) needs a phone; notification and alarm sounds are
                // allowed without one.
                if (!hasPhone() && asWhat == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the list's folder and the type code go to SetRingtoneService.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", asWhat);
                startService(intent);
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

    /**
     * Start playing a track based on its index in the current playlist.
     */
    private void playTrack(int trackIndex)
    {
        // The list's current index is set even when nothing can be played, so the row highlight
        // follows the tap.
        if (mPlaylist != null)
        {
            mPlaylist.setCurrentIndex(trackIndex);
        }

        // The item is read from the adapter rather than from the list. No item, or no service,
        // means nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        // The service receives this list with autoplay off, and the play intent names the track
        // index.
        if (item != null && mService != null)
        {
            mService.setPlaylist(mPlaylist);
            mService.startIndex = 0;
            mService.setAutoPlay(false);

            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulled so the next title update looks up the view again.
            mTrackTitle = null;
            // If unbound, the same play intent is used to bind. onServiceConnected then refreshes
            // the seek bar, so it is skipped here.
            if (!mBound)
            {
                mBinding = true;
                bindService(intent, mPlayerConnection, BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative positions are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fill the context menu for the given playlist position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry is added with its group as the action and the position as its item id, which
        // onContextItemSelected reads back.
        if (mPlaylist != null)
        {
            if (mPlaylist.isValidIndex(position))
            {
                AudioItem item = mPlaylist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // The track-info entry appears only for a real item; a null item gets the
                    // generic menu title.
                    menu.add(AUDIO_MANAGE_TRACK_GROUP, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires a phone, matching the check in setAsSound.
                if (mCanRingtone && hasPhone())
                {
                    menu.add(AUDIO_SET_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (mCanNotification)
                {
                    menu.add(AUDIO_SET_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (mCanAlarm)
                {
                    menu.add(AUDIO_SET_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (mCanShare)
                {
                    menu.add(AUDIO_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
                }
                // The download entry depends on the cache record: DOWNLOADING offers cancel, a
                // saved file offers delete, and any other record offers download. It needs a bound
                // cache service and a cacheable item that is not a live stream.
                if (item != null && item.isCacheable() && !item.type.isLiveStream() && mCacheBound && mCacheService != null)
                {
                    CacheItem cacheItem = mCacheService.getItem(item.uri);
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(AUDIO_CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else if (cacheItem.saved)
                    {
                        menu.add(AUDIO_DELETE_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    else
                    {
                        menu.add(AUDIO_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each entry added here carries a position as its id; an id of -1 is passed to the
        // superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case AUDIO_MANAGE_TRACK_GROUP:
                // Show the audio properties of this item.
                if (mPlaylist != null)
                {
                    // Setting mTrackInfoItem before showDialog matters, because the progress
                    // dialog's prepare step reads it to start the fetch.
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        mTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case AUDIO_SET_RINGTONE_GROUP:
                if (mCanRingtone)
                {
                    // If settings can be written, it goes straight to the storage-permission step.
                    // Otherwise the settings page comes first and onActivityResult resumes the
                    // chain. Codes 2 and 3 follow the same route.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            case AUDIO_SET_NOTIFICATION_GROUP:
                if (mCanNotification)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case AUDIO_SET_ALARM_GROUP:
                if (mCanAlarm)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            case AUDIO_SHARE_GROUP:
                if (mCanShare)
                {
                    // Share text comes from getListeningText. If that is empty, the text names the
                    // app; a missing item or list shows an error toast instead.
                    Intent shareIntent = null;

                    if (mPlaylist != null)
                    {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String shareText = getListeningText(audioItem);
                            String text = shareText;
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ResourceUtils.getAppName(this, mAppNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case AUDIO_DOWNLOAD_AND_PLAY_GROUP:
                if (mPlaylist != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A bound cache service is called directly. Otherwise an intent asks
                        // AudioCacheService to download with AUTOPLAY true.
                        if (mCacheService != null)
                        {
                            mCacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case AUDIO_DOWNLOAD_GROUP:
                if (mPlaylist != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (mCacheService != null)
                            {
                                // The same two routes as download-and-play, with autoplay false.
                                mCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

            case AUDIO_CANCEL_DOWNLOAD_GROUP:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (mPlaylist != null && mCacheService != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        mCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case AUDIO_DELETE_DOWNLOAD_GROUP:
                if (mPlaylist != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (mCacheService != null)
                        {
                            mCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case AUDIO_REWIND_GROUP:
                // For the service's current track in this list, playback seeks to 0 and any cached
                // progress resets. For any other track, only the cached progress resets, and only
                // when the cache is bound.
                if (mService != null && mPlaylist != null)
                {
                    boolean changed = false;
                    if (mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex))
                    {
                        mService.startIndex = 0;
                        mService.setAutoPlay(false);
                        mService.seekTo(0);
                        if (mCacheService != null)
                        {
                            mCacheService.setProgress(mPlaylist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (mCacheService != null)
                    {
                        mCacheService.setProgress(mPlaylist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case AUDIO_PLAY_GROUP:
            case AUDIO_PLAY_ALTERNATE_GROUP:
                // Play and the alternate play group share the same path as a row tap.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case AUDIO_PAUSE_GROUP:
                // Pause acts only on the service's current track of this list; any other position
                // does nothing.
                if (mService != null && mPlaylist != null && mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex))
                {
                    mService.startIndex = 0;
                    mService.setAutoPlay(false);
                    Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;

            case AUDIO_STOP_GROUP:
                if (mService != null && mPlaylist != null && mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex))
                {
                    mService.startIndex = 0;
                    mService.setAutoPlay(false);
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;

            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // its action did nothing.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Receiver for when the playlist has been loaded, expanded and saved (or not).
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for loaded, not-loaded, saved, expanded and error broadcasts
            // from the playlist manager.
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Determine whether the service is playing the same list.
                boolean sameList = true;
                // sameList is computed against the old mPlaylist before it is replaced. It is
                // false with no service, and true when the service has no list or an equal one.
                if (mService == null)
                {
                    sameList = false;
                }
                else
                {
                    Playlist servicePlaylist = mService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(mPlaylist))
                    {
                        sameList = false;
                    }
                }

                // The modes are read before the swap, so the loaded list takes the stored
                // preferences rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is handed over through the manager's static cache. A null there
                // leaves everything unchanged.
                Playlist playlist = Audio320309_PlaylistManager.getCachedPlaylist();
                if (playlist != null)
                {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // setupPlaylist may copy the service's current index and state into the new
                    // list before the adapter shows it.
                    setupPlaylist(mPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    savePlaylistAsync();
                    // When the service was playing the old equal list, it is given the new object,
                    // so both sides share it.
                    if (sameList)
                    {
                        mService.setPlaylist(mPlaylist);
                        mService.startIndex = 0;
                    }
                    // The seek bar and the blink are brought back in line with the service now
                    // that the list has changed.
                    updateSeekBar();
                    if (mService != null && isPlayingPlaylist() && mService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (mBlinker != null)
                        {
                            mBlinker.start();
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that cannot be loaded is built again by expanding the resources, and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Determine whether the service is playing the same list.
                boolean sameList = true;
                // Same sameList rule as for a loaded list.
                if (mService == null)
                {
                    sameList = false;
                }
                else
                {
                    Playlist servicePlaylist = mService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(mPlaylist))
                    {
                        sameList = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same handover as for a loaded list, without the immediate save or the seek-bar
                // refresh.
                Playlist playlist = Audio320309_PlaylistManager.getCachedPlaylist();
                if (playlist != null)
                {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    setupPlaylist(mPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList)
                    {
                        mService.setPlaylist(mPlaylist);
                        mService.startIndex = 0;
                    }
                }

                // The refresh animation stops whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status is ignored. Enum valueOf throws for a name that is not a
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus e = PlaylistStatus.valueOf(status);
                    switch (e)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error stops the refresh animation; loading and
                            // saving errors change nothing on screen.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Take a playlist, and make it ready for playing. If the service holds an
         * equivalent list, carry over its current item and state.
         */
        private void setupPlaylist(Playlist playlist)
        {
            // Readies a freshly loaded or expanded list. In both callers mPlaylist has just been
            // set to this same object, so only a service list of another object is compared.
            if (mService != null && playlist != null)
            {
                // With no service, or no list, nothing happens.
                Playlist servicePlaylist = mService.getPlaylist();

                // A service with no list skips the merge and simply receives this one below.
                if (servicePlaylist != null)
                {
                    Playlist.prepare();

                    // When the service already holds this same object, only the playback state is
                    // copied.
                    if (servicePlaylist != playlist)
                    {
                        // A different list that does not match keeps the service's own list, and
                        // the method returns before handing this one over.
                        if (!servicePlaylist.matches(playlist))
                        {
                            return;
                        }

                        // The service's index is kept while it still points at the service's
                        // current item. Otherwise the item is looked up in the new list, first as
                        // an item and then by URI. For example, an item that moved from slot 2 to
                        // slot 5 ends at index 5.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mService.getCurrentItem()))
                        {
                            // Find the new index of the current item.
                            AudioItem currentItem = mService.getCurrentItem();
                            if (currentItem != null)
                            {
                                // With no current item, or no match by item or by URI, the index
                                // becomes -1.
                                index = playlist.indexOf(currentItem);
                                if (index == -1)
                                {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }

                        // An invalid index leaves the new list's own current index unchanged.
                        if (playlist.isValidIndex(index))
                        {
                            playlist.setCurrentIndex(index);
                        }
                    }

                    // The new list takes on the service's playback state.
                    playlist.playbackState = mService.getPlaybackState();
                }

                // The service plays the freshly prepared object from now on, with its start index
                // reset to 0.
                mService.setPlaylist(playlist);
                mService.startIndex = 0;
            }
        }
    }
}
