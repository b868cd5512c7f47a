/*
 * Runs the player screen around two bound services and a playlist manager service. onCreate builds
 * the controls and either builds the playlist at once or asks Audio320446_PlaylistManager for it;
 * onStart binds the player and cache services and registers receivers, which onStop undoes after
 * saving. PlaylistManagerReceiver installs delivered playlists and syncPlaylistWithService aligns
 * them with the player, while AudioServiceReceiver and updateProgress keep the seek bar, clock and
 * buttons current. Track info flows from the context menu to progress dialog 3, a background task
 * and dialog 2. Ringtone actions wait on two permission checks through pendingPermissionType and
 * pendingPermissionTrack.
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
 * Lists one playlist of audio tracks taken from resource arrays and drives AudioService through
 * intents and a binding. It also offers setting a track as ringtone, notification or alarm sound,
 * sharing, track info dialogs and cache actions per row.
 */
public class Audio320446 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * One checker instance is shared by every instance of this activity; isParentReachable is its
     * only caller here and passes it this activity together with the string "material".
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    /**
     * Last text handed to setTrackTitle, stored even when the title view is missing. It is saved
     * as StatusText, restored in onCreate, and compared with the no_track string before the
     * receiver blanks the title.
     */
    private String statusText;
    /**
     * Set only by onToolbarSwatchReady when its theme colour is not -1, and applied there as the
     * control bar background.
     */
    private int toolbarColor;

    /**
     * Taken from the binder in onServiceConnected. Nearly every method checks it for null before
     * acting, so until the first connection the play, pause, stop and seek controls do nothing.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; the null check before registering is what
     * prevents the same receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when the cache connection reports in. The download and delete handlers use it directly
     * when present and fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart, so it can be true before cacheService is
     * assigned; the context menu therefore tests both before reading any cache state.
     */
    private boolean cacheBound;

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts, and
     * unregistered in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Listens for the playlist manager's load, expand, save and error broadcasts only between
     * onStart and onStop. A reply that arrives while the activity is stopped is not received, and
     * onRestart asks again for an expandable list.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created when the cache service connects and cancelled in onStop, so a pass never outlives
     * the visible period that started it.
     */
    private Audio320446.CacheUpdateTask cacheTask;
    /**
     * Null until dialog 2 is first created; onPrepareDialog and onSaveInstanceState leave the
     * dialog's content alone while it is null.
     */
    private View trackInfoView;
    /**
     * -1 until onCreate resolves it.
     */
    int defaultThemeColor = -1;
    /**
     * Vertical scroll of the track info description. showTrackInfo resets it to 0 for each new
     * item, onSaveInstanceState reads it from the live view, and onPrepareDialog applies it after
     * layout.
     */
    int trackInfoScrollY;

    /**
     * True when the track arrays call for the playlist manager instead of a direct build. It
     * decides whether onRestart reloads or rebuilds and whether onStop saves, and it is saved
     * across recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 as soon as both a playlist and the service exist. refreshList and
     * onServiceConnected each act on it and clear it, whichever sees both first; onCreate resets
     * it to false.
     */
    private boolean pendingRefresh;

    protected RecyclerView recyclerView;
    /**
     * Kept for savePosition and refreshList, which read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null before the menu is built or when refresh is disabled. showRefreshPending and
     * hideRefreshPending expand and collapse its action view as the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh indicator that was asked for. It is saved as StartProgressWhenActionReady, so a
     * recreated activity turns the indicator on again once onCreateOptionsMenu finds the item.
     */
    private boolean refreshAnimating;
    /**
     * Whether onCreateOptionsMenu keeps the refresh entry; saved across recreation as
     * NeedRefreshAction and otherwise derived from whether the playlist is expandable.
     */
    private boolean refreshEnabled;

    /**
     * True while dialog 2 is meant to show track info. onPrepareDialog fills the dialog only when
     * it is set, the OK and cancel handlers clear it, and it is saved so the content survives
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * trackInfoTitle through trackInfoDescription hold exactly what dialog 2 displays. They are
     * written before showDialog(2), and each one is saved and restored under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is pending or running; it is saved
     * as GettingTrackInfo, so a recreated activity starts the fetch again when dialog 3 is
     * prepared.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, or null. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri for which isNewHtml answers false, restored from the LastBad7Html key. Being volatile, a
     * write to it from any thread is visible to the main thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Null until onCreate builds it or PlaylistManagerReceiver delivers it. Its users check for
     * null first, and the prev and next controls report error_no_playlist in that case.
     */
    private Playlist playlist;

    private CacheUpdateTask playlistLoadTask;

    /**
     * Set by updateProgress and dropped in onStop. progressRunner and the receivers touch it only
     * when it is non-null, which also ends the per-second loop once the activity stops.
     */
    private SeekBar seekBar;
    /**
     * The label views are looked up on first use by setCurrentTime, setTotalTime and setTrackTitle
     * and cached afterwards, so a layout without them turns those calls into no-ops.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop set it back to null.
     */
    private TextView trackTitleView;

    /**
     * Found in onCreate or on first use by updatePlayPauseButtons; both buttons send clicks to
     * onClick, which tells them apart by view id.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 in both fields means no ringtone action is waiting for a permission.
     */
    private int pendingPermissionType = -1;
    /**
     * Row in the playlist that the pending ringtone action targets, while pendingPermissionType
     * holds its context menu group, 1 to 3.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast statusToast = null;

    /**
     * Colour for the play, pause, prev and next buttons, the title and both time labels.
     * applyThemeColors replaces this starting value unless it is passed -1 while no toolbar theme
     * resolves.
     */
    private int selectedColor = -536870913;

    /**
     * Colour of the shuffle and repeat indicators when idle. applyThemeColors recomputes it from
     * selectedColor every time it runs.
     */
    private int activeIconColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to the player is requested, before the connection arrives. onStop
     * unbinds when either this or serviceBound is set, and clears both.
     */
    private boolean serviceStarted = false;

    /**
     * Each show flag must be true both for its context menu entry to be added and for its handler
     * in onContextItemSelected to act; the ringtone entry additionally needs a phone radio.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and pinned to the toolbar or
     * removed from the menu.
     */
    private boolean showShareMenu = false;
    /**
     * Visibility blinkRunner applies on its next tick, flipped after each tick. It starts false,
     * so the first tick hides the label.
     */
    private boolean blinkOn = false;

    /**
     * Created during activity construction on the main thread, so every runnable posted to it runs
     * there; the track info callbacks rely on this to touch dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Binds to the player service. On connect, the activity reconciles its playlist with the
     * service's. If the service already holds an equivalent non-empty playlist, the activity
     * adopts the service's instance so both share one current index and state. If the service has
     * no playlist or an empty one, it receives the activity's. A service playing a different
     * non-empty list is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef to AudioService, so this
            // connection only works with a service that returns such a binder.
            Audio320446.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio320446.this.serviceBound = true;
            Audio320446.this.updateProgress();
            // A paused service shows the blinking elapsed time right away.
            if (Audio320446.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio320446.this.blinkRunner != null) {
                Audio320446.this.blinkRunner.start();
            }

            // With no playlist yet, as while the manager is still loading, the service is left
            // alone here; the playlist reaches the service later through PlaylistManagerReceiver
            // and syncPlaylistWithService.
            if (Audio320446.this.playlist != null && Audio320446.this.audioService != null) {
                Playlist audioServicePlaylist = Audio320446.this.audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (Audio320446.this.playlist.matches(audioServicePlaylist)) {
                        // The service's object replaces the activity's own, so later changes made
                        // on either side are seen by both.
                        Audio320446.this.playlist = audioServicePlaylist;
                        Audio320446.this.audioService.startIndex = 0;
                        // trackOffset and resume-on-load are reset whenever the activity hands the
                        // service a playlist.
                        Audio320446.this.audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so that its rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio320446.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes the activity's list; its
                    // current index and state then start from whatever the activity's list already
                    // holds.
                    Audio320446.this.audioService.setPlaylist(Audio320446.this.playlist);
                    Audio320446.this.audioService.startIndex = 0;
                    Audio320446.this.audioService.setAutoPlay(false);
                }

                // A refresh that asked for playback before the service was bound starts track 0
                // now.
                if (Audio320446.this.pendingRefresh) {
                    Audio320446.this.playTrack(0);
                    Audio320446.this.pendingRefresh = false;
                }
            }

            // The indicators are read from preferences rather than from either playlist, so they
            // stay correct even when the service plays another list.
            Audio320446.this.updateShuffleIndicator(Audio320446.this.getShuffleMode());
            Audio320446.this.updateRepeatIndicator(Audio320446.this.getRepeatMode());
        }

        // Only the flag is cleared here; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            Audio320446.this.serviceBound = false;
        }
    };

    /**
     * Binds to the cache service. Once connected, it queues the cache file named after this
     * activity and marks the cache as bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio320446.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio320446.this.cacheBound = true;
            Audio320446.this.cacheService.queueFile("Audio320446_cache.dat");
            // The task is created here and not in onStart because it reads cacheService, which is
            // assigned only at this point; onStop cancels it.
            Audio320446.this.cacheTask = new CacheUpdateTask();
            Audio320446.this.cacheTask.activity = Audio320446.this;
            Audio320446.this.cacheTask.execute();
        }

        // Losing the cache service also drops playlistLoadTask.
        public final void onServiceDisconnected(ComponentName className) {
            Audio320446.this.cacheBound = false;
            Audio320446.this.playlistLoadTask = null;
        }
    };

    /**
     * Toggles the elapsed-time label between visible and invisible on each tick while playback is
     * paused. Callers that stop it make the label visible again.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until setCurrentTime has cached the label view.
            if (Audio320446.this.currentTimeView != null) {
                Audio320446.this.currentTimeView.setVisibility(Audio320446.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio320446.this.blinkOn = !Audio320446.this.blinkOn;
            }

        }
    });

    /**
     * Refreshes the seek bar and elapsed time once per second. It reposts itself only while the
     * service is playing, so it stops on pause or stop and must be restarted by updateProgress.
     */
    private Runnable progressRunner = new Runnable() {
        public void run() {
            // After onStop the bar is null, which ends the loop even if playback continues in the
            // service.
            if (Audio320446.this.audioService != null && Audio320446.this.seekBar != null) {
                int position = Audio320446.this.audioService.getPosition();
                // getCurrentPosition returns -1 when no position is known. The bar receives -1
                // unchanged, but the label shows 0:00.
                if (position != -1) {
                    Audio320446.this.seekBar.setProgress(position);
                    Audio320446.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio320446.this.seekBar.setProgress(position);
                    Audio320446.this.setCurrentTime("0:00");
                }

                if (Audio320446.this.audioService.isPlaying()) {
                    // Posting through the bar runs the next tick on the main thread one second
                    // later.
                    Audio320446.this.seekBar.postDelayed(this, 1000L);
                }
            }

        }
    };

    /**
     * Builds the share text for an item, wrapped in the listening_to string. Title "Song" with
     * artist "Band" and album "Live" gives "Song (Band, Live)"; empty detail fields are skipped
     * without stray commas. Remote items get their uri appended after a space. With no title the
     * uri alone is used; with neither, or for a null item, the wrapper receives an empty string.
     */
    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With all three detail fields empty, no parentheses are added: a title "Song"
                // alone stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    // Appends the available details as "title (artist, album, year)"
                    StringBuilder details = new StringBuilder(title).append(" (");
                    // separator stays empty until a field has been written, so the first field
                    // present has no leading comma: album "Live" alone gives "Song (Live)".
                    String separator = "";
                    if (hasArtist) {
                        details.append(artist);
                        separator = ", ";
                    }
                    if (hasAlbum) {
                        details.append(separator).append(album);
                        separator = ", ";
                    }
                    if (hasYear) {
                        details.append(separator).append(year);
                    }
                    title = details.append(")").toString();
                }
                // A shareable item titled "Song" with uri "u" gives "Song u"; an item that is not
                // shareable gives the title alone.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets the playlist item at track as ringtone, notification or alarm sound once
     * WRITE_EXTERNAL_STORAGE is held. type is the context menu group (1 ringtone, 2 notification,
     * 3 alarm). It is also used as the permission request code, so onRequestPermissionsResult can
     * tell the three apart.
     */
    private void setRingtoneWithPermission(int type, int track) {
        // These are stored first so the permission callbacks can finish the job. -1 in both means
        // nothing is pending.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale call is true after an earlier denial that did not block further
            // prompts; the explanation dialog then comes first and the system request follows only
            // on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio320446.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio320446.this.pendingPermissionType);
                        } else {
                            // A negative answer clears the pending pair so that no later
                            // permission callback acts on it.
                            Audio320446.this.pendingPermissionType = -1;
                            Audio320446.this.pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio320446.this.pendingPermissionType = -1;
                        Audio320446.this.pendingPermissionTrack = -1;
                    }
                });
                // The pending values stay set while the permission request is open;
                // onRequestPermissionsResult consumes and clears them.
                return;
            }
            // Without a rationale the system prompt opens straight away, and
            // onRequestPermissionsResult finishes the action with the stored track.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Maps the menu group to the ringtone type passed on: 1 to 1, 2 to 2, and 3 to 4, which
        // getRingtoneTypeName reads as alarm sound.
        switch (type) {
            case 1:
                this.setRingtoneFromPlaylist(track, 1);
                break;
            case 2:
                this.setRingtoneFromPlaylist(track, 2);
                break;
            case 3:
                this.setRingtoneFromPlaylist(track, 4);
                break;
            default:
                break;
        }
        // The pair is cleared on the direct path too, so a later settings result cannot repeat the
        // action.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // An explicit intent to Audio320446_PlaylistManager; the action picks the operation, and
        // the file name must stay the same as in savePlaylist and expandPlaylist so all three
        // address one file.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.action.LOAD", (Uri) null, this, Audio320446_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320446_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the fields the track info dialog reads. With metadata, the title becomes the item
     * title, two line separators, then the stream's current song: "Radio", a blank line, "Tune". A
     * blank song title leaves the item title alone. Artist, album and year are always cleared
     * here, so onPrepareDialog hides their sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        // TrackMetadata.empty() is compared by reference and treated like null, so no stream
        // details are shown for it.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // The platform line separator is used both between the two titles and between the
            // status lines.
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Any non-zero status is reported as online.
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // description is copied even when null; onPrepareDialog then hides its section.
        this.trackInfoDescription = item.description;
    }

    /**
     * The dialog switch runs on the main handler: the progress dialog (3) is removed before the
     * info dialog (2) is shown, and the description scroll is reset to the top. Clearing
     * trackInfoTask and pendingTrackItem first leaves nothing for the progress dialog's cancel
     * listener to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            // Only the posted block touches the dialogs, so clearing the two fields above is the
            // only work done on the calling thread.
            this.mainHandler.post(new Runnable() {
                public final void run() {
                    // Removing the dialog rather than dismissing it makes the next showDialog(3)
                    // build a fresh progress dialog through onCreateDialog.
                    Audio320446.this.removeDialog(3);
                    Audio320446.this.setTrackInfo(item, metadata);
                    Audio320446.this.trackInfoScrollY = 0;
                    Audio320446.this.showingTrackInfo = true;
                    Audio320446.this.showDialog(2);
                    Audio320446.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * In SEQUENTIAL mode the shuffle button is tinted activeIconColor; in SHUFFLE it is tinted
     * selectedColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // A null mode throws NullPointerException at this switch, as with any switch on an
            // enum.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                // SHUFFLE keeps the button's current drawable and only changes the tint.
                case SHUFFLE:
                    color = this.selectedColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the
     * button, and persists the mode under PLAYLIST_MODE, which getShuffleMode reads back. The
     * service's list is reshuffled only when it does not already share order with the activity's
     * list, so a second shuffle does not overwrite the first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Every SHUFFLE call reshuffles the activity's list, even when it was already
                // shuffled.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the file before returning; getShuffleMode reads the new value
                // either way, since the in-memory preferences update at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon, and ONE_TRACK uses the repeat-one icon. OFF
     * is tinted activeIconColor; both repeating modes are tinted selectedColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.selectedColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.selectedColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity playlist and persists it under
     * REPEAT_MODE. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            // The service gets the repeat mode through its own setter, whereas setShuffleMode
            // writes the shuffle mode into the service's playlist.
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog by back or an outside touch reaches only cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), listener).setNegativeButton(getString(android.R.string.cancel), listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and when the
     * service's playlist is this activity's; while another list plays, play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Requires a bound cache service and a non-empty uri, then checks that the cached file exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        // It also runs on CacheUpdateTask's background thread, so it touches no views; only the
        // file's existence is checked, not its size.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Returns true for any non-null uri other than lastBadHtml; a null lastBadHtml matches
     * nothing.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to open the system screen that grants WRITE_SETTINGS, remembering type and
     * track so onActivityResult can resume. The package uri makes the screen open on this app's
     * own entry.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The action opens the platform's manage-write-settings screen. That screen
                    // returns no grant result, so onActivityResult checks canWriteSettings itself
                    // once request code 50 comes back, whatever the user did there.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package is written out literally and must equal the app's application id
                    // for the screen to open on this app's entry.
                    intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                    Audio320446.this.startActivityForResult(intent, 50);
                } else {
                    Audio320446.this.pendingPermissionType = -1;
                    Audio320446.this.pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio320446.this.pendingPermissionType = -1;
                Audio320446.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the player service. If the service holds a playlist that
     * is neither this activity's current one nor the same as the new one, the service is left
     * untouched. Otherwise the service's current track is located in the new playlist so playback
     * keeps its place, and the player state is copied over before the swap.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // This block runs only when the service holds another playlist object than the new
                // one. When it holds the new one, that keeps its own current index.
                if (currentPlaylist != newPlaylist) {
                    // A service playing another playlist is left as it is, and nothing below runs,
                    // not even the playback state copy or setPlaylist.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // playlist, first as an item and then by its uri.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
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
                    // An index of -1, meaning no current item was found, fails this check, so the
                    // new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when no index was found, so the new list
                // reports the same playing or paused state as the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // This is also reached when the service has no playlist yet; the new playlist is then
            // installed as is. trackOffset is reset with every swap.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text on screen instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                // Created with empty text; the message is set just below, so first use and reuse
                // follow the same path.
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * A color of -1 derives selectedColor from the toolbar theme's icon colour; if the theme
     * attribute is missing, selectedColor keeps its previous value. activeIconColor is then
     * derived from selectedColor by the theme, or equals it when there is no theme. Playback
     * buttons and time labels use selectedColor; shuffle and repeat start with activeIconColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Example: color -1 with a resolvable toolbar theme takes that theme's primary colour;
            // with no theme, the previous selectedColor stays in place.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.selectedColor = color;
            }
        } else {
            this.selectedColor = color;
        }
        this.activeIconColor = this.selectedColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.selectedColor);
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.selectedColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.selectedColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Each view is optional; an id missing from the layout is skipped without error.
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.selectedColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position names an
     * item, the item is not a live stream, and, for a ringtone (type 1), that the device has a
     * phone radio. Each failure shows its own toast. On success, SetRingtoneService receives the
     * item, folder and type.
     */
    private void setRingtoneFromPlaylist(int position, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED; read-only storage reports another state and
        // fails this check.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    // An index out of range gives a null item, which is reported as
                    // error_could_not_get_selected_item below.
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // The type name in the toast comes from getRingtoneTypeName, so ringtoneType
                    // must be 1, 2 or 4 by the time this runs.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The live-stream check comes first, so a live item on a device without a
                    // radio gets the live-stream message, not the Wi-Fi one.
                    if (!this.hasCellularRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    // playlist.folder is passed as it is, even when null.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up once and caches it; without the view the call does nothing.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes position the current track, asks the service to play it, and binds if not yet bound.
     * Nothing happens unless the adapter has an item at position and the service is known.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Example: a click on row 5 of a four-row list finds no adapter item, so no intent is sent
        // and no bind is made.
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            // The playlist is installed before the play intent so that TRACK_INDEX refers to
            // positions in this activity's list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The action and class come from the service instance, so the intent reaches the same
            // service that is bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updateProgress fetch the now-playing text
            // again.
            this.trackTitleView = null;
            // The play request is already sent. Binding lets onServiceConnected refresh the
            // progress once the service is reachable.
            if (!this.serviceBound) {
                // serviceStarted is set before bindService so that onStart does not bind a second
                // time while this bind is pending.
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the progress is refreshed at once instead of waiting for a
            // connection callback.
            this.updateProgress();
        }
    }

    /**
     * Same lookup and cache pattern as setTotalTime, for the elapsed-time label that blinkRunner
     * also toggles.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Callers map menu group 3 to 4 before calling, because 3 is rejected here.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    /**
     * statusText is written before the view lookup, so the text survives in saved state even when
     * the title view is absent.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The playlist description is handed over through the manager's static setter
     * before the service starts. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio320446_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        // The playlist id is the same fixed string onCreate uses, so expanded and directly built
        // lists carry one id.
        pe.playlistId = "Audio320446/playlist_800052_703316_320446";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        // The modes come from preferences, so the rebuilt list starts with the stored shuffle and
        // repeat settings.
        pe.shuffleMode = this.getShuffleMode();
        pe.repeatMode = this.getRepeatMode();
        pe.className = this.getClass().getName();
        Audio320446_PlaylistManager.setCurrentPlaylist(pe.build());
        // These four arrays are the ones onCreate reads for a direct build, so both paths describe
        // the same tracks.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320446_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320446_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320446_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320446_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320446_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the rebuilt list to the file named just
        // above, the same name loadPlaylist reads.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The indicator stays on until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop collapses it.
        this.showRefreshPending();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. The list scrolls
     * back to the row stored by savePosition, or 0 if none is stored.
     */
    private void refreshList() {
        // Returns early until onCreate has found the list view.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // This activity serves as item click and context menu listener, and the row layout is
            // specific to this screen.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320446));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is private to this activity class, so listIndex is kept apart from the
        // shared audio preferences that hold the modes.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // A pending refresh starts track 0 if the service is stopped, or if it is paused on
        // another playlist; a service paused on this playlist keeps its place. The flag is cleared
        // only when both the playlist and the service exist, so onServiceConnected can still act
        // on it.
        if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            // && binds tighter than ||: a stopped service always starts track 0, while a paused
            // one does so only when it holds another list.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
            this.pendingRefresh = false;
        }
    }

    /**
     * The file name is not tied to this class, so any code opening the same name shares the stored
     * shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved name must be a RepeatMode constant, since Enum.valueOf throws otherwise. The
     * fallbacks to the playlist, the service and OFF run only when preferences is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // Example: a stored "ONE_TRACK" returns ONE_TRACK; no stored value returns OFF.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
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
     * The saved name must be a ShuffleMode constant, with SEQUENTIAL as the default. The fallbacks
     * run only when preferences is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            // Example: a stored "SHUFFLE" returns SHUFFLE; no stored value returns SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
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
     * Stores the first fully visible row in this activity's private preferences, using 0 when no
     * row is fully visible, together with the playlist's player state and current track.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            // RecyclerView.NO_POSITION, which is -1, comes back for an empty list or when no row
            // fits on screen in full.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same as this activity's. Most controls act on
     * the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs a runtime grant only from API 23; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone radio, so the ringtone option stays
     * available.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is reported by devices without a voice radio; the GSM, CDMA and SIP
        // phone types all pass.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item does not exist yet, refreshAnimating records the request so
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private void showRefreshPending() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            // Expanding the action view swaps the refresh icon for its action view; MenuItemCompat
            // makes the call work on older platform versions too.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.refreshAnimating = startWhenReady;
    }

    /**
     * Clearing the flag also cancels a start that was still waiting for the menu to be built.
     */
    private void hideRefreshPending() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Looks the seek bar up afresh each time, because onStop drops it. The bar is enabled only
     * while this activity's playlist is in the service. Once the track is prepared, the max,
     * elapsed and total times are filled, and the per-second update starts if playing. Every call
     * installs a new change listener.
     */
    private void updateProgress() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // Max comes from getDuration and progress from getPosition, so both must use
                    // the same unit for the thumb to line up.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        // The now-playing text is fetched only while the title view cache is
                        // empty, so a title set by a broadcast is not overwritten on every call.
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 in the total label.
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunner, 1000L);
                    }
                } else {
                    // An unprepared track shows an empty bar, which still stays enabled.
                    this.seekBar.setProgress(0);
                }
                // Dragging seeks only when this playlist is the one playing, but the label follows
                // the thumb either way. Calls to setProgress from code pass fromUser false and are
                // ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio320446.this.audioService != null) {
                            if (Audio320446.this.isPlayingPlaylist()) {
                                Audio320446.this.audioService.seekTo(progress);
                            }
                            Audio320446.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play and pause visibility changes only on this path; while the service is absent
                // or plays another list, the buttons keep their last state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // A disabled bar takes no touches, so no listener is installed on this path.
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the save request is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.action.SAVE", (Uri) null, this, Audio320446_PlaylistManager.class);
        // The file name must stay the same as in loadPlaylist and expandPlaylist.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320446_playlist.json");
        Audio320446_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Both modes come from preferences, so the indicators show the stored modes even if a
     * just-loaded playlist carried others.
     */
    private void updateIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        String eventName = Audio320446.eventName();
        String activityName = this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the group id as the action, which
     * onContextItemSelected decodes. Groups: 6 track info, 1 ringtone (only with a phone radio), 2
     * notification sound, 3 alarm sound, 4 share, and 12, 13 or 19 for the cache. No entries are
     * added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem data = this.playlist.getItem(position);
            if (data != null) {
                menu.setHeaderTitle(data.title);
                // Track info is offered only for an existing item, while the ringtone, sound and
                // share entries depend on their flags alone.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as its flag, the same check
            // setRingtoneFromPlaylist makes again before starting the service.
            if (this.showRingtoneOption && this.hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (data != null && data.isCacheable() && !data.type.isLiveStream() && this.cacheBound && this.cacheService != null) {
                // The returned entry is used without a null check, so the cache service must give
                // an entry for any uri asked. An active download offers cancel even when an older
                // copy is saved.
                CacheItem cacheItem = this.cacheService.getItem(data.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio320446_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return Audio320446.sActivityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. On return, the ringtone flow resumes only if the permission
     * is now held and both a type and a track are still pending. Otherwise the pending pair is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    // setRingtoneWithPermission still checks the storage permission, so a second
                    // prompt may follow the settings screen.
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        // Every result, including request code 50, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lower-casing "Audio" gives "audio_event" on every call.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play restarts the service on this activity's playlist at its current index, or 0 without a
     * playlist. Prev and next go to the service only when it plays this playlist; otherwise they
     * just move the playlist's selection and redraw the list.
     */
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (this.audioService != null) {
                    // The play button always installs this activity's playlist, replacing any list
                    // the service was playing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // getCurrentIndex may return -1 when no track is current; that value is sent
                    // unchanged.
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 is the same value onStart sends with its bind intent.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    String eventName = eventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop reach the service whatever playlist it plays.
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (v.getId() == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // Without the service on this list, only the selection moves and the rows are
                    // redrawn; nothing plays until play is pressed.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode currentMode = this.getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode currentMode = this.getRepeatMode();
                String message;
                // A null mode throws at this switch; the three constants shown are the only ones
                // handled.
                switch (currentMode) {
                    case OFF:
                        message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                }
            }
        }

    }

    /**
     * Item ids carry the row position and group ids carry the action. Recognised groups return
     * true even when their checks do nothing; other groups and an id of -1 go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id and the action as the group id, so the two are
        // decoded independently.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (this.showRingtoneOption) {
                        // With WRITE_SETTINGS already held, the storage check comes next;
                        // otherwise the settings screen comes first and onActivityResult resumes
                        // the action with the stored type and row.
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.showShareOption) {
                        // Share sends the item's title text as plain text. When that text is
                        // empty, the default text for defaultThemeColor is used.
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem data = this.playlist.getItem(position);
                            if (data != null) {
                                String message = this.buildTrackTitle(data);
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.defaultThemeColor)});
                                }

                                // ACTION_SEND with text/plain offers every app that accepts plain
                                // text; no chooser is forced, so the system may open a default
                                // handler directly.
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem data = this.playlist.getItem(position);
                        if (data != null) {
                            data.type.isLiveStream();
                            // The item is kept for dialog 3, whose onPrepareDialog starts the
                            // fetch.
                            this.pendingTrackItem = data;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem data = this.playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded. A bound cache service
                        // downloads directly; otherwise an intent starts the service. Group 11
                        // sends AUTOPLAY true; group 12 does not.
                        if (data != null && data.isCacheable() && !data.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(data.uri, false, true);
                            } else {
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", data.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Audio320446.eventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem data = this.playlist.getItem(position);
                        if (data != null && data.isCacheable() && !data.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(data.uri, false, false);
                            } else {
                                intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", data.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem data = this.playlist.getItem(position);
                        if (data != null) {
                            // Returns true at once; with no item the case ends at break and also
                            // returns true.
                            this.cacheService.cancelDownload(data.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    Audio320446.eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row that is the current track of the playing
                    // playlist.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        // startIndex and autoplay are reset before the pause intent, the same
                        // reset playTrack and onServiceConnected make when handing over a
                        // playlist.
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    // Rewinds a track to 0. The playing current track is seeked and its cached
                    // position reset; any other row only has its cached position reset, which
                    // needs the cache service. The list is redrawn when anything changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            changed = true;
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                        } else if (this.cacheService != null) {
                            // A row that is not the current track of the playing list only has its
                            // stored progress reset, and only when the cache service is bound.
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem data = this.playlist.getItem(position);
                        // Deletes the cached copy, either through the bound service or by starting
                        // it.
                        if (data != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(data.uri);
                                return true;
                            }

                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", data.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the player UI and restores the track info and refresh state. It then either asks the
     * playlist manager for the saved playlist (expandable track lists) or builds the playlist
     * directly from the resource arrays.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio320446_activity_title);
        // The music controls live in a stub, so their views exist only after inflate; all button
        // lookups below must come after it.
        ViewStub found = (ViewStub) this.findViewById(R.id.music_controls);
        if (found != null) {
            found.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated view keep the id given by its own layout instead
            // of taking a new one.
            found.setInflatedId(View.NO_ID);
            View inflated = found.inflate();
            if (inflated == null) {
                found.setVisibility(View.GONE);
            }
        }

        // onClick dispatches on view id, so every control shares this activity as its listener.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler, because the view is used without a null check
        // here and throughout.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when the adapter's content
        // changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The field receives the app name resource id, which the share fallbacks pass to
        // ResourceUtils.getAppName.
        if (this.defaultThemeColor == -1) {
            this.defaultThemeColor = ResourceUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Managed dialogs are reshown and prepared again by the platform after onCreate
            // returns, so the fields restored here are in place when onPrepareDialog reads them.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means track info was being fetched; it is kept in pendingTrackItem for
            // dialog 3.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is applied at once, before the service reports anything.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingRefresh starts false on every create and is not part of the saved state.
        this.pendingRefresh = false;
        // When a manager is already running for this activity, only the refresh flags are derived
        // here; its broadcasts deliver the playlist.
        if (!Audio320446_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the types and files arrays; a true result sends the playlist
            // through the manager instead of a direct build.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320446_track_types, R.array.Audio320446_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                // The maximum age for the saved playlist is one day, 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, or 0 while track info is shown or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 24L*60L*60L*1000L: 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.playlistId = "Audio320446/playlist_800052_703316_320446";
                pe = pe.fromResources(this, R.array.Audio320446_track_files, R.array.Audio320446_track_titles, R.array.Audio320446_track_descriptions, R.array.Audio320446_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = this.getShuffleMode();
                pe.repeatMode = this.getRepeatMode();
                pe.className = this.getClass().getName();
                this.playlist = pe.build();
                // The direct build is shown at once; onServiceConnected later hands it to a
                // service that has no list, or adopts the service's matching one.
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Restored flags are kept when state was saved; otherwise they are recomputed from
                // the arrays.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320446_track_types, R.array.Audio320446_track_files);
                this.refreshEnabled = this.playlistExpandable;
            }

            // An expand still running from before recreation keeps the refresh indicator going.
            if (Audio320446_PlaylistManager.isExpanding(this)) {
                this.showRefreshPending();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress dialog shown while
     * track info is fetched.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A new view is inflated each time dialog 2 is created, so trackInfoView refers to
                // the most recently created dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                            // Closing clears the flag, so onSaveInstanceState stores false and the
                            // dialog is not treated as open afterwards.
                            Audio320446.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                            Audio320446.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling interrupts the running fetch and forgets the item being fetched.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // With no task stored, cancelling just closes the dialog and keeps
                        // pendingTrackItem.
                        if (Audio320446.this.trackInfoTask != null) {
                            Audio320446.this.trackInfoTask.cancel(true);
                            Audio320446.this.trackInfoTask = null;
                            Audio320446.this.pendingTrackItem = null;
                            Audio320446.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item stays only when showShareMenu is set, and refresh only when refreshEnabled is
     * set. An animation requested before the menu existed starts now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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

        if (this.refreshEnabled) {
            // The item is kept so later show and hide calls can animate it without needing the
            // menu.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.showRefreshPending();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running track info fetch is cancelled together with the activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the blinker keeps its ticks from touching the label after the activity is gone.
        this.blinkRunner.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        // Dropping the service reference turns any later callback that checks it into a no-op.
        this.audioService = null;
    }

    /**
     * Setting ok to false passes the item on to the superclass. The shuffle entries apply their
     * mode first and then do the same.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                // The list position is saved first so refreshList can restore it when the rebuilt
                // playlist arrives.
                this.savePosition();
                this.expandPlaylist();
                String title = Audio320446.eventName();
                String activityTitle = this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    // Without a playlist, the repeat entries go to the superclass instead of being
                    // applied.
                    ok = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.share: {
                // Share prefers the service's now-playing text plus the uri of a remote track.
                // Without a prepared service it uses the playlist's current item, and with neither
                // it falls back to the default text.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{currentTitle});
                    }

                    AudioItem nowPlayingTrackItem = this.audioService.getCurrentItem();
                    if (nowPlayingTrackItem != null && nowPlayingTrackItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + nowPlayingTrackItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // getCurrentItem is reached only when an index is current, which the -1 check
                    // just above ensures.
                    shareText = this.buildTrackTitle(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.defaultThemeColor)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ok = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ok = false;
                break;
            case R.id.stop:
                // The stop entry mirrors the stop button and acts whatever list the service plays.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                ok = false;
        }

        if (!ok) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Leaving the activity saves the list position for refreshList to restore.
     */
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2 (track info), each section's
     * heading, divider line and text are shown only when its field is non-empty. For dialog 3
     * (progress), this is where the info fetch for pendingTrackItem starts.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View line;
        switch(id) {
            case 2:
                // Nothing is filled unless the info dialog is meant to be visible and
                // onCreateDialog has inflated its view.
                if(!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }

                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // A null or empty title shows the track_has_no_title text; the title line is
                    // never hidden.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset can only be applied after layout, hence the
                        // post.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                        scrollView.scrollTo(0, Audio320446.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            // Case 2 falls through to here and returns; case 3 below is reached only through its
            // own label.
            default:
                return;
            case 3:
                // Copied into a final local because the posted work in the catch block below needs
                // it.
                final AudioItem item = this.pendingTrackItem;
                // With no item to fetch, the progress dialog is removed on the next main-loop turn
                // rather than during its own preparation.
                if(item == null) {
                    if(mainHandler != null) {
                        mainHandler.post(new Audio320446TrackInfoErrorTask(this));
                    }

                    return;
                }

                // Live streams are queried for stream metadata unless their uri is the one
                // recorded in lastBadHtml. In that case the info is shown at once with empty
                // metadata.
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        // Storing the item again keeps it saved as GettingTrackInfo while the
                        // fetch runs.
                        this.pendingTrackItem = item;
                        TrackInfoListener listener = new Audio320446MetadataListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        this.trackInfoTask = task;
                        // Only the uri is passed; the result reaches the listener, which holds the
                        // activity and the item.
                        task.execute(new String[]{item.uri});
                    } else {
                        // setTrackInfo treats TrackMetadata.empty() like null, so such a stream
                        // shows only its title and description.
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }

                    return;
                }

                this.pendingTrackItem = item;
                // The same listener serves both the file lookup and the asset lookup below.
                final TrackInfoListener listener = new Audio320446TrackInfoListener(this, item);
                // Non-asset items are read by StreamInfoTask from their uri; assets are opened
                // from the app's assets below.
                if(!item.isAsset()) {
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }

                AssetInfoTask assetTask = new AssetInfoTask(listener);
                this.trackInfoTask = assetTask;

                try {
                    // Asset paths are relative to the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3". A null or empty folder leaves the uri alone.
                    String path = item.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    if(folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                    }

                    // openFd throws for a missing asset and also for one stored compressed,
                    // because it needs an uncompressed entry.
                    AssetFileDescriptor afd = this.getAssets().openFd(path);
                    AssetFileDescriptor[] descriptors = new AssetFileDescriptor[]{afd};
                    assetTask.execute(descriptors);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    // Both fields are cleared before the post, so cancelling the progress dialog
                    // finds nothing to interrupt.
                    this.trackInfoTask = null;
                    this.pendingTrackItem = null;
                    if(this.mainHandler != null) {
                        this.mainHandler.post(new Audio320446ShowTrackInfoTask(this, item));
                    }
                }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any other repeat
     * mode checks the "off" entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem subMenuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone menu group (1, 2 or 3); group 3 maps to ringtone type 4.
     * grantResults may be empty if the request was cancelled, so its length is checked before the
     * first result is read. The pending pair is cleared for every request code, including codes
     * handed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionTrack still holds the row from the menu here, because the
                    // pair is cleared only after this switch.
                    this.setRingtoneFromPlaylist(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromPlaylist(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromPlaylist(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * When an expandable list is shown again, an EXPANDED status rebuilds it, and a SAVED status
     * reloads the saved copy with the same one-day limit used in onCreate.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            // Any other status leaves the current list as it is.
            PlaylistStatus status = Audio320446_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24L*60L*60L*1000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The saved keys must match the keys read in onCreate exactly, including "LastBad7Html".
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            // Saved only while a fetch is pending, so onCreate can tell from the key's presence
            // whether to fetch again.
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open.
        // Otherwise no offset is saved, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshEnabled);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service once per start; serviceStarted prevents a second bind while the
     * first is still pending. Each receiver is registered only when not already held, and onStop
     * unregisters and clears them all.
     */
    protected void onStart() {
        super.onStart();
        // Read on every start, so a preference change made elsewhere applies on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if needed, and onServiceConnected arrives later on the main
            // thread.
            Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", (Uri) null, this, AudioService.class);
            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns true once binding is under way, before the connection callback;
            // false leaves cacheBound false, so the next onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            // A broadcast without categories still matches a filter with DEFAULT; the category
            // matters only for intents that carry categories of their own.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio320446.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio320446.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // After a first bind the connection callback has not run yet, since it is delivered later
        // on the main thread, so onServiceConnected repeats this refresh.
        this.updateProgress();
    }

    /**
     * Saves an expandable playlist unless a save is already running, unbinds the player and
     * unregisters every receiver. serviceStarted is reset along with the binding so the next
     * onStart binds again. The cached seek bar and title views are dropped and looked up again
     * later.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio320446_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no list
            // redraw follows.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceStarted) {
            // A connection registered by bindService can be unbound before it has connected.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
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

        // The next start looks both views up again, and the title is fetched again from the
        // service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshPending();
    }

    /**
     * A themeColor of -1 leaves the control bar background unchanged. appBarColor feeds
     * applyThemeColors, where -1 again means using the toolbar theme.
     */
    protected void onToolbarSwatchReady(int themeColor, int appBarColor) {
        LinearLayout controls;
        // -1 keeps the existing background; any other value, including 0, is applied.
        if (themeColor != -1) {
            this.toolbarColor = themeColor;
            controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(appBarColor);
    }

    protected void onUserLeaveHint() {

    }

    /**
     * audio_main must hold every view id looked up in this class, the recycler and the
     * music_controls stub among them.
     */
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to player broadcasts only while the service plays this activity's playlist; all
     * others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs on each broadcast, so once the service plays another list these
            // updates stop at once.
            if (Audio320446.this.isPlayingPlaylist()) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                    intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name, since Enum.valueOf throws on
                    // null or any other value. The list is redrawn after every state change.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            Audio320446.this.updateProgress();
                            Audio320446.this.updatePlayPauseButtons(true);
                            if (Audio320446.this.blinkRunner != null && Audio320446.this.currentTimeView != null) {
                                Audio320446.this.blinkRunner.stop();
                                Audio320446.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused makes the elapsed time blink; every other state stops the blink
                        // and leaves the label visible.
                        case Paused:
                            Audio320446.this.updatePlayPauseButtons(false);
                            if (Audio320446.this.blinkRunner != null) {
                                Audio320446.this.blinkRunner.start();
                            }
                            break;
                        case Preparing:
                            if (Audio320446.this.audioService != null) {
                                Audio320446.this.setTrackTitle(Audio320446.this.audioService.getNowPlayingText());
                            }
                            Audio320446.this.updatePlayPauseButtons(true);
                            if (Audio320446.this.blinkRunner != null && Audio320446.this.currentTimeView != null) {
                                Audio320446.this.blinkRunner.stop();
                                Audio320446.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio320446.this.seekBar != null) {
                                // Preparing resets the bar and clock so the previous track's
                                // position does not linger.
                                Audio320446.this.seekBar.setProgress(0);
                            }

                            Audio320446.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (Audio320446.this.seekBar == null) {
                                // Only this case looks the bar up itself when it is not cached
                                // yet.
                                Audio320446.this.seekBar = (SeekBar) Audio320446.this.findViewById(R.id.seekbar);
                            }

                            if (Audio320446.this.seekBar != null) {
                                Audio320446.this.seekBar.setProgress(0);
                            }

                            Audio320446.this.setCurrentTime("0:00");
                            Audio320446.this.updatePlayPauseButtons(false);
                            if (Audio320446.this.blinkRunner != null && Audio320446.this.currentTimeView != null) {
                                Audio320446.this.blinkRunner.stop();
                                Audio320446.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player clears the title unless it already shows the
                            // no-track text.
                            if (Audio320446.this.statusText != null && !Audio320446.this.statusText.equals(Audio320446.this.getString(R.string.no_track))) {
                                Audio320446.this.setTrackTitle("");
                            }
                    }

                    // recyclerView is used without a null check, which holds because the receiver
                    // is registered only after onCreate.
                    RecyclerView.Adapter adapter = Audio320446.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio320446.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent.
                        int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                        Audio320446.this.seekBar.setProgress(position);
                        Audio320446.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track text. Text that arrives while the player is
                    // stopped blanks the title, unless the title already shows the no-track text.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio320446.this.audioService != null && Audio320446.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio320446.this.statusText != null && !Audio320446.this.statusText.equals(Audio320446.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio320446.this.getString(R.string.no_track);
                    }

                    Audio320446.this.setTrackTitle(nowPlayingText);
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                    // A present ERROR_MESSAGE replaces the title; a missing one leaves the title
                    // as it was.
                    if (trackTitle != null) {
                        Audio320446.this.setTrackTitle(trackTitle);
                    }
                }

            }
        }
    }

    /**
     * Turns the manager's broadcasts into playlist changes: LOADED and EXPANDED install the
     * manager's current playlist, NOT_LOADED starts a rebuild, SAVED is ignored and ERROR may stop
     * the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced, because it compares
                // the service's playlist with the one this activity held before the load. A
                // service without any playlist counts as playing this one.
                boolean isPlaying = Audio320446.this.audioService != null && (Audio320446.this.audioService.getPlaylist() == null || Audio320446.this.audioService.getPlaylist().matches(Audio320446.this.playlist));
                Playlist.RepeatMode repeatMode = Audio320446.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio320446.this.getShuffleMode();
                // The playlist comes from the manager's static holder, not from the intent, so it
                // must be set there before the broadcast is sent.
                Playlist loadedPlaylist = Audio320446_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored repeat and shuffle modes override whatever the loaded file
                    // carries, so the preferences stay the single source for both.
                    Audio320446.this.playlist = loadedPlaylist;
                    Audio320446.this.playlist.repeatMode = repeatMode;
                    Audio320446.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService runs before refreshList, so the service's position
                    // is copied into the new list before the rows are drawn.
                    Audio320446.this.syncPlaylistWithService(Audio320446.this.playlist);
                    Audio320446.this.refreshList();
                    Audio320446.this.updateIndicators();
                    // The freshly loaded playlist is written back through the manager as soon as
                    // it is shown.
                    Audio320446.this.savePlaylist();
                    // Only a service that was already on this activity's list receives the new
                    // instance. A service playing another list is left alone.
                    if (isPlaying && Audio320446.this.audioService != null) {
                        Audio320446.this.audioService.setPlaylist(Audio320446.this.playlist);
                        Audio320446.this.audioService.startIndex = 0;
                    }

                    Audio320446.this.updateProgress();
                    // The blinking elapsed time restarts when the restored playlist is the paused
                    // one in the service.
                    if (Audio320446.this.audioService != null && Audio320446.this.isPlayingPlaylist() && Audio320446.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio320446.this.blinkRunner != null) {
                        Audio320446.this.blinkRunner.start();
                    }

                    return;
                }

                return;
            }

            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio320446.this.expandPlaylist();
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same ordering rule applies as for a loaded playlist: the comparison uses the
                // playlist held before this one replaces it.
                boolean isPlaying = Audio320446.this.audioService != null && (Audio320446.this.audioService.getPlaylist() == null || Audio320446.this.audioService.getPlaylist().matches(Audio320446.this.playlist));
                Playlist.RepeatMode repeatMode = Audio320446.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio320446.this.getShuffleMode();
                Playlist loadedPlaylist = Audio320446_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Unlike a load, an expanded playlist is not saved again here, since
                    // expandPlaylist already asked the manager to save after expanding.
                    Audio320446.this.playlist = loadedPlaylist;
                    Audio320446.this.playlist.repeatMode = repeatMode;
                    Audio320446.this.playlist.shuffleMode = shuffleMode;
                    Audio320446.this.syncPlaylistWithService(Audio320446.this.playlist);
                    Audio320446.this.refreshList();
                    Audio320446.this.updateIndicators();
                    if (isPlaying && Audio320446.this.audioService != null) {
                        Audio320446.this.audioService.setPlaylist(Audio320446.this.playlist);
                        Audio320446.this.audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops whether or not a playlist came back.
                Audio320446.this.hideRefreshPending();
                return;
            }

            // PLAYLIST_SAVED needs no action; only ERROR is inspected further.
            if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // A missing STATUS extra ends the handling without any change.
                    String statusCode = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                    if (statusCode == null) {
                        return;
                    }

                    // The STATUS extra must be a PlaylistStatus name, since Enum.valueOf throws on
                    // anything else. Only ERROR_EXPANDING changes the UI, by stopping the refresh
                    // animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio320446.this.hideRefreshPending();
                        default:
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
                    ;
                }

            }
        }
    }

    /**
     * A background pass that reconciles cache entries with the player for every playlist item.
     * activity must be set before execute. The loop stops early when cancelled, and onPostExecute
     * redraws the list only if an entry changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio320446 activity;

        protected final Object doInBackground(Object[] params) {
            // The fields are read once at the start of the pass, on the background thread, so a
            // playlist or service swap during the pass is not seen.
            Playlist playlist = this.activity.playlist;
            AudioCacheService cache = this.activity.cacheService;
            AudioService player = this.activity.audioService;
            boolean updated = false;
            if (playlist != null && cache != null) {
                // Both network answers are fixed for the whole pass.
                boolean keepCached = NetworkUtils.isCacheAvailable();
                boolean keepFresh = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding.
                    boolean isPlaying = playlist.matches(player.getPlaylist());
                    AudioItem nowPlayingItem;
                    if (isPlaying) {
                        nowPlayingItem = player.getCurrentItem();
                    } else {
                        // When another playlist is playing, each item is compared against
                        // AudioItem.empty() instead of the service's item.
                        nowPlayingItem = AudioItem.empty();
                    }

                    int visible = playlist.size();

                    // isCancelled is checked before each item, so a cancel stops the loop between
                    // items, not in the middle of one.
                    for (int i = 0; i < visible && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fi = item.uri;
                            boolean track_is_now_playing = item.matches(nowPlayingItem);
                            if (cache.containsItem(fi)) {
                                CacheItem cacheItem = cache.getItem(fi);
                                // A downloaded flag is cleared when cached reads are allowed
                                // and the file is gone.
                                if (cacheItem.saved && keepCached && !this.activity.isCachedFileAvailable(fi)) {
                                    cache.setSaved(fi, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed, but
                                // only if they are cacheable and not live.
                                if (keepFresh && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // download gets the same arguments as the context menu's
                                        // plain download entry, group 12.
                                        cache.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // once it is no longer the service's current track, as after
                                    // playback moved to another row.
                                    if (!isPlaying || !track_is_now_playing) {
                                        cache.setStatus(fi, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The now-playing track is then marked STREAMING, PLAYING or PAUSED
                            // according to the service.
                            if (isPlaying && track_is_now_playing) {
                                // A current track that is neither playing nor paused keeps
                                // whatever state it had.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(fi, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(fi, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (player.isPaused()) {
                                    cache.setStatus(fi, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int visible_currents_only = playlist.size();

                    for (int i = 0; i < visible_currents_only && !this.isCancelled(); ++i) {
                        AudioItem item_currents_only = playlist.getItem(i);
                        if (item_currents_only != null) {
                            String fi_currents_only = item_currents_only.uri;
                            if (cache.containsItem(fi_currents_only) && cache.getItem(fi_currents_only).saved && keepCached && !this.activity.isCachedFileAvailable(fi_currents_only)) {
                                cache.setSaved(fi_currents_only, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            // The flag is boxed for the untyped AsyncTask; onPostExecute unboxes it, so this never
            // returns null.
            return new Boolean(updated);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            // onPostExecute runs on the main thread, so the adapter can be notified directly.
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
