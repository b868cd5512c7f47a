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

public class Audio319032 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text put on the track title label. It is kept even when the label is missing, so
     * onSaveInstanceState can store it, and it is compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart, before the connection arrives, and set
     * again in onServiceConnected. onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * runs for each bind.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView. It is captured in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by updateTrackInfo, read by onPrepareDialog for dialog 2,
     * and carried across recreation in the saved bundle. An empty or null value hides that section
     * of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata dialog 3 is fetching. While it is non-null a fetch is in progress: it is
     * saved as "GettingTrackInfo", and on restore it makes onCreate load the playlist with a zero
     * max age.
     */
    AudioItem selectedItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewHtml treats a URI equal to this value as not new, so dialog 3 skips the stream fetch
     * for it and shows empty metadata instead. The field is volatile, so a write made on another
     * thread is visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that the manager must expand; it enables
     * the refresh action, playlist saving in onStop and the reload logic in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are ready.
     * onServiceConnected and setupPlaylistView both check it and clear it.
     */
    private boolean startPlaybackPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it is saved as "NeedRefreshAction".
     */
    private boolean refreshEnabled;
    /**
     * True while the track-info dialog is on screen; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app-name string resource is not looked up yet; onCreate resolves it once, and
     * the share paths use it as fallback text.
     */
    int shareTextResId = -1;
    /**
     * Ringtone request waiting on a permission step: the code (1, 2 or 3, the same as the
     * context-menu group) and the playlist index of the item. Both are -1 when nothing is pending,
     * and every exit path of the permission flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Lazily created and reused by showToast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyColors, which onCreate calls and onToolbarSwatchReady
     * calls again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true once the player connection has arrived; serviceStarting is true from a
     * bindService call until onStop. Together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which sound and share entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    /**
     * Visibility phase of the current-time label for the pause blink; the blinker flips it on
     * every tick.
     */
    private boolean timeHidden = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, including those that come from metadata callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance itself, so this cast works
            // only for a service in the same process.
            Audio319032.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio319032.this.serviceBound = true;
            // Draws the seek bar and buttons from the service's current state before the playlist
            // hand-off below.
            Audio319032.this.refreshPlaybackUI();
            // A service that is already paused when the activity attaches starts the time label
            // blinking, the same as a Paused broadcast would.
            if (Audio319032.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio319032.this.startBlinking();
            }
            // When the service already holds a non-empty list that matches ours, this activity
            // takes over the service's instance, so both work on one object with the service's
            // current index and order. When the service has no list or an empty one, it gets ours
            // instead.
            if (Audio319032.this.playlist != null && Audio319032.this.audioService != null) {
                Playlist servicePlaylist = Audio319032.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already plays this list: adopt its instance.
                    if (Audio319032.this.playlist.matches(servicePlaylist)) {
                        Audio319032.this.playlist = servicePlaylist;
                        // Every hand-off in this class follows the same pattern, resetting
                        // startIndex to 0 and turning autoplay off, so that a later explicit play
                        // action decides what starts.
                        Audio319032.this.audioService.startIndex = 0;
                        Audio319032.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio319032.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it takes this activity's list.
                    Audio319032.this.audioService.setPlaylist(Audio319032.this.playlist);
                    Audio319032.this.audioService.startIndex = 0;
                    Audio319032.this.audioService.setAutoPlay(false);
                }
                // A play request that came in before the connection is carried out now, at index
                // 0.
                if (Audio319032.this.startPlaybackPending) {
                    Audio319032.this.playTrack(0);
                    Audio319032.this.startPlaybackPending = false;
                }
            }
            // Indicators are read from the stored preferences, not from the adopted list, so the
            // persisted modes win.
            Audio319032.this.syncControls();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio319032.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same cast as the player connection: the binder exposes the service object directly.
            Audio319032.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio319032.this.cacheBound = true;
            // Queues the cache file for this playlist, then starts a background sync that corrects
            // the saved and playing states of every row.
            Audio319032.this.cacheService.queueFile("Audio319032_cache.dat");
            Audio319032.this.cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            Audio319032.this.cacheSyncTask.activity = Audio319032.this;
            Audio319032.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio319032.this.cacheBound = false;
            // Clears the observer together with the bound flag when the cache process goes away.
            Audio319032.this.cacheObserver = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The label may not exist yet when the blinker ticks, so the tick does nothing until
            // it does.
            if (Audio319032.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio319032.this.timeHidden) {
                    view = Audio319032.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio319032.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                // The next tick takes the other branch, so the label alternates between shown and
                // hidden.
                Audio319032.this.timeHidden = !Audio319032.this.timeHidden;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing. It re-posts itself only while isPlaying
     * is true, so pausing or stopping ends the loop without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio319032.this.audioService != null) {
                if (Audio319032.this.seekBar != null) {
                    int position = Audio319032.this.audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1) {
                        Audio319032.this.seekBar.setProgress(position);
                        Audio319032.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio319032.this.seekBar.setProgress(position);
                        Audio319032.this.setCurrentTimeText("0:00");
                    }
                    if (Audio319032.this.audioService.isPlaying()) {
                        Audio319032.this.seekBar.postDelayed(Audio319032.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form "Title (artist, album, year)" with only the non-empty parts,
     * adds the URI for shareable items, and wraps the result in the listening_to string. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; a
     * shareable item then becomes "Song (A, 1999) " followed by its URI. With no title, the URI
     * alone is used, and a null item yields listening_to with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }
                // The parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = title + " (";
                    StringBuilder builder;
                    if (hasArtist != 0) {
                        String withArtist = details + artist;
                        details = hasAlbum != 0 ? withArtist + ", " + album : withArtist;
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = ", ";
                            details = builder.append(details).append(year).toString();
                        }
                    } else if (hasAlbum == 0) {
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            details = builder.append(details).append(year).toString();
                        }
                    } else {
                        details = details + album;
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = ", ";
                            details = builder.append(details).append(year).toString();
                        }
                    }
                    title = details + ")";
                }
                // The space is added only when the title is non-empty, so no leading blank appears
                // before the URI.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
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
     * Last permission step before a sound is set. It records the request, and if storage write
     * access is already granted it runs setAsSound at once and clears the record. Otherwise it
     * leaves the record in place for onRequestPermissionsResult, or for the dialog below, to use.
     */
    private void ensureStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = index;
        // The rationale dialog is shown only when the system asks for one; otherwise the request goes
        // out directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system asks for one; its OK button sends
            // the same request as the direct path below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Anything but the
                        // positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio319032.this.pendingRequestCode = -1;
                                    Audio319032.this.pendingRequestType = -1;
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the requestCode given on entry,
                                // so the result comes back under the same code.
                                ActivityCompat.requestPermissions(Audio319032.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio319032.this.pendingRequestCode);
                                return;
                            default:
                                {
                                    Audio319032.this.pendingRequestCode = -1;
                                    Audio319032.this.pendingRequestType = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio319032.this.pendingRequestCode = -1;
                        Audio319032.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            // The pending fields stay set here; onRequestPermissionsResult reads the item index
            // from pendingRequestType.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request codes map to sound types 1 to 1, 2 to 2 and 3 to 4; these are the only values
        // getSoundTypeName accepts.
        int soundType;
        switch (requestCode) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                soundType = 2;
                setAsSound(index, soundType);
                break;
            case 3:
                soundType = 4;
                setAsSound(index, soundType);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 ms, which is 24
     * hours, or 0 when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.action.LOAD",
                null, this, Audio319032_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319032_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a stream's metadata. The title becomes the item title, two line
     * separators and the song title, for example "Radio" followed by a blank line and "Song". The
     * status block lists online state, listeners, peak, maximum and bitrate. Artist, album and
     * year are always set to empty strings, so their sections stay hidden.
     */
    private void updateTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // Compared by reference with the shared empty instance; that instance, or null, gives a
        // plain title and no status block.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with fetched metadata, which may happen off the UI thread. It clears the fetch state
     * at once, then posts the dialog swap to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        selectedItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                    Audio319032.this.removeDialog(3);
                    Audio319032.this.updateTrackInfo(item, metadata);
                    Audio319032.this.trackInfoScrollY = 0;
                    Audio319032.this.showingTrackInfo = true;
                    Audio319032.this.showDialog(2);
                    Audio319032.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only the tint marks the mode: SEQUENTIAL and unknown values use the inactive colour, and
     * SHUFFLE keeps whatever drawable is there and takes the active colour.
     */
    private void setShuffleIndicatorMode(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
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
     * Applies a shuffle mode to the activity's list and to the service's list, then updates the
     * indicator, the stored preference and, if given, a toast. Menu callers pass a null message,
     * so no toast appears for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when hasSameOrder reports an order different from
            // the activity's list, or when the activity has no list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        setShuffleIndicatorMode(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after this call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same scheme as the shuffle indicator, except that ONE_TRACK switches to the repeat-one icon
     * and both ONE_TRACK and ALL_TRACKS get the active tint.
     */
    private void setRepeatIndicatorMode(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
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
     * Mirrors setShuffleMode for repeat: service first, then the local list, the indicator, the
     * stored REPEAT_MODE and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatIndicatorMode(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel, which is why every caller switches on the
        // button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * Pause is shown only while playing this activity's list; play and pause are never visible
     * together.
     */
    private void updateControls(boolean playing) {
        int showPause;
        // Pause shows only while the service plays this activity's list; when another list is
        // playing, this screen shows play.
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        // Looked up lazily because the controls come from an inflated ViewStub.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause != 0) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file at the cache's
     * path for that URL exists on disk.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * A null URI is never new; any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Second permission path for API 23 and higher: after confirmation it opens the system
     * write-settings screen for this package under request code 50. onActivityResult then resumes
     * with ensureStoragePermission using the stored pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                // Cancel, outside taps and back all drop the pending request; only OK opens the
                // settings screen.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio319032.this.pendingRequestCode = -1;
                            Audio319032.this.pendingRequestType = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                            Audio319032.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Audio319032.this.pendingRequestCode = -1;
                            Audio319032.this.pendingRequestType = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Audio319032.this.pendingRequestCode = -1;
                Audio319032.this.pendingRequestType = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the current track where possible.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // A null list or an unbound service makes this do nothing; the PlaylistManagerReceiver
        // callers may then push the list later themselves.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A different instance that does not match the service's list is left out
                // entirely: the method returns before setPlaylist, so the service keeps playing
                // what it has.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused only when it points at the track the
                    // service is really playing. For example, if index 3 holds the current item,
                    // the new list is set to 3; if the index is -1, the item is looked up in the
                    // new list first by item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An item found in neither way leaves index at -1, and the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playing or paused state over onto the new list before
                // handing it over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the player controls. -1 means the colour is resolved from the toolbar theme
     * attribute; if that attribute is missing, activeColor keeps its previous value. inactiveColor
     * is derived from the active colour through the theme, or equals it when there is no theme.
     * Buttons, title and times take the active colour, while the shuffle and repeat indicators
     * take the inactive one until their set methods recolour them.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has
     * telephony. Each failure shows its own toast. On success SetRingtoneService receives the
     * item, the playlist folder and the type, and its outcome comes back as a RINGTONE_SET or
     * ERROR broadcast.
     */
    private void setAsSound(int index, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which the shared
        // storage can be read and written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor to the index, hands the whole list to the service and sends a play
     * action that carries TRACK_INDEX. Nothing is sent when the adapter has no item at the index
     * or the service is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached label makes refreshPlaybackUI fetch it again and reload the
            // now-playing text, which it does only when this reference is null.
            trackTitleView = null;
            // serviceStarting keeps onStart from binding a second
            // time before the connection arrives.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the UI is refreshed at once; otherwise onServiceConnected will
            // do it.
            refreshPlaybackUI();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other value throws, and
     * the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Saves the text before the lookup, so the value survives even when the label is not inflated.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Registers a blank playlist descriptor with the manager, carrying this screen's id, the
     * stored modes and the class name, then asks the manager service to expand it from the four
     * resource arrays and save the result. The refresh animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio319032_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio319032/playlist_800052_703316_319032";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The manager is handed the descriptor through a static setter before the intent is sent,
        // so it is in place by the time the service reads it.
        Audio319032_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319032_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319032_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319032_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319032_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319032_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list view, creating the adapter only the first time. It
     * then scrolls to the position saved by saveListState and carries out a pending play request.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio319032));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (startPlaybackPending && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Reads as isStopped or (isPaused and not the same list): a paused service that holds
            // this same list is left paused.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * This named file holds the shuffle and repeat modes. getPreferences(MODE_PRIVATE) holds the per-activity
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored names go through valueOf, so a stored string that is not exactly a RepeatMode
     * constant name throws IllegalArgumentException. The chain through the playlist and the
     * service is reached only when the preferences object is null; the final default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first completely visible row under "listIndex", which setupPlaylistView scrolls
     * back to, along with the list's playback state and current track. When no row is completely
     * visible, -1 is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a list that matches this activity's list; most
     * UI updates and service commands depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops the pause blink and forces the time label back to visible, whichever phase the blink
     * was in.
     */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a phone radio cannot use a ringtone,
     * while a missing service counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view at once if the menu exists; otherwise it records the request
     * in refreshAnimating for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Puts the bar and the current-time label back to zero, looking the bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The bar is enabled only while the service plays this list; otherwise it is disabled and
     * keeps no listener. When the service is prepared, the bar's range is the track duration and
     * its progress the current position, with -1 shown as 0:00. The once-a-second progress poll
     * starts only if the service is actually playing.
     */
    private void refreshPlaybackUI() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags are forwarded; progress set by code also fires this
                        // callback, and without the check the service would seek to its own
                        // position.
                        if (fromUser && Audio319032.this.audioService != null) {
                            if (Audio319032.this.isPlayingCurrentPlaylist()) {
                                Audio319032.this.audioService.seekTo(progress);
                            }
                            Audio319032.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updateControls(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Hands the current list to the manager through its static setter, then starts the SAVE intent
     * for the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.action.SAVE",
                null, this, Audio319032_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319032_playlist.json");
        Audio319032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void syncControls() {
        setShuffleIndicatorMode(getShuffleMode());
        setRepeatIndicatorMode(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as the RecyclerView no-position value, means no row, so the tap
        // is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                // Offers exactly one cache action, chosen by state: cancel while downloading,
                // delete once saved, download otherwise.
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
        return getString(R.string.Audio319032_activity_title);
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
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // No service playback for this list: the selection moves locally, and the
                    // adapter redraws so the highlighted row follows.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int updated = 0;
                outer: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // With write-settings already allowed the flow skips the settings
                            // screen and goes straight to the storage step.
                            if (canWriteSettings()) {
                                ensureStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int messageResId;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String description = describeItem(audioItem);
                                    // The app-name fallback applies only when describeItem gives
                                    // an empty string.
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageResId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageResId = R.string.error_no_playlist;
                                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent downloadIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                case 11:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                // The third argument is true here and false for
                                                // group 12, matching the AUTOPLAY extra that each
                                                // sends when the cache service is not bound.
                                                cacheService.download(audioItem.uri, false, true);
                                                break;
                                            }
                                            // With the cache service unbound, the download is
                                            // started through a DOWNLOAD intent to the cache
                                            // service instead.
                                            Intent autoplayIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            autoplayIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                                    audioItem.uri);
                                            autoplayIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                                    true);
                                            startService(autoplayIntent);
                                            break;
                                        }
                                    }
                                    // Falls out to the common return true without any action when
                                    // the item cannot be cached or is a live stream.
                                    break outer;
                                case 12:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, false);
                                                return true;
                                            }
                                            downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                                    false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 13:
                                    if (playlist != null && cacheService != null) {
                                        AudioItem audioItem = playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            cacheService.cancelDownload(audioItem.uri);
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 14:
                                case 15:
                                    // Both groups play the row; after the inner switch they reach
                                    // the shared return true.
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    if (audioService != null && playlist != null
                                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break outer;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break outer;
                                case 18:
                                    // Resets the saved resume position to 0. If the row is the
                                    // playing track, the player also seeks to the start. updated
                                    // records whether anything changed, so the rows are redrawn
                                    // only then.
                                    if (audioService != null && playlist != null) {
                                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                            audioService.startIndex = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (cacheService != null) {
                                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                            }
                                            updated = 1;
                                        } else if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(itemId), 0);
                                            updated = 1;
                                        }
                                        if (updated != 0) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                case 19:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            if (cacheService != null) {
                                                // Bound cache: the file is deleted directly;
                                                // otherwise a DELETE intent carries the URI to the
                                                // cache service.
                                                cacheService.deleteCachedFile(audioItem.uri);
                                                return true;
                                            }
                                            downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Stored before showDialog(3), because onPrepareDialog reads this field to
                    // choose and start the metadata fetch.
                    selectedItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio319032_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated layout keeps the id given in its own layout file.
            stub.setInflatedId(View.NO_ID);
            // If inflation returns no view, the stub is hidden so no empty area remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip re-measuring
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (shareTextResId == -1) {
            shareTextResId = ResourceUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            selectedItem = bundle.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, so the playlist reload
            // below uses a zero max age.
            if (selectedItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restores the title label straight away, before any service connects.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Always false at creation; no path in onCreate asks for automatic playback.
        startPlaybackPending = false;
        // While the manager is already loading, no new request is sent; the existing load will
        // broadcast its result to the receiver registered in onStart.
        if (!Audio319032_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319032_track_types,
                    R.array.Audio319032_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                // For example, a fresh start has a null bundle, so both flags are false and the
                // max age is 86400000 ms; a recreation with the dialog showing passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio319032/playlist_800052_703316_319032";
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio319032_track_files,
                        R.array.Audio319032_track_titles,
                        R.array.Audio319032_track_descriptions,
                        R.array.Audio319032_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistView();
            }
        } else {
            // With a bundle these flags were already restored; only a fresh start has to compute
            // them.
            if (bundle == null) {
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Audio319032_track_types,
                        R.array.Audio319032_track_files);
            }
            // An expansion started before recreation shows its animation again.
            if (Audio319032_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to take its colours from the toolbar theme; onToolbarSwatchReady may
        // recolour later.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio319032.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio319032.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling the progress dialog stops the fetch and removes the
                            // dialog, so the next request builds it again and starts a new fetch.
                            if (Audio319032.this.metadataTask != null) {
                                Audio319032.this.metadataTask.cancel(true);
                                Audio319032.this.metadataTask = null;
                                Audio319032.this.selectedItem = null;
                                Audio319032.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkController.stop();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        selectedItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    // Saves the scroll position first, because expansion replaces the list and
                    // setupPlaylistView scrolls back to the saved row.
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Share text comes from the service when it is prepared: listening_to with the
                    // now-playing text unless that text is the no_track string, plus the URI for a
                    // shareable item. For example, "Song" with a shareable item gives the
                    // listening_to text, a space and the URI. Without a prepared service, the
                    // local current item goes through describeItem instead.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that scrollTo runs after layout, when the restored
                            // description already has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio319032.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Copied to a final local, since the field is cleared on some paths while the tasks
            // still need the item.
            final AudioItem selected = selectedItem;
            if (selected != null) {
                if (selected.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the network fetch and shows the dialog at
                    // once with empty metadata.
                    if (isNewHtml(selected.uri)) {
                        selectedItem = selected;
                        TrackInfoListener streamListener = new Audio319032MetadataListener(this, selected);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamListener);
                        metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{selected.uri});
                        return;
                    }
                    showTrackInfo(selected, TrackMetadata.empty());
                    return;
                }
                selectedItem = selected;
                TrackInfoListener fileListener = new Audio319032TrackInfoListener(this, selected);
                if (selected.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    metadataTask = assetInfoTask;
                    try {
                        String url = selected.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder "sounds"
                        // and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        selectedItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio319032ShowTrackInfoTask(this, selected));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(fileListener);
                metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[]{selected.uri});
                return;
            }
            // No selected item, as after a cancel, posts the error task instead of starting a
            // fetch.
            if (uiHandler != null) {
                uiHandler.post(new Audio319032TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        int soundType;
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = this.pendingRequestType;
                    soundType = 1;
                    setAsSound(index, soundType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = this.pendingRequestType;
                    soundType = 2;
                    setAsSound(index, soundType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = this.pendingRequestType;
                    soundType = 4;
                    setAsSound(index, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio319032_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set for a configuration change and cleared again in onPause.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (selectedItem != null) {
            bundle.putParcelable("GettingTrackInfo", selectedItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshEnabled);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is kept, so a failed bind leaves the flag false and
            // onStop makes no unbind call for it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection callback on a first start, so the seek bar is disabled until
        // onServiceConnected refreshes it.
        refreshPlaybackUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio319032_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStarting covers a bind whose connection never arrived; that bind still has to be
        // released.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;
        // Collapses the action view and clears refreshAnimating, so a stopped screen does not
        // replay the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Every view lookup in onCreate depends on this layout.
        setContentView(R.layout.audio_main);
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
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's list, reapply the
     * stored modes, sync it with the service and rebuild the view. NOT_LOADED starts an expansion,
     * and an ERROR with ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean equals = "com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int updateService = 1;
            if (equals) {
                // Decided against the old list before it is replaced: the service gets the new
                // list afterwards only if it was bound and either had no list or held one matching
                // the old list.
                if (Audio319032.this.audioService == null
                        || Audio319032.this.audioService.getPlaylist() != null
                        && !Audio319032.this.audioService.getPlaylist().matches(Audio319032.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio319032.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio319032.this.getShuffleMode();
                Playlist loaded = Audio319032_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio319032.this.playlist = loaded;
                    // Stored preferences override whatever modes the loaded file carried.
                    Audio319032.this.playlist.repeatMode = repeatMode;
                    Audio319032.this.playlist.shuffleMode = shuffleMode;
                    Audio319032.this.syncPlaylistWithService(Audio319032.this.playlist);
                    Audio319032.this.setupPlaylistView();
                    Audio319032.this.syncControls();
                    // A freshly loaded list is saved straight back through the manager.
                    Audio319032.this.savePlaylist();
                    if (updateService != 0) {
                        // updateService is 1 only when audioService was non-null at the check
                        // above.
                        Audio319032.this.audioService.setPlaylist(Audio319032.this.playlist);
                        Audio319032.this.audioService.startIndex = 0;
                    }
                    Audio319032.this.refreshPlaybackUI();
                    // A service already paused on this list starts the blink, the same as in
                    // onServiceConnected.
                    if (Audio319032.this.audioService != null && Audio319032.this.isPlayingCurrentPlaylist()
                            && Audio319032.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio319032.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was found, so the list is built by expanding the resources.
                Audio319032.this.expandPlaylist();
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio319032.this.audioService == null
                        || Audio319032.this.audioService.getPlaylist() != null
                        && !Audio319032.this.audioService.getPlaylist().matches(Audio319032.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio319032.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio319032.this.getShuffleMode();
                Playlist expanded = Audio319032_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio319032.this.playlist = expanded;
                    Audio319032.this.playlist.repeatMode = repeatMode;
                    Audio319032.this.playlist.shuffleMode = shuffleMode;
                    Audio319032.this.syncPlaylistWithService(Audio319032.this.playlist);
                    Audio319032.this.setupPlaylistView();
                    Audio319032.this.syncControls();
                    if (updateService != 0) {
                        Audio319032.this.audioService.setPlaylist(Audio319032.this.playlist);
                        Audio319032.this.audioService.startIndex = 0;
                    }
                }
                // Stops the animation even when the manager has no list to give.
                Audio319032.this.stopRefreshAnimation();
                return;
            }
            // The condition is true only for the ERROR action; PLAYLIST_SAVED and any other action
            // do nothing.
            if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the STATUS extra is not exactly a PlaylistStatus constant
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio319032.this.stopRefreshAnimation();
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
     * Applies the player's broadcasts to the screen, but only while the service is playing this
     * activity's list; all other broadcasts are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio319032.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlaybackState constant
                // for valueOf to accept it.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio319032.this.audioService != null) {
                            Audio319032.this.setStatusText(Audio319032.this.audioService.getNowPlayingText());
                        }
                        Audio319032.this.updateControls(true);
                        Audio319032.this.resetBlink();
                        if (Audio319032.this.seekBar != null) {
                            Audio319032.this.seekBar.setProgress(0);
                        }
                        Audio319032.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio319032.this.resetSeekBar();
                        Audio319032.this.updateControls(false);
                        Audio319032.this.resetBlink();
                        if (Audio319032.this.statusText != null
                                && !Audio319032.this.statusText.equals(Audio319032.this.getString(R.string.no_track))) {
                            Audio319032.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            Audio319032.this.refreshPlaybackUI();
                            Audio319032.this.updateControls(true);
                            Audio319032.this.resetBlink();
                            break;
                        }
                    case Paused:
                        Audio319032.this.updateControls(false);
                        Audio319032.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so a row's play or pause marker follows the
                // service.
                RecyclerView.Adapter adapter = Audio319032.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio319032.this.seekBar != null) {
                    // Without a SEEK_POSITION extra the bar and label jump to 0.
                    int intExtra = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    Audio319032.this.seekBar.setProgress(intExtra);
                    Audio319032.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a non-empty text is blanked
                // unless the label already shows no_track; for example, with the status "Song" and
                // the service stopped, the label is cleared.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio319032.this.audioService != null
                            && Audio319032.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio319032.this.statusText != null
                            && !Audio319032.this.statusText.equals(Audio319032.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio319032.this.getString(R.string.no_track);
                }
                Audio319032.this.setStatusText(nowPlayingText);
                return;
            }
            // True only for the ERROR action; TRACK_CHANGED takes no action here.
            if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio319032.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the stored files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads everything through it.
         */
        Audio319032 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                // Both checks are made once before the loops, so a change in storage or network
                // during the walk is not seen until the next sync.
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean samePlaylist = currentPlaylist.matches(player.getPlaylist());
                    // When another list is playing, rows are matched against the empty item rather
                    // than a real track.
                    AudioItem playingItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // The cancel from onStop is checked on every row, so a long list stops early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // While storage is available, a "saved" flag is cleared when the
                                // cached file is gone from disk, so a row never offers a file that
                                // cannot be opened.
                                if (cacheItem.saved && storageReady && !activity.hasCachedFile(url)) {
                                    cache.setSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item can be cached and is not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // The current row is set to STREAMING or PLAYING while the service
                                // plays, and to PAUSED while it is paused.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = cache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row whose player is neither playing nor paused
                                    // keeps its state and does not count as a change.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    service = cache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound only the "saved" check applies, under the same storage
                    // rule as above.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url) && cache.getItem(url).saved
                                    && storageReady && !activity.hasCachedFile(url)) {
                                cache.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
