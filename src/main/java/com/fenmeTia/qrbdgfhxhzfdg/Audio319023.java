/*
 * Activity that lists a playlist of audio tracks in a RecyclerView and drives playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloads and cache state for the
 * same tracks. onCreate builds the controls. It then either builds the playlist straight from
 * resource arrays or asks Audio319023_PlaylistManager to load it, in which case the list arrives
 * later through PlaylistManagerReceiver. onStart binds both services and registers the broadcast
 * receivers, and onStop saves, unbinds and unregisters in the same guarded way, so the two must
 * stay paired. Most UI updates from the service are gated by isPlaylistActive, which compares this
 * screen's playlist with the service's by matches(). Shuffle and repeat modes are stored in a
 * shared preferences file. Setting a track as a ringtone, notification or alarm sound passes
 * through a write-settings check and a storage-permission step before SetRingtoneService is
 * started.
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

import com.fenmeTia.qrbdgfhxhzfdg.AudioService.PlaybackState;
import com.fenmeTia.qrbdgfhxhzfdg.CacheItem.CacheState;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.AdvanceReason;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistSource;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;
import com.fenmeTia.qrbdgfhxhzfdg.PlaylistAdapter.ContextMenuListener;
import com.fenmeTia.qrbdgfhxhzfdg.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Audio319023 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    /**
     * File name handed to the cache service's queueFile each time the cache connection is made,
     * before the sync pass starts.
     */
    private static final String cachefilename = "Audio319023_cache.dat";
    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" name.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1; onCreate replaces -1 with ResourceUtils.getAppNameResId, and both share paths
     * pass it to ResourceUtils.getAppName when no track text could be built.
     */
    int accentColor = -1;
    /**
     * activeTint and inactiveTint start equal and are replaced by applyThemeColors. activeTint
     * colours play, pause, prev, next and the time and title texts; inactiveTint colours shuffle
     * and repeat when they are off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Sync pass started on each cache connection; onStop cancels it and clears the field so a
     * later connection starts a fresh one.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, the binder is cast to ServiceBinder to reach the service object itself, the
     * cache file is queued, and a CacheSyncTask is started. The task's activity field must be set
     * before execute, because doInBackground reads the playlist and both services through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile(Audio319023.cachefilename);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio319023.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private CacheSyncTask cacheLoader;
    /**
     * True while the track-info dialog (id 2) should be showing. It is cleared by that dialog's OK
     * and cancel listeners and saved in instance state so onCreate can restore it.
     */
    boolean showingTrackInfo;
    /**
     * Background task fetching metadata for trackInfoItem. It is cleared when the result is shown
     * and cancelled when the progress dialog is cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog scrolls back to it, and showTrackInfoAndShow resets it to 0 for a newly
     * fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the track-info dialog; a null or empty one hides its whole
     * section. All of them are saved in instance state so the dialog can be refilled after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoAlbumShoutcast;
    /**
     * Compared with a live stream's uri by isNewHtml: when they are equal, the metadata fetch is
     * skipped and empty metadata is shown. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 is played at the first point where both the playlist and the service are
     * ready: either in the player connection callback or in refreshRecycler, whichever of them
     * sees the flag set. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The four *Allowed flags decide which sound and share entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean alarmAllowed = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each tick flips the current time view between VISIBLE and INVISIBLE; INVISIBLE keeps
     * the view's layout space, so the row does not shift. It runs while paused and is ended by
     * stopTitleBlinker.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView textView;
                int visibility;
                if (titleVisible) {
                    textView = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    private boolean notificationAllowed = false;
    /**
     * The list this screen shows. It can be a different object from the service's list;
     * isPlaylistActive relies on matches(), not identity, to decide whether the service is playing
     * it.
     */
    private Playlist playlist;
    /**
     * Set from Playlist.isExpandable over the track-type and file arrays. When true, the list is
     * loaded, expanded and saved through the playlist manager instead of being built directly from
     * resources.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by showRefreshing when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can expand its action view once the menu is built. It is saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneAllowed = false;
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound request (1 ringtone, 2 notification,
     * 3 alarm) and its track across the settings screen and the permission dialog. -1 in both
     * means nothing is pending, and every refusal or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created lazily by showToast and reused for every message.
     */
    private Toast toast = null;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Read and flipped by each titleBlinker tick.
     */
    private boolean titleVisible = false;
    /**
     * currentTimeView, titleView and totalTimeView are looked up lazily and cached. titleView is
     * nulled in playTrack and onStop, so the next updateSeekBar reloads the title from the
     * service.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private String statusText;
    private TextView titleView;
    private TextView totalTimeView;
    /**
     * serviceBinding marks a bindService call still waiting for onServiceConnected. Together with
     * serviceBound it stops onStart and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * A no-argument Handler posts to the looper of the thread that built the activity. It is used
     * to move dialog work out of listener and task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * On connect, the service's playlist is adopted when it matches this screen's, and this
     * screen's list is handed to the service when the service has none. Both paths set startIndex
     * to 0 and turn auto-play off so nothing starts by itself. A pending refresh then plays track
     * 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that was already paused before this screen bound gets the blinking time
            // display at once, without waiting for a state broadcast.
            if (audioService.getPlaybackState() == PlaybackState.Paused && titleBlinker != null) {
                titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A missing or empty service list is replaced by this screen's list. A non-empty
                // service list that does not match is left alone, and this screen keeps its own
                // object.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        // Taking over the service's object means the current index and playback
                        // state are shared, so the adapter shows the service's position.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are drawn from the stored preferences rather than from either playlist,
            // since getShuffleMode and getRepeatMode read the preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for one item. The title is followed by whichever of album, artist and
     * year exist, in parentheses. Example: title "Song", album "A", artist "B", no year gives
     * "Song (A, B)"; with only a year "2001" it gives "Song (2001)". A shareable item gets a space
     * and its uri appended. With no title, the uri alone is used even for items that are not
     * shareable. The text is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder sb;
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (!(trackTitle == null || trackTitle.length() <= 0)) {
                String albumTitle = item.album;
                String artistTitle = item.artist;
                String yearString = item.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + albumTitle;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artistTitle;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + yearString;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + artistTitle;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + yearString;
                        }
                    } else if (hasYear) {
                        sb = new StringBuilder();
                        trackTitle = sb.append(trackTitle).append(yearString).toString();
                    }
                    trackTitle = trackTitle + ")";
                }
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        sb = new StringBuilder();
                        trackTitle = sb.append(trackTitle).append(" ").toString();
                    }
                    text = trackTitle + item.uri;
                } else {
                    text = trackTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Stores the request and then takes one of three routes. If storage write is already granted,
     * it acts at once. If the system says a rationale should be shown, a confirm dialog is shown
     * first. Otherwise the permission is requested directly. requestType doubles as the permission
     * request code, so onRequestPermissionsResult can map it back.
     */
    private void requestSoundPermission(int requestType, int trackIndex) {
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only
                        // the positive answer goes on to the system permission request; any other
                        // value drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals requestType here, so the result
                                // comes back under the same code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio319023.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the values
        // getSoundTypeLabel accepts. Any other request code does nothing. The pending pair is
        // cleared in every case.
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.action.LOAD", null, this, Audio319023_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319023_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for one item. Non-empty metadata adds the stream's song title under
     * the item title and a listener and bitrate summary for the shoutcast section. Without
     * metadata, only the title and description are set. Artist, album and year are always cleared,
     * so those sections stay hidden on this path.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metaData) {
        // TrackMetadata.empty() is compared by identity, so only that exact object counts as no
        // metadata.
        if (!(metaData == null || metaData == TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio X" and song title "Track" give "Radio X", a blank line,
            // then "Track". An empty song title leaves the item title alone.
            this.trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metaData.getSongTitle() : item.title;
            this.trackInfoAlbumShoutcast = new StringBuilder().append(getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)})).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metaData.peakListeners)})).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metaData.maxListeners)})).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metaData.bitrate)})).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoAlbumShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Runs when a metadata fetch finishes or is skipped. It clears the loader state at once. The
     * dialog work is posted to the handler, so the progress dialog (3) is removed, the fields are
     * filled, the scroll is reset and the info dialog (2) is shown on the handler's thread, in
     * that order.
     */
    void showTrackInfoAndShow(final AudioItem item, final TrackMetadata metaData) {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and applies the inactive tint. SHUFFLE keeps the current drawable
     * and applies the active tint. Any other value takes the inactive look and returns early.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, reshuffling each when it
     * is switched on. The service list is reshuffled only when its order differs from this
     * screen's list or that list is missing, so a single object shared by both is shuffled just
     * once. The mode is then stored under PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService audioService = this.audioService;
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // With no local playlist, the service's list is always reshuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread, here the UI thread.
                prefsEditor.commit();
            }
        }
        // A null or empty message updates silently, as the options menu does.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the active tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, then this screen's list, then the icon. It stores the mode under
     * REPEAT_MODE, so the next getRepeatMode returns it even when neither list exists yet.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers the dialog being dismissed
     * by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and only when this
     * activity's playlist is the service's.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (isActive) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty url, and an existing file at the cache
     * service's path for that url. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getPath(url)).exists();
    }

    /**
     * A null uri never counts as new. A live stream whose uri equals lastBadHtml skips the
     * metadata fetch in onPrepareDialog.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and offers the system write-settings screen for this package. OK launches
     * it with request code 50, and onActivityResult resumes the stored request if the permission
     * is then granted. Cancel and dismiss drop the request.
     */
    private void promptWriteSettings(int requestType, int trackIndex) {
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Moves the service over to a freshly loaded playlist, keeping the currently playing track selected.
    private void updateListFromPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service holds another object that is the same list as the new one, the
                // playing position is carried over. A service holding an unrelated list is left
                // untouched, and the method returns early.
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old list's index is trusted only when its item is the one the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // the same item and then by uri. Example: the service plays uri u at index 4
                    // of the old list, and u sits at index 2 of the new list, so the new list is
                    // set to 2.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the adapter shows
                // playing or paused correctly after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no list, in which case the new list is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast gets its text replaced
     * and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            Toast currentToast = this.toast;
            if (currentToast != null) {
                currentToast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no colour was given: the active tint then comes from the toolbar theme's primary
     * colour and stays unchanged when no toolbar theme resolves. The inactive tint is derived from
     * the active one through the toolbar theme, or equals it when there is none.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeTint = color;
            }
        } else {
            this.activeTint = color;
        }
        // Set before the theme lookup, so the inactive tint falls back to the active one.
        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTint);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeTint);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeTint);
        }
    }

    /**
     * Starts SetRingtoneService for one track. ringtoneType must be 1, 2 or 4; other values reach
     * getSoundTypeLabel's IllegalArgumentException on the live-stream and no-storage paths. It
     * needs mounted external storage, a playlist, a valid index and a non-live item, and a
     * ringtone (1) also needs phone service.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, non-live item, then
        // phone service for ringtones. Each failure shows its own long toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || ringtoneType != 1) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item, so the service can find the
                        // file relative to it.
                        ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total-time view on first use and caches it. A missing view is skipped.
     */
    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        TextView textView = this.totalTimeView;
        if (textView != null) {
            textView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        TextView textView = this.currentTimeView;
        if (textView != null) {
            textView.setText(currentTime);
        }
    }

    /**
     * The index is set on the playlist before the service receives it, so TRACK_INDEX and the
     * list's current index agree. The item comes from the adapter, so nothing plays before
     * refreshRecycler has set one. titleView is cleared so updateSeekBar reloads the title from
     * the service. If the activity is not yet bound, the play intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The intent targets the bound service's own class and its play action, so
            // startService reaches the same service the activity is bound to.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(playIntent);
            this.titleView = null;
            // Reached from the connection callback's refresh path as well as from clicks. In the
            // unbound case, binding with the play intent makes the later connection callback
            // refresh the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Lower-cases the fixed prefix and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes ringtone types 1, 2 and 4, not the request codes 1, 2 and 3; passing 3 throws.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing. That lets onSaveInstanceState
     * keep it and onCreate restore it.
     */
    private void setTitleText(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(titleText);
        }
    }

    /**
     * The blinker may have left the time view invisible, so it is forced back to VISIBLE after
     * stopping.
     */
    private void stopTitleBlinker() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, as a RecyclerView can report for a row no longer bound, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action code and the track index as its item id, and
     * onContextItemSelected reads both back. Download entries appear only for a cacheable,
     * non-live item with a bound cache service. Cancel shows while downloading, delete when the
     * file is saved, and download otherwise.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only for a real item; a null item gets the
                // generic menu title instead.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneService()) {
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
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319023_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is ignored and
     * canWriteSettings is asked directly. On grant, the stored request continues to the
     * storage-permission step; on refusal it is dropped. super always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                int pendingCode = this.pendingRequestCode;
                if (!(pendingCode == -1 || this.pendingTrackIndex == -1)) {
                    requestSoundPermission(pendingCode, this.pendingTrackIndex);
                }
            } else {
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
     * Play hands this screen's list to the service and plays its current index (0 without a list).
     * Prev and next go to the service only when it is playing this list; otherwise they just move
     * the list's own cursor and redraw the rows. The shuffle and repeat buttons step through the
     * stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The PLAYER_TYPE extra is always 0 here, the same value onStart uses.
                    playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id picks the action. Id -1 goes straight to
     * super. Groups 1 to 3 check write-settings first; requestSoundPermission then handles
     * storage. Groups 11 and 12 download with and without auto-play, 13 cancels, 14 and 15 play,
     * 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = false;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                        return true;
                    }
                    promptWriteSettings(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                        return true;
                    }
                    promptWriteSettings(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                        return true;
                    }
                    promptWriteSettings(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    String nowPlayingText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.accentColor)});
                            }
                            // Share uses a plain-text SEND intent, so the user picks the target
                            // app.
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stores the item for onPrepareDialog, which starts the right metadata
                        // fetch when dialog 3 is shown.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // With a bound cache service the download is started directly. Otherwise
                        // an intent starts AudioCacheService with the uri and the auto-play flag.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if (!(cacheService == null || playlist == null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause applies only to the track the service is on in this same list. Group 17
                // below makes the same check for stop.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Rewinds a track. For the track the service is playing, it seeks to 0 and clears the
            // saved progress. For any other track with a bound cache service, only the saved
            // progress is cleared. Rows are redrawn only when something changed.
            case 18:
                if (!(audioService == null || playlist == null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        result = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio319023_activity_title);
        // The music controls are inflated from a ViewStub; the stub is hidden when inflation
        // yields nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated layout keeps the id of its own root view.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check here, so the layout must provide
        // R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ResourceUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track-info fields, the title text and the menu flags from the saved bundle
        // before deciding how to get the playlist.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A metadata fetch in progress at save time also counts as restoring track info,
                // which changes the load's maximum age below.
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoAlbumShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.refreshPending = false;
        // When the manager is not already loading: an expandable list is requested from the
        // manager, and any other list is built at once from the resource arrays and shown. When a
        // load is in progress, as after a rotation, only the flags and the refresh display are
        // restored. The result then arrives through the receiver registered in onStart.
        if (!Audio319023_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio319023_track_types, R.array.Audio319023_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A normal start passes 86400000 ms, one day. A start that restores or shows track
                // info passes 0.
                long maxAgeMillis = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                // Same id, source, modes and class name as expandPlaylist uses.
                expander.playlistId = "Audio319023/" + "playlist_800052_703316_319023";
                expander = expander.fromResources(this, R.array.Audio319023_track_files, R.array.Audio319023_track_titles, R.array.Audio319023_track_descriptions, R.array.Audio319023_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                this.playlist = expander.build();
                refreshRecycler();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio319023_track_types, R.array.Audio319023_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio319023_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Applies default theme tints until onToolbarSwatchReady supplies the toolbar colour.
        applyThemeColors(-1);
    }

    /**
     * Id 2 inflates the track-info layout and keeps it in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its views. Id 3 is an indeterminate progress dialog;
     * cancelling it stops the loader and removes the dialog, so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * refreshItem is kept only when a refresh is allowed, and a spinner requested before the menu
     * existed (progressWhenReady) is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefresh keeps the refresh item. A refresh requested before the menu existed is shown
        // now through showRefreshing.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and cancels a metadata fetch so neither outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.titleBlinker.stop();
        TrackInfoTask trackInfoTask = this.trackInfoLoader;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            this.trackInfoLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the scroll position and playback state, then re-expands the list.
     * goto_current_track only shows the no_current_track toast. The repeat items act only with a
     * playlist. handled falls back to super when false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text when it is prepared, ignoring the no_track
            // placeholder, and appends the uri of a shareable item. Otherwise the text comes from
            // this list's current item. An empty result falls back to the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.accentColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 3 it starts the fetch: StreamMetadataTask for
     * live streams unless isNewHtml says to skip, AssetInfoTask for assets, and StreamInfoTask for
     * all other items. For 2 it copies the stored fields into the dialog's views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            // With no item to fetch, an error task is posted instead.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask shoutcastLoader = new StreamMetadataTask(new Audio319023MetadataListener(this, item));
                        this.trackInfoLoader = shoutcastLoader;
                        shoutcastLoader.execute(new String[]{item.uri});
                        return;
                    }
                    // The skipped fetch goes straight to the info dialog with empty metadata.
                    showTrackInfoAndShow(item, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener html5Listener = new Audio319023TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetLoader = new AssetInfoTask(html5Listener);
                    this.trackInfoLoader = assetLoader;
                    try {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset in a folder is opened by path: folder "audio" and uri "a.mp3"
                        // give "audio/a.mp3". A null or empty folder leaves the uri unchanged.
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio319023ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoLoader = new StreamInfoTask(html5Listener);
                this.trackInfoLoader = streamInfoLoader;
                streamInfoLoader.execute(new String[]{item.uri});
                return;
            } else if (this.handler != null) {
                this.handler.post(new Audio319023TrackInfoErrorTask(this));
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title = this.trackInfoTitle;
                // A null or empty title shows the track_has_no_title text instead of a blank line.
                titleTextView.setText(title != null && title.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section hides its heading, divider line and text together when the field is null
            // or empty, and shows all three otherwise.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoAlbumShoutcast == null || this.trackInfoAlbumShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoAlbumShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is posted, so it runs after the new description text has been laid
                // out; scrolling at once could be clamped to the old content height.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSub = shuffleMenu.getSubMenu();
            if (shuffleSub != null) {
                MenuItem shuffleTypeItem = shuffleSub.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleTypeItem != null) {
                    shuffleTypeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSub = repeatMenu.getSubMenu();
            if (repeatSub != null) {
                int repeatMenuId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSub.findItem(repeatMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults counts as not granted. The
     * pending request is cleared whatever the outcome, so a denied request has to be started again
     * from the context menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request code 3 maps to ringtone type 4, as in requestSoundPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists. An EXPANDED status from the manager triggers a new expansion, and
     * SAVED reloads with the one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio319023_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog view only while it is showing. Otherwise no
     * value is written, and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoAlbumShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with its START action, binds the cache service, and registers the three
     * receivers. Each step is guarded, so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // Holds bindService's return value, so a failed bind leaves the flag false and the
            // next onStart tries again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            AudioServiceReceiver receiver = this.audioServiceReceiver;
            if (receiver != null) {
                registerReceiver(receiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            SetRingtoneReceiver setRingtoneReceiver = this.ringtoneReceiver;
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            PlaylistManagerReceiver playlistManagerReceiver = this.playlistManagerReceiver;
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // If the service is not bound yet, this leaves the seek bar disabled until the connection
        // callback calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, then cancels the sync pass.
     * It undoes every bind and registration made in onStart, drops the cached title and seek bar
     * views, and collapses the refresh display.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio319023_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        CacheSyncTask cacheSyncTask = this.cacheTask;
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            this.cacheTask = null;
        }
        // A completed or a pending bind is undone, and both flags are cleared so that onStart binds
        // again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshing();
    }

    /**
     * -1 means no swatch colour. The control bar's background is changed only for a real colour,
     * while the tints are always reapplied with the title text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    /**
     * Settings.System.canWrite exists from API 23. Older versions always return true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having phone service.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        boolean startWhenReady;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    private void hideRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears the field. The bar is enabled
     * only while the service is playing this list. Once prepared, max is the duration, progress
     * the position (0 when it is -1), and both times are formatted; progressUpdater is scheduled
     * while playing. Example: duration 185000 and position 62000 give max 185000 and progress
     * 62000.
     */
    private void updateSeekBar() {
        int position;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is reloaded from the service only when titleView was cleared, as
                    // playTrack and onStop do.
                    if (this.titleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = this.audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only when it is playing this list.
                // Programmatic setProgress calls pass fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. The loop ends on its own
     * once playback stops, or when the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio319023.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The intent carries only the file name; the list itself is handed over through the manager's
     * static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.action.SAVE", null, this, Audio319023_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319023_playlist.json");
        Audio319023_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Parks a list built from the expander without fromResources in the manager, then asks the
     * manager to fill it from the resource arrays and save it afterwards. A PLAYLIST_EXPANDED or
     * ERROR broadcast later collapses the refresh display.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319023_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Audio319023/" + "playlist_800052_703316_319023";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio319023_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319023_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319023_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319023_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319023_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319023_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * The first call creates the adapter; later calls swap its list. The scroll position saved
     * under listIndex by savePlaybackState is restored. A pending refresh plays track 0 only when
     * the service is stopped, or paused on another list; either way the flag is cleared once a
     * service exists.
     */
    private void refreshRecycler() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio319023));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null) {
                AudioService service = this.audioService;
                if (service != null) {
                    boolean samePlaylist = this.playlist.matches(service.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    this.refreshPending = false;
                }
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value wins, and OFF is used when nothing is stored. The playlist and service
     * fallbacks apply only when no preferences object comes back. valueOf throws if the stored
     * name is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        RepeatMode repeat = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup order as getRepeatMode: the stored PLAYLIST_MODE first, with SEQUENTIAL as the
     * default, and the list or the service only when preferences are unavailable.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        ShuffleMode shuffle = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Saves the first fully visible row for refreshRecycler, plus the list's playback state name
     * and current index. A result of -1, meaning no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its list matches this screen's by matches(),
     * which may hold for two different objects.
     */
    private boolean isPlaylistActive() {
        if (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's list, reapply the stored modes, move the
     * service over and redraw. LOADED also saves again and refreshes the seek bar and blinker,
     * while EXPANDED collapses the refresh display. NOT_LOADED falls back to expanding from
     * resources. An error collapses the display only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylistService;
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list being replaced. It is true when the service has no list or is
                // on that old list.
                samePlaylistService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode savedRepeat = getRepeatMode();
                ShuffleMode savedShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio319023_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    updateListFromPlaylist(playlist);
                    refreshRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after loading writes the list with the stored modes just
                    // applied.
                    savePlaylist();
                    if (samePlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this list gets the blinking time display right
                    // away.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylistService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode savedRepeat = getRepeatMode();
                ShuffleMode savedShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio319023_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    updateListFromPlaylist(playlist);
                    refreshRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                            default:
                                return;
                            case ERROR_EXPANDING:
                                hideRefreshing();
                                return;
                        }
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
     * Every broadcast is ignored while the service is not playing this list. Preparing and Playing
     * show the pause button and stop blinking. Stopped resets the position and clears the title
     * unless it shows no_track. Paused starts blinking. Every state change redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                String stateName;
                int position;
                if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                    intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlinker();
                            // A title already showing the no_track text is kept after stopping;
                            // any other title is blanked.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTitleBlinker();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Missing positions read as 0.
                        position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While stopped, non-empty text blanks
                    // the title unless it already shows no_track.
                    if (stateName == null || stateName.length() == 0) {
                        stateName = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stateName = "";
                    }
                    setTitleText(stateName);
                } else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action) && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                    stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                    if (stateName != null) {
                        setTitleText(stateName);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist track's cache entry in line with the player and
     * the files on disk. activity must be assigned before execute(), since the pass reads
     * through it. The Boolean result tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity read by both background and result steps; it must be set before execute.
         */
        Audio319023 activity;

        CacheSyncTask() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean needUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled() && needUpdate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Takes one reference to the playlist and to each service for the whole pass. A
            // missing playlist or cache service ends the pass with no change.
            Playlist playlist = this.activity.playlist;
            AudioCacheService cache = this.activity.cacheService;
            AudioService player = this.activity.audioService;
            AudioItem audioItem;
            if (playlist == null || cache == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.cacheService;
                }
                return new Boolean(false);
            }
            boolean needsSave = false;
            // shouldSave gates the check of saved files on disk, and download gates starting
            // downloads for queued entries.
            boolean shouldSave = NetworkUtils.isCacheAvailable();
            boolean download = NetworkUtils.isDownloadAllowed();
            if (player != null) {
                boolean isPlaylistPlaying = playlist.matches(player.getPlaylist());
                // When the service plays another list, currentItem is AudioItem.empty() and
                // isPlaylistPlaying is false. Every PLAYING or STREAMING entry is then reset to
                // STOPPED whatever isCurrent gives.
                AudioItem currentItem = isPlaylistPlaying ? player.getCurrentItem() : AudioItem.empty();
                int trackCount = playlist.size();
                // The loop stops early once the task is cancelled, so onStop's cancel ends a long
                // pass quickly.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem track = playlist.getItem(i);
                    if (track != null) {
                        String currentUrl = track.uri;
                        boolean isCurrent = track.matches(currentItem);
                        if (cache.containsItem(currentUrl)) {
                            CacheItem item = cache.getItem(currentUrl);
                            // With keep-cached on, a saved flag survives only when the cache file
                            // really exists on disk; otherwise it is cleared and the pass reports
                            // a change.
                            if (item.saved) {
                                boolean fileCached = shouldSave && this.activity.hasCachedFile(currentUrl);
                                if (shouldSave && !fileCached) {
                                    cache.setSaved(currentUrl, false);
                                    needsSave = true;
                                }
                            }
                            CacheState status = item.state;
                            // QUEUED entries start downloading when downloads are allowed and the
                            // track is cacheable and not live. Entries marked playing or streaming
                            // that are not this list's current track become STOPPED.
                            if (download && status == CacheState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    cache.download(track.uri, false, false);
                                }
                            } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrent)) {
                                cache.setStatus(currentUrl, CacheState.STOPPED);
                                needsSave = true;
                            }
                        }
                        // The current track of this list gets STREAMING or PLAYING while the
                        // player plays, or PAUSED while it is paused; a stopped player leaves its
                        // status alone.
                        if (isPlaylistPlaying && isCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(currentUrl, CacheState.STREAMING);
                                } else {
                                    cache.setStatus(currentUrl, CacheState.PLAYING);
                                }
                                needsSave = true;
                            } else if (player.isPaused()) {
                                cache.setStatus(currentUrl, CacheState.PAUSED);
                                needsSave = true;
                            }
                        }
                    }
                }
            } else {
                // Without a connected player, only the saved-file check runs; no status is changed
                // and no download starts.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String currentUrl = audioItem.uri;
                        if (cache.containsItem(currentUrl)) {
                            CacheItem item = cache.getItem(currentUrl);
                            if (item.saved) {
                                boolean fileCached = shouldSave && this.activity.hasCachedFile(currentUrl);
                                if (shouldSave && !fileCached) {
                                    cache.setSaved(currentUrl, false);
                                    needsSave = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsSave);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
