/*
 * Shows a playlist of audio tracks in a RecyclerView with player controls, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The playlist is either
 * built straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio320335_PlaylistManager, whose results come back as broadcasts handled by
 * PlaylistManagerReceiver. Playback changes flow back through AudioServiceReceiver broadcasts and
 * a one-second progressUpdater loop, which update the seek bar, time labels, title and play/pause
 * buttons. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * activity's playlist and the service's copy. Setting a track as a system sound passes through a
 * write-settings step and a storage-permission step before SetRingtoneService is started.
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

import com.fenmeTia.qrbdgfhxhzfdg.AudioService.PlaybackState;
import com.fenmeTia.qrbdgfhxhzfdg.CacheItem.CacheState;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.AdvanceReason;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistSource;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList, so row events come back to onItemClick and
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio320335 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static {
        // Static state is shared by every instance of this activity; themeChecker is the object
        // isParentReachable queries.
        sFirstRun = true;
        themeChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and the
     * share paths use it for the fallback text when no track can be described.
     */
    int appNameResId = -1;

    /**
     * Last text passed to the private setTitle; it is saved under "StatusText", reapplied in
     * onCreate, and compared against the no_track string when playback stops.
     */
    private String statusText;

    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The activity's own list; audioConnection may replace it with the service's object when the
     * two match, after which both refer to the same current index. It stays null until onCreate
     * builds it or the manager delivers one.
     */
    private Playlist playlist;
    private static boolean sFirstRun;
    protected RecyclerView recyclerView;
    private static AndromoActivity.ParentChecker themeChecker;
    private int toolbarColor;
    /**
     * When true, the next refreshList or service connection plays track 0; onCreate resets it to
     * false.
     */
    private boolean pendingRefresh;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;
    /**
     * When true the list is owned by Audio320335_PlaylistManager (loaded, expanded and saved
     * through it); when false onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be open; it survives recreation through
     * the saved bundle and is cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to choose the fetch task, and onSaveInstanceState stores it so a recreated activity
     * knows a fetch was in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml; a live stream whose uri equals this value skips the metadata fetch
     * and shows empty metadata. Being volatile, a write from any thread is seen by the next read
     * on another.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioReceiver;
    /**
     * -1 means no sound request is pending; otherwise 1, 2 or 3 for ringtone, notification or
     * alarm, kept across the permission dialogs and the settings screen together with
     * pendingItemIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen rather than queuing another.
     */
    private Toast toast;

    protected LinearLayoutManager layoutManager;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied when the
     * dialog is prepared; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    private int primaryColor;

    private int accentColor;
    private AudioService audioService;
    /**
     * Set in audioConnection.onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound;
    /**
     * True between a bindService call and the connection callback; onStop unbinds when either flag
     * is set, because bindService was already called in both cases.
     */
    private boolean serviceStarting;

    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;

    /**
     * Flips on each blink tick so the elapsed-time label alternates between shown and hidden.
     */
    private boolean blinkVisible;

    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * These flags gate the share, ringtone, notification and alarm entries in both menus; each
     * field starts out false.
     */
    private boolean shareEnabled;
    private boolean shareMenuShown;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheObserver cacheStatusListener;
    private Blinker blinkTimer;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; dialog work from the info tasks is posted through it.
     */
    private final Handler uiHandler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320335_activity_title);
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
        // Reachability of the parent activity is decided by the shared themeChecker for the
        // "material" theme family.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Builds the colors, handler and blink timer before onCreate runs, so every callback below can
     * assume uiHandler and blinkTimer are non-null.
     */
    public Audio320335() {
        this.toast = null;
        // Initial ARGB colors, kept until applyThemeColors assigns values from the toolbar theme
        // or swatch.
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.uiHandler = new Handler();
        // toggles the elapsed time label on and off while playback is paused
        this.blinkTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // 4 is View.INVISIBLE and 0 is View.VISIBLE. With blinkVisible false the label is
                // hidden and the flag becomes true, so the next tick shows it again; the tick does
                // nothing if the label was never looked up.
                int visibility = 4;
                if (Audio320335.this.currentTimeView != null) {
                    TextView timeView = Audio320335.this.currentTimeView;
                    if (blinkVisible) {
                        visibility = 0;
                    }
                    timeView.setVisibility(visibility);
                    Audio320335.this.blinkVisible = !Audio320335.this.blinkVisible;
                }
            }
        });
    }

    /**
     * color is the toolbar color from onToolbarSwatchReady, or -1 to read it from the toolbar theme.
     * When color is -1 and no toolbar theme is set, primaryColor keeps its previous value. The
     * playback buttons, title and times take primaryColor; the shuffle and repeat indicators take
     * accentColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The accent starts equal to the primary color and is replaced by the theme's inactive
        // variant when a toolbar theme exists, so the shuffle and repeat icons can show off as a
        // dimmer color than on.
        this.accentColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }
        // Every view is looked up again and null-checked, because the controls come from a
        // ViewStub that onCreate may have hidden.
        ImageView imageView = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Builds "listening to" text for sharing. With title "Song", artist "A" and year "1999" the
     * inner text is "Song (A, 1999)"; a shareable item then gets " " plus its uri. An item with no
     * title uses its uri alone, and a null item gives empty inner text.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist, album and year go inside one pair of parentheses in that order, joined
                // by ", ", and any missing part is skipped; with only album "B" the result is
                // "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // The inner text is always wrapped by the listening_to format string, so the result
        // carries that wording even when the inner text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * This is the storage step of setting a track as a system sound. The write-settings step comes
     * first (requestWriteSettings) and setItemAsSound comes last. requestCode is 1 for ringtone, 2
     * for notification and 3 for alarm, and it is also the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void requestSoundPermissionAndSet(final int requestCode, final int itemIndex) {
        // The request is stored before branching so the rationale dialog and
        // onRequestPermissionsResult can find which item and which kind of sound were asked for.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Request codes map to sound types 1, 2 and 4, the same values RingtoneManager uses
            // for ringtone, notification and alarm; code 3 therefore becomes type 4, which
            // getSoundTypeName names as the alarm sound.
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemIndex, 1);
                    break;
                case 2:
                    setItemAsSound(itemIndex, 2);
                    break;
                case 3:
                    setItemAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }
            // With permission already held the request is done, so the pending pair is cleared at
            // once.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        // The negative button and any other button drop the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio320335.this.pendingRequestCode = -1;
                            Audio320335.this.pendingItemIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending request code is reused as the permission request code,
                            // so onRequestPermissionsResult can tell ringtone, notification and
                            // alarm apart.
                            ActivityCompat.requestPermissions(Audio320335.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio320335.this.pendingRequestCode);
                            return;
                        default:
                            Audio320335.this.pendingRequestCode = -1;
                            Audio320335.this.pendingItemIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio320335.this.pendingRequestCode = -1;
                    Audio320335.this.pendingItemIndex = -1;
                }
            });
        } else {
            // The outcome arrives in onRequestPermissionsResult under requestCode.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks the manager to load the saved JSON. maxAge is the max age in milliseconds. The result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.action.LOAD", null, this, Audio320335_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320335_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The manager is started as a service rather than bound; its answer comes only through the
        // broadcasts PlaylistManagerReceiver listens for.
        startService(intent);
    }

    /**
     * Final step of a track info fetch, reached from the info listeners or error paths. infoTask
     * and pendingItem are cleared first, so onSaveInstanceState stops recording a fetch in
     * progress and canceling the progress dialog no longer cancels a task.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            // The dialog work is posted to uiHandler so it runs as a message on that handler's
            // looper.
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // request builds a fresh one.
                    Audio320335.this.removeDialog(3);
                    // Without usable metadata only the item's title is shown, and the empty
                    // shoutcast text makes onPrepareDialog hide that section.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio320335.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, giving for
                        // example "Station" + separator + separator + "Current song"; otherwise
                        // the item's title stands alone.
                        Audio320335.this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + property + property + trackMetadata.getSongTitle() : audioItem.title;
                        // Server metadata becomes five lines: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // from a formatted string resource.
                        shoutcast = Audio320335.this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio320335.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}) + property + Audio320335.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}) + property + Audio320335.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}) + property + Audio320335.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)});
                    }
                    Audio320335.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for a track shown this way.
                    Audio320335.this.trackInfoArtist = "";
                    Audio320335.this.trackInfoAlbum = "";
                    Audio320335.this.trackInfoYear = "";
                    Audio320335.this.trackInfoDescription = audioItem.description;
                    Audio320335.this.trackInfoScrollY = 0;
                    Audio320335.this.showingTrackInfo = true;
                    // showDialog(2) makes the activity call onPrepareDialog, which copies the
                    // fields set above into the dialog's views.
                    Audio320335.this.showDialog(2);
                    Audio320335.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle icon: SEQUENTIAL shows the shuffle drawable in the accent color, SHUFFLE keeps the
     * current drawable in the primary color, and any other mode falls back to the accent look.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's copy, updates the icon
     * and stores the mode under PLAYLIST_MODE. message is an optional toast; the menu passes null.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Shuffling reorders the activity's list immediately; switching back to SEQUENTIAL
            // only changes the mode field here.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled on its own only when there is no activity list or
            // hasSameOrder reports a different order, so a copy already in step with the
            // activity's order is not shuffled a second time.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously, so getShuffleMode reads the new mode
                // on the very next call.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat icon: ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable,
     * both in the primary color; OFF and any other mode show the repeat drawable in the accent
     * color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's list, the icon and the REPEAT_MODE
     * preference, then shows the optional message; the menu passes null so no toast appears.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on which to tell OK from
     * Cancel; the cancel listener covers Back and outside touches, where no button is pressed.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the service
     * holds this activity's playlist. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A uri counts as new when it is non-null and differs from lastBadHtml; for example with
     * lastBadHtml null any non-null uri is new, while a null uri never is.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a system sound when the app may not write system settings. The
     * positive button opens the system screen under request code 50, and onActivityResult picks
     * the pending request up again when the user returns.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio320335.this.pendingRequestCode = -1;
                        Audio320335.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the system screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        Audio320335.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio320335.this.pendingRequestCode = -1;
                        Audio320335.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio320335.this.pendingRequestCode = -1;
                Audio320335.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track and state.
    private void mergeServiceState(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds the new list itself, its current index is kept.
                // Otherwise the service copy must pass isSamePlaylist with the new list, or the
                // method returns and the service keeps the list it has.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item there is the item the
                    // service reports as current; otherwise the current item is searched in the
                    // new list, first as an item and then by uri. For example, a current item at
                    // service index 3 that now sits at position 5 gives index 5.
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
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the adapter and seek bar show the new
                // list as playing or paused without waiting for a broadcast.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service held no list; the new list is then handed over as it
            // is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used for the write-settings screen. If the app may now write
        // settings and a request is still pending, the flow continues with the storage-permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingItemIndex == -1)) {
                    requestSoundPermissionAndSet(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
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
            switch (view.getId()) {
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.pause:
                    if (this.audioService != null) {
                        // The intent is addressed to the running service's own class with the
                        // action it reports, so the pause is handled by that service.
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.play:
                    if (this.audioService != null) {
                        // The activity's list is handed to the service before the play intent, so
                        // the TRACK_INDEX extra refers to that list; with no list the index sent
                        // is 0.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_repeat:
                    // Tapping the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS,
                    // then back to OFF, with a toast for each step.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.repeat_is_off));
                            return;
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.repeating_current_song));
                            return;
                        default:
                            return;
                    }
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_shuffle:
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the
                    // stored mode, not on the list's own field.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_shuffle_is_off));
                        return;
                    }
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.next:
                    // When the service plays this list the service moves to the next track;
                    // otherwise only the activity's list advances and the rows are redrawn to show
                    // the new current track. Without any list a toast reports it.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.prev:
                    // Mirrors the next button, moving backwards through previous() when the
                    // service is not playing this list.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case com.fenmeTia.qrbdgfhxhzfdg.R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The menu item id is the playlist position stored by onCreateContextMenu and the group id
     * picks the action. A disabled feature or a missing item falls through to break, and the
     * method still reports the event handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            case 1:
                // Each sound group checks its feature flag, then skips the write-settings step
                // when the app already may write settings.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Sharing builds a text/plain SEND intent for the selected row; if no intent could
                // be built, a toast has already explained why and no activity is started.
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String description = describeTrack(selectedItem);
                            // Falls back to the app name when the description comes out empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ResourceUtils.getAppName(this, this.appNameResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent == null) {
                        return true;
                    }
                    startActivity(intent);
                    return true;
                }
                break;
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Storing the item and showing dialog 3 is all that is needed;
                        // onPrepareDialog reads pendingItem and starts the fetch.
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    // Downloads are offered only for cacheable, non-live items. Group 11 asks for
                    // autoplay after the download and group 12 does not; with no bound cache
                    // service the same request goes out as a DOWNLOAD intent.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true);
                        } else {
                            intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, false);
                            return true;
                        }
                        intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Canceling needs the bound cache service; there is no intent fallback for it.
                if (this.playlist != null && this.cacheService != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the selected row.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service holds this list and the selected row is
                // its current track; autoplay is turned off before the intent is sent.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Restart: for the row that is currently playing the player seeks to 0 and the cached
            // progress is reset; for any other row only the cached progress is reset, which needs
            // the cache service. Rows are redrawn when either happened.
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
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
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletion uses the bound cache service when there is one and otherwise
                        // sends a DELETE intent to AudioCacheService.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above ends here as consumed, including those that did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate calls the setContentView override below, so the views looked up next
        // already exist.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio320335_activity_title);
        // The controls are inflated into the ViewStub; with NO_ID as the inflated id the inflated
        // root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.fenmeTia.qrbdgfhxhzfdg.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.recycler);
        // Rows do not change the list's size, so RecyclerView can skip relayout of the list itself
        // when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = ResourceUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores state saved by onSaveInstanceState; a saved pendingItem means a track info
        // fetch was running when the activity was destroyed.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;
        // If the manager is already loading, no second load is started; the receiver will still
        // deliver the result. Expandability is computed only on a fresh start, since a restored
        // bundle already holds it.
        if (Audio320335_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320335_track_types, R.array.Audio320335_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio320335_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320335_track_types, R.array.Audio320335_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved playlist is accepted if it is at most 86400000 ms old (24 × 60 × 60 ×
                // 1000, one day); while track info is shown or being fetched the max age is 0.
                loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0 : 86400000);
            } else {
                // A list that cannot expand is built directly from the four resource arrays, with
                // the stored modes and this class name, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320335/playlist_800052_703316_320335";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320335_track_files, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320335_track_titles, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320335_track_descriptions, com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320335_track_types);
                loaded.source = PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                this.playlist = loaded.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors read the colors from the toolbar theme; onToolbarSwatchReady
        // may apply swatch colors later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the activity calls this once per id and reuses the result until
     * removeDialog, while onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.fenmeTia.qrbdgfhxhzfdg.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio320335.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio320335.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Canceling the progress dialog cancels the running fetch and forgets the
                        // item, so no info dialog follows; the dialog is removed so the next
                        // request creates a new one.
                        if (Audio320335.this.infoTask != null) {
                            Audio320335.this.infoTask.cancel(true);
                            Audio320335.this.infoTask = null;
                            Audio320335.this.pendingItem = null;
                            Audio320335.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.fenmeTia.qrbdgfhxhzfdg.R.menu.audio_list_options_menu, menu);
        // The share action is shown as an icon only when shareMenuShown is set; otherwise it is
        // removed from the menu.
        if (this.shareMenuShown) {
            MenuItem findItem = menu.findItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(com.fenmeTia.qrbdgfhxhzfdg.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.share);
        }
        // refreshItem is kept so the spinner can be expanded and collapsed later; a spinner
        // requested before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * position is the playlist index and becomes each entry's item id. The group ids (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) are what onContextItemSelected switches on. An
     * invalid index gets no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone radio, matching the check in
            // setItemAsSound.
            if (this.ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(1, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_share);
            }
            // Cache entries appear only when the cache service is bound, and exactly one is
            // offered: cancel while downloading, delete when a saved copy exists, download
            // otherwise.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && this.cacheBound && this.cacheService != null) {
                CacheItem cacheItem = this.cacheService.getItem(item.uri);
                if (cacheItem.state == CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    contextMenu.add(19, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(12, position, 0, com.fenmeTia.qrbdgfhxhzfdg.R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased to "audio", then "_" and "event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_") + "event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed load, the content ad is loaded again into the same layout
        // used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch task is canceled so it does not post into a destroyed activity; the service
        // reference is dropped here, while unbinding itself happens in onStop.
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Menu actions; a case that sets handled to false still gets a chance in the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        Intent intent;
        switch (menuItem.getItemId()) {
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.goto_current_track:
                Toast.makeText(this, com.fenmeTia.qrbdgfhxhzfdg.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.refresh:
                // The list position and state are saved before expanding, so refreshList can
                // scroll back to the same row when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_all:
                // Repeat options need a playlist; without one the item goes to the base class.
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_off:
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_single:
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.share:
                String shareText = "";
                // A prepared service supplies the now-playing text, ignoring the no_track
                // placeholder, plus the current item's uri when it is shareable. Otherwise the
                // activity's current track is described, and if nothing came out the app name is
                // used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.no_track))) {
                        shareText = getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.listening_to, ResourceUtils.getAppName(this, this.appNameResId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode_off:
                // The shuffle options report false after applying the mode, so the base class also
                // sees the selection.
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.fenmeTia.qrbdgfhxhzfdg.R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause stores the visible position and current track every time the activity
        // leaves the foreground.
        savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Called before every showing of a managed dialog, so the contents always reflect the latest
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every section of the info dialog works the same way: an empty or null value hides its
        // heading, divider and text, and a non-empty value shows all three. For example, an empty
        // trackInfoArtist hides artist_heading, artist_line and artist_text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.artist_text);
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
                View albumHeading = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.album_text);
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
                View yearHeading = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.year_text);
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
                View shoutcastHeading = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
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
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.description_text);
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
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio320335.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams ask the server for stream metadata unless their uri equals
                // lastBadHtml, in which case the info is shown at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio320335MetadataListener(this, audioItem));
                        this.infoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                // The fetch listener receives the activity and the item and reports back through
                // showTrackInfo.
                this.pendingItem = audioItem;
                TrackInfoListener callback = new Audio320335TrackInfoListener(this, audioItem);
                // Assets are opened through the AssetManager, with the uri prefixed by the
                // playlist folder when one is set. For example, folder "audio" and uri "a.mp3"
                // give "audio/a.mp3". A playlist still loading gives no folder.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.infoTask = assetInfoTask;
                    try {
                        String path = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor openFd = getAssets().openFd(path);
                        // The asset descriptor is passed to the task, which reads the file off the
                        // main thread.
                        assetInfoTask.execute(new AssetFileDescriptor[]{openFd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio320335ShowTrackInfoTask(this, audioItem));
                        }
                    }
                    return;
                }
                // Any other item is read from its uri by StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                this.infoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Audio320335TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Before the menu is shown, the radio items matching the stored shuffle and repeat modes are
     * checked; a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode_off : com.fenmeTia.qrbdgfhxhzfdg.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.fenmeTia.qrbdgfhxhzfdg.R.id.repeat_mode_all;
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
     * Codes 1 to 3 come from requestSoundPermissionAndSet. Permission counts as granted only when
     * the result array is non-empty and its first entry is granted; an interrupted request arrives
     * with an empty array and is treated as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
                if (granted) {
                    setItemAsSound(this.pendingItemIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
                if (granted) {
                    setItemAsSound(this.pendingItemIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
                if (granted) {
                    // Code 3 is the alarm request, which maps to sound type 4.
                    setItemAsSound(this.pendingItemIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a later permission result cannot
        // reuse a stale item index.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable list is brought up to date on return: an EXPANDED status expands again and
        // a SAVED status loads with a one-day max age; other statuses leave the list alone.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320335_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A running fetch is saved as the item itself so onCreate can tell a fetch was under way.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only once per start; the flags prevent a second bind before
        // the first connection arrives.
        if (!(this.serviceBound || this.serviceStarting)) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered at most once; onStop unregisters it and sets the field back
        // to null so the next onStart registers a new one.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Before the service connects this disables the seek bar; the connection callback calls it
        // again with the service present.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is handed to the manager for saving unless a save is already running.
        if (this.playlistExpandable && !Audio320335_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding is needed whenever bindService was called, including a bind whose connection
        // never arrived.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // audioConnection starts the blink again when it connects to a paused player.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached title view makes the next updateSeekBar take the title from the
        // service again; the seek bar is looked up again there as well.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * backgroundColor is -1 when no toolbar color is available, and then the controls keep their
     * background. titleColor goes to applyThemeColors, where -1 means read from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.ringtone);
            case 2:
                return getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.notification_sound);
            case 4:
                return getString(com.fenmeTia.qrbdgfhxhzfdg.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions grant it at install, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as one without a cellular radio, reports
     * false; a missing TelephonyManager is treated as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Storage step for system sounds: external storage must be mounted, the index must be valid,
     * and live streams are refused. A ringtone also needs phone capability, while notification and
     * alarm sounds do not; SetRingtoneService then gets the item, the playlist folder and the
     * type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (this.playlist.isValidIndex(itemIndex)) {
                item = this.playlist.getItem(itemIndex);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (isPhoneCapable() || type != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Private preferences file for the mode settings, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; the playlist or service value is used only
     * when there are no preferences. A stored name that is not a RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                repeatMode = this.audioService != null ? this.audioService.getRepeatMode() : RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                shuffleMode = this.audioService != null ? this.audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * This private overload takes a String, so calls with a String reach it rather than
     * Activity.setTitle; it writes the track title view and remembers the text in statusText.
     */
    private void setTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Tells whether the service's list matches the activity's list; playback state is not checked,
     * so a paused or stopped service still counts.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The label is looked up on first use and kept; onStop does not clear this reference.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner; starting it clears the pending
     * flag.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        // the menu is not ready yet, start once it is created
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears any pending start, so a spinner requested before the menu existed does not
     * appear later.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Publishes a playlist built from the builder's id, modes and class name as the manager's
     * current one, then asks the manager to expand it from the four resource arrays and save
     * afterwards; the result comes back as PLAYLIST_EXPANDED and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320335_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio320335/playlist_800052_703316_320335";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio320335_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320335_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320335_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320335_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenmeTia.qrbdgfhxhzfdg.R.array.Audio320335_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320335_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter with this activity as its listeners and the row layout;
     * later calls only swap the list, keeping the adapter.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.fenmeTia.qrbdgfhxhzfdg.R.layout.audio_list_row_audio320335));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the row saved by savePlaybackState, or the top if none was
                // saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
                // A pending refresh plays track 0 only when the service is stopped, or paused on a
                // different list; a service playing this list is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.action.SAVE", null, this, Audio320335_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320335_playlist.json");
        // The manager reads the list from its static current playlist, so it has to be set before
        // the SAVE intent is sent.
        Audio320335_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored; when no row is fully visible the position is
            // -1 and 0 is stored instead.
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Called on start, on connection, on playing broadcasts and after loading; the seek bar is
     * looked up again each time since onStop drops it.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(com.fenmeTia.qrbdgfhxhzfdg.R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service holds this list, so dragging it cannot
            // seek another list's track.
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            int position;
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only after the cached view was dropped,
                // which onStop and playTrack do.
                if (this.titleView == null) {
                    setTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getPosition();
                // A position of -1 means the player has none to report, so the bar and label show
                // the start.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // The one-second progress loop starts only while playing; progressUpdater keeps
                // rescheduling itself until playback stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is true only for user drags, so progress set by code never seeks the
                    // player. The seek itself is limited to the activity's own playlist, but the
                    // label follows the drag in either case.
                    if (fromUser && Audio320335.this.audioService != null) {
                        if (Audio320335.this.isPlayingPlaylist()) {
                            Audio320335.this.audioService.seekTo(progress);
                        }
                        Audio320335.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons follow the service's playing flag, and updatePlayPauseButtons also
            // requires this list to be the one playing.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service, and get returns the service instance
            // for direct calls.
            Audio320335.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio320335.this.serviceBound = true;
            Audio320335.this.updateSeekBar();
            // A service that is already paused makes the time label blink right away, as the
            // Paused broadcast would.
            if (Audio320335.this.audioService.getPlaybackState() == PlaybackState.Paused && Audio320335.this.blinkTimer != null) {
                Audio320335.this.blinkTimer.start();
            }
            if (!(Audio320335.this.playlist == null || Audio320335.this.audioService == null)) {
                Playlist servicePlaylist = Audio320335.this.audioService.getPlaylist();
                // A service with no list, or an empty one, takes the activity's list without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio320335.this.audioService.setPlaylist(Audio320335.this.playlist);
                    Audio320335.this.audioService.startIndex = 0;
                    Audio320335.this.audioService.setAutoPlay(false);
                } else if (Audio320335.this.playlist.matches(servicePlaylist)) {
                    Audio320335.this.playlist = servicePlaylist;
                    Audio320335.this.audioService.startIndex = 0;
                    Audio320335.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio320335.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh plays the first track now that the service is available.
                if (Audio320335.this.pendingRefresh) {
                    Audio320335.this.playTrack(0);
                    Audio320335.this.pendingRefresh = false;
                }
            }
            Audio320335.this.updateShuffleIcon(Audio320335.this.getShuffleMode());
            Audio320335.this.updateRepeatIcon(Audio320335.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing to the old instance until
            // onDestroy.
            Audio320335.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio320335.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio320335.this.cacheBound = true;
            // The cache service is told which state file to use, then CacheSyncTask reconciles the
            // cache entries with the current list off the main thread.
            Audio320335.this.cacheService.queueFile("Audio320335_cache.dat");
            Audio320335.this.cacheSyncTask = new CacheSyncTask();
            Audio320335.this.cacheSyncTask.activity = Audio320335.this;
            Audio320335.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio320335.this.cacheBound = false;
            Audio320335.this.cacheStatusListener = null;
        }
    };
    /**
     * Runs every 1000 ms while the service is playing; when it stops playing the loop ends, and
     * updateSeekBar starts it again on the next Playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio320335.this.audioService != null && Audio320335.this.seekBar != null) {
                int position = Audio320335.this.audioService.getPosition();
                if (position != -1) {
                    Audio320335.this.seekBar.setProgress(position);
                    Audio320335.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio320335.this.seekBar.setProgress(position);
                    Audio320335.this.setCurrentTime("0:00");
                }
                if (Audio320335.this.audioService.isPlaying()) {
                    Audio320335.this.seekBar.postDelayed(Audio320335.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Called by the base class during onCreate to set the activity's main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Makes index current and asks the service to play it. The index change on the playlist
     * always happens, but nothing is sent when the adapter has no item at index or no service is
     * bound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item;
        // The item is taken from the adapter, so nothing is sent before refreshList has created
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar take the new title from the
            // service.
            this.titleView = null;
            // If the service is not yet bound, the play intent is also used to bind, and
            // audioConnection updates the controls once it connects.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this activity's list, so another list's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio320335.this.isPlayingPlaylist()) {
                if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                    intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stringExtra)) {
                        // Preparing shows the new title and the pause button, stops any blinking
                        // and resets the bar and label to the start.
                        case Preparing:
                            if (Audio320335.this.audioService != null) {
                                Audio320335.this.setTitle(Audio320335.this.audioService.getNowPlayingText());
                            }
                            Audio320335.this.updatePlayPauseButtons(true);
                            if (Audio320335.this.blinkTimer != null && Audio320335.this.currentTimeView != null) {
                                Audio320335.this.blinkTimer.stop();
                                Audio320335.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio320335.this.seekBar != null) {
                                Audio320335.this.seekBar.setProgress(0);
                            }
                            Audio320335.this.setCurrentTime("0:00");
                            break;
                        // Paused shows the play button and makes the time label blink.
                        case Paused:
                            Audio320335.this.updatePlayPauseButtons(false);
                            if (Audio320335.this.blinkTimer != null) {
                                Audio320335.this.blinkTimer.start();
                                break;
                            }
                            break;
                        case Playing:
                            // Playing reruns updateSeekBar, which sets the bar's maximum and
                            // restarts the progress loop.
                            Audio320335.this.updateSeekBar();
                            Audio320335.this.updatePlayPauseButtons(true);
                            if (Audio320335.this.blinkTimer != null && Audio320335.this.currentTimeView != null) {
                                Audio320335.this.blinkTimer.stop();
                                Audio320335.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets the bar and label, shows the play button, stops blinking
                        // and blanks the title unless it is already the no_track text.
                        case Stopped:
                            if (Audio320335.this.seekBar == null) {
                                Audio320335.this.seekBar = (SeekBar) Audio320335.this.findViewById(R.id.seekbar);
                            }
                            if (Audio320335.this.seekBar != null) {
                                Audio320335.this.seekBar.setProgress(0);
                            }
                            Audio320335.this.setCurrentTime("0:00");
                            Audio320335.this.updatePlayPauseButtons(false);
                            if (!(Audio320335.this.blinkTimer == null || Audio320335.this.currentTimeView == null)) {
                                Audio320335.this.blinkTimer.stop();
                                Audio320335.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio320335.this.statusText != null && !Audio320335.this.statusText.equals(Audio320335.this.getString(R.string.no_track))) {
                                Audio320335.this.setTitle("");
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the current row's state is
                    // shown.
                    RecyclerView.Adapter adapter = Audio320335.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (Audio320335.this.seekBar != null) {
                        int intExtra = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                        Audio320335.this.seekBar.setProgress(intExtra);
                        Audio320335.this.setCurrentTime(TimeFormatter.format(intExtra));
                    }
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // Empty text becomes the no_track string. When the player is stopped and the
                    // title is not already no_track, the title is blanked instead of showing the
                    // new text.
                    String stringExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = Audio320335.this.getString(R.string.no_track);
                    } else if (Audio320335.this.audioService != null && Audio320335.this.audioService.getPlaybackState() == PlaybackState.Stopped
                            && Audio320335.this.statusText != null && !Audio320335.this.statusText.equals(Audio320335.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    Audio320335.this.setTitle(stringExtra);
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                } else {
                    if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                        // A player error message replaces the title.
                        String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio320335.this.setTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's state for every playlist item with what is on disk and what
     * the player is doing, and returns whether anything changed; activity has to be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320335 activity;

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // Rows are redrawn only if the sync changed something and was not canceled.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = this.activity.playlist;
            AudioCacheService cache = this.activity.cacheService;
            AudioService player = this.activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // The player's current item counts only when it plays this list; otherwise an
                    // empty item is used so no row matches.
                    boolean isSamePlaylist = currentPlaylist.matches(player.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A saved flag is cleared when the cache is unavailable or the
                                // cached file is missing on disk.
                                if (cacheItem.saved && !(cacheAvailable && cache != null && uri != null && uri.length() > 0 && new File(cache.getPath(uri)).exists())) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed; items
                                // still marked playing or streaming that are not the current track
                                // are set to STOPPED.
                                if (downloadAllowed && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    cache.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change in any
                            // other state.
                            if (isSamePlaylist && isCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheState.PLAYING);
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    cache.setStatus(uri, CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the saved-file check runs.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.saved && !(cacheAvailable && cache != null && uri != null && uri.length() > 0 && new File(cache.getPath(uri)).exists())) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }
    }

    /**
     * Receives the manager's results and swaps the delivered list into the activity, the adapter
     * and, when the service is free or already on this list, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = false;
            String action = intent.getAction();
            ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // attachToService is decided before the activity's list is replaced, so it
                // compares the service's list with the old activity list: true when the service
                // has no list or matches it.
                if (!(Audio320335.this.audioService == null
                        || (Audio320335.this.audioService.getPlaylist() != null
                        && !Audio320335.this.audioService.getPlaylist().matches(Audio320335.this.playlist)))) {
                    attachToService = true;
                }
                RepeatMode repeatMode = Audio320335.this.getRepeatMode();
                shuffleMode = Audio320335.this.getShuffleMode();
                loadedPlaylist = Audio320335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The delivered list takes the stored repeat and shuffle modes before it is
                    // merged with the service state and shown.
                    Audio320335.this.playlist = loadedPlaylist;
                    Audio320335.this.playlist.repeatMode = repeatMode;
                    Audio320335.this.playlist.shuffleMode = shuffleMode;
                    Audio320335.this.mergeServiceState(Audio320335.this.playlist);
                    Audio320335.this.refreshList();
                    Audio320335.this.updateShuffleIcon(Audio320335.this.getShuffleMode());
                    Audio320335.this.updateRepeatIcon(Audio320335.this.getRepeatMode());
                    // A loaded list is saved again right away through the manager.
                    Audio320335.this.savePlaylist();
                    if (attachToService) {
                        Audio320335.this.audioService.setPlaylist(Audio320335.this.playlist);
                        Audio320335.this.audioService.startIndex = 0;
                    }
                    Audio320335.this.updateSeekBar();
                    // If the service is paused on this list, the time label starts blinking.
                    if (Audio320335.this.audioService != null && Audio320335.this.isPlayingPlaylist() && Audio320335.this.audioService.getPlaybackState() == PlaybackState.Paused && Audio320335.this.blinkTimer != null) {
                        Audio320335.this.blinkTimer.start();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list could be loaded, the list is expanded from the resources
                // instead.
                Audio320335.this.expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (!(Audio320335.this.audioService == null
                        || (Audio320335.this.audioService.getPlaylist() != null
                        && !Audio320335.this.audioService.getPlaylist().matches(Audio320335.this.playlist)))) {
                    attachToService = true;
                }
                RepeatMode repeatMode = Audio320335.this.getRepeatMode();
                shuffleMode = Audio320335.this.getShuffleMode();
                loadedPlaylist = Audio320335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio320335.this.playlist = loadedPlaylist;
                    Audio320335.this.playlist.repeatMode = repeatMode;
                    Audio320335.this.playlist.shuffleMode = shuffleMode;
                    Audio320335.this.mergeServiceState(Audio320335.this.playlist);
                    Audio320335.this.refreshList();
                    Audio320335.this.updateShuffleIcon(Audio320335.this.getShuffleMode());
                    Audio320335.this.updateRepeatIcon(Audio320335.this.getRepeatMode());
                    // An expanded list was already saved by the manager (SAVE_AFTER_EXPANDING), so
                    // no save is started here; the spinner stops whether or not a list arrived.
                    if (attachToService) {
                        Audio320335.this.audioService.setPlaylist(Audio320335.this.playlist);
                        Audio320335.this.audioService.startIndex = 0;
                    }
                }
                Audio320335.this.stopRefreshSpinner();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else {
                if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Only an expansion error needs handling here, and it stops the spinner;
                        // load and save errors are ignored.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Audio320335.this.stopRefreshSpinner();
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action) && "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
