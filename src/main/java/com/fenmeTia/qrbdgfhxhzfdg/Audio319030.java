/*
 * Shows one playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. A small list is built at once from
 * resource arrays; otherwise Audio319030_PlaylistManager loads or expands it, and its broadcasts
 * swap the new list in, sync it with the service and redraw the rows. Service broadcasts update
 * title, seek bar and buttons only while the service plays this list. CacheSyncTask aligns per-row
 * cache states with disk and playback. Row menus open a fetched track info dialog, set sounds
 * after a permission chain, share, and manage downloads.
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
import android.graphics.drawable.Drawable;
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

public class Audio319030 
    extends AndromoActivity
    implements View.OnClickListener, 
            PlaylistAdapter.ItemClickListener, 
            PlaylistAdapter.ContextMenuListener {

    private static boolean sDebug = true;
    /**
     * Last swatch colour from onToolbarSwatchReady, applied as the music controls background. It
     * keeps its default until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved as StatusText and restored in onCreate. The
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy. onStop
     * unbinds without clearing it, so code running between onStop and the next connection still
     * sees the last instance.
     */
    private AudioService audioService;
    /**
     * Receiver for the service's state, position, text, track and error broadcasts. It is
     * registered in onStart and removed in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart and is set again in onServiceConnected;
     * onStop unbinds and clears it. The context menu offers cache entries only while it is true.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null before its connection arrives. Download and delete go to it
     * directly when present and otherwise fall back to start intents; cancel has no fallback.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the manager's loaded, not loaded, expanded, saved and error broadcasts only between
     * onStart and onStop. onRestart reads the manager's status to catch up on what finished in
     * between.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A fresh task is created on every cache service connection and cancelled in onStop, so at
     * most one pass runs per connection.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheObserver cacheHandler;
    /**
     * The fetch started by onPrepareDialog for dialog 3. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo or the asset error path clears it when the fetch
     * ends.
     */
    TrackInfoTask pendingTask;
    // TRACK INFO
    private View trackInfoView;
    /**
     * The six track info strings shown by dialog 2. They are written before each showDialog(2),
     * saved in onSaveInstanceState and restored in onCreate. A null or empty value hides its row,
     * except the title, which falls back to a placeholder text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's ScrollView in pixels. showTrackInfo resets it to 0,
     * onSaveInstanceState captures the live value, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Set before showDialog(3) and cleared when the fetch completes, fails or is cancelled, or
     * when the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Written by the fetch error callbacks and read when dialog 3 is prepared. It is saved with
     * the instance state, so a failed stream stays skipped after rotation.
     */
    volatile String lastBadHtml;
    // PLAYLIST FEATURES
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList that finds both a list and a service, or the next service
     * connection with a list, plays track 0 and clears the flag. onCreate starts it false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * The options menu's refresh item. It is null before onCreateOptionsMenu runs and for lists
     * without the refresh action, and the animation helpers only animate while it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list this screen shows and edits. onCreate builds it for small lists, and
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it with the manager's list.
     * onServiceConnected may swap in the service's own matching instance, so both then share one
     * cursor.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    static private AndromoActivity.ParentChecker sParentChecker = 
        new AndromoActivity.ParentChecker();
    private static String getEventName() {
        // Yields "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }
    /**
     * Records a refresh animation requested while no refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item. onCreate makes it follow
     * playlistExpandable, so small resource-built lists get no refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True from just before showDialog(2) until the dialog's OK button or cancel. onPrepareDialog
     * fills the view only while it is true, and it is saved so onCreate can tell the dialog was
     * up.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate fills it with the app name resource id used as the share text
     * fallback.
     */
    int defaultListenerId = -1;
    /**
     * A value of -1 means no ringtone request is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row waiting on the permission chain, read by onRequestPermissionsResult and
     * onActivityResult. -1 means none, and both pending fields are always cleared together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme. The initial value survives only if no swatch ever arrives and
     * the toolbar_theme attribute resolves to 0.
     */
    private int accentColor = -536870913;
    /**
     * Dimmed companion of accentColor, used for shuffle and repeat in their off state.
     * applyToolbarTheme always recomputes it from the accent.
     */
    private int inactiveColor = -536870913;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. playTrack uses it
     * to decide whether it must bind before the seek bar can update.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind again
     * while a connection is pending or held.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their selection handlers. They start false,
     * and a false flag both hides the entry and turns its selection into a no-op.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Whether the share action is pinned to the toolbar. When it is false, onCreateOptionsMenu
     * removes the share item.
     */
    private boolean shareInMenu = false;
    // Animation
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, recorded once per creation in onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * Builds the share text. Example: title "T", album "A", no artist and year "Y" give "T (A,
     * Y)", and a public uri is appended after a space. With no title the uri alone is used; with
     * neither, an empty string goes into the listening_to format.
     */
    private String formatNowPlaying(AudioItem item) {
        String empty = "";
        if ((item != null) && 
                (item.title != null) && 
                (item.title.length() > 0)) {
            // Album, artist and year each count only when non-null and non-empty, so an empty
            // string behaves like a missing value.
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && 
                (album.length() > 0);
            boolean hasArtist = (artist != null) &&
                (artist.length() > 0);
            boolean hasYear = (year != null) &&
                (year.length() > 0);
            // The parentheses appear only when at least one of album, artist or year is non-empty.
            boolean anyExtra = hasAlbum || hasArtist || hasYear;
            String tempCopy = item.title;
            if (anyExtra) {
                tempCopy += " (";
                // Inside the parentheses the order is album, artist, year, joined by a comma and
                // space. Example: title "T" with artist "B" and year "Y" but no album takes the
                // artist branch and gives "T (B, Y)"; with album "A" as well it gives "T (A, B,
                // Y)".
                if (hasAlbum) {
                    tempCopy += album;
                    if (hasArtist) {
                        tempCopy += ", " + artist;
                    }
                    if (hasYear) {
                        tempCopy += ", " + year;
                    }
                } else if (hasArtist) {
                    tempCopy += artist;
                    if (hasYear) {
                        tempCopy += ", " + year;
                    }
                } else if (hasYear) {
                    tempCopy += year;
                }
                tempCopy += ")";
            }
            // Shareable items get their uri appended. tempCopy always holds at least the title
            // here, so the separating space is always added.
            if (item.isShareable()) {
                if (tempCopy.length() > 0) {
                    tempCopy += " ";
                }
                tempCopy += item.uri;
            }
            empty = tempCopy;
        } else if ((item != null) && 
                (item.uri != null) &&
                (item.uri.length() > 0)) {
            // This fallback does not check isShareable, so an untitled item puts its uri in the
            // share text either way.
            empty = item.uri;
        }
        // The text, which may be empty, is placed into the listening_to format string.
        return getString(R.string.listening_to, empty);
    }

    /**
     * The code and index are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which carries only the request code. Codes 1, 2 and 3 mean
     * ringtone, notification and alarm.
     */
    private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without the permission there are two routes, a rationale dialog first or a direct system
        // request. Both end in onRequestPermissionsResult with the same request code.
        if (ContextCompat.checkSelfPermission(
                this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms first. Declining or cancelling clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Both buttons share this listener, so the negative button falls
                                // into the default case and drops the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // After this, onRequestPermissionsResult() is called
                                        ActivityCompat.requestPermissions(
                                                Audio319030.this, 
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                            
                        }, 
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface di) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // After this, onRequestPermissionsResult() is called
                ActivityCompat.requestPermissions(
                        this, 
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending request
            // cleared.
            switch (requestCode) {
                case 1: 
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2: 
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3: 
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default: 
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The max age is forwarded to the manager. onCreate passes 24 hours or 0, and onRestart passes
     * 24 hours.
     */
    private void startPlaylistLoad(long maxAge_) {
        // The explicit component sends the LOAD action only to Audio319030_PlaylistManager, and
        // the file name extra tells it which saved list to read.
        Intent serviceIntent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.action.LOAD",
                null, 
                this, 
                Audio319030_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319030_playlist.json");
        // PlaylistManagerReceiver handles the outcome: a loaded list replaces the current one, and
        // a failure starts a full expansion.
        serviceIntent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_);
        startService(serviceIntent);
    }

    /**
     * Handles a stream metadata result, or TrackMetadata.empty() for a stream whose uri failed
     * before. Clearing pendingTask and pendingItem first marks the fetch as finished, so the
     * progress dialog's cancel listener no longer cancels it and onSaveInstanceState no longer
     * saves it as in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The posted block runs on the main thread that created the handler with the activity,
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates it afresh.
                    removeDialog(3);
                    String status;
                    // Only the shared empty() instance counts as no metadata; any other instance
                    // is read field by field.
                    if ((result == null) || (result == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        status = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: title "T" and song title "S" give "T", two line separators,
                            // then "S".
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online. The five
                        // lines are joined with the platform line separator.
                        status = 
                            getString(result.online != 0? 
                                    R.string.metadata_status_online : 
                                    R.string.metadata_status_offline) + 
                            eol + getString(R.string.metadata_current_listeners, 
                            result.currentListeners, result.uniqueListeners) + 
                            eol + getString(R.string.metadata_peak_listeners, result.peakListeners) + 
                            eol + getString(R.string.metadata_max_listeners, result.maxListeners) + 
                            eol + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // The status block goes into the shoutcast row, which onPrepareDialog hides
                    // when it is empty.
                    trackInfoShoutcast = status;
                    // Artist, album and year are always blanked here, so those rows stay hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens the dialog scrolled to the top; only a restored state
                    // carries a non-zero offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle button's drawable and tint for the given mode: the inactive colour for
     * SEQUENTIAL and the accent for SHUFFLE. It runs after each mode change and from
     * updateModeIcons.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode_) {
        ImageButton indicator = 
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = 0;
            Drawable icon;
            switch (shuffleMode_) {
                case SEQUENTIAL: 
                    icon = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(icon);
                    color = inactiveColor;
                    break;
                    
                // SHUFFLE keeps whatever drawable is set and only switches the tint to the accent
                // colour.
                case SHUFFLE: 
                    color = accentColor;
                    break;
                    
                // Any other mode gets the plain icon with the inactive tint and returns early,
                // skipping the shared setColorFilter below.
                default: 
                    icon = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(
                            inactiveColor, 
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only if its order now
     * differs, so a list that is the same object, or already shares the order, is not shuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode_, String toastText_) {
        if (playlist != null) {
            // The mode is stored on the local list first. Choosing SEQUENTIAL makes no reorder
            // call here; the list is only given its new mode.
            playlist.shuffleMode = mode_;
            if (mode_ == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sourcePlaylist = (audioService != null)? 
                audioService.getPlaylist() : null;
        if (sourcePlaylist != null) {
            sourcePlaylist.shuffleMode = mode_;
            if ((mode_ == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || 
                    !sourcePlaylist.hasSameOrder(playlist))) {
                sourcePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode_);
        // Preferences are written after both lists, and getShuffleMode reads preferences first, so
        // it reports the new mode from here on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant name and read back with valueOf, so renaming a
                // constant makes previously saved values unreadable.
                editor.putString("PLAYLIST_MODE", mode_.name());
                // commit writes synchronously, so the setting is stored before the toast appears.
                editor.commit();
            }
        }
        // Button taps pass a message. The options menu passes null and changes the mode without a
        // toast.
        if ((toastText_ != null) && (toastText_.length() > 0)) {
            showToast(toastText_);
        }
    }

    /**
     * Builds an OK and Cancel dialog whose two buttons share one click listener, which tells them
     * apart by the which argument. The cancel listener handles dismissal by back or an outside
     * touch, which fires no button.
     */
    private void showConfirmDialog(String message_, 
            DialogInterface.OnClickListener listener_, 
            DialogInterface.OnCancelListener cancelListener_) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message_)
            .setPositiveButton(getString(android.R.string.ok), listener_)
            .setNegativeButton(getString(android.R.string.cancel), listener_)
            .setOnCancelListener(cancelListener_)
            .create()
            .show();
    }

    /**
     * Sets the repeat button for the given mode: the repeat-one drawable for ONE_TRACK and the
     * plain repeat drawable otherwise. OFF is tinted inactive, and ONE_TRACK and ALL_TRACKS take
     * the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode_) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable icon;
            int color = 0;
            switch (mode_) {
                case OFF: 
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(icon);
                    color = inactiveColor;
                    break;
                    
                case ONE_TRACK: 
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(icon);
                    color = accentColor;
                    break;
                    
                case ALL_TRACKS: 
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                    
                // Any other mode resets to the plain icon and inactive tint and returns before the
                // shared filter below.
                default: 
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(
                            inactiveColor, 
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local list, then refreshes the icon and stores
     * REPEAT_MODE with a synchronous commit. Unlike shuffle, no list is reordered, and the service
     * is told directly rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode_, String toastText_) {
        if (audioService != null) {
            audioService.setRepeatMode(mode_);
        }
        if (playlist != null) {
            playlist.repeatMode = mode_;
        }
        updateRepeatIcon(mode_);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode_.name());
                editor.commit();
            }
        }
        // As with shuffle, only a non-empty message produces a toast.
        if ((toastText_ != null) && (toastText_.length() > 0)) {
            showToast(toastText_);
        }
    }

    /**
     * Toggles Play and Pause so exactly one of them shows when both buttons exist. Callers pass
     * the service's playing state, or a fixed value from the state broadcast handler.
     */
    private void updateControls(boolean isPlaying_) {
        // Pause shows only when the service is playing this list; playback of another list leaves
        // Play visible.
        boolean showPause = isPlaying_ && isPlayingThisPlaylist();
        // Buttons are looked up once and cached in their fields; onStop does not clear them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise it checks for
     * the file at the cache service's path.
     */
    private boolean isCachedFilePresent(String uri_) {
        return (audioCacheService != null) && 
                (uri_ != null) && 
                (uri_.length() > 0) && 
                new File(audioCacheService.getPath(uri_)).exists();
    }

    /**
     * WRITE_SETTINGS cannot be requested at runtime. The user is sent to the system settings
     * screen, and the return arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, int trackIndex) {
        // Both values are stored before the dialog, because nothing else carries them to
        // onActivityResult, where the chain resumes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                // 50 is the request code that onActivityResult matches to resume
                                // the chain.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, 
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Brings the service's current track into the given playlist when both hold the same tracks
    private void syncServicePlaylist(Playlist source) {
        // Without a service or a source list nothing happens. When the service has no list yet,
        // source is handed over as it is, with no index or state carried across.
        if ((audioService != null) && (source != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Index recovery runs only when the service's list is not source itself. When it
                // is, no index is copied, but playerState is still taken and the service still
                // receives source.
                if (oldPlaylist != source) {
                    // A service list with different tracks is left alone: the method returns
                    // before setPlaylist, so whatever the service is playing keeps its own list.
                    if (!oldPlaylist.matches(source)) {
                        return;
                    }
                    // Keep the service list's current index when the item there is the one the
                    // service is on. Otherwise look the playing item up in source, first as an
                    // item and then by uri. With no current item the index is -1.
                    int effectiveTrackIndex = oldPlaylist.getCurrentIndex();
                    if ((effectiveTrackIndex == -1) || 
                            !AudioItem.areSame(
                                    oldPlaylist.getItem(effectiveTrackIndex), 
                                    audioService.getCurrentItem())) {
                        // Example: the service list's cursor is 4, but the service is playing the
                        // item at source index 2. areSame fails for index 4, indexOf returns 2,
                        // and source's cursor moves to 2 below.
                        AudioItem item = 
                            audioService.getCurrentItem();
                        if (item != null) {
                            effectiveTrackIndex = source.indexOf(item);
                            if (effectiveTrackIndex == -1) {
                                // The uri lookup is the second attempt when indexOf finds no match
                                // for the playing item.
                                effectiveTrackIndex = 
                                    source.indexOfUri(item.uri);
                            }
                        } else {
                            effectiveTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside source, leaves source's own current index
                    // unchanged.
                    if (source.isValidIndex(effectiveTrackIndex)) {
                        source.setCurrentIndex(effectiveTrackIndex);
                    }
                }
                source.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(source);
            // The service has just been given a list, so any saved resume offset is dropped.
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a short toast. One Toast instance is reused, so each new message replaces the text of
     * the same toast; null or empty text is ignored.
     */
    private void showToast(String text_) {
        if ((text_ != null) && (text_.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text_);
                toast.show();
            }
        }
    }

    /**
     * False for null and for the uri whose last fetch failed.
     */
    private boolean isNewHtml(String html_) {
        // Example: if lastBadHtml holds "u", a stream item with uri "u" gets false, so
        // onPrepareDialog shows it without querying; any other uri gets true.
        boolean result = (html_ != null) 
            && !html_.equals(lastBadHtml);
        return result;
    }

    /**
     * Recomputes the accent and inactive colours and tints every player control. onCreate calls it
     * with -1, and onToolbarSwatchReady calls it with the inverse swatch.
     */
    private void applyToolbarTheme(int color_) {
        // A value of -1 means no swatch colour. The accent then falls back to the toolbar theme's
        // text colour, or keeps its previous value when there is no theme. The inactive colour is
        // always derived from the accent.
        if (color_ == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, 
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color_;
        }
        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, 
                R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        // Play, pause, previous, next, the title and both time labels take the accent. Shuffle and
        // repeat take the inactive colour here, and updateShuffleIcon and updateRepeatIcon later
        // retint them by mode.
        ImageView imageView = 
            (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(
                    accentColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = 
            (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                    accentColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = 
            (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = 
            (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = 
            (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(
                    accentColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = 
            (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(
                    accentColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = 
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(
                    inactiveColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = 
            (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(
                    inactiveColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        textView = 
            (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Hands one row to SetRingtoneService as a ringtone, notification or alarm sound after
     * checking storage, playlist, index and item type. Every refusal shows a long toast naming the
     * sound type or the failure, and nothing is started.
     */
    private void setRingtone(int trackPos_, int type_) {
        String state = Environment.getExternalStorageState();
        // Any storage state but MEDIA_MOUNTED, read-only included, refuses the request.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, which ends in the
                // error_could_not_get_selected_item toast.
                if (playlist.isValidIndex(trackPos_)) {
                    item = playlist.getItem(trackPos_);
                }
                if (item != null) {
                    // A live stream cannot become a ringtone, notification or alarm sound.
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(
                                R.string.unable_to_set_live_stream, 
                                getTypeName(type_));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || 
                            (type_ != RingtoneManager.TYPE_RINGTONE)) {
                        // The service receives the item itself, the playlist folder and the
                        // RingtoneManager type as extras.
                        Intent serviceIntent = new Intent(
                                this, 
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", 
                                item);
                        serviceIntent.putExtra(
                                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", 
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", 
                                type_);
                        startService(serviceIntent);
                    } else {
                        // Reached only for TYPE_RINGTONE on a device without a phone; notification
                        // and alarm sounds skip the telephony check.
                        Toast.makeText(
                                this, 
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this, 
                            R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this, 
                        R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(
                    R.string.unable_to_set_no_external_storage, 
                    getTypeName(type_));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in setRingtone's error toasts.
     */
    private String getTypeName(int type_) {
        int id = 0;
        switch (type_) {
            case RingtoneManager.TYPE_RINGTONE: 
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION: 
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM: 
                id = R.string.alarm_sound;
                break;

            default: 
                // Only the three RingtoneManager types used in this class are valid; any other
                // type throws.
                throw new IllegalArgumentException("Invalid type: " + 
                        type_);
        }
        return getString(id);
    }

    /**
     * Asks the manager to write the current list to Audio319030_playlist.json. It runs from onStop
     * for expandable lists and after a PLAYLIST_LOADED broadcast.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.action.SAVE",
                null, 
                this, 
                Audio319030_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio319030_playlist.json");
        // The list reaches the manager through a static field rather than the intent, and the
        // manager picks it up when the SAVE request runs.
        Audio319030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Both modes are read through the preference-first getters, so the icons show the stored
     * settings even when a list carries other values.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Starts the paused-state blink of the current time label; onServiceConnected and the Paused
     * broadcast use it.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        if ((blinkTask != null) && 
                (currentTimeView != null)) {
            // Visibility is forced back after stopping, so the last toggle cannot leave the time
            // hidden.
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for the Stopped state. It zeroes the bar and the current time label but leaves the
     * bar's maximum and the total time untouched.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
        // Only the WRITE_SETTINGS round trip uses an activity result here.
        switch (requestCode_) {
            case 50: {
                // The settings screen does not report a grant, so canWrite is checked again. If it
                // now holds, the storage step resumes with the stored code and index.
                if (canWriteSettings()) {
                    // A -1 in either field means the request was dropped in the meantime, so the
                    // chain is not resumed.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStorageAndSetRingtone(
                                pendingRequestCode, 
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // super runs for every request code, 50 included.
        super.onActivityResult(requestCode_, resultCode_, data_);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319030_activity_title);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout after the base class's delayed load; onCreate
        // loads it as well.
        AdManager.loadContentAd(this, 
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // blinkTask is created with the instance, so it is never null here.
        blinkTask.stop();
        // The running fetch is cancelled and its references dropped along with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The service reference is dropped without unbinding, because unbinding happens in onStop.
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the current track on every pause, so refreshList
        // can restore the scroll position.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId_) {
        // Dialog 2 is the track info view, and dialog 3 is the indeterminate progress shown during
        // a fetch. Both are built on first show and reused until removeDialog drops them.
        switch (dialogId_) {
            case 2:
                // The view is inflated each time the dialog is created. It is kept for
                // onPrepareDialog and for reading the scroll offset on save.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Both closing paths clear the flag, so a later recreation does
                                // not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                // The progress dialog stays cancelable, so back reaches the cancel listener below.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling drops the task and removes the dialog. With no pending task,
                        // the dialog is left as it is.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(dialogId_);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId_, Dialog dialog_) {
        super.onPrepareDialog(dialogId_, dialog_);
        if (dialogId_ == 2) {
            // Each optional row (heading, divider, text) is shown only for a non-empty value;
            // otherwise it is removed from layout with GONE.
            if (showingTrackInfo && (trackInfoView != null)) {
                // An empty title is not hidden; the track_has_no_title text replaces it.
                TextView textView = 
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            ((trackInfoTitle != null) && 
                            (trackInfoTitle.length() > 0))? 
                                    trackInfoTitle : 
                                    getString(R.string.track_has_no_title));
                }
                // Artist row. The album, year, shoutcast and description blocks below repeat the
                // same show-or-hide pattern with their own ids.
                View heading = 
                    trackInfoView.findViewById(R.id.artist_heading);
                View line = 
                    trackInfoView.findViewById(R.id.artist_line);
                textView = 
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && 
                        (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = 
                    trackInfoView.findViewById(R.id.album_heading);
                line = 
                    trackInfoView.findViewById(R.id.album_line);
                textView = 
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && 
                        (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = 
                    trackInfoView.findViewById(R.id.year_heading);
                line = 
                    trackInfoView.findViewById(R.id.year_line);
                textView = 
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && 
                        (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = 
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                line = 
                    trackInfoView.findViewById(R.id.shoutcast_line);
                textView = 
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && 
                        (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = 
                    trackInfoView.findViewById(R.id.description_heading);
                line = 
                    trackInfoView.findViewById(R.id.description_line);
                textView = 
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && 
                        (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when a description is present,
                        // because the ScrollView lookup sits inside this branch.
                        final ScrollView scrollView = 
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out. Before
                            // layout the content has no height, and the scroll would land at the
                            // top.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId_ == 3) {
            // Preparing dialog 3 starts the fetch, so every time the progress dialog is shown a
            // new task starts for pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri failed last time is not queried again. The dialog
                    // shows the item with empty metadata instead.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener metadataCallback = new Audio319030MetadataListener(this, item);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataCallback);
                        // pendingTask is set before execute, so a cancel on the progress dialog
                        // can reach the running fetch.
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        // showTrackInfo compares against TrackMetadata.empty() by identity, so
                        // passing that instance gives the title-only view with no status block.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener infoCallback = new Audio319030TrackInfoListener(this, item);
                    // Assets are read through a file descriptor from the app package. Any other
                    // non-live item is fetched by uri with StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null)? playlist.folder : null;
                            // Assets are opened relative to the playlist folder. Folder "audio"
                            // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the
                            // uri alone.
                            String path = ((folder != null) && !"".equals(folder))? 
                                    folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, and the catch below turns that into the item-only
                            // dialog.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The fetch fields are cleared before the fallback is posted, so
                            // nothing stays marked as in progress.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio319030ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // StreamInfoTask reports through the same listener as the asset task.
                        StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With nothing to fetch, the dialog closes itself. The removal is posted because
                // this runs while dialog 3 is being shown.
                if (handler != null) {
                    handler.post(new Audio319030TrackInfoErrorTask(this));
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu_) {
        // Checks the submenu entries that match the stored modes each time the menu is shown.
        MenuItem parentItem = 
            menu_.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parentItem = 
            menu_.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF keeps this default id, and a mode outside the switch also checks Off.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: 
                        break;
                        
                    case ONE_TRACK: 
                        id = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS: 
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu_);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode_, String[] permissions_, int[] grantResults_) {
        switch (requestCode_) {
            case 1:
                // An empty grant array, as when the request is interrupted, counts as a denial and
                // sets nothing.
                if ((grantResults_.length > 0) && 
                        (grantResults_[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The track index comes from the stored field, since the result carries only
                    // the request code.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if ((grantResults_.length > 0) && 
                        (grantResults_[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if ((grantResults_.length > 0) && 
                        (grantResults_[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                // Codes other than 1, 2 and 3 go to the superclass, but the pending fields below
                // are cleared for them too.
                super.onRequestPermissionsResult(requestCode_, permissions_, grantResults_);
                break;
        }
        // The pending request is cleared whatever the outcome, so a stale index cannot be reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only expandable lists refresh the ad and check the manager's status on return.
            AdManager.refresh();
            // On return from another screen, an EXPANDED status expands again and a SAVED one
            // reloads the file with a 24-hour max age. Other statuses do nothing.
            PlaylistStatus status = Audio319030_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoredState) {
        super.onRestoreInstanceState(restoredState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // pendingItem is saved only while a track info fetch is under way. The running task
            // itself is not carried over; onDestroy cancels it.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // This key spelling must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The live scroll position is captured here. While the dialog is open,
                // trackInfoScrollY is otherwise only ever reset to 0.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(
                        "TrackInfoScrollY", 
                        trackInfoScrollY);
            }
        }
        // The track info strings are saved whether or not dialog 2 is showing, so a restored
        // dialog has its text.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription", 
                trackInfoDescription);
        // progressActive and needRefreshAction survive recreation, so a refresh started before
        // rotation keeps its spinner and its menu item.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Saved so that a recreated activity whose manager is still loading keeps expandability
        // without recomputing it.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored in onCreate, which writes it straight back into the title view.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first connection is pending;
        // onServiceConnected then sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", 
                    null, 
                    this, 
                    AudioService.class);
            // This bind intent always carries player type 0.
            serviceIntent.putExtra(
                    "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 
                    0);
            bindService(
                    serviceIntent, 
                    serviceConnection, 
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value of bindService is kept, so a failed bind leaves cacheBound false
            // and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered and nulled in onStop, so the
        // null checks keep registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With no service connected the bar is just disabled; onServiceConnected runs
        // updateSeekBar again once bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on every stop unless the manager reports itself busy.
        if (playlistExpandable && 
                !Audio319030_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also while only a bind was requested removes a connection whose callback
            // has not yet arrived.
            unbindService(serviceConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the views are looked up again. A null titleView also makes updateSeekBar
        // refresh the title.
        titleView = null;
        seekBar = null;
        // stopRefreshAnimation also clears progressActive, so a spinner that was running at stop
        // is not replayed when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onToolbarSwatchReady(int swatchRgb, int inverseSwatchRgb) {
        // A swatch of -1 leaves the controls background untouched, but the theme is still
        // reapplied with the inverse colour.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(inverseSwatchRgb);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Audio319030_activity_title);
        // The music controls live in a ViewStub that is replaced by the music_controls layout. The
        // button lookups below find nothing unless it is inflated first.
        ViewStub viewStub = 
            (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root already has instead of replacing
            // it.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        // recycler must exist in audio_main, since it is used without a null check. A fixed size
        // tells RecyclerView that row changes never resize the list view itself.
        recyclerView = 
            (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultListenerId == -1) {
            defaultListenerId = ResourceUtils.getAppNameResId(this);
        }
        // Set when the track info dialog was showing or its data was still being fetched. It only
        // affects the max age of the playlist load below.
        boolean justHideTrackInfo = false;
        if (savedState != null) {
            showingTrackInfo = 
                savedState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                justHideTrackInfo = true;
            }
            lastBadHtml = 
                savedState.getString("LastBad7Html");
            // A restored pendingItem is what dialog 3 reads in onPrepareDialog when it is shown
            // again after recreation, which starts a fresh fetch.
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                justHideTrackInfo = true;
            }
            // The dialog's text is restored so onPrepareDialog can rebuild dialog 2 if it is shown
            // again.
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            // The offset is applied to the description when dialog 2 is prepared again.
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressActive lets onCreateOptionsMenu replay a spinner that was running before
            // recreation.
            progressActive = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every creation, so a restored instance does not autoplay from this flag.
        refreshPending = false;
        // A load or expansion begun by an earlier instance is still running, so none is started
        // again and its broadcast will deliver the list. Expandability is recomputed only on a
        // first start, because restored state already carries it.
        if (Audio319030_PlaylistManager.isLoading(this)) {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, 
                        R.array.Audio319030_track_types, 
                        R.array.Audio319030_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the spinner. The menu does not exist yet, so this only
            // sets progressActive for onCreateOptionsMenu.
            if (Audio319030_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Audio319030_track_types, 
                    R.array.Audio319030_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 86,400,000 ms is 24 hours. When the track info dialog was open or
                // being fetched before recreation, 0 is passed instead.
                startPlaylistLoad((!showingTrackInfo && !justHideTrackInfo)? 86400000L : 0L);
            } else {
                // else we have a small (not expandable) playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built synchronously from the resource arrays. Its id is
                // the same string expandPlaylist uses.
                expander.playlistId = "Audio319030/playlist_800052_703316_319030";
                // The expander reads files, titles, descriptions and track types from the four
                // resource arrays.
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this, 
                        R.array.Audio319030_track_files, 
                        R.array.Audio319030_track_titles, 
                        R.array.Audio319030_track_descriptions, 
                        R.array.Audio319030_track_types);
                // Shuffle and repeat come from preferences, not from the resource data.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                // A small list is ready before any service connects. onServiceConnected later
                // hands it to the service or adopts the service's matching instance.
                playlist = loaded.build();
                refreshList();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this /* activity */, 
                (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = 
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 stands for no swatch yet, so the theme colours apply until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts at its current index, or at 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    int trackIndex = 
                        (playlist != null)? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", 
                            trackIndex);
                    serviceIntent.putExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 
                            0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            // Pause and stop only send the service's action; they do not check which list the
            // service is playing.
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(serviceIntent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(serviceIntent);
                }
                return;
            }
            if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the local cursor moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPrevAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = 
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMsg = 
                        getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = 
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMsg = 
                        getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // The toggle reads the stored mode, not the list's field. Example: a stored SEQUENTIAL
            // becomes SHUFFLE, the lists are shuffled and the toast says shuffle is on.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String text = 
                        getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, text);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = 
                        getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, text);
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                int stringResId = 0;
                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF: 
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        stringResId = R.string.repeating_current_song;
                        break;
                        
                    case ONE_TRACK: 
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        stringResId = R.string.repeating_all_songs;
                        break;
                        
                    case ALL_TRACKS: 
                        mode = Playlist.RepeatMode.OFF;
                        stringResId = R.string.repeat_is_off;
                        break;

                    // A mode outside the cycle changes nothing.
                    default: 
                        return;
                }
                String text = getString(stringResId);
                setRepeatMode(mode, text);
            }
        }
    }

    // ItemClickListener implementation
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        // Each tap starts playback at that row through playTrack, even when that row is already
        // playing.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing list adds no entries at all.
        if ((playlist != null) && 
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Menu items carry the row position as item id and the action as group id, and
                // onContextItemSelected decodes both.
                menu.add(
                        6, 
                        position, 
                        Menu.NONE, 
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony; the notification and
            // alarm entries do not depend on it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(
                        1, 
                        position, 
                        Menu.NONE, 
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                        2, 
                        position, 
                        Menu.NONE, 
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(
                        3, 
                        position, 
                        Menu.NONE, 
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                        4, 
                        position, 
                        Menu.NONE, 
                        R.string.audio_context_menu_share);
            }
            // Cache entries need a bound cache service and a cacheable, non-live item. Exactly one
            // of cancel, delete or download is offered, chosen by the cache state.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream() && 
                    cacheBound && (audioCacheService != null)) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    // Group 13 cancels, 19 deletes and 12 downloads without autoplay;
                    // onContextItemSelected dispatches on these group ids.
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item_) {
        // The position travels as the item id. An id of -1, and any group not handled below, go to
        // the superclass.
        int position = item_.getItemId();
        if (position != (-1)) {
            int groupId = item_.getGroupId();
            switch (groupId) {
                // Track info: pendingItem must be set before showDialog(3), because
                // onPrepareDialog starts the fetch from that field.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Groups 1, 2 and 3 double as the permission request codes, which
                // onRequestPermissionsResult maps back to ringtone, notification and alarm.
                case 1: {
                    if (ringtoneAllowed) {
                        // Setting a sound needs two grants in order: WRITE_SETTINGS first, then
                        // external storage write.
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(1, position);
                        } else {
                            requestWriteSettingsAndSetRingtone(1, position);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(2, position);
                        } else {
                            requestWriteSettingsAndSetRingtone(2, position);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(3, position);
                        } else {
                            requestWriteSettingsAndSetRingtone(3, position);
                        }
                    }
                    return true;
                }
                // Share builds a text/plain ACTION_SEND from formatNowPlaying and falls back to
                // the app name text only when that text is empty. Every path returns true, so the
                // superclass never sees a share selection.
                case 4: {
                    Intent intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item = 
                                playlist.getItem(position);
                            if (item != null) {
                                String text = formatNowPlaying(item);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to, 
                                            ResourceUtils.getAppName(this, 
                                                    defaultListenerId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this, 
                                        R.string.error_could_not_get_selected_item, 
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this, 
                                    R.string.error_no_playlist, 
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item = 
                            playlist.getItem(position);
                        // Live streams and uncacheable items are never downloaded.
                        if ((item != null) && 
                                item.isCacheable() && 
                                !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Group 11 downloads with autoplay and group 12 without. When the
                                // cache service is not bound, the request goes out as a start
                                // intent carrying the same flag.
                                audioCacheService.download(
                                        item.uri, 
                                        false, 
                                        true);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, 
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", 
                                        item.uri);
                                serviceIntent.putExtra(
                                        "com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", 
                                        true);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = 
                            playlist.getItem(position);
                        if ((item != null) && 
                                item.isCacheable() && 
                                !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.uri, 
                                        false, 
                                        false);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, 
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", 
                                        item.uri);
                                serviceIntent.putExtra(
                                        "com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", 
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service. Unlike download and delete there is no
                // intent fallback, so the request is dropped while unbound.
                case 13: {
                    if ((playlist != null) && 
                            (audioCacheService != null)) {
                        AudioItem item = 
                            playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                }
                // Delete goes straight to the cache service when bound and otherwise through a
                // DELETE start intent, so it also works before the connection arrives.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                        null, 
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", 
                                        item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the row, as a tap does.
                case 14: 
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause, stop and restart act only when the tapped row is the current track of
                    // the list the service plays. Otherwise the selection is consumed without
                    // effect.
                    if ((audioService != null) && 
                            (playlist != null) && 
                            (playlist.matches(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(), 
                                null, 
                                this, 
                                audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    return true;
                }
                case 17: {
                    if ((audioService != null) && 
                            (playlist != null) && 
                            (playlist.matches(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(), 
                                null, 
                                this, 
                                audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    return true;
                }
                case 18: {
                    boolean itemChanged = false;
                    if ((audioService != null) && 
                            (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && 
                                playlist.isCurrentIndex(position)) {
                            // Restart rewinds the player and also clears the stored cache progress
                            // for the row. The rows redraw if either happened.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            itemChanged = true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = 
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    return true;
                }
            }
            return super.onContextItemSelected(item_);
        }
        return super.onContextItemSelected(item_);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareInMenu is false, the share item is removed altogether.
        if (shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept so the animation helpers can expand and collapse its action
            // view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh animation requested before the menu existed, for example by
            // onCreate while an expansion was already running.
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, starting and stopping the animation only toggles
            // progressActive.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item_) {
        boolean processed = true;
        switch (item_.getItemId()) {
            case R.id.share: {
                // The share text comes from the service's now-playing text and current item when a
                // track is prepared, otherwise from the list's current item, and last from the app
                // name.
                String text = "";
                if ((audioService != null) && 
                        audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((title != null) && 
                            (title.length() > 0) && 
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && 
                            item.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if ((playlist != null) && 
                        (playlist.getCurrentIndex() != -1)) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = 
                        getString(R.string.listening_to, 
                                ResourceUtils.getAppName(this, defaultListenerId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // The shuffle cases report unprocessed after acting, so the superclass also receives
            // these selections.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = 
                    Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = 
                    Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                processed = false;
                break;
            }
            // Repeat entries need a list. Without one the mode is unchanged and the selection goes
            // to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = 
                        Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = 
                        Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }
            // Going to the current track only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(
                        this, 
                        R.string.no_current_track, 
                        Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        if (!processed) {
            return super.onOptionsItemSelected(item_);
        }
        return true;
    }

    /**
     * One named preference file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity preferences that savePosition writes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = 
            getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the repeat mode, with the stored preference taking precedence over the list and the
     * service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            String modeAsString = 
                prefs.getString(
                        "REPEAT_MODE", 
                        Playlist.RepeatMode.OFF.name());
            // The stored value defaults to OFF's name, so mode is null here only when prefs is
            // null. The playlist and service fallbacks below apply only then.
            mode = Playlist.RepeatMode.valueOf(modeAsString);
        }
        if (mode == null) {
            mode = (playlist != null)? 
                    playlist.repeatMode : 
                        (audioService != null)? audioService.getRepeatMode() : 
                        Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Returns the shuffle mode in the same preference-first order as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored string that is not a ShuffleMode name makes valueOf throw.
            String modeAsString = 
                prefs.getString(
                        "PLAYLIST_MODE", 
                        Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as for repeat mode: the fallback chain below applies only without
            // preferences.
            mode = Playlist.ShuffleMode.valueOf(modeAsString);
        }
        if (mode == null) {
            mode = 
                (playlist != null)? playlist.shuffleMode : 
                    (audioService != null)? audioService.getShuffleMode() : 
                        Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the scroll row and the list's playback state and cursor in the activity's
     * preferences. It runs from onPause and before a manual refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // A value of -1 means no row is fully visible, as with an empty list or a row taller
            // than the list, so 0 is stored instead.
            int itemPosition = 
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == -1) {
                itemPosition = 0;
            }
            // This uses the activity's own preferences, a different file from getPrefs.
            // refreshList reads listIndex back.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // listIndex is the row that refreshList scrolls back to.
                    editor.putInt(
                            "listIndex", 
                            itemPosition);
                    if (playlist != null) {
                        editor.putString(
                                "playerState", 
                                playlist.playbackState.name());
                        // currentTrack may be -1, the value getCurrentIndex uses for no current
                        // track.
                        editor.putInt(
                                "currentTrack", 
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager for a fresh expansion of the resource tracks and starts the refresh
     * spinner. It runs from the refresh menu item, from onRestart with an EXPANDED status, and
     * when a saved list could not be loaded.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.action.EXPAND", 
                null, 
                getApplicationContext(), 
                Audio319030_PlaylistManager.class);
        // This skeleton reaches the manager through setCurrentPlaylist, set before the request is
        // sent. Its id is the same string onCreate uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio319030/playlist_800052_703316_319030";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio319030_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager gets the resource ids of the four track arrays and reads them itself.
        serviceIntent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio319030_track_files);
        serviceIntent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio319030_track_titles);
        serviceIntent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio319030_track_descriptions);
        serviceIntent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio319030_track_types);
        serviceIntent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
                "Audio319030_playlist.json");
        // The manager saves the result itself, which is why the EXPANDED broadcast does not call
        // savePlaylist.
        serviceIntent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner stops on the EXPANDED broadcast or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Shows the current list in the RecyclerView, restores the saved scroll row and, when
     * requested, autoplays track 0. It runs after onCreate builds a small list and after each
     * LOADED or EXPANDED broadcast.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later refreshes only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this /* activity */, 
                    this /* itemClickListener */, 
                    this /* contextMenuListener */, 
                    playlist, 
                    R.layout.audio_list_row_audio319030);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = 
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing listIndex reads as 0, the top of the list.
            int listIndex = 
                prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // The saved scroll position is restored on every refresh, not only the first.
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshPending && 
                (playlist != null) && 
                (audioService != null)) {
            boolean samePlaylist = 
                playlist.matches(audioService.getPlaylist());
            // Autoplay after a refresh starts track 0 only if the service is stopped, or paused on
            // another list. A list playing or paused here is left alone.
            if (audioService.isStopped() || 
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the service is handed the list, so the list it receives
            // already points at the chosen track.
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter. With no item at that position nothing is sent to the
        // service, and the index set above stays.
        PlaylistAdapter adapter = 
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = 
            (adapter != null)? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay is turned off for an explicit play, and the TRACK_INDEX extra names the row
            // to start.
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), 
                    null, 
                    this, 
                    audioService.getClass());
            serviceIntent.putExtra(
                    "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", 
                    position);
            startService(serviceIntent);
            // Dropping the cached view makes the next updateSeekBar re-read the now-playing title
            // for the new track.
            titleView = null;
            // When the service is not bound yet, binding with the same intent leads to
            // onServiceConnected, which calls updateSeekBar itself. That is why the method returns
            // here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        serviceIntent, 
                        serviceConnection, 
                        Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the seek bar and title update at once.
            updateSeekBar();
        }
    }

    /**
     * True when the service's list is the same as this one, whatever the playback state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
        return result;
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime WRITE_SETTINGS grant, so it counts as held.
        boolean result = Build.VERSION.SDK_INT >= 23? 
                Settings.System.canWrite(this) : true;
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = 
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE
        // means no phone.
        boolean hasPhone = 
            (manager == null) || 
            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    /**
     * Before onCreateOptionsMenu has run there is no menu item to animate. progressActive records
     * the request, and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh action view when it exists and always clears progressActive, so a
     * pending replay is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Syncs the seek bar, time labels, title and Play and Pause buttons with the service when it
     * plays this list, and disables the bar otherwise. It runs from onStart, the service
     * connection, playTrack, the Playing broadcast and playlist loads.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call, not only when the field is null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before preparation only the progress is zeroed; the maximum, the labels and the
                // title stay as they were.
                if (audioService.isPrepared()) {
                    // The duration becomes the bar's maximum, so progress and maximum are both in
                    // the service's position units.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // titleView doubles as a flag. It is null after onStop and after playTrack,
                    // and only then is the title refreshed from the service's now-playing text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    time = "0:00";
                    // A duration of -1 keeps the total label at 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        // The poll repeats once a second only while playing. progressUpdater stops
                        // rescheduling itself when playback pauses or stops, and the next Playing
                        // broadcast restarts it through updateSeekBar.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar_) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar_) {
                            }

                            @Override
                            public final void onProgressChanged(SeekBar seekBar_, int progress_, boolean fromTouch_) {
                                // Only user drags seek. The setProgress calls from polling and
                                // broadcasts arrive with fromTouch false, so they never feed back
                                // into seekTo.
                                if (fromTouch_ && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress_);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress_));
                                }
                            }
                        });
                // Here the buttons follow the service's actual playing state rather than a fixed
                // value.
                updateControls(audioService.isPlaying());
            } else {
                // Seeking stays disabled unless the service is playing this list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The label lookup is cached, and the blink runnable and stopBlinking use the same field.
     */
    private void setCurrentTime(String ts_) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(ts_);
        }
    }

    private void setTotalTime(String ts_) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(ts_);
        }
    }

    /**
     * The text is recorded in statusText even when no title view is found, so it is still saved
     * and compared later.
     */
    private void setTrackTitle(String title_) {
        statusText = title_;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title_);
        }
    }

    /**
     * Each run reads the seekBar field, so once onStop sets it to null a queued run does nothing
     * and stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports none; the bar receives that value
                    // and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name_, IBinder service_) {
            // The service instance comes from the binder's serviceRef.
            audioService = (AudioService)((ServiceBinder)service_).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the time label blink at once, as the Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist source = audioService.getPlaylist();
                if (source != null && 
                        (source.size() != 0)) {
                    // A service already holding the same non-empty list wins: this screen adopts
                    // the service's instance, so index and state are shared. A different non-empty
                    // list is left playing untouched.
                    if (playlist.matches(source)) {
                        playlist = source;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = 
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(source);
                        }
                    }
                } else {
                    // playlist has NOT been played
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // refreshPending autoplays track 0 once the service is available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are refreshed from the stored modes after any list hand-over.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name_) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = 
        new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name_,
                    IBinder service_) {
                audioCacheService = 
                    (AudioCacheService)((ServiceBinder)service_).serviceRef.get();
                cacheBound = true;
                // The cache file name is passed to the cache service before the sync task starts.
                audioCacheService.queueFile("Audio319030_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio319030.this;
                // A new sync pass runs on every connection, so rows reflect the cache state each
                // time the activity starts.
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name_) {
                // With cacheBound cleared, the context menu stops offering cache entries.
                cacheBound = false;
                cacheHandler = null;
            }
    };

    /**
     * Toggles the current time label while paused.
     */
    private Blinker blinkTask = 
        new Blinker(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Example: with blinkVisible false the label becomes INVISIBLE and the flag
                    // turns true, so the next tick shows the label again.
                    currentTimeView.setVisibility(
                            blinkVisible? 
                                    View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });

    /**
     * Background pass that brings cache entries in line with the files on disk and with playback.
     * It returns true when any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields
         * through it.
         */
        Audio319030 activity;

        @Override
        protected final Object doInBackground(Object[] params_) {
            // The three references are read once at the start of the pass, so later changes on the
            // activity are not seen by it.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean result = false;
            // Without a list or a bound cache service the pass does nothing and returns false.
            if ((playlist != null) && 
                    (cache != null)) {
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean samePlaylist = 
                        playlist.matches(
                                player.getPlaylist());
                    // When the service plays another list, samePlaylist is false. No row is then
                    // marked as playing, and every stale playing mark is reset.
                    AudioItem playingItem = 
                        samePlaylist? 
                                player.getCurrentItem() : 
                                AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Checked per item, so cancelling in onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = 
                            playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = 
                                item.matches(playingItem);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = 
                                    cache.getItem(uri);
                                // While storage is ready, the saved flag is cleared when the
                                // cached file is gone.
                                if (cacheItem.saved && 
                                        storageReady && !activity.isCachedFilePresent(uri)) {
                                    cache.setSaved(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState state = 
                                    cacheItem.state;
                                // Queued entries are downloaded only while downloads are allowed,
                                // and only for cacheable, non-live items; otherwise they stay
                                // queued.
                                if (downloadAllowed && 
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || 
                                        state == CacheItem.CacheState.STREAMING) && 
                                        (!samePlaylist || !isPlayingItem)) {
                                    cache.setStatus(
                                            uri, 
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The row the service is on is marked STREAMING, PLAYING or PAUSED to
                            // match; a stopped service leaves it unchanged.
                            if (samePlaylist && isPlayingItem) {
                                if (player.isPlaying()) {
                                    CacheItem.CacheState state = 
                                        player.isStreaming()? 
                                                CacheItem.CacheState.STREAMING : 
                                                    CacheItem.CacheState.PLAYING;
                                    cache.setStatus(uri, state);
                                    result = true;
                                } else if (player.isPaused()) {
                                    CacheItem.CacheState state = 
                                        CacheItem.CacheState.PAUSED;
                                    cache.setStatus(uri, state);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the saved flags are checked.
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.containsItem(uri) && 
                                    cache.getItem(uri).saved && 
                                    storageReady && !activity.isCachedFilePresent(uri)) {
                                cache.setSaved(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            // The flag is autoboxed to a Boolean for onPostExecute.
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object full_) {
            // onPostExecute runs on the main thread, so the rows can be redrawn here.
            Boolean full = (Boolean)full_;
            // A cancelled task does not touch the list.
            if (!isCancelled()) {
                if (full && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = 
                        activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver 
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, so it compares the service against
                // the previous list. It ignores playback state: it is true whenever the service
                // holds no playlist or one the same as the old list, and in that case the service
                // is handed the new list.
                boolean isAudioServicePlaying = 
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) || 
                    (audioService.getPlaylist().matches(playlist)));
                // Modes are read from preferences before the swap, so the loaded list takes the
                // user's saved shuffle and repeat settings rather than whatever it carried.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // The new list comes from the manager's static getter, not from the broadcast
                // intent.
                Playlist source = Audio319030_PlaylistManager.getCurrentPlaylist();
                if (source != null) {
                    playlist = source;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Only the LOADED path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (isAudioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and buttons are refreshed against the new list, and a paused
                    // service resumes the blink.
                    updateSeekBar();
                    if ((audioService != null) && 
                            isPlayingThisPlaylist() && 
                            (audioService.getPlaybackState() == 
                            AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, a full expansion is started instead.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as for LOADED, but without savePlaylist, updateSeekBar or the
                // blink check.
                boolean isAudioServicePlaying = 
                    (audioService != null) &&  
                    ((audioService.getPlaylist() == null) || 
                    (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist source = Audio319030_PlaylistManager.getCurrentPlaylist();
                if (source != null) {
                    playlist = source;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isAudioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is stopped even when no playlist came back, so a failed or
                // empty expansion does not leave it running.
                stopRefreshAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus constant name.
                String status = 
                    intent.getStringExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name. Only an expansion error stops the
                    // spinner; load and save errors are ignored here.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_LOADING: 
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver 
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast, errors and position updates included, is ignored while the service
            // plays a different playlist, so playback started elsewhere never changes these
            // controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String state = 
                    intent.getStringExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 
                        0);
                // valueOf throws on a null or unknown state string, so the STATE extra must carry
                // an exact PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows Pause and zeroes the bar and time label before
                    // playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true /* showPause_ */);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updateControls(false /* showPause_ */);
                        stopBlinking();
                        // The title is cleared on stop, but a no_track message is left in place.
                        if ((statusText != null) && 
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs updateSeekBar again, which restarts the one-second progress
                    // poll.
                    case Playing: {
                        updateSeekBar();
                        updateControls(true /* showPause_ */);
                        stopBlinking();
                        break;
                    }
                    // Paused shows Play and starts the time label blinking.
                    case Paused: {
                        updateControls(false /* showPause_ */);
                        startBlinking();
                        break;
                    }
                    default: 
                        break;
                }
                // Rows redraw after every state change, whichever case ran.
                RecyclerView.Adapter adapter = 
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = 
                        intent.getIntExtra(
                                "com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 
                                0);
                    // A missing SEEK_POSITION extra reads as 0.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = 
                    intent.getStringExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while stopped blanks
                // the title instead, unless no_track is already shown, so a stopped player does
                // not keep naming a track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && 
                        (audioService.getPlaybackState() == 
                        AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && 
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR"
                    .equals(action)) {
                String message = 
                    intent.getStringExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // An error without a message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver 
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
