/*
 * Shows a list of audio tracks, handing playback to a bound AudioService and download state to a
 * bound AudioCacheService. The playlist is built from resource arrays or, when those can be
 * expanded, obtained from Audio320412_PlaylistManager, which takes intents and answers with
 * broadcasts to PlaylistManagerReceiver; its static current playlist is the handoff in both
 * directions. Shuffle and repeat modes are stored in shared preferences and copied onto the
 * activity's and the service's playlists. Per-track context menu entries set sounds, share,
 * download and fetch track info through background tasks and managed dialogs 2 and 3. onStart
 * binds both services and registers receivers, undone in onStop.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and, through PlaylistAdapter's two listener
 * interfaces, receives row clicks and builds each row's context menu.
 */
public class Audio320412 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * True while the track info dialog (id 2) is meant to be on screen; set by showTrackInfo,
     * cleared by that dialog's OK and cancel, and saved across recreation so onPrepareDialog can
     * refill it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info text; saved only while the dialog is shown, reset
     * to 0 for each new result, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by showTrackInfo and read by onPrepareDialog; a null
     * or empty value hides that section of the dialog, except the title, which falls back to a
     * placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Set from the context menu before dialog 3 opens, consumed
     * by onPrepareDialog, cleared when a result arrives or the load is cancelled, and parcelled on
     * save so onCreate can tell a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Task currently loading track info; cancelled with interruption from the progress dialog's
     * cancel and from onDestroy.
     */
    TrackInfoTask infoLoader;
    /**
     * Volatile because it is read from showTrackInfo's posted runnable as well as on restore.
     * isNewBadHtml compares a live stream's uri with it, and an equal uri makes onPrepareDialog
     * skip the metadata lookup and show an empty result.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate fills it with ResourceUtils.getAppNameResId; the share code passes it to
     * ResourceUtils.getAppName to build the fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * Both hold -1 when no sound request is pending. They carry a request across the rationale
     * dialog, the system permission prompt and the write settings screen. permSoundType receives
     * the context menu's list position, which setAsSound later takes as its track index.
     */
    private int permRequestCode = -1;
    private int permSoundType = -1;
    /**
     * After onServiceConnected adopts a matching service list, this field and the service refer to
     * one instance, so changes made here reach the service's list.
     */
    private Playlist playlist;
    /**
     * Set when the player connection comes up and cleared only in onDestroy; a disconnect changes
     * serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    private PlaylistCacheTask pendingBind;
    private Audio320412.PlaylistCacheTask cacheTask;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries; when one
     * is false its entry is left out of the menu and its handler in onContextItemSelected does
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareAvailable = false;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Refresh options item; null until onCreateOptionsMenu finds it, and kept null when the menu
     * has no refresh entry.
     */
    private MenuItem refreshItem;
    private boolean retainingConfig;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * playlistExpandable records whether the resource arrays describe a list the manager must
     * expand; needRefreshAction keeps the refresh item in the options menu; both are saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * When true, the next service connection or refreshList starts playback of track 0 and clears
     * the flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * serviceBound is true once the player connection is up; bindRequested is true from
     * bindService until onStop, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SeekBar seekBar;
    /**
     * Phase of the blinking time display; flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Tints for active and inactive controls; both are replaced by applyThemeColors, which
     * onCreate calls.
     */
    private int accentColorValue = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, which for an
     * activity is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate; stays -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Player connection. On connect it stores the service, refreshes the seek bar and starts
     * blinking when paused, then reconciles playlists: an empty service adopts the activity's
     * list, while a service already holding a matching list keeps its own instance, which the
     * activity and the adapter then share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceRef; the cast assumes an
            // AudioService answers this binding.
            Audio320412.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();

                // A null or empty service list is replaced by this activity's list, starting from
                // index 0 with autoplay off, so nothing plays until the user asks.
                if ((sp == null) || (sp.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A service list that does not match is left untouched, so
                    // isServicePlayingThisPlaylist stays false for this screen.
                    if (playlist.matches(sp)) {
                        playlist = sp;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) adapter.setPlaylist(sp);
                    }
                }

                // A refresh requested before the service was bound is carried out here by playing
                // the first track.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators are redrawn from the stored preference values once the service is
            // available.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Cache connection. Once bound it queues the cache data file and launches a PlaylistCacheTask
     * that brings the cache entries in line with the playlist and player state; onStop cancels
     * that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Audio320412_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio320412.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingBind = null;
        }
    };
    /**
     * Each tick flips the current time text between visible and invisible; the pause state starts
     * it, and resetTimeBlink stops it and leaves the text visible.
     */
    private Blinker blinker = new Blinker(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    TextView tv = currentTimeView;

                    if (blinkOn) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /**
     * Polls the service once per second while it plays. A position of -1 still goes to
     * setProgress, which ProgressBar clamps to 0, and the text shows "0:00". The runnable reposts
     * itself only while isPlaying is true, so it ends on its own after a pause or stop;
     * updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text: the title followed by the non-empty album, artist and year in
     * parentheses, then the uri when the item is shareable, all passed through the listening_to
     * string. For title "Song", empty album, artist "Band" and year "1999" the inner label is
     * "Song (Band, 1999)". An item without a title falls back to its uri alone, and a null item
     * gives an empty inner label.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                trackLabel = item.title;

                // Only the present parts are joined with ", ", so no leading or doubled separators
                // appear.
                if (haveAlbum || haveArtist || haveYear) {
                    trackLabel += " (";

                    if (haveAlbum) {
                        trackLabel += album;

                        if (haveArtist) {
                            trackLabel += ", " + artist;
                        }

                        if (haveYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackLabel += artist;

                        if (haveYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (haveYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                if (item.isShareable()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }

                    trackLabel += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                trackLabel = item.uri;
            }
        }

        String val = getString(R.string.listening_to, trackLabel);
        return val;
    }

    /**
     * requestCode 1, 2 or 3 picks ringtone, notification or alarm. Both values are stored first,
     * because the rationale dialog and onRequestPermissionsResult read them later. With storage
     * permission already granted the sound is set at once and the pending values are cleared;
     * otherwise the system prompt answers through onRequestPermissionsResult with the same code.
     */
    private void requestAndSetSound(final int requestCode, final int soundType) {
        permRequestCode = requestCode;
        permSoundType = soundType;

        if (ContextCompat.checkSelfPermission(this,
                                           android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; only the
            // positive button goes on to the system prompt, and cancelling or any other button
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio320412.this,
                                                                 new String[] {
                                                                     android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                 }, permRequestCode);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            permRequestCode = -1;
                            permSoundType = -1;
                        } else {
                            permRequestCode = -1;
                            permSoundType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestCode = -1;
                        permSoundType = -1;
                    }
                };
                showConfirmDialog(message, click, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                                                     new String[] {
                                                         android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                     }, requestCode);
            }
        } else {
            // soundType here is the stored list position and becomes setAsSound's track index; an
            // unknown requestCode sets nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permRequestCode = -1;
            permSoundType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing by
     * back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener click,
                                   DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), click).setNegativeButton(getString(android.R.string.cancel), click).setOnCancelListener(cancel).create().show();
    }

    /**
     * Builds a playlist with the fixed id and the stored modes, publishes it as the manager's
     * current playlist, then asks the manager service to expand the track resource arrays into it
     * and save the result to the JSON file. The outcome comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast; the refresh animation starts here and stops in the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.action.EXPAND", null,
                                 getApplicationContext(), Audio320412_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320412/playlist_800052_703316_320412";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        final Playlist pl = expander.build();
        Audio320412_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                   R.array.Audio320412_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                   R.array.Audio320412_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                   R.array.Audio320412_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                   R.array.Audio320412_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                   "Audio320412_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Asks the manager to read the saved JSON playlist no older than maxAge milliseconds. onCreate
     * passes 0 while a track info lookup is in progress and otherwise 24*60*60*1000 = 86,400,000,
     * one day. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * call expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.action.LOAD", null,
                                 this, Audio320412_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                   "Audio320412_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter the first time and otherwise swapping its
     * list, then scrolls to the row stored under "listIndex" by savePlaybackState. Does nothing
     * before onCreate has found the recycler view.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                                       this,
                                       this,
                                       playlist,
                                       R.layout.audio_list_row_audio320412));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, unlike getPrefs, which holds the shared mode
        // keys.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIdx = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIdx);
            }
        }

        // A pending refresh starts track 0 only when the service is stopped, or paused on a
        // different list; a service that is playing, or paused on this same list, is left alone.
        // The flag is cleared either way.
        if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
            Playlist sp = audioService.getPlaylist();
            boolean samePlaylist = playlist.matches(sp);

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * The refresh item may not exist yet when expansion starts; refreshAnimating then stays true
     * and onCreateOptionsMenu calls back here once the item is found.
     */
    private void updateRefreshMenu() {
        if (refreshItem == null) {
            refreshAnimating = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Preferences file under a fixed name, holding the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                   "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Because getString returns the default for a
     * missing key, the fallback chain below runs only when getPrefs returns null. A stored name
     * that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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

    /**
     * Same scheme as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString(
                               "PLAYLIST_MODE",
                               Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Applies a shuffle mode to the activity's list and to the service's list, shuffling each for
     * SHUFFLE, then redraws the indicator, stores the mode with a synchronous commit and shows the
     * toast when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp = audioService != null ? audioService.getPlaylist() : null;

        if (sp != null) {
            sp.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when no local list exists or hasSameOrder
                // reports an order different from the freshly shuffled local list.
                if ((playlist == null) || (!sp.hasSameOrder(playlist))) {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable and tint it inactive; SHUFFLE only
     * changes the tint to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local list, redraws the indicator, stores it with a
     * synchronous commit and shows a non-empty toast, in the same way as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF and unlisted modes show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending with the accent tint in SRC_IN
     * mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                                                 R.attr.colorPrimary));
                    indicator.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks up the seek bar on each call, because onStop drops the cached reference. It is
     * disabled unless the bound service holds this activity's playlist. For a prepared player the
     * bar's max is the duration and both times are formatted, with -1 shown as "0:00". A playing
     * service restarts the one-second progressUpdater, and the play and pause buttons are
     * refreshed at the end.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || (!isServicePlayingThisPlaylist())) {
            seekBar.setEnabled(false);
            return;
        } else {
            seekBar.setEnabled(true);
        }

        String cts = "0:00";

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is pulled from the service only when no title view is cached, which
            // playTrackAt and onStop arrange by clearing titleView.
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String timeText = null;

            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                timeText = cts;
            }

            setCurrentTimeText(timeText);
            int duration = audioService.getDuration();

            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            } else {
                timeText = cts;
            }

            setTotalTimeText(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on every call. Only user drags seek, and only while the service
        // holds this list; the time text follows the drag whenever a service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isServicePlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager
     * service to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.action.SAVE", null,
                                 this, Audio320412_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                   "Audio320412_playlist.json");
        Audio320412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, in this activity's private preferences; refreshList reads
     * listIndex back. Nothing is saved before onCreate creates the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIdx = (idx == RecyclerView.NO_POSITION) ? 0 : idx;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listIdx);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * statusText keeps the last title for onSaveInstanceState and for the Stopped checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The pause button shows only when the given flag is true and the service holds this playlist;
     * in other cases the play button shows. With isPlaying true but the service on another list,
     * play stays visible. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isServicePlaylist = isPlaying && isServicePlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isServicePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton == null) {
            return;
        }

        if (isServicePlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // True if the bound service holds this activity's playlist.
    private boolean isServicePlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
               playlist.matches(audioService.getPlaylist());
    }

    // Stops the time display from blinking and leaves it visible.
    private void resetTimeBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the list's cursor to trackIdx, then, when the adapter has an item there and a service
     * is set, hands the playlist to the service and sends a play intent carrying the index.
     * recyclerView must already be set, as onCreate does, because its adapter is read without a
     * null check.
     */
    private void playTrackAt(int trackIdx) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIdx);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIdx) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                               Audio320412.this, audioService.getClass());
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIdx);
                startService(intent);

                // This will force the "Now playing..." display to reset
                // to the title of the new track.
                titleView = null;

                // With no live connection the service is bound with the same play intent, and
                // bindRequested stops onStart from issuing a second bind; otherwise the seek bar
                // is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen rather than queueing another.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * suggestedColor -1 means take the primary colour of the toolbar theme; any other value
     * becomes the accent directly, and if no toolbar theme resolves, accentColorValue keeps its
     * previous value. The inactive colour starts as the accent and becomes the theme's inactive
     * variant when a toolbar theme exists. The accent tints play, pause, prev, next and the time
     * and title texts; the inactive colour tints both mode indicators.
     */
    private void applyThemeColors(int suggestedColor) {
        int currentStyleId = 0;

        if (suggestedColor == -1) {
            currentStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (currentStyleId != 0) {
                accentColorValue = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentStyleId));
            }
        } else {
            accentColorValue = suggestedColor;
        }

        inactiveColor = accentColorValue;
        currentStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (currentStyleId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, currentStyleId),
                                                  accentColorValue);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(accentColorValue);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(accentColorValue);
        }

        button = (ImageView) findViewById(R.id.prev);

        if (button != null) {
            button.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);

        if (button != null) {
            button.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(accentColorValue);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending request like requestAndSetSound, then asks for confirmation; the positive
     * button opens the system write settings screen for this package under request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettings(final int requestCode, final int soundType) {
        permRequestCode = requestCode;
        permSoundType = soundType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                    startActivityForResult(intent, 50);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    permRequestCode = -1;
                    permSoundType = -1;
                } else {
                    permRequestCode = -1;
                    permSoundType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permRequestCode = -1;
                permSoundType = -1;
            }
        };
        showConfirmDialog(message, click, cancel);
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports
     * false. The ringtone menu entry and setAsSound both depend on this.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) return true;
        int phoneType = tm.getPhoneType();
        boolean isPhoneAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        return isPhoneAvailable;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, trackIndex is valid and
     * the item is not a live stream, then starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type. Each failed check shows a long toast instead, and a
     * ringtone on a device without telephony is refused with its own message.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                               getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        if ((!isPhoneAvailable()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
                                        soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                   getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    // Hands the new playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist oldList = audioService.getPlaylist();

            if (oldList != null) {
                Playlist.prepare();

                // When the service already holds the new list instance itself, the index carry-over
                // is skipped and only the playback state is copied. Otherwise the service must hold a
                // list that isSameAs the new one. If it holds a different list, the method returns
                // early and the service keeps that list untouched, with no setPlaylist call.
                if (oldList != newList) {
                    if (!oldList.matches(newList)) {
                        return;
                    }

                    // The old list's current index carries over when the old list's item there is
                    // the service's current item, so index 3 stays 3. If the old index is -1 or
                    // points at another track, the service's current item is looked up in the new
                    // list, first by indexOf and then by uri; with no current item the index is
                    // -1, and an invalid index leaves the new list's cursor as it was.
                    int index = oldList.getCurrentIndex();

                    if ((index == -1) ||
                            (!AudioItem.areSame(oldList.getItem(index),
                                                      audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            index = newList.indexOf(audioItem);

                            if (index == -1) {
                                index = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The playback state is copied when the service's list is the new instance or
                // matches it; a service without a list gets the new one carrying the list's own
                // state.
                newList.playbackState = audioService.getPlaybackState();
            }

            // startIndex goes back to 0 whenever this method hands over a list.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        String eventName = getAnalyticsEventName();
        String eventSubject = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the list position, which
     * onContextItemSelected reads back as mId. Track info needs a non-null item. The download
     * entry shows cancel while the cache reports DOWNLOADING, delete once the file is saved and
     * download otherwise, and appears only for cacheable, non-live items while the cache service
     * is bound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem currentItem = playlist.getItem(position);

                if (currentItem != null) {
                    menu.setHeaderTitle(currentItem.title);
                    menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, matching the check in setAsSound.
                if (ringtoneAllowed) {
                    if (isPhoneAvailable()) {
                        menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(Menu.FIRST + 1, position, 0,
                             R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
                }

                if ((currentItem != null) && currentItem.isCacheable() && !currentItem.type.isLiveStream() && cacheBound && (cacheService != null)) {
                    CacheItem cacheItem = cacheService.getItem(currentItem.uri);

                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(Menu.FIRST + 12, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheItem.saved) {
                        menu.add(Menu.FIRST + 18, position, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(Menu.FIRST + 11, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] parents = res.getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = helper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write settings screen opened by requestWriteSettings. When access is now
     * granted and a request is still pending, it resumes through requestAndSetSound with the
     * stored values; otherwise the pending request is dropped. Only canWriteSettings decides this,
     * not resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permRequestCode != -1) && (permSoundType != -1)) {
                    requestAndSetSound(permRequestCode, permSoundType);
                }
            } else {
                permRequestCode = -1;
                permSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the list's current index
     * with player type 0. Pause and stop go straight to the service. Prev and next go to the
     * service when it holds this list; otherwise they move the local cursor and redraw rows
     * without playing. The shuffle indicator toggles SEQUENTIAL and SHUFFLE, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                                   Audio320412.this, audioService.getClass());
                    int playerType = 0;
                    int idx = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", idx);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", playerType);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String eventSubject = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                                                Audio320412.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                                Audio320412.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                                                Audio320412.this, audioService.getClass()));
                } else {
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
            } else if (id == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                                                Audio320412.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the list position set in
     * onCreateContextMenu; an id of -1 goes to the superclass. Handled groups return true even
     * when a guard fails, so the event is consumed without effect.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int mId = item.getItemId();
        if (mId == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case Menu.FIRST:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // Code 1 means ringtone; the position travels in the sound-type slot and
                        // becomes setAsSound's track index. Without settings access the write
                        // settings screen is requested first.
                        requestAndSetSound(1, mId);
                        return true;
                    } else {
                        requestWriteSettings(1, mId);
                        return true;
                    }
                }

                return true;

            case Menu.FIRST + 1:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetSound(2, mId);
                        return true;
                    } else {
                        requestWriteSettings(2, mId);
                        return true;
                    }
                }

                return true;

            case Menu.FIRST + 2:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetSound(3, mId);
                        return true;
                    } else {
                        requestWriteSettings(3, mId);
                        return true;
                    }
                }

                return true;

            // Shares the selected track's label as plain text, falling back to the listening_to
            // text built from the app name when the label is empty; a missing playlist or item
            // produces an error toast instead.
            case Menu.FIRST + 3:
                if (shareAllowed) {
                    int msgResId = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(mId);

                        if (audioItem != null) {
                            String trackLabel = buildTrackLabel(audioItem);

                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to,
                                                           ResourceUtils.getAppName(this, accentColor));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            startActivity(shareIntent);
                            return true;
                        } else {
                            msgResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msgResId = R.string.error_no_playlist;
                    }

                    Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                }

                return true;

            // The item is stored and the progress dialog shown; onPrepareDialog then starts the
            // loader for it.
            case (Menu.FIRST + 5):
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(mId);

                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;

            // Download with autoplay on: a bound cache service is called directly, otherwise a
            // DOWNLOAD intent starts AudioCacheService. This case and the play cases are the ones
            // that break out to the code after the switch.
            case Menu.FIRST + 10:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(mId);

                    if (audioItem != null) {
                        if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                          null, getApplicationContext(),
                                                          AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            break;
                        }
                    }
                }

                return true;

            // Same as the case above with autoplay off; this is the download id that
            // onCreateContextMenu adds.
            case Menu.FIRST + 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(mId);

                    if (audioItem != null) {
                        if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                          null, getApplicationContext(),
                                                          AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                }

                return true;

            // Cancelling needs a bound cache service; there is no intent route for it here.
            case Menu.FIRST + 12:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(mId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }

                return true;

            // Both ids play the track at the selected position.
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                playTrackAt(mId);
                break;

            // Pause acts only when the service holds this list and the position is its current
            // track; for any other row the event is consumed silently. The stop case below follows
            // the same rule.
            case Menu.FIRST + 15:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(mId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                                       this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            case Menu.FIRST + 16:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(mId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                                       this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            // For the row the service is playing, seeks to 0 and resets the stored cache progress;
            // for other rows it only resets the stored progress. Rows are redrawn when an adapter
            // exists.
            case Menu.FIRST + 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playing = playlist.matches(audioService.getPlaylist())
                                      && playlist.isCurrentIndex(mId);

                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(mId), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(mId), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }

                return true;

            // Deletes the cached file, directly through the bound service or by a DELETE intent
            // when unbound.
            case Menu.FIRST + 18:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(mId);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                                      null, getApplicationContext(),
                                                      AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only after a break, from the download-with-autoplay case or the play cases.
        String eventName = getAnalyticsEventName();
        String eventSubject = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the controls, list and saved dialog state, then picks the playlist source. If the
     * manager is not already loading, an expandable list is loaded from file, which can fall back
     * to expansion, while a plain list is built from the resource arrays and shown at once. If the
     * manager is busy, its broadcast delivers the list and only the refresh state is set here. The
     * ad frame, display rotation and theme colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320412_activity_title);
        ViewStub musicControlsStub = null;
        musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is inflated into the stub's place; a null inflation result hides the
        // stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id given in their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = musicControlsStub.inflate();

            if (controlsInflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout must contain the recycler view, since it is used without a null check; fixed
        // size tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Keys mirror onSaveInstanceState; a parcelled pendingItem marks a track info lookup that
        // was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        if (!Audio320412_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320412_track_types,
                                     R.array.Audio320412_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while track info is shown or being fetched; otherwise 24*60*60*1000 =
                // 86,400,000 ms, one day.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320412/playlist_800052_703316_320412";
                expander = expander.fromResources(this, R.array.Audio320412_track_files,
                                                  R.array.Audio320412_track_titles,
                                                  R.array.Audio320412_track_descriptions,
                                                  R.array.Audio320412_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // During a running load, a fresh start derives the expandable flag itself, while
            // recreation keeps the saved values; an expansion in progress resumes the refresh
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320412_track_types,
                                         R.array.Audio320412_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio320412_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adFrame = null;
        adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adFrame);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        int color = -1;
        applyThemeColors(color);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info
     * loads. Each is created once per id; onPrepareDialog runs on every showing and does the
     * filling and loading.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                android.support.v7.app.AlertDialog trackInfoDialog = builder.create();
                return trackInfoDialog;

            case 3:
                // Cancelling the progress dialog cancels the loader and removes the dialog, so the
                // next showDialog(3) creates a fresh one; with no loader running, the cancel does
                // nothing more.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share stays only when shareAvailable; refresh stays only when needRefreshAction, and an
     * animation requested earlier starts now that the item exists. The superclass overload taking
     * the inflater finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only display the refresh icon if the playlist can be refreshed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean verdict = super.onCreateOptionsMenu(inflater, menu, false);
        return verdict;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adFrame = null;
        adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adFrame);
    }

    /**
     * Stops blinking, cancels any info load and drops references; service unbinding is done in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * helped marks items fully handled here. The shuffle items leave it false, so after applying
     * the mode they also reach the superclass, whose answer is returned. Repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        boolean helped = false;

        switch (menuId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                helped = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion so refreshList can restore it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String eventSubject = getActivityTitleForAnalytics();
                helped = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    helped = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    helped = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    helped = true;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                                this, audioService.getClass()));
                }

                helped = true;
                break;

            // With a prepared track in the service, its now playing text is shared, with the uri
            // appended for a shareable item; otherwise the playlist's current item is described by
            // buildTrackLabel. An empty label falls back to the listening_to text with the app
            // name.
            case R.id.share:
                String trackLabel = "";

                // If something is playing, try to share it.
                // Otherwise, share the current track.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        trackLabel = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }

                        trackLabel += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(currentItem);
                }

                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to,
                                               ResourceUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                helped = true;
                break;
        }

        if (!helped) {
            boolean success = super.onOptionsItemSelected(item);
            return success;
        } else {
            return true;
        }
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Case 2 fills the track info view from the trackInfo fields each time the dialog appears,
     * showing each section with its heading and divider only when its value is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView infoText = null;
                        infoText = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (infoText != null) {
                            String title = getString(R.string.track_has_no_title);

                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                title = trackInfoTitle;
                            }

                            infoText.setText(title);
                        }

                        View artistHeading = null;
                        View artistLine = null;
                        TextView artistText = null;

                        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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
                        } else {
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

                        View albumHeading = null;
                        View albumLine = null;
                        TextView albumText = null;
                        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                        } else {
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

                        View yearHeading = null;
                        View yearLine = null;
                        TextView yearText = null;
                        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                        } else {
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

                        View shoutcastHeading = null;
                        View shoutcastLine = null;
                        TextView shoutcastText = null;
                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                        } else {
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

                        View descriptionHeading = null;
                        View descriptionLine = null;
                        TextView descriptionText = null;
                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) &&
                                (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                // Wait until text has been rendered.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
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

                break;

            // Each time the progress dialog is shown, a new loader starts for pendingItem. A live
            // stream uses StreamMetadataTask, unless its url equals lastBadHtml, in which case an empty
            // result is shown at once. Asset items use AssetInfoTask on the opened file, and
            // other items use StreamInfoTask on the url.
            case 3:
                AudioItem item = pendingItem;

                if (item != null) {
                    boolean liveStream = item.type.isLiveStream();

                    if (liveStream) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener listener = new Audio320412MetadataListener(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            infoLoader = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio320412TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoLoader = task;

                            try {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // The playlist folder prefixes the asset name: folder "tracks" and
                                // uri "a.mp3" open "tracks/a.mp3"; a null or empty folder opens
                                // the uri as it is.
                                if ((folder != null) && !("".equals(folder))) {
                                    assetName = folder + "/" + assetName;
                                }

                                AssetFileDescriptor assetFile = getAssets().openFd(assetName);
                                task.execute(assetFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio320412ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, Audio320412TrackInfoErrorTask is posted to the
                    // handler.
                    handler.post(new Audio320412TrackInfoErrorTask(this));
                }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);

        if (parent != null) {
            SubMenu subMenu = parent.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int subMenuId = R.id.shuffle_mode_off;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuId = R.id.shuffle_mode_off;
                } else {
                    subMenuId = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(subMenuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);

        if (repeatParent != null) {
            SubMenu subMenu = repeatParent.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int subMenuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        subMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(subMenuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean canPrepare = super.onPrepareOptionsMenu(menu);
        return canPrepare;
    }

    /**
     * Codes 1 to 3 come from requestAndSetSound. A granted storage permission sets the sound for
     * the stored position; a denial, or an empty result as the system gives when the prompt is
     * interrupted, does nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permSoundType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permSoundType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permRequestCode = -1;
        permSoundType = -1;
    }

    /**
     * For an expandable list, returning to the activity checks the manager's stored status: an
     * EXPANDED list is expanded again and a SAVED one reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320412_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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

    /**
     * Set while the activity is retained across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and title state that onCreate reads back. The scroll offset is saved only
     * while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent, guarded by both flags so a pending bind is not
     * repeated, and binds the cache service. The three receivers are registered when absent;
     * onStop unregisters them. updateSeekBar runs last with whatever service reference is held,
     * and onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                                           null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // cacheBound holds bindService's return value, so a successful bind request is unbound in
        // onStop even if the connection never completed.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers and drops the cached title view and seek
     * bar so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (!Audio320412_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or binding. Both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

    /**
     * A title colour of -1 leaves the controls background alone; the swatch colour then becomes
     * the accent, with -1 meaning the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchRgb) {
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives a lookup result. The loader fields are cleared at once, and the dialog work is
     * posted to the handler so it runs on the main thread. A null or empty result gives just the
     * item title; otherwise the song title follows after two line separators, and a status block
     * lists online state, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are cleared, the description comes from the item, and dialog 2
     * replaces dialog 3.
     */
    void showTrackInfo(AudioItem item, TrackMetadata result) {
        infoLoader = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem audioItem = item;
            final TrackMetadata trackResult = result;
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";

                    if ((trackResult == null) || (trackResult == TrackMetadata.empty())) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // Stream status, listener counts and bitrate.
                        String trackDescription = trackResult.getSongTitle();

                        if (trackDescription.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep +
                                                 trackDescription;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero online value picks the online status string.
                        shoutcastInfo = getString(trackResult.online != 0 ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline);
                        shoutcastInfo += lineSep +
                                         getString(R.string.metadata_current_listeners,
                                                 trackResult.currentListeners,
                                                 trackResult.uniqueListeners);
                        shoutcastInfo += lineSep +
                                         getString(R.string.metadata_peak_listeners,
                                                 trackResult.peakListeners);
                        shoutcastInfo += lineSep +
                                         getString(R.string.metadata_max_listeners,
                                                 trackResult.maxListeners);
                        shoutcastInfo += lineSep +
                                         getString(R.string.metadata_bitrate,
                                                 trackResult.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Brings cache entries in line with the current playlist on a worker thread. activity must be
     * set before execute. The loop reads its playlist and services a single time and stops early
     * once cancelled. It returns true when any entry changed, and only then is the list redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Owning activity, assigned before execute; its fields are read on the worker thread.
         */
        Audio320412 activity;

        @Override
        protected final Object doInBackground(Object[] recordsIn) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;

            if ((currentPlaylist != null) && (cache != null)) {
                boolean wifiOnly = NetworkUtils.isCacheAvailable();
                boolean autoCache = NetworkUtils.isDownloadAllowed();

                // With a bound player, each item is reconciled: a QUEUED entry is downloaded when
                // NetworkUtils.isDownloadAllowed agrees, a PLAYING or STREAMING entry for any
                // track other than the service's current one is set back to STOPPED, and the
                // service's current track of this list is marked STREAMING, PLAYING or PAUSED from
                // the player state.
                if (player != null) {
                    boolean samePlaylist = currentPlaylist.matches(player.getPlaylist());
                    // When the service holds another list, AudioItem.empty() takes the place of
                    // its current item; currentTrack is also paired with samePlaylist below, so no
                    // row of this list is marked current then.
                    AudioItem audioItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(audioItem);
                            boolean hasFile = cache.containsItem(url);

                            if (hasFile) {
                                CacheItem cacheItem =
                                    cache.getItem(url);

                                // In wifi-only mode, a saved flag is cleared when the cached file
                                // is missing on disk.
                                if (cacheItem.saved && wifiOnly && !isCachedFile(activity, url)) {
                                    cache.setSaved(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING))
                                           && (!samePlaylist || (!currentTrack))) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (samePlaylist && currentTrack) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cache.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (player.isPaused()) {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the saved-flag check runs.
                    int count = currentPlaylist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (cache.containsItem(url)
                                    && cache.getItem(url).saved
                                    && wifiOnly && !isCachedFile(activity, url)) {
                                cache.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so onPostExecute can read it back as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only for a task that was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when a cache service is bound, the url is non-empty and a file exists at the path
     * the cache service maps the url to.
     */
    private static boolean isCachedFile(Audio320412 activity, String url) {
        boolean available = (activity.cacheService != null) &&
                            (url != null) && (url.length() > 0) &&
                            (new File(activity.cacheService.getPath(url))).exists();
        return available;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, sync it into the service and redraw; LOADED also writes it
     * back to file, refreshes the seek bar and restarts blinking for a paused service. NOT_LOADED
     * starts an expansion, and EXPANDED or ERROR_EXPANDING end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist currentPlaylist = null;
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the
                // previous list; a service with no list counts as playing this one and receives
                // the new list again after the sync.
                boolean playingThisList = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                                               (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                currentPlaylist = Audio320412_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isServicePlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThisList = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                                               (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                currentPlaylist = Audio320412_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_SAVED"
                           .equals(action)
                       && "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.ERROR"
                           .equals(action)) {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED passes through without
                // handling. An unknown status name makes valueOf throw IllegalArgumentException.
                String playlistStatus =
                    intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Updates the controls from the player service's broadcasts, ignoring all of them while the
     * service holds some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state name, parsed with valueOf. Preparing resets position
            // and title, Playing refreshes the seek bar, which restarts the progress poll, Paused
            // starts the blinking time, and Stopped zeroes the display and blanks the title unless
            // it reads no_track. The rows are then redrawn when an adapter exists.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                int playerType = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) blinker.start();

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
                        resetTimeBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // POSITION_CHANGED moves the bar and time text directly, and only when a seek bar is
            // cached.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

                return;
            }

            // An empty now playing text shows the no_track string; text arriving while the service
            // is stopped is blanked unless the current title already reads no_track.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                    intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED is accepted but changes nothing here.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A player error message replaces the title.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
