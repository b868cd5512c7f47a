/*
 * Drives one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * steers playback by sending action intents to a bound AudioService, while a bound
 * AudioCacheService tracks downloads of single tracks. Data comes in through three channels. The
 * playlist manager service answers load, expand and save requests with broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. The player reports state, position and
 * now-playing text through AudioServiceReceiver, and CacheSyncTask reconciles cache records with
 * the playlist once the cache service connects. Binding and receiver registration happen in
 * onStart and are undone in onStop, and audioService stays null until the first connection, so
 * most paths check it before use.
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

/**
 * Implements the click, item-click and context-menu callbacks itself, so the playlist adapter and
 * every control button report back to this one instance.
 */
public class Audio320467 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the key "material".
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it once from the app-name resource, and both share
     * paths use it for their fallback text.
     */
    int shareTextResId = -1;
    /**
     * Request code of a sound request waiting on a permission step (1 ringtone, 2 notification, 3
     * alarm); -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track waiting to be set as a sound, carried across the
     * explanation dialog, the settings screen and the permission callback; -1 means none.
     */
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors start as a mostly opaque white until applyColors derives theme colors;
     * activeColor tints the playback controls and times, and inactiveColor tints the shuffle and
     * repeat indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. serviceStarting
     * covers the gap after bindService, so onStart does not bind twice and onStop still unbinds a
     * connection that never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds only
     * when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    /**
     * Phase of the paused-time blink: true means the next tick shows the current time, and false
     * means it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and the track-info error path run their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Receives the player service once bound. The same connection object is passed by onStart,
     * playTrack and onStop, so unbindService matches whichever bind happened.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object, so queries such as position,
            // playlist and state are direct method calls rather than intents.
            Audio320467.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio320467.this.serviceBound = true;
            Audio320467.this.updateSeekBar();
            // A service that is already paused when the activity attaches gets the blinking time
            // at once, the same reaction a Paused broadcast triggers.
            if (Audio320467.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio320467.this.BlinkController != null) {
                    Audio320467.this.BlinkController.start();
                }
            }
            // Reconciles the two playlists. An empty service receives this screen's playlist
            // without autoplay. A service holding a matching playlist keeps its own instance and
            // the activity adopts it, so the current index and playback state seen here are the
            // service's.
            if (Audio320467.this.playlist != null && Audio320467.this.audioService != null) {
                Playlist servicePlaylist = Audio320467.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio320467.this.audioService.setPlaylist(Audio320467.this.playlist);
                    Audio320467.this.audioService.startIndex = 0;
                    Audio320467.this.audioService.setAutoPlay(false);
                } else if (Audio320467.this.playlist.matches(servicePlaylist)) {
                    Audio320467.this.playlist = servicePlaylist;
                    Audio320467.this.audioService.startIndex = 0;
                    Audio320467.this.audioService.setAutoPlay(false);
                    // The adapter exists only after refreshPlaylistView has run; when it does
                    // exist, it is pointed at the adopted instance so the rows reflect the
                    // service's state.
                    if (((PlaylistAdapter) Audio320467.this.recyclerView.getAdapter()) != null) {
                        ((PlaylistAdapter) Audio320467.this.recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                    }
                }
                // Consumes a play request that arrived before the service connected; the flag is
                // cleared so a later reconnect does not restart track 0.
                if (Audio320467.this.startPlaybackPending) {
                    Audio320467.this.playTrack(0);
                    Audio320467.this.startPlaybackPending = false;
                }
            }
            // Icons are refreshed from the stored preferences, because getShuffleMode and
            // getRepeatMode read the preferences before consulting the playlist or the service.
            Audio320467.this.updateShuffleIcon(Audio320467.this.getShuffleMode());
            Audio320467.this.updateRepeatIcon(Audio320467.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes here; the audioService field keeps its reference until
            // onDestroy.
            Audio320467.this.serviceBound = false;
        }
    };
    /**
     * On connection the cache service is asked to queue its data file, and a new CacheSyncTask
     * starts reconciling cache records with the playlist; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio320467.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio320467.this.cacheBound = true;
            Audio320467.this.cacheService.queueFile("Audio320467_cache.dat");
            Audio320467.this.cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back reference, so the
            // reference must be set before execute.
            Audio320467.this.cacheSyncTask.activity = Audio320467.this;
            Audio320467.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio320467.this.cacheBound = false;
            Audio320467.this.pendingLoader = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused
    private Blinker BlinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkOn and then flips it, so visibility alternates between
            // VISIBLE and INVISIBLE; nothing happens until the time view has been looked up.
            TextView timeView;
            int visibility;
            if (Audio320467.this.currentTimeView != null) {
                if (Audio320467.this.blinkOn) {
                    timeView = Audio320467.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    timeView = Audio320467.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                timeView.setVisibility(visibility);
                Audio320467.this.blinkOn = !Audio320467.this.blinkOn;
            }
        }
    });
    /**
     * The playlist shown in the list. It is replaced by the service's matching instance on
     * connection or by the manager's playlist after a load or expand, and it stays null until one
     * is built or arrives.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service once per second while it reports playing. The chain ends on the first tick
     * that finds the service not playing, or finds the seek bar reference gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio320467.this.audioService != null) {
                if (Audio320467.this.seekBar != null) {
                    int position = Audio320467.this.audioService.getPosition();
                    // -1 is the service's value for an unknown position, shown as 0:00.
                    if (position != -1) {
                        Audio320467.this.seekBar.setProgress(position);
                        Audio320467.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio320467.this.seekBar.setProgress(position);
                        Audio320467.this.setCurrentTimeText("0:00");
                    }
                    if (Audio320467.this.audioService.isPlaying()) {
                        // Re-posting on the seek bar ties the loop to that view; updateSeekBar
                        // posts the first tick.
                        Audio320467.this.seekBar.postDelayed(Audio320467.this.progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the refresh menu action is kept; onCreate sets it only for expandable playlists.
     */
    private boolean refreshEnabled;
    /**
     * Set when a refresh animation was asked for before the menu item existed; onCreateOptionsMenu
     * replays it, and it survives recreation through the saved state.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays describe a playlist that must be expanded through the playlist
     * manager; it gates loading in onCreate, saving in onStop and re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service are ready;
     * refreshPlaylistView or the player connection consumes it, whichever sees both ready first.
     */
    private boolean startPlaybackPending;
    private boolean retainedForConfigChange;
    /**
     * Track-info dialog state is kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry it across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; it is non-null while the progress dialog is up, and
     * it is saved so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Whichever metadata task feeds the progress dialog, kept so that cancelling the dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask CacheLoadTask;
    /**
     * URL of a stream whose metadata is not queried again; isNewBadHtml compares against it, and
     * it is kept across recreation.
     */
    volatile String lastBadHtml;
    private CacheObserver pendingLoader;

    /**
     * Builds the share line: the title, then a parenthesized list of whichever of artist, album
     * and year are non-empty, then the URI for shareable items. For title Song, artist A, no
     * album, year 1999 and a shareable item, the result is "Song (A, 1999)", a space and the URI.
     * The text always passes through the listening_to format, even when it is empty.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The title is non-empty in this branch, so the separating space before the URI is
                // always added.
                if (audioItem.isShareable()) {
                    String prefix = title.length() > 0 ? title + " " : title;
                    text = prefix + audioItem.uri;
                } else {
                    text = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage-permission stage of setting a sound. Request codes 1, 2 and 3 map to sound types 1,
     * 2 and 4, and the same codes serve as permission request codes so onRequestPermissionsResult
     * can repeat the mapping. Both arguments are stored first because the dialog and the
     * permission callback read them later.
     */
    private void requestSoundWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        // With the permission already granted, the sound is set at once further down.
        if (ContextCompat.checkSelfPermission(this, "android.permission" +
                ".WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the request goes through an
            // explanatory dialog first; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission" +
                    ".WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(this.getString(R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button keeps the pending request alive,
                                // because onRequestPermissionsResult still needs the stored
                                // position.
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio320467.this.pendingRequestCode = -1;
                                        Audio320467.this.pendingRequestType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio320467.this, new
                                                String[]{"android.permission" +
                                                ".WRITE_EXTERNAL_STORAGE"}, Audio320467.this
                                                .pendingRequestCode);
                                        break;
                                    default:
                                        Audio320467.this.pendingRequestCode = -1;
                                        Audio320467.this.pendingRequestType = -1;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio320467.this.pendingRequestCode = -1;
                                Audio320467.this.pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission" +
                        ".WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Example: request code 3 with position 5 sets track 5 as the alarm sound (type 4);
            // any other code sets nothing but still clears the pending pair.
            switch(requestCode) {
                case 1:
                    this.setAsSound(position, 1);
                    break;
                case 2:
                    this.setAsSound(position, 2);
                    break;
                case 3:
                    this.setAsSound(position, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing how old a saved
     * copy may be, in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. Callers pass 86400000 (24 hours) or 0.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent;
        (intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager" +
                ".action.LOAD", null, this, Audio320467_PlaylistManager.class)).putExtra
                ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320467_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra" +
                ".MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called with fetched metadata to replace the progress dialog with the info dialog. The task
     * and item fields are cleared at once, so a later cancel of the progress dialog finds no task;
     * the rest runs on uiHandler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.CacheLoadTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio320467.this.removeDialog(3);
                    // Stream statistics appear only for real metadata, and the empty instance is
                    // compared by identity. With a song title X, the title becomes the item title,
                    // a blank line, then X.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        Audio320467.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title +
                                lineSep + lineSep + metadata.getSongTitle() : item.title;
                        // Builds the listener block: online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line, using the platform line
                        // separator.
                        Audio320467.this.trackInfoShoutcast = Audio320467.this.getString(metadata.online
                                != 0 ? R.string.metadata_status_online : R.string
                                .metadata_status_offline) + lineSep + Audio320467.this.getString
                                (R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                Audio320467.this.getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSep + Audio320467.this.getString(R.string
                                        .metadata_max_listeners, metadata.maxListeners) + lineSep + Audio320467.this
                                .getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio320467.this.trackInfoTitle = item.title;
                        Audio320467.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every call, so onPrepareDialog hides
                    // those sections for info shown through this path.
                    Audio320467.this.trackInfoArtist = "";
                    Audio320467.this.trackInfoAlbum = "";
                    Audio320467.this.trackInfoYear = "";
                    Audio320467.this.trackInfoDescription = item.description;
                    // New info starts scrolled to the top; only a recreated activity restores a
                    // saved offset.
                    Audio320467.this.trackInfoScrollY = 0;
                    Audio320467.this.showingTrackInfo = true;
                    // showDialog reuses dialog 2 once it exists, and onPrepareDialog fills it from
                    // the fields assigned above, so those fields must be set first.
                    Audio320467.this.showDialog(2);
                    Audio320467.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Tints the shuffle indicator. SEQUENTIAL resets the drawable and uses the inactive color;
     * SHUFFLE keeps the drawable and uses the active color. A missing indicator view means no
     * change.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button;
        if ((button = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to the local playlist and, when one exists, the service's playlist.
     * It then updates the icon, stores the mode name under PLAYLIST_MODE and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled on its own only when there is no local list or
            // hasSameOrder reports a different order, so a list already in the local order is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && !(this.playlist != null && servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs;
        if ((prefs = this.getPrefs()) != null) {
            SharedPreferences.Editor editor;
            if ((editor = prefs.edit()) != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to storage before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable, tinted with the active and inactive color respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view;
        if ((view = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            int color;
            switch(mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pushes the mode to the service first, then to the local playlist, the icon and the
     * REPEAT_MODE preference; a null or empty message skips the toast, which is how the
     * options-menu paths call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs;
        if ((prefs = this.getPrefs()) != null) {
            SharedPreferences.Editor editor;
            if ((editor = prefs.edit()) != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(getString(android.R.string.ok), clickListener).setNegativeButton(getString(android.R.string.cancel), clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Play is hidden only when the caller says playing and
     * the service holds this screen's playlist; for example, playing=true while the service plays
     * another list still shows play. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int playVisibility = playing && this.isPlayingPlaylist() ? View.GONE : View.VISIBLE;
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playVisibility);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playVisibility == View.VISIBLE) {
                this.pauseButton.setVisibility(View.GONE);
            } else {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Write-settings stage, used on API 23 and later without WRITE_SETTINGS. It explains the need,
     * then opens the system settings screen for this package with request code 50, and
     * onActivityResult resumes from there. The negative button, any other button and a cancel
     * clear the pending pair.
     */
    private void requestWriteSettingsThenSound(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new
                DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio320467.this.pendingRequestCode = -1;
                        Audio320467.this.pendingRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;
                        (intent = new Intent("android.settings.action" +
                                ".MANAGE_WRITE_SETTINGS")).setData(Uri.parse("package:com" +
                                ".fenmeTia.qrbdgfhxhzfdg"));
                        Audio320467.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio320467.this.pendingRequestCode = -1;
                        Audio320467.this.pendingRequestType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio320467.this.pendingRequestCode = -1;
                Audio320467.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * One Toast is reused with its text replaced, so quick messages replace each other instead of
     * queueing; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Resolves the active and inactive colors and tints every control. A color of -1 asks for the
     * toolbar theme's primary color, and if that theme attribute does not resolve, activeColor
     * keeps its previous value. inactiveColor starts equal to activeColor and is replaced by a
     * theme-derived inactive shade when the toolbar theme resolves.
     */
    private void applyColors(int color) {
        int themeResId;
        if (color == -1) {
            if ((themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        if ((themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }

        ImageView imageView;
        // Playback buttons, the title and both times take the active color; the shuffle and repeat
        // indicators take the inactive color until their update methods retint them by mode.
        if ((imageView = (ImageView) this.findViewById(R.id.play)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        if((textView = (TextView) this.findViewById(R.id.track_title)) != null) {
            textView.setTextColor(this.activeColor);
        }

        if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.activeColor);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        if ((textView = (TextView) this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Final stage of setting a sound: it hands the track to SetRingtoneService with the item, the
     * playlist's folder and the sound type (1 ringtone, 2 notification, 4 alarm). It refuses with
     * a toast when external storage is not mounted, there is no playlist or item, the item is a
     * live stream, or a ringtone is asked for on a device without telephony.
     */
    private void setAsSound(int position, int soundType) {
        // "mounted" is the Environment.MEDIA_MOUNTED state, under which external storage can be
        // read and written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent;
                        (intent = new Intent(this, SetRingtoneService.class)).putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The time view is looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Starts the given index. It marks the index current locally, then, if the adapter has an item
     * there and the service is known, gives the service this playlist without autoplay and sends a
     * play intent with TRACK_INDEX. An out-of-range index or a missing service leaves only the
     * local index changed.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent;
            (intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()))
                    .putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar refresh the title from the
            // service's now-playing text, since it sets the title only while this field is null.
            this.trackTitleView = null;
            // With no live connection, the same play intent is used to bind again; otherwise the
            // seek bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification, 4 alarm. Type 3 and every
     * other value throw IllegalArgumentException, so callers must pass the converted type and not
     * the request code.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch(soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved with the instance
     * state and compared against no_track by the receivers.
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
     * Expand the playlist
     */
    private void expandPlaylist() {
        // Registers, through the manager's static setter, a playlist built with id, source, modes
        // and class name but without fromResources, then sends the resource array ids so the
        // manager can fill in the tracks and save afterwards. Completion arrives as
        // PLAYLIST_EXPANDED, which stops the refresh animation started here.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320467" +
                ".PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320467_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320467/playlist_800052_703316_320467";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio320467_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320467_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320467_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320467_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320467_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320467_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and restores the saved scroll position.
     */
    private void refreshPlaylistView() {
        // The adapter is created once and later handed each new playlist, so the RecyclerView
        // keeps the same adapter object.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320467));
            } else {
                PlaylistAdapter adapter;
                if ((adapter = (PlaylistAdapter) this.recyclerView.getAdapter()) != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // listIndex comes from savePlaylistState, which stores the first fully visible row in
            // this activity's private preferences; it is 0 when nothing was saved.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 when the service is stopped, or paused on a different
            // playlist. && binds before ||, so a stopped service starts even when it holds this
            // very playlist. The flag is cleared either way.
            if (this.startPlaybackPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.startPlaybackPending = false;
            }
        }

    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference normally decides, with OFF when nothing is stored; the playlist and
     * service are consulted only if getSharedPreferences returned null. A stored string that is
     * not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode = null;
        if ((prefs = this.getPrefs()) != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode = null;
        if ((prefs = this.getPrefs()) != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row (stored as 0 when there is none), plus the playlist's
     * playback state name and current index when a playlist exists. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible;
            if ((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstVisible = 0;
            }

            SharedPreferences.Editor editor;
            SharedPreferences prefs;
            if ((prefs = this.getPreferences(MODE_PRIVATE)) != null && (editor = prefs.edit()) != null) {
                editor.putInt("listIndex", firstVisible);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * True when the service holds a playlist matching this one; it says nothing about whether
     * audio is actually playing. Controls use it to choose between driving the service and
     * changing only the local list.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so Settings.System.canWrite is
     * consulted only on 23 and later.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager;
        return (telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)) == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise refreshAnimating
     * stays true, so onCreateOptionsMenu starts the animation once it finds the item.
     */
    private void startRefreshAnimation() {
        this.refreshAnimating = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }

    }

    /**
     * Collapses the action view and clears the pending flag, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Re-reads the seek bar on each call and enables it only while the service holds this
     * playlist. A prepared service sets the maximum to the duration and fills both times (-1 shows
     * 0:00). It also refreshes the title when no title view is cached and starts the one-second
     * loop while playing; an unprepared service just zeroes the bar. The call also installs the
     * seek listener and syncs play and pause.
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

                    int time;
                    if ((time = this.audioService.getPosition()) != -1) {
                        this.seekBar.setProgress(time);
                        this.setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    if ((time = this.audioService.getDuration()) != -1) {
                        this.setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is still the service's at
                // that moment; the time label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio320467.this.audioService != null) {
                            if (Audio320467.this.isPlayingPlaylist()) {
                                Audio320467.this.audioService.seekTo(progress);
                            }

                            Audio320467.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Hands the current playlist to the manager through its static setter before sending the SAVE
     * intent, naming the same JSON file that requestPlaylistLoad reads; onStop and the LOADED
     * broadcast call it.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320467" +
                ".PlaylistManager.action.SAVE", null, this, Audio320467_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320467_playlist.json");
        Audio320467_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the service, carrying over the current track
     * and player state when the service is still playing an equivalent playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    // A service holding a different, non-matching playlist is left untouched: the
                    // method returns without handing it the new list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item there is the one the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by URI. Example: the service sits at index 2
                    // but plays item X, and X is at 5 in the new list, so the new list's current
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service already holds this very
                // instance.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions are ignored; any other tapped row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's id is the track index and its group id names the
     * action that onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, and 13, 19 or 12 for cancel, delete or start a download. Nothing is added
     * for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item;
            if ((item = this.playlist.getItem(index)) != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching setAsSound's refusal on devices
            // without a phone.
            if (this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries need a cacheable, non-live item and a connected cache service; the
            // cache item's state picks one of cancel (downloading), delete (saved) or download.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && this.cacheBound && this.cacheService != null) {
                CacheItem cacheItem = this.cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio320467_activity_title);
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
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsThenSound. On return
     * the permission is checked again instead of trusting resultCode. If it is granted and a
     * request is still pending, the flow moves on to the storage stage; otherwise the pending pair
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.requestSoundWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop always go to the service. Previous and
     * next go to the service only when it holds this playlist; otherwise they move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over this playlist again and resumes from the local current
                    // index, or from 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent PlayIntent;
                    (PlayIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass())).putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    PlayIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(PlayIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        // Only the local cursor moves here; the adapter redraw shows the new
                        // current row. Next uses the same pattern with a MANUAL advance.
                        this.playlist.previous();

                        RecyclerView.Adapter adapter;
                        if ((adapter = this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter;
                        if ((adapter = this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // The shuffle button toggles between the two modes, reading the current mode
                    // from preferences.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast for each step.
                    switch(this.getRepeatMode()) {
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the per-track menu: the item id is the track index set by onCreateContextMenu, and
     * the group id selects the action. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem audioItem;
            Intent shareIntent;
            switch(item.getGroupId()) {
                // Sound groups 1 to 3 act only when their feature flag is on. Without
                // WRITE_SETTINGS they start at the settings stage, otherwise at the storage stage,
                // and the item counts as handled either way.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsThenSound(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsThenSound(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsThenSound(3, itemId);
                        }
                    }
                    return true;
                // Share sends plain text built by getListeningText, falling back to the app-name
                // line if that text is empty.
                case 4:
                    if (this.shareEnabled) {
                        shareIntent = null;
                        if (this.playlist != null) {
                            if ((audioItem = this.playlist.getItem(itemId)) != null) {
                                String listeningText = this.getListeningText(audioItem);
                                String shareText = listeningText.length() == 0 ? this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.shareTextResId)) : listeningText;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    return true;
                // Track info only records the item and shows progress dialog 3; onPrepareDialog
                // starts the matching fetch task.
                case 6:
                    if (this.playlist != null) {
                        if ((audioItem = this.playlist.getItem(itemId)) != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                // Group 11 downloads with autoplay; with no cache service connected, the same
                // request goes out as a DOWNLOAD intent to AudioCacheService.
                case 11:
                    if (this.playlist != null) {
                        if ((audioItem = this.playlist.getItem(itemId)) != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                shareIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                shareIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                this.startService(shareIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Group 12 is the same download without autoplay.
                case 12:
                    if (this.playlist != null && ((audioItem = this.playlist.getItem(itemId)) != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, false);
                        } else {
                            shareIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            shareIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            this.startService(shareIntent);
                        }
                    }
                    return true;
                // Cancelling needs a connected cache service; this group has no intent fallback.
                case 13:
                    if (this.playlist != null && this.cacheService != null && (audioItem = this.playlist.getItem(itemId)) != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                    return true;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop (groups 16 and 17) act only when the chosen row is the current
                // track of the playlist the service holds.
                case 16:
                    if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        shareIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                    }
                    return true;
                // Restart: for the current track it seeks the player to 0 and zeroes the cached
                // progress; for another track it only zeroes the cached progress, which needs the
                // cache service. The list redraws only if one of these happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isQueued = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            isQueued = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            isQueued = true;
                        }

                        if (isQueued) {
                            RecyclerView.Adapter adapter;
                            if ((adapter = this.recyclerView.getAdapter()) != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Delete calls the cache service directly when it is connected, otherwise sends a
                // DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        if ((audioItem = this.playlist.getItem(itemId)) != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                shareIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                this.startService(shareIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the views, restores dialog and refresh state, then chooses how to get the playlist.
     * If the playlist manager is idle, an expandable playlist is requested from the saved file and
     * a plain one is built directly from the track resource arrays. If the manager is busy, the
     * playlist arrives later by broadcast and only the refresh state is prepared.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio320467_activity_title);
        ViewStub musicStub;
        // With NO_ID, the inflated controls keep the id from their own layout; a failed inflate
        // hides the stub.
        if ((musicStub = (ViewStub) this.findViewById(R.id.music_controls)) != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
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

        ImageButton onsBtns;
        if ((onsBtns = (ImageButton) this.findViewById(R.id.prev)) != null) {
            onsBtns.setOnClickListener(this);
        }

        if ((onsBtns = (ImageButton) this.findViewById(R.id.next)) != null) {
            onsBtns.setOnClickListener(this);
        }

        if ((onsBtns = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            onsBtns.setOnClickListener(this);
        }

        if ((onsBtns = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
            onsBtns.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.shareTextResId == -1) {
            this.shareTextResId = ResourceUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info dialog data, the status text and the refresh flags written by
        // onSaveInstanceState; a saved trackInfoItem means a fetch was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle assigns statusText again, so restoring through the setter keeps the
            // field and the view in step.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.startPlaybackPending = false;
        // isLoading covers a load or expand still running for an earlier instance; its result
        // arrives as a broadcast to the receiver that onStart registers.
        if (!Audio320467_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320467_track_types, R.array.Audio320467_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                // A fresh screen accepts a saved playlist up to 24 hours (86400000 ms) old; when
                // track info is showing or being fetched, a max age of 0 is passed instead.
                this.requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320467/playlist_800052_703316_320467";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio320467_track_files, R.array.Audio320467_track_titles, R.array.Audio320467_track_descriptions, R.array.Audio320467_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While a load is already running, expandability is recomputed only on a fresh start;
            // after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                this.refreshEnabled = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320467_track_types, R.array.Audio320467_track_files);
            }

            if (Audio320467_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display;
        if ((display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay()) != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the toolbar theme's color until onToolbarSwatchReady supplies
        // one.
        this.applyColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView, for onPrepareDialog and
     * for saving the scroll offset; closing it either way clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch task and removes the
     * dialog so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio320467.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio320467.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio320467.this.CacheLoadTask != null) {
                            Audio320467.this.CacheLoadTask.cancel(true);
                            Audio320467.this.CacheLoadTask = null;
                            Audio320467.this.trackInfoItem = null;
                            Audio320467.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Removes share unless shareMenuShown is set and refresh unless refreshEnabled is set. The
     * refresh item is remembered for the animation methods, and a pending animation is replayed
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (this.shareMenuShown) {
            if ((shareMenuItem = menu.findItem(R.id.share)) != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshEnabled) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinking, cancels any metadata fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.BlinkController.stop();
        if (this.CacheLoadTask != null) {
            this.CacheLoadTask.cancel(true);
            this.CacheLoadTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Repeat entries need a playlist and fall through to the superclass without one. Refresh saves
     * the list state before expanding again. Share builds its text from the service when it is
     * prepared, else from the playlist's current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        Playlist.RepeatMode repeatMode;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                Intent share_intent;
                String asEntityName = "";
                // Example: a prepared service playing X with a shareable current item at URI U
                // gives the listening_to text for X, a space, then U.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title;
                    if ((title = this.audioService.getNowPlayingText()) != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        asEntityName = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem;
                    if ((audioItem = this.audioService.getCurrentItem()) != null && audioItem.isShareable()) {
                        String url = audioItem.uri;
                        if (asEntityName.length() > 0) {
                            asEntityName = asEntityName + " ";
                        }

                        asEntityName = asEntityName + url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    asEntityName = this.getListeningText(this.playlist.getCurrentItem());
                }

                if (asEntityName.length() == 0) {
                    asEntityName = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.shareTextResId));
                }

                share_intent = new Intent("android.intent.action.SEND");
                share_intent.setType("text/plain");
                share_intent.putExtra("android.intent.extra.TEXT", asEntityName);
                this.startActivity(share_intent);
                break;
            // Shuffle entries apply the mode without a toast, and the item is still passed on to
            // the superclass.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        return !handled ? super.onOptionsItemSelected(menuItem) : true;
    }

    /**
     * The list position and playback state are saved on every pause, so refreshPlaylistView can
     * scroll back after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainedForConfigChange = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title and five optional
     * sections from the track-info fields, showing heading, divider and text only for non-empty
     * values. For dialog 3 it starts the fetch that suits the item: stream metadata for live
     * streams, asset info for bundled files and remote info otherwise. Results come back through
     * the listeners into showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView;
                    if ((titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text)) != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    boolean hasValue = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                    if (hasValue) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    hasValue = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                    if (hasValue) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    hasValue = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                    if (hasValue) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    hasValue = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                    if (hasValue) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    hasValue = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                    if (hasValue) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description text.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio320467.this.trackInfoScrollY);
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
                break;
            case 3: {
                final AudioItem requestedItem = this.trackInfoItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // A stream URL equal to lastBadHtml is not queried again; the dialog is
                        // completed at once with empty metadata.
                        if (this.isNewBadHtml(requestedItem.uri)) {
                            this.trackInfoItem = requestedItem;
                            TrackInfoListener streamListener = new Audio320467MetadataListener(this, requestedItem);
                            StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                            this.CacheLoadTask = streamTask;
                            streamTask.execute(new String[]{requestedItem.uri});
                        } else {
                            this.showTrackInfo(requestedItem, TrackMetadata.empty());
                        }
                    } else {
                        this.trackInfoItem = requestedItem;
                        TrackInfoListener fileListener = new Audio320467TrackInfoListener(this, requestedItem);
                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            this.CacheLoadTask = assetTask;
                            try {
                                String path;
                                String folder;
                                // Assets live under the playlist folder when one is set: folder
                                // sounds and uri a.mp3 give sounds/a.mp3, while a null or empty
                                // folder uses the uri as it is.
                                if ((folder = this.playlist != null ? this.playlist.folder : null) != null && !"".equals(folder)) {
                                    path = folder + "/" + requestedItem.uri;
                                } else {
                                    path = requestedItem.uri;
                                }

                                // AssetManager.openFd throws when the asset is missing, or when it
                                // is stored compressed. Both cases end in the error toast
                                // below.
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                // The failure clears the task and item, so the progress dialog's
                                // cancel and onSaveInstanceState no longer see a fetch, and then
                                // posts the error task.
                                e.printStackTrace();
                                this.CacheLoadTask = null;
                                this.trackInfoItem = null;
                                if (this.uiHandler != null) {
                                    this.uiHandler.post(new Audio320467TrackInfoErrorTask(this));
                                }
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
                            this.CacheLoadTask = remoteTask;
                            remoteTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else if (this.uiHandler != null) {
                    this.uiHandler.post(new Audio320467TrackInfoErrorTask(this));
                }

                return;
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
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

    /**
     * Completes the storage stage: the request code selects the sound type, with 3 mapped to type
     * 4, and the stored position names the track. An empty grant array, which an interrupted
     * prompt can produce, counts as denied. The pending pair is cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Returning to an expandable playlist refreshes ads and resumes the manager's last step: an
     * EXPANDED status expands again and a SAVED one reloads with the 24-hour limit; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status;
            if ((status = Audio320467_PlaylistManager.getStatus(this)) == PlaylistStatus
                    .EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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
     * Marks a teardown for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the live dialog view only while
     * track info is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if (this.showingTrackInfo && this.trackInfoView != null && (scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent unless it is bound or already binding, binds the cache
     * service and registers the three receivers, each only if not already registered. onStop
     * undoes all of it and nulls the receivers, so the next onStart registers fresh ones.
     * updateSeekBar runs last and disables the bar while no service reference exists yet.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent startIntent;
            (startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class)).putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService's return value replaces the flag, so a failed bind leaves cacheBound
            // false and onStop does not unbind.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter audioFilter;
        if (this.audioReceiver == null) {
            (audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED")).addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        IntentFilter ringtoneFilter;
        if (this.ringtoneReceiver == null) {
            (ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET")).addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        IntentFilter playlistFilter;
        if (this.playlistReceiver == null) {
            (playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_LOADED")).addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves the playlist when needed, stops the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views. Clearing both binding flags lets onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written back only when it is expandable, and not while a save is already
        // running.
        if (this.playlistExpandable && !Audio320467_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the seek bar reference ends a running progress loop at its next tick, and the
        // title view is looked up again on return.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color, so the controls background is left alone; the text color goes to
     * applyColors either way, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controls;
            if ((controls = (LinearLayout) this.findViewById(R.id.music_controls)) != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Turns playlist manager broadcasts into screen state. LOADED and EXPANDED both adopt the
     * manager's current playlist with the stored modes, hand it to the service and refresh list
     * and icons. LOADED also saves it, refreshes the seek bar and resumes blinking when paused,
     * while EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reinstateCurrentItem = true;
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist again
                // only if it exists and holds nothing or a playlist matching the old one. The flag
                // is false whenever audioService is null, so the later setPlaylist call only runs
                // with a service present.
                if (Audio320467.this.audioService == null || Audio320467.this.audioService.getPlaylist() != null && !Audio320467.this.audioService.getPlaylist().matches(Audio320467.this.playlist)) {
                    reinstateCurrentItem = false;
                }

                Playlist.RepeatMode repeatMode = Audio320467.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio320467.this.getShuffleMode();
                Playlist loadedPlaylist;
                if ((loadedPlaylist = Audio320467_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio320467.this.playlist = loadedPlaylist;
                    // The modes come from preferences and override whatever the loaded playlist
                    // carries.
                    Audio320467.this.playlist.repeatMode = repeatMode;
                    Audio320467.this.playlist.shuffleMode = shuffleMode;
                    Audio320467.this.applyPlaylistToService(Audio320467.this.playlist);
                    Audio320467.this.refreshPlaylistView();
                    Audio320467.this.updateShuffleIcon(Audio320467.this.getShuffleMode());
                    Audio320467.this.updateRepeatIcon(Audio320467.this.getRepeatMode());
                    Audio320467.this.savePlaylistToFile();
                    if (reinstateCurrentItem) {
                        Audio320467.this.audioService.setPlaylist(Audio320467.this.playlist);
                        Audio320467.this.audioService.startIndex = 0;
                    }

                    Audio320467.this.updateSeekBar();
                    if (Audio320467.this.audioService != null && Audio320467.this.isPlayingPlaylist()
                            && Audio320467.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio320467.this.BlinkController != null) {
                            Audio320467.this.BlinkController.start();
                        }
                    }
                }
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio320467.this.expandPlaylist();
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio320467.this.audioService == null || Audio320467.this.audioService.getPlaylist() != null && !Audio320467.this.audioService.getPlaylist().matches(Audio320467.this.playlist)) {
                    reinstateCurrentItem = false;
                }

                Playlist.RepeatMode repeatMode = Audio320467.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio320467.this.getShuffleMode();
                Playlist expandedPlaylist;
                if ((expandedPlaylist = Audio320467_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio320467.this.playlist = expandedPlaylist;
                    Audio320467.this.playlist.repeatMode = repeatMode;
                    Audio320467.this.playlist.shuffleMode = shuffleMode;
                    Audio320467.this.applyPlaylistToService(Audio320467.this.playlist);
                    Audio320467.this.refreshPlaylistView();
                    Audio320467.this.updateShuffleIcon(Audio320467.this.getShuffleMode());
                    Audio320467.this.updateRepeatIcon(Audio320467.this.getRepeatMode());
                    if (reinstateCurrentItem) {
                        Audio320467.this.audioService.setPlaylist(Audio320467.this.playlist);
                        Audio320467.this.audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager had no playlist to hand over.
                Audio320467.this.stopRefreshAnimation();
                return;
            }

            if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR carrying the ERROR_EXPANDING status has a visible effect; save and
                // load errors change nothing here.
                String statusStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg" +
                        ".PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio320467.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Shows player broadcasts in the controls, but only while the service holds this screen's
     * playlist; broadcasts received at any other time are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (Audio320467.this.isPlayingPlaylist()) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action = intent.getAction())) {
                    String stateStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                    intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg" + ".extra.PLAYER_TYPE", 0);
                    // Preparing and Playing show pause and a steady time. Stopped resets to 0:00,
                    // shows play and blanks a real title, and Paused shows play and blinks the
                    // time. The list is redrawn after every state change so the rows show the
                    // current track.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Preparing:
                            if (Audio320467.this.audioService != null) {
                                Audio320467.this.setTrackTitle(Audio320467.this.audioService.getNowPlayingText());
                            }

                            Audio320467.this.updatePlayPauseButtons(true);
                            if (Audio320467.this.BlinkController != null && Audio320467.this.currentTimeView != null) {
                                Audio320467.this.BlinkController.stop();
                                Audio320467.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio320467.this.seekBar != null) {
                                Audio320467.this.seekBar.setProgress(0);
                            }

                            Audio320467.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio320467.this.seekBar == null) {
                                Audio320467.this.seekBar = (SeekBar) Audio320467.this.findViewById(R.id.seekbar);
                            }

                            if (Audio320467.this.seekBar != null) {
                                Audio320467.this.seekBar.setProgress(0);
                            }

                            Audio320467.this.setCurrentTimeText("0:00");
                            Audio320467.this.updatePlayPauseButtons(false);
                            if (Audio320467.this.BlinkController != null && Audio320467.this.currentTimeView != null) {
                                Audio320467.this.BlinkController.stop();
                                Audio320467.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A title equal to no_track is left in place; any other title is
                            // cleared when playback stops.
                            if (Audio320467.this.statusText != null && !Audio320467.this.statusText.equals(Audio320467.this.getString(R.string.no_track))) {
                                Audio320467.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the one-second progress loop now that the
                            // service reports playing.
                            Audio320467.this.updateSeekBar();
                            Audio320467.this.updatePlayPauseButtons(true);
                            if (Audio320467.this.BlinkController != null && Audio320467.this.currentTimeView != null) {
                                Audio320467.this.BlinkController.stop();
                                Audio320467.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio320467.this.updatePlayPauseButtons(false);
                            if (Audio320467.this.BlinkController != null) {
                                Audio320467.this.BlinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter;
                    if ((adapter = Audio320467.this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio320467.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra" + ".SEEK_POSITION", 0);
                        Audio320467.this.seekBar.setProgress(seekPosition);
                        Audio320467.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Empty text becomes no_track; non-empty text is blanked when the service
                        // is stopped and the current title is a real one, matching the Stopped
                        // handling above.
                        if ((action = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT")) != null && action.length() != 0) {
                            if (Audio320467.this.audioService != null && Audio320467.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio320467.this.statusText != null && !Audio320467.this.statusText.equals(Audio320467.this.getString(R.string.no_track))) {
                                action = "";
                            }
                        } else {
                            action = Audio320467.this.getString(R.string.no_track);
                        }

                        Audio320467.this.setTrackTitle(action);
                        return;
                    }

                    if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }

                    // An error message replaces the title.
                    if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action) && (action = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE")) != null) {
                        Audio320467.this.setTrackTitle(action);
                    }
                }

            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player. For each
     * cached track it clears the saved flag when the file is missing, starts queued downloads when
     * downloading is allowed and resets stale PLAYING or STREAMING marks on tracks that are not
     * current. It then marks the current track STREAMING, PLAYING or PAUSED from the player's
     * state, and it returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320467 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist playlist = this.activity.playlist;
            AudioCacheService cache = this.activity.cacheService;
            AudioService player = this.activity.audioService;
            boolean changedCache = false;
            if (playlist != null && cache != null) {
                boolean validateCache = NetworkUtils.isCacheAvailable();
                boolean startQueued = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean currentInList = playlist.matches(player.getPlaylist());
                    // When the player holds another playlist, currentInList is false: the
                    // current-track marking below is skipped, and no track is exempt from the
                    // stale-status reset.
                    AudioItem currentItem = currentInList ? player.getCurrentItem() : AudioItem.empty();

                    int numTracks = playlist.size();

                    // The loop checks isCancelled on each track, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean currentTrack = audioItem.matches(currentItem);
                            if (cache.containsItem(audioUrl)) {
                                CacheItem cacheItem = cache.getItem(audioUrl);
                                if (cacheItem.saved) {
                                    // File existence is checked only when validateCache is true; a
                                    // saved record whose file was deleted then becomes unsaved,
                                    // while with validateCache false the saved flags are left
                                    // alone.
                                    boolean cacheFileExists = validateCache && cache != null && audioUrl != null && audioUrl.length() > 0 && (new File(cache.getPath(audioUrl))).exists();
                                    if (validateCache && !cacheFileExists) {
                                        cache.setSaved(audioUrl, false);
                                        changedCache = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start only when the network allows downloads;
                                // otherwise they stay queued for a later pass.
                                if (startQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentInList || !currentTrack)) {
                                    cache.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }

                            // The current track gets its status from the player even without a
                            // cache record; a player that is neither playing nor paused leaves the
                            // status as it is.
                            if (currentInList && currentTrack) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changedCache = true;
                                } else if (player.isPaused()) {
                                    cache.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved-file check runs.
                    int numTracks = playlist.size();

                    for (int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (cache.containsItem(audioUrl)) {
                                CacheItem cacheItem = cache.getItem(audioUrl);
                                if (cacheItem.saved) {
                                    boolean cacheFileExists = validateCache && cache != null && audioUrl != null && audioUrl.length() > 0 && (new File(cache.getPath(audioUrl))).exists();
                                    if (validateCache && !cacheFileExists) {
                                        cache.setSaved(audioUrl, false);
                                        changedCache = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacher = this.activity.cacheService;
            }

            return new Boolean(changedCache);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedCache = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!this.isCancelled() && changedCache && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter;
                if ((adapter = this.activity.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
