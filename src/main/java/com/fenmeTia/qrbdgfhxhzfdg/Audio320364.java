/*
 * Shows a list of audio tracks, plays them through a bound AudioService and tracks their download
 * and cache state through a bound AudioCacheService. onCreate either builds the playlist straight
 * from resource arrays or asks the Audio320364_PlaylistManager service to load or expand it, and
 * PlaylistManagerReceiver adopts the result when the matching broadcast arrives. onStart binds
 * both services and registers three receivers; onStop unbinds and unregisters them, so the service
 * references and receivers are only live between those calls. The playlist field is state shared
 * by the control buttons, the context menu, the receivers and CacheSyncTask, and
 * onServiceConnected can replace it with the service's own matching playlist. Shuffle and repeat
 * modes are stored in SharedPreferences and pushed to both the local and the service playlists,
 * while setting a track as a ringtone, notification or alarm sound runs a permission chain that
 * ends in SetRingtoneService.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the playback controls and also PlaylistAdapter's
 * item-click and context-menu listener, so a tapped row arrives as onItemClick(position) and a
 * long press as onCreateContextMenu(menu, position).
 */
public class Audio320364 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing, saved under
     * "StatusText", and compared with the no_track string when playback stops.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both tints are replaced by applyToolbarTheme during onCreate, and the shuffle and repeat
     * indicators choose between them to show whether a mode is on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound is set only once the connection arrives, while bindRequested is set as soon as
     * bindService is called; onStart checks both so it never binds twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Playlist shown in the list; may be replaced by a loaded or expanded playlist or by the
     * service's matching instance.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private static boolean sFirstRun = true;
    int appDisplayId = -1;
    private boolean retainingInstance;
    private boolean refreshAnimating;
    private boolean refreshEnabled;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Hold the context-menu request code (1 to 3) in pendingRequestCode and the track index in
     * pendingRequestType while permission dialogs and the settings screen are up; -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean blinkOn = false;
    /**
     * Created while the activity is being constructed on the main thread, so the runnables posted
     * to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track whose info is being fetched for the track info dialog; saved under "GettingTrackInfo"
     * so a fetch in progress survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    private CacheSyncTask statusTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Compared with a live stream's URI by isDifferentTrackUrl; when they are equal the metadata
     * fetch is skipped. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Builds "title (album, artist, year)" while leaving out blank parts; for example title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)", and with none of the
     * three only "Song" remains. A shareable item gets its URI appended after a space. Without a
     * title, the URI alone is used. The text is always passed through the listening_to format
     * string, including when the item is null and the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a title alone never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += (", " + artist);
                        }
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // The URI is appended only on the path that has a title; an untitled item already
                // shows the URI by itself.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Routes each control button by view id; play, pause and stop go to the service as start
     * intents, while prev and next move only the local playlist when the service is not on this
     * playlist.
     */
    private ImageButton.OnClickListener controlButtonClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            int viewId = v.getId();
            // The service is given this playlist and started at the playlist's current index (0
            // when there is no playlist), so play always resumes from whatever row was last
            // selected rather than from the service's own track.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The action strings and the target class come from the bound service, so the
                    // intent goes to whatever AudioService instance is bound; all of this is
                    // skipped until onServiceConnected has set audioService.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio320364.this, audioService.getClass());
                    startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    Audio320364.getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, Audio320364.this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, Audio320364.this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist it changes track itself; otherwise only the
                // local current index moves and the list is redrawn to show the new selection,
                // with nothing played.
                if (isPlaybackActive()) {
                    Intent startIntent = new Intent(audioService.getPrevAction(), null, Audio320364.this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio320364.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, Audio320364.this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio320364.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The mode is read from preferences rather than the playlist, so the toggle flips
                // whatever was last saved.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    };

    /**
     * Every button registered in onCreate arrives here and is handed to the shared listener.
     */
    @Override
    public void onClick(View v) {
        controlButtonClickListener.onClick(v);
    }

    /**
     * Only one of play and pause is visible at a time; isPlaying is forced false when the service
     * is not on this playlist, so another screen's playback shows the play button here. Both
     * buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the AudioService binding; on connect it stores the service, syncs the seek bar and
     * indicators and reconciles the two playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, which is read and cast here
            // rather than going through an interface.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // Set before updateSeekBar so later playTrack calls know a bind is no longer needed.
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused makes the current time start blinking as soon as
            // the screen binds.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no tracks is handed this playlist without autoplay; a service
                    // holding a matching playlist keeps its own instance, which replaces the local
                    // one and the adapter's, so both sides then work on the same object. Any other
                    // service playlist is left untouched.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending refresh starts the first track only once the service is known to be
                // bound.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are refreshed from preferences after binding because the tints and modes
            // may have changed while unbound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the index in the playlist, then asks the service to play it, but only when the
     * adapter has an item at that index and a service is bound; otherwise the selection changes
     * and nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio320364.this, audioService.getClass());
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes the next updateSeekBar fetch the new
            // now-playing text, since updateSeekBar fills the title only when titleView is null.
            titleView = null;

            // If the connection has not arrived yet, the same start intent is used to bind, and
            // the seek bar is updated later from onServiceConnected instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Handles the AudioCacheService binding; on connect it queues this screen's cache file and
     * starts a CacheSyncTask that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.queueFile("Audio320364_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            cacheSyncTask.activity = Audio320364.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // statusTask is cleared here, while the running sync task is held in cacheSyncTask and
            // is cancelled in onStop.
            statusTask = null;
        }
    };

    /**
     * The Blinker's runnable toggles the current time label between visible and invisible on each
     * tick; it runs only while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service position and reposts itself one second
     * later while the service reports playing, so the updates stop on their own when playback
     * stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the text even when the view is missing so it can be saved and restored with the
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reacts only to user drags; the service seeks only when it is on this playlist, while the
     * time label follows the thumb in every case.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    if (isPlaybackActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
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

    /**
     * From Android 6.0 (API 23) the app needs the separately granted write-settings permission;
     * older releases grant it with the install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request code (1 to 3) in pendingRequestCode and the track index in
     * pendingRequestType, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, and Cancel or dismissing clears both fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch(whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write settings screen
        if (requestCode == 50) {
            // On return from the settings screen the permission is checked again; if it is now
            // granted, the saved code and track index continue into the storage permission step,
            // otherwise both are cleared.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestRingtonePermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;

        // Without the permission the request path starts. With it the sound is set right away and
        // the pending pair cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user has already refused once, a rationale dialog comes first and its OK
            // button makes the real request; otherwise the request is made at once. Either way the
            // request code is the menu code, so onRequestPermissionsResult can tell which sound
            // type was asked for.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch(whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio320364.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // request codes 1, 2, 3 map to ringtone, notification and alarm sound types 1, 2, 4
            switch (type) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 and uses the stored track index; a
     * denied or empty result sets nothing. The pending pair is cleared on every path, including
     * codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device has telephony;
     * the first failure shows a toast and stops. Only when all pass is SetRingtoneService started
     * with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        String message = null;

        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState))  {
            // getSoundTypeName throws for any type other than 1, 2 or 4, so callers must pass one
            // of those three values.
            String typeString = getSoundTypeName(type);
            message = getString(R.string.unable_to_set_no_external_storage, typeString);

            if (message != null) {
                Toast.makeText(Audio320364.this, message, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (playlist == null) {
            message = getString(R.string.error_no_playlist);
        }

        if (message == null) {
            // An invalid index yields a null item, which is reported as "could not get selected
            // item" rather than failing later.
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeString = getSoundTypeName(type);
                    message = getString(R.string.unable_to_set_live_stream, typeString);
                } else if ( !hasPhoneService() && (type == 1) ) {
                    message = getString(R.string.unable_to_set_ringtone_on_wifi);
                }
            } else {
                message = getString(R.string.error_could_not_get_selected_item);
            }
            if (message != null) {
                Toast.makeText(Audio320364.this, message, Toast.LENGTH_LONG).show();
                return;
            }
            Intent startIntent = new Intent(Audio320364.this, SetRingtoneService.class);
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
            startService(startIntent);
        } else {
            Toast.makeText(Audio320364.this, message, Toast.LENGTH_LONG).show();
        }
    }

    // sound types: 1 ringtone, 2 notification, 4 alarm
    private String getSoundTypeName(int type) {
        switch (type) {
        case 1:
            return getString(R.string.ringtone);
        case 2:
            return getString(R.string.notification_sound);
        case 4:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is anything other than
     * PHONE_TYPE_NONE, so only a device reporting PHONE_TYPE_NONE counts as lacking telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on storage and with the player
     * state on a background thread; the Boolean it returns says whether any record changed, and
     * onPostExecute then redraws the list on the UI thread. onStop cancels it and the loops stop
     * early once cancellation is seen.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio320364 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean updateUI = false;

            if ((playlist != null) && (cache != null)) {
                boolean cachingAllowed = NetworkUtils.isCacheAvailable();
                boolean queueAllowed = NetworkUtils.isDownloadAllowed();

                // With no player bound, only the saved flags are checked, and an entry whose file
                // is gone loses its flag.
                if (player == null) {
                    int count = playlist.size();
                    for (int j = 0; (j < count) && (!isCancelled()); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.saved) {
                                    // With caching allowed, a saved entry loses its flag when its
                                    // URL is null or empty, or the file at getPath(url) no longer
                                    // exists.
                                    if (cachingAllowed && ((cache == null) || (url == null) || (url.length() <= 0) || !new File(cache.getPath(url)).exists())) {
                                        cache.setSaved(url, false);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // oldServiceItem is the service's current track only when the service holds a
                    // matching playlist; otherwise it is the empty item, which no playlist entry
                    // should match, so nothing is marked as playing.
                    boolean servicePlaylistMatches = playlist.matches(player.getPlaylist());
                    AudioItem oldServiceItem = servicePlaylistMatches ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int j = 0; (j < count) && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaylistPlayble = item.matches(oldServiceItem);

                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);

                                if (cacheItem.saved) {
                                    // shouldBeSaved is false when caching is allowed but the URL
                                    // is blank or the file is missing; the flag is then cleared,
                                    // and when caching is not allowed the flag is left as it is.
                                    boolean shouldBeSaved = cachingAllowed && (cache != null) && (url != null) && (url.length() > 0) && new File(cache.getPath(url)).exists();

                                    if (cachingAllowed && !shouldBeSaved) {
                                        cache.setSaved(url, false);
                                        updateUI = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only when downloads are
                                // currently allowed, and only for cacheable items that are not
                                // live streams.
                                if (queueAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!servicePlaylistMatches || !isPlaylistPlayble) {
                                        cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state its record is
                            // left as it was.
                            if (servicePlaylistMatches && isPlaylistPlayble) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (player.isPaused()) {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(updateUI);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Nothing is redrawn after cancellation, or when no record changed or the list view is
            // gone.
            boolean updateUI = ((Boolean)result).booleanValue();

            if (!isCancelled()) {
                if (updateUI && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks up the seek bar again on every call and disables it when the service is not on this
     * playlist. When the track is prepared it sets the range to the duration, shows position and
     * total time, and starts progressUpdater if playing; it always reattaches the change listener
     * and resyncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlaybackActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);
                    // The title is filled only when titleView is null, which playTrack and onStop
                    // arrange so that a new track or a restart picks up the current now-playing
                    // text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarChanged);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot before starting the SAVE action,
     * because the intent carries only the file name; the manager reports back through the
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.action.SAVE", null, this, Audio320364_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320364_playlist.json");
        Audio320364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMilliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     * onCreate passes 0 or 86,400,000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.action.LOAD", null, this, Audio320364_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320364_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Carries the service's current track and state over to the new playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (servicePlaylist != newPlaylist) {
                    // A service playing a playlist that does not match returns here before
                    // setPlaylist, so reloading this screen never replaces another playlist in the
                    // service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise that item is looked up in the new playlist first
                    // by identity and then by URI. For example, a playing item at position 3 that
                    // now sits at position 5 after a reload gives index 5.
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = (item != null) ? newPlaylist.indexOf(item) : -1;
                        if (index == -1) {
                            index = (item != null) ? newPlaylist.indexOfUri(item.uri) : -1;
                        }
                    }
                    // When the item cannot be found, the index stays -1 and the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, holds this same instance, or holds a
            // matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist becomes the shown
     * one and is synced to the service, a playlist that could not be loaded is expanded from
     * resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            boolean applyToService;
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // applyToService is decided against the playlist shown before the swap, so a
                // service already on this screen's playlist gets the new one, and a service on
                // another screen's playlist keeps it.
                applyToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio320364_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes come from preferences, overriding whatever the loaded file held,
                    // so the user's current choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back at once, which also refreshes the file's
                    // age for the next max-age check.
                    savePlaylist();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlaybackActive()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist within the age limit means building it from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                applyToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio320364_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the loaded case, nothing is saved here because expandPlaylist asks
                    // the manager to save after expanding.
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Places an empty playlist, built from the fixed playlist id, the current modes and this class
     * name, in the manager's static slot, then starts the EXPAND action with the four resource
     * array ids and a request to save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320364_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio320364.this);
        expander.playlistId = "Audio320364/playlist_800052_703316_320364";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio320364_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320364_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320364_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320364_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320364_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320364_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's playback state name
     * and current index, in this activity's private preferences; refreshList scrolls back to that
     * row. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, before the screen may be stopped or destroyed, keeps the list position for
        // the next refreshList.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the track info dialog state so onCreate can reopen it; the scroll offset is read from
     * the live dialog only while it is showing, otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        // The keys written here must match the ones onCreate reads back; the refresh flags let a
        // spinner that was running resume once the menu is rebuilt.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Collapsing the refresh item's action view ends the spinner; the flag is cleared even when
     * there is no menu item yet, so a later onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * Returns "audio_event", the lower-cased activity type followed by "_event".
     */
    private static String getEventPrefix() {
       return "Audio".toLowerCase() + "_event";
    }

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running metadata request; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds the two managed dialogs. The progress dialog's cancel stops the metadata request and
     * removes the dialog so the next showDialog builds a new one; the track info dialog inflates
     * its layout once into trackInfoView, which onPrepareDialog fills and onSaveInstanceState
     * reads the scroll offset from.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            String trackName = getString(R.string.getting_track_info);
            progressDialog.setMessage(trackName);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The request and the pending item are cleared together, so a later
                    // onPrepareDialog for the same dialog does not reuse them.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            dialog = progressDialog;
            break;
        case DIALOG_TRACKINFO:
            trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * A null URI gives false, so a live stream with no URI skips the fetch and goes straight to
     * showing its info.
     */
    private boolean isDifferentTrackUrl(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Runs on each showDialog, after onCreateDialog the first time. For the info dialog it fills
     * the fields and hides each optional section (heading, rule and text) when its value is empty;
     * for the progress dialog it starts the metadata request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView text;
        View headingView, lineView;

        switch (id) {
        case DIALOG_TRACKINFO:
            if (showingTrackInfo && (trackInfoView != null)) {
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the track_has_no_title string, so the title
                    // row is never hidden.
                    text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // trackInfoScrollY is 0 for a freshly opened dialog and the saved offset
                        // after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts the metadata request that fills the track info dialog. Live items use
        // StreamMetadataTask, assets use AssetInfoTask, and everything else uses StreamInfoTask.
        // Each ends in dialog 2; an asset that cannot be opened ends in the failure toast.
        case DIALOG_PROGRESS:
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                boolean shouldGetLiveStreamInfo = trackItem.type.isLiveStream();

                if (shouldGetLiveStreamInfo) {
                    // A URI equal to lastBadHtml skips the network request and shows the info
                    // straight away from the track item.
                    if (isDifferentTrackUrl(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamMetadataTask task = new StreamMetadataTask(new Audio320364MetadataListener(this, trackItem));
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    } else if (handler != null) {
                        handler.post(new Audio320364ShowTrackInfoTask(this, trackItem));
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener trackInfoTaskListener = new Audio320364TrackInfoListener(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoTaskListener);
                        trackInfoTask = task;
                        try {
                            String assetName = trackItem.uri;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // for example folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) } );
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio320364TrackInfoErrorTask(this));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(trackInfoTaskListener);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                // With no pending item, for example after a cancel, the error task is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio320364TrackInfoErrorTask(this));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Clears the request state at once, then on the UI thread removes the progress dialog, fills
     * the info fields from the item and the metadata, and shows the info dialog. Artist, album and
     * year are always emptied, so those sections are hidden for info shown through here.
     */
    void showTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem item = trackItem;
            final TrackMetadata trackMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // Metadata counts as present only when it is not null and not the
                    // TrackMetadata.empty() instance; otherwise the title alone is shown.
                    if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
                        // With a song title the heading becomes the item title, a blank line and
                        // then the song title, for example "Radio", an empty line, "Song".
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate; any non-zero online value
                        // counts as online.
                        shoutcast = getString(trackMetadata.online != 0 ?
                                R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + lineSeparator +
                        getString(R.string.metadata_current_listeners,
                                Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)) + lineSeparator +
                        getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(trackMetadata.peakListeners)) + lineSeparator +
                        getString(R.string.metadata_max_listeners,
                                Integer.valueOf(trackMetadata.maxListeners)) + lineSeparator +
                        getString(R.string.metadata_bitrate,
                                Integer.valueOf(trackMetadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isDifferentTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Reuses a single Toast so rapid mode changes replace its text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on whichButton; back or touching
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage(message)
            .setPositiveButton(getString(android.R.string.ok), onclicklistener)
            .setNegativeButton(getString(android.R.string.cancel), onclicklistener)
            .setOnCancelListener(oncancellistener)
            .create().show();
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Inflates the options menu, keeps the share item only while shareMenuVisible is set and the
     * refresh item only while refreshEnabled is set. refreshMenuItem is captured here because the
     * spinner needs the menu item to exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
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
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshAnimating still being true means a spinner was requested before the menu
            // existed; calling startRefreshAnimation now that the item exists expands it.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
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
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu item id is the track index and the group id is the action, both set in
     * onCreateContextMenu; groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 and 19
     * manage downloads, 14 and 15 play, 16 and 17 pause and stop, 18 rewinds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            AudioItem trackItem;
            int menuId = item.getGroupId();
            switch (menuId) {
            case 1:
                if (ringtoneEnabled) {
                    // With write-settings already granted the chain goes straight to the storage
                    // permission; otherwise the settings screen comes first and onActivityResult
                    // resumes the chain.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String message = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // A share with empty text falls back to the app name inside the
                            // listening_to string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceUtils.getAppName(Audio320364.this, appDisplayId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    if (message != null) {
                        Toast.makeText(Audio320364.this, message, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Only the item is stored here; onPrepareDialog for the progress dialog
                        // then starts the right metadata request for it.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                    return true;
                }
                break;
            case 11:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams can be downloaded; with the
                    // cache service bound it is called directly, otherwise the DOWNLOAD action is
                    // sent with autoplay on.
                    if ((trackItem != null) && (trackItem.isCacheable() && !trackItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        Audio320364.getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    // Same as the previous case but with autoplay off, matching the plain download
                    // entry added by onCreateContextMenu.
                    if ((trackItem != null) && (trackItem.isCacheable() && !trackItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // Stop acts only when the service holds a matching playlist and the chosen row
                    // is its current track, so stopping a row that is not playing has no effect.
                    boolean isPlayable = isSamePlaylist && playlist.isCurrentIndex(index);

                    if (isPlayable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // Pause uses the same rule as stop: only the current track of a matching
                    // service playlist is paused.
                    boolean isPlayable = isSamePlaylist && playlist.isCurrentIndex(index);

                    if (isPlayable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            // Deleting goes through the bound cache service when available and
                            // otherwise through a DELETE start intent for the same URI.
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 18:
                // Resets the stored progress of the chosen track to 0; if that track is the
                // service's current one, playback also seeks to the start. The list is redrawn
                // only when something changed.
                boolean needRefresh = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isPlayable = isSamePlaylist && playlist.isCurrentIndex(index);

                    if (isPlayable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                // Both play entries go through playTrack, which also binds the service if needed.
                playTrack(index);
                Audio320364.getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    final static int DIALOG_TRACKINFO = 2;
    final static int DIALOG_PROGRESS = 3;

    /**
     * True only when a service is bound, a playlist is shown and the service's playlist matches
     * it; most controls and the service receiver use this to ignore playback belonging to another
     * screen.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * With the menu item present the spinner starts at once and the flag stays false; without it
     * the flag records the request so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean animating = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animating = false;
        }

        refreshAnimating = animating;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which the adapter can pass for a row without a position, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventPrefix = Audio320364.getEventPrefix();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as group id and the track index as item id, which is how
     * onContextItemSelected recovers both. The download entry depends on the cache record:
     * downloading offers cancel (13), saved offers delete (19), anything else offers download
     * (12), and it appears only while the cache service is bound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackId) {
        if ((playlist != null) && playlist.isValidIndex(trackId)) {
            AudioItem playlistItem = playlist.getItem(trackId);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, trackId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden without telephony, matching the refusal in setAsSound.
            if ((ringtoneEnabled) && hasPhoneService()) {
                menu.add(1, trackId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackId, Menu.NONE, R.string.audio_context_menu_share);
            }
            if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.type.isLiveStream() && cacheServiceBound && (audioCacheService != null)) {
                CacheItem cacheItem = audioCacheService.getItem(playlistItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackId, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, trackId, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, trackId, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Stops the blinker and any metadata request so neither touches views after destruction, and
     * drops the service reference that onServiceDisconnected leaves in place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320364_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached, passing
        // "material".
        boolean parentReachable = helper.isReachable(this, "material");
        return parentReachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row stored by savePlaybackState (0 by default). A pending refresh starts track 0 when
     * the service is stopped, or paused on a different playlist, so a paused track on this
     * playlist is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, Audio320364.this.playlist, R.layout.audio_list_row_audio320364);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshPending && (playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean matches = playlist.matches(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrack(0 );
            }
            refreshPending = false;
        }
    }

    /**
     * Binds AudioService with the START action unless a bind is already done or requested, binds
     * the cache service, and registers each receiver once; onStop undoes all of this, so every
     * start is paired with a stop. The seek bar is synced last in case the service was already
     * bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, Audio320364.this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value of bindService is stored, so a bind that fails leaves the flag
            // false and onStop does not unbind it.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, intentFilter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding it, cancels the
     * cache sync, unbinds both services and unregisters all receivers. Cached views are cleared so
     * they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio320364_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind whose connection has not arrived yet, which still has to be
        // unbound.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens on return:
     * EXPANDED expands again, while SAVED reloads the saved file if it is under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio320364_PlaylistManager.getStatus(this);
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

    /**
     * Inflates the control bar, wires the buttons and the list, restores the info dialog and
     * refresh state, then either lets an ongoing manager load finish, asks the manager to load the
     * saved playlist, or builds the playlist from resources and shows it. The toolbar tint is
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320364_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with the id declared in their own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation returns nothing the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appDisplayId == -1) {
            appDisplayId = ResourceUtils.getAppNameResId(this);
        }

        boolean wasShowing = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // wasShowing is true when the info dialog was up or a metadata request was pending; it
            // forces a load with max age 0 instead of 24 hours.
            wasShowing = wasShowing || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is already loading, for example across recreation, no second load is
        // started; the flags are only set up fresh when there is no saved state, and the spinner
        // resumes if an expansion is running.
        boolean havePendingPlaylist = Audio320364_PlaylistManager.isLoading(this);
        if(!havePendingPlaylist) {
            // An expandable playlist is loaded from the manager's file and refresh is enabled;
            // otherwise the playlist is built directly from the four resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320364_track_types, R.array.Audio320364_track_files);
            if(playlistExpandable) {
                refreshEnabled = true;
                loadPlaylist(showingTrackInfo || wasShowing ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320364/playlist_800052_703316_320364";
                builder = builder.fromResources(this, R.array.Audio320364_track_files, R.array.Audio320364_track_titles, R.array.Audio320364_track_descriptions, R.array.Audio320364_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
             if (savedInstanceState == null) {
                 playlistExpandable = Playlist.isExpandable(this, R.array.Audio320364_track_types, R.array.Audio320364_track_files);
                 refreshEnabled = playlistExpandable;
             }
             if (Audio320364_PlaylistManager.isExpanding(this)) {
                 startRefreshAnimation();
             }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // WHITE tells applyToolbarTheme to use the theme's primary color until
        // onToolbarSwatchReady supplies a real swatch.
        applyToolbarTheme(Color.WHITE);

    }

    /**
     * A non-white active color paints the control bar background; the controls are then re-tinted
     * with the swatch's inactive color, and WHITE there falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int activeColor, int inactiveColor) {
        if (activeColor != Color.WHITE) {
            toolbarColor = activeColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(inactiveColor);
    }

    /**
     * WHITE acts as a sentinel meaning "use the toolbar theme's primary color"; the inactive color
     * is derived from the active one when the theme attribute resolves and equals it otherwise.
     * Buttons and time labels get the active tint and the shuffle and repeat indicators the
     * inactive one until their update methods recolor them.
     */
    private void applyToolbarTheme(int activeColor) {
        if (activeColor == Color.WHITE) {
            int themeOverlayResId = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            if (themeOverlayResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(
                        this, themeOverlayResId));
            }
        } else {
            this.activeColor = activeColor;
        }

        this.inactiveColor = this.activeColor;
        int themeOverlayResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeOverlayResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(
                    this, themeOverlayResId), this.activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receiver type for cache service broadcasts; onStart does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but returns at once when the service is
     * not on this playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                int type = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState value; valueOf throws for
                // any other name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the new title, switches to the pause button, stops blinking and
                // resets the bar and label to zero before any position is known.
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
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Paused keeps the current position and starts blinking the time label.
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
                    // On stop the title is cleared unless it already shows the no_track text.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is stopped and the title is not already no_track, so a stopped player
                // does not show a stale title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * done marks items handled here; the shuffle entries leave it false, so
     * super.onOptionsItemSelected also receives them, and the repeat entries are passed on when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, Audio320364.this, audioService.getClass());
                startService(startIntent);
            }
            done = true;
            break;
        case R.id.goto_current_track:
            done = true;
            Toast.makeText(Audio320364.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            savePlaybackState();
            // The list position is saved first so the refreshed list scrolls back to the same row.
            expandPlaylist();
            String eventPrefix = Audio320364.getEventPrefix();
            String activityTitle = getActivityTitleForAnalytics();
            done = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                done = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
            }
            break;
        // With a prepared track the service's now-playing text and, for a shareable item, its URI
        // are shared; otherwise the playlist's current item is used, and if that yields nothing
        // the app name fills the listening_to string.
        case R.id.share:
            String shareText = "";
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem selectedItem = audioService.getCurrentItem();
                if ((selectedItem != null) && (selectedItem.isShareable())) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += selectedItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem selectedItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(selectedItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ResourceUtils.getAppName(Audio320364.this, appDisplayId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            done = true;
            break;
        default:
            break;
        }

        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * SHUFFLE keeps the current icon tinted with the active color, while SEQUENTIAL resets the
     * icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets and reshuffles the local playlist, then the service's playlist, which is reshuffled
     * only when hasSameOrder reports the two orders differ, so a shared instance is not shuffled
     * twice. The mode is stored under "PLAYLIST_MODE" and the toast appears only for button
     * presses, since the menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the normal repeat icon, ONE_TRACK the repeat-one icon; OFF is tinted
     * inactive and both repeat modes active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, then stores it under "REPEAT_MODE" so
     * getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences decide the mode, defaulting to SEQUENTIAL when nothing is stored; the playlist
     * and service are consulted only when no preferences object is returned. valueOf throws for a
     * stored name that is not a ShuffleMode value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode with "REPEAT_MODE" and OFF as the default; a stored name that
     * is not a RepeatMode value makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

}
