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
 * The activity is its own button click listener and the adapter's item-click and context-menu
 * listener; refreshList passes this three times to the PlaylistAdapter constructor, so the adapter
 * reports row taps to onItemClick and context menu creation to onCreateContextMenu, each with the
 * row index.
 */
public class Audio320466 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Saved state keys
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Bundle key for playlistExpandable; onSaveInstanceState writes it and onCreate reads it back,
     * so a recreated activity still knows whether the playlist is expandable while the playlist
     * manager is busy.
     */
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog shows, onCreate restores it, showTrackInfo resets it to 0 for new
     * content, and onPrepareDialog re-applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track info dialog's texts, filled by showTrackInfo and rendered by onPrepareDialog,
     * which hides a section's heading, divider and text when its string is null or empty. All six
     * are written to and read from the saved state bundle, so the dialog reappears with the same
     * text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) and
     * read by onPrepareDialog to choose a task. showTrackInfo, the progress dialog's cancel and a
     * failed asset open clear it. When non-null it is saved as a parcelable, and its presence in
     * onCreate sets showHtml.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info task, kept so the progress dialog's cancel listener and onDestroy can
     * call cancel(true) on it; showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream URI: a stream whose URI equals this value skips the
     * metadata fetch in onPrepareDialog. The value is carried through the saved state bundle, and
     * volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    private static boolean sFirstResume = true;
    /**
     * One checker shared by every instance of this activity, queried by isParentReachable.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last non-white toolbar swatch color, applied as the background of the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next refreshList with a service present, or the next service connection with
     * a playlist, starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Refresh action item from the options menu. It is null before the menu exists or when
     * needRefreshAction is false; while it is null, showRefreshSpinner defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu honors it, hideRefreshSpinner clears it, and it survives recreation
     * through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists or restores it from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the views only while it is set. When it is
     * restored as true, onCreate loads the playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than
     * straight from the string-array resources; it gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Playlist shown in the list. It is null until built in onCreate or delivered by the playlist
     * manager. When onServiceConnected finds the two playlists match, it is replaced by the
     * service's own instance, so later edits reach both sides.
     */
    private Playlist playlist;

    /** Seek bar for the current track. */
    private SeekBar seekBar;
    /** The current time position view for the seek bar. */
    private TextView currentTimeView;
    /** The total time position view for the seek bar. */
    private TextView totalTimeView;


    private CacheObserver loadingTask;

    /**
     * Taken from the binder in onServiceConnected. Unbinding and onServiceDisconnected leave the
     * reference in place and only change serviceBound, and onDestroy sets it to null. Every use
     * therefore checks for null, not for binding.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection. serviceStarted turns true when a bind is requested,
     * so onStart and playTrack do not request a second bind before the first connects. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Cache service from cacheConnection. cacheServiceBound is set from bindService's return value
     * in onStart, so it can be true before the connection arrives, while audioCacheService is
     * still null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Background cache-state sync, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receivers are non-null only while registered, between onStart and onStop; the null checks
     * keep a receiver from being registered twice or unregistered when it never was.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cached title view. playTrack and onStop set it to null, which forces a fresh lookup and
     * makes updateSeekBar copy the service's now-playing text into the title on its next run.
     */
    private TextView trackTitleView;
    /** The track info dialog content. */
    private View trackInfoView;

    /**
     * Gates for the ringtone, notification, alarm and share context menu entries and their
     * handlers; with their initial false values those entries are neither added nor acted upon.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Color.WHITE acts as an unset marker. onCreate replaces it with
     * ResourceUtils.getAppNameResId(this), and the value is passed to ResourceUtils.getAppName to
     * build the fallback share text.
     */
    private int defaultColor = Color.WHITE;

    /**
     * Sound request waiting on a permission or settings screen. pendingType holds a
     * REQUEST_CODE_SET_* value, not a TYPE_* value, and pendingPosition holds the playlist index.
     * Both are -1 when nothing is pending, and every deny, cancel or completion path sets them
     * back to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast, so a quick series of shuffle or repeat taps updates one
     * toast's text instead of queuing several.
     */
    private Toast toast = null;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids: DIALOG_GETTING_TRACK_INFO is the progress dialog shown while a track
     * info task runs, and DIALOG_TRACK_INFO shows the result; both are handled in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Sound types
    private static final int TYPE_RINGTONE = 1;
    /**
     * Sound types passed to SetRingtoneService and getSoundTypeName. They differ from the
     * REQUEST_CODE_SET_* values (alarm is type 4 but request code 3), so every caller maps a
     * request code to a type with a switch before calling setAsSound.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the playlist max age that onCreate and onRestart pass
     * to loadPlaylist.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;


    @Override // PlaylistAdapter.ItemClickListener
    public final void onItemClick(final int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored rather than passed
        // to playTrack.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text for an item. A title gets a parenthesized list of whichever of album,
     * artist and year are non-empty, then a space and the URI if the item is shareable; without a
     * title the URI alone is used. The result is always wrapped in the listening_to format, with
     * an empty argument for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", empty album, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with only a year it gives "Song (1999)"; with none of the three
                // the title stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // A shareable item also gets a space and its URI appended, e.g. "Song (Band)"
                // followed by the item's URI.
                if (!item.isShareable()) {
                    nowPlayingText = title;
                } else {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;

                    nowPlayingText = title;
                }
            } else {
                // Without a title the URI is the whole text; a null URI becomes the empty string,
                // so the format below never receives null.
                nowPlayingText = item.uri;
                if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks for the storage permission necessary to set a sound, then sets it.
     * @param requestCode The request code
     * @param position The playlist position of the item
     */
    private void checkPermissionAndSetSound(final int requestCode, int position) {
        // The request code and row are stored before any dialog or permission request, because the
        // rationale dialog and onRequestPermissionsResult read them later; the immediate path
        // below also reads pendingPosition rather than the argument.
        pendingType = requestCode;
        pendingPosition = position;
        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first, and only its positive button calls requestPermissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the same request code that was passed in, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio320466.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            // showConfirmDialog wires okListener to both buttons, so the cancel
                            // button arrives here as BUTTON_NEGATIVE and drops the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the request code is mapped to its sound type and the
            // sound is set at once. An unknown code sets nothing, and the pending fields are
            // cleared either way.
            switch (requestCode) {
                case REQUEST_CODE_SET_ALARM:
                    setAsSound(pendingPosition, TYPE_ALARM);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsSound(pendingPosition, TYPE_NOTIFICATION);break;
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(pendingPosition, TYPE_RINGTONE);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio320466_PlaylistManager to load the saved playlist file, the same file name
     * savePlaylist and expandPlaylist use. The service answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver then installs the loaded playlist
     * or falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {

        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.action.LOAD",
                null, Audio320466.this, Audio320466_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320466" + "_playlist.json");
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);

    }

    /** Shows track information in a dialog. */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Task and pending item are cleared first, so a later cancel of the progress dialog does
        // not touch a finished task and onSaveInstanceState no longer records a fetch in progress.
        // The dialog work is posted to mainHandler, so it runs on the main thread whichever thread
        // calls this method.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        Handler handler = mainHandler;
        if (handler != null) {
            handler.post(new Runnable(){
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next
                    // showDialog(DIALOG_GETTING_TRACK_INFO) builds it afresh through
                    // onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;

                    // The metadata is compared by identity with TrackMetadata.empty(), the value
                    // onPrepareDialog passes when a stream's metadata fetch is skipped. In that
                    // case, or for null, only the item title is shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Load title
                        String title = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune"; an empty song title leaves just
                            // "Radio".
                            title += newLine + newLine + metadata.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // Load ShoutCast metadata
                        int stringId =
                                metadata.online != 0? R.string.metadata_status_online
                                        : R.string.metadata_status_offline;
                        // The stream status text has six lines: online or offline, then current
                        // and unique listeners, peak listeners, max listeners and bitrate, with
                        // the metadata fields as format arguments.
                        trackInfoShoutcast = getString(stringId) + newLine +
                                getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners
                                ) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Load title
                        trackInfoTitle = item.title;
                    }
                    // New content always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog the first time and onPrepareDialog every
                    // time; onPrepareDialog copies the fields set above into the views, and only
                    // while showingTrackInfo is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the shuffle icon, persists the mode under PREF_PLAYLIST_MODE and optionally shows a toast.
     * Choosing SHUFFLE reshuffles the lists; SEQUENTIAL only changes the field.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both sides share one Playlist instance, the shuffle above has already reordered
            // it and hasSameOrder is true, so it is not shuffled twice. A separate service copy
            // with a different order, or a missing activity playlist, gets its own shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name and read back with valueOf in getShuffleMode, so
                // renaming a ShuffleMode constant makes an old stored value throw
                // IllegalArgumentException there.
                editor.putString(Audio320466.PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new mode.
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the icon with defaultControlColor and keeps the current drawable; SEQUENTIAL
     * and any other mode restore the shuffle drawable tinted with accentColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(defaultControlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both finally
     * tinted with defaultControlColor; OFF and any other mode show the repeat drawable tinted with
     * accentColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(defaultControlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIcon.setColorFilter(defaultControlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity playlist, updates the icon and
     * persists the mode name under PREF_REPEAT_MODE, which getRepeatMode reads. A null or empty
     * toastText shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio320466.PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share okListener, which must switch on the button id; dismissing with back or
     * an outside touch goes to cancelListener instead. Callers rely on the negative and cancel
     * paths to reset pendingType and pendingPosition.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), okListener)
                .setNegativeButton(getString(android.R.string.cancel), okListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /** The color to use to indicate active states. */
    private int accentColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
     * holds a playlist matching this one; otherwise play shows, so playback of a different
     * playlist leaves this screen on play. The buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        // Play button
        boolean isActive = isPlaying && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }




    /**
     * True for a non-null string that differs from lastBadHtml. While lastBadHtml is null any
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Formats milliseconds through TimeFormatter; callers substitute "0:00" themselves when the
     * service reports -1.
     */
    private String getTimeText(final int positionMillisecs) {
        return TimeFormatter.format(positionMillisecs);
    }

    /**
     * Request codes for the storage permission request, also stored in pendingType. They map to
     * sound types as 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM (4), in
     * checkPermissionAndSetSound and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Used when canWriteSettings is false: asks the user to open the system write-settings screen.
     * OK starts it for result with REQUEST_CODE_WRITE_SETTINGS. onActivityResult then checks
     * canWriteSettings again and continues with checkPermissionAndSetSound using the stored
     * pending values. The type argument is a REQUEST_CODE_SET_* value.
     */
    private void requestWriteSettingsAndSetSound(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI uses the same literal as this class's package
                        // declaration, so the settings screen opens for that package.
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, Audio320466.REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
            public void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text and afterwards only
     * its text changes, so a second call replaces the message instead of stacking toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** The color for controls on the media controller. */
    private int defaultControlColor = 0xdfffffff;

    /**
     * Sets defaultControlColor and accentColor and tints the player controls. Color.WHITE means no
     * explicit color: the control color then comes from the toolbar theme's primary color, or
     * stays as it was if no theme resolves. The accent is the theme's inactive variant of the
     * control color, or the control color itself. Buttons, title and times get the control color.
     * The shuffle and repeat indicators get the accent, which overrides their mode-specific tint
     * until updateShuffleIcon or updateRepeatIcon runs again.
     */
    private void applyThemeColors(int theme) {
        // Control color
        if (theme == Color.WHITE) {
            // The theme parameter is reused to hold the toolbar theme resource id; 0 means none
            // resolved.
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultControlColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            // A caller-supplied color, such as the inverse title color from onToolbarSwatchReady,
            // is used directly.
            defaultControlColor = theme;
        }
        // Accent color
        accentColor = defaultControlColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, theme),
                    defaultControlColor);
        }
        // Set icon colors
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(
                    defaultControlColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(
                    defaultControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(defaultControlColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(defaultControlColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(defaultControlColor);
        }
    }

    /**
     * Starts SetRingtoneService for one playlist item after several checks, each of which fails
     * with a long toast. External storage must be mounted, a playlist and an item at the position
     * must exist, the item must not be a live stream, and a ringtone needs a device with a phone
     * radio. The type must be a TYPE_* value, since getSoundTypeName throws for anything else in
     * the storage and live-stream messages.
     */
    private void setAsSound(int position, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // hasCellularPhone is false only when the telephony service reports
                    // PHONE_TYPE_NONE, so on such devices this stops ringtones while notification
                    // and alarm sounds still proceed.
                    if(!hasCellularPhone() && type == TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The item, the playlist folder and the type travel as extras; results come
                    // back as RINGTONE_SET or ERROR broadcasts, for which SetRingtoneReceiver is
                    // registered.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * The total time view is looked up once and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(final String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Same caching as setTotalTime. The blink timer also uses this cached view, so it only blinks
     * after this method has run once.
     */
    private void setCurrentTime(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Begins playing the specified track.
     * @param position The playlist position of the track to play.
     */
    private void playTrack(final int position) {
        // The current index is set on the activity playlist first, so the same instance handed to
        // the service below carries the choice. The item is read through the adapter, which holds
        // the playlist last given to it. Nothing happens when there is no item or no service
        // reference. recyclerView must already be set, which onCreate does.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null? ((PlaylistAdapter)adapter).getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play intent names the service class and carries the track index; it goes
                // through startService, so the service runs as a started service independent of
                // this activity's binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio320466.this, audioService.getClass());
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar copy the service's
                // now-playing text into the title.
                trackTitleView = null;
                // audioService keeps its last reference after onStop unbinds, so serviceBound can
                // be false here. The same intent is then used to bind again, and serviceStarted is
                // set to block a duplicate bind from onStart.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }


    /**
     * Gets the event name for bookkeeping.
     * @return The event name
     */
    private static String getEventName() {
        // Returns "audio_event": "Audio" lowercased plus the suffix.
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display strings; any other
     * value, including request code 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringRes;
        switch(type) {
            case TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringRes);
    }

    /**
     * Sets the track title view.
     * @param title The title content
     */
    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is absent, so the text is still saved in
        // onSaveInstanceState and restored through this method in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result is true; from
     * API 23 on, it follows Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /** Request code for write settings permission. */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE makes it false.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists, the
     * request is recorded in startProgressWhenReady and replayed by onCreateOptionsMenu; once the
     * item exists, the flag is cleared.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view if present and drops any deferred request, so a later menu
     * creation does not restart the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * The audio service connection; syncs the playlist with the service once bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){
        // Takes the service from the binder's serviceRef, marks it bound, refreshes the seek bar
        // and starts the blink timer if playback is paused. It then reconciles playlists. A
        // non-empty service playlist that matches this one replaces the activity's and the
        // adapter's instance, so both sides share one object. An empty or missing service playlist
        // receives this activity's playlist, and a non-matching one is left alone. Icons are then
        // refreshed from the stored modes.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and playback
                        // state, which the list rows then reflect.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts the first track once a service and a playlist are both
                // present.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        // Only the flag changes; audioService keeps its reference.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The audio cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        // Queues the cache data file named after this activity, then runs a CacheSyncTask that
        // reads this activity's playlist and services to bring the cache states in line.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueFile("Audio320466_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320466.this;
            cacheSyncTask.execute();
        }
        // Clears the bound flag and loadingTask; audioCacheService keeps its reference.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            loadingTask = null;
        }
    };

    /** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and current time to the service position, then reposts itself after
        // 1000 ms only while the service is playing, so the chain ends on pause or stop. A
        // position of -1 shows "0:00", and the seek bar clamps the -1 progress to its minimum.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(getTimeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio320466.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the seek bar.
     */
    private void updateSeekBar() {
        // Enables the seek bar only when the service holds a playlist matching this one. If the
        // service is prepared, the bar's maximum becomes the duration in milliseconds, and the
        // title is filled when no title view is cached. Position and total time are shown, with
        // "0:00" for -1, and the 1 s progress updater starts if playing. A listener forwarding
        // user drags to seekTo is installed and the play/pause buttons are updated. Otherwise the
        // bar is disabled.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Maximum and progress share milliseconds as units, so a drag to progress p is
                    // a seek to p ms.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    int duration;
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = getTimeText(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(getTimeText(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Programmatic setProgress calls from the updater and the receivers also
                        // reach this listener, with fromUser false, so only user drags seek. The
                        // time label follows the drag whenever a service reference exists, but the
                        // seek happens only for this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if(isServicePlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(getTimeText(progress));
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist object is handed over through the manager's static setCurrentPlaylist before
     * the SAVE request starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.action.SAVE",
                null, Audio320466.this, Audio320466_PlaylistManager.class);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320466" + "_playlist.json");
        Audio320466_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * While false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Inflates the options menu, then removes or promotes the share item and keeps or removes the
     * refresh item. A spinner requested before the menu existed is started here through
     * showRefreshSpinner, which now finds refreshMenuItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Set up the refresh menu item if available
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request recorded while refreshMenuItem was still null.
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            // Without a refresh action the field is nulled, so spinner requests are deferred
            // instead of expanding a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Title reported to the base activity for analytics, taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320466_activity_title);
    }

    /**
     * Fixed type string reported to the base activity for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the list of parent class names.
     * @return The list of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return sParentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles options items. Any case that leaves result false is passed on to the superclass, so
     * unknown items, and also the two shuffle items, reach it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Repeat choices apply only when a playlist exists; otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // result is left false, so after the mode changes the superclass also receives the
                // item.
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio320466.this,
                            audioService.getClass()));
                }
                break;
            // When the service is prepared, share text is built from the listening_to format
            // around its now-playing text, unless that text is empty or equals no_track, followed
            // by a space and the current item's URI if shareable. Otherwise it comes from the
            // playlist's current item through getNowPlayingText. If the text is still empty, a
            // listening_to text with the app name is used.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            // Refresh saves the list position and playback state, then re-expands the playlist
            // from resources; a PLAYLIST_EXPANDED broadcast later installs the result.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Expands a playlist and saves the result.
     */
    private void expandPlaylist() {

        // Publishes an empty skeleton playlist through setCurrentPlaylist, carrying the fixed id,
        // source, stored modes and class name. It then sends EXPAND with the four track array
        // resource ids and the shared file name, asking the manager to save after expanding. The
        // spinner shown at the end is hidden by PLAYLIST_EXPANDED or by an ERROR broadcast with
        // status ERROR_EXPANDING.
        final Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio320466_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio320466.this);
        // Same playlist id literal as the resource playlist built in onCreate, so playlists from
        // both paths carry one id.
        expander.playlistId = "Audio" + "320466" +
                "/" + "playlist_" + 800052 + "_"+703316+"_"+ 320466;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio320466_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320466_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320466_track_titles);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320466_track_descriptions);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320466_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320466" + "_playlist.json");
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Refreshes the list view.
     */
    private void refreshList() {
        // Does nothing without a RecyclerView. The first call creates the adapter with this
        // activity as all three listeners; later calls swap in the current playlist. The list then
        // scrolls to the row savePlaybackState stored in this activity's preferences, 0 by
        // default.
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio320466));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Handle pending refresh
        if (refreshPending) {
            // A pending refresh plays track 0 only if the service is stopped, or paused on a
            // different playlist. The flag is cleared whenever a service is present, but stays set
            // without one, so onServiceConnected can act on it.
            if (playlist != null) {
                if (audioService != null) {
                    boolean sameServicePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameServicePlaylist)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }


    }

    /**
     * Shuffle and repeat modes live in a preferences file with a fixed name not derived from this
     * class, so any component opening that name sees the same modes. The list row and playback
     * state use getPreferences, a file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg." + "AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf never returns null and throws
     * instead on an unknown name, so the fallbacks below apply only when no preferences object is
     * returned; they try the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = prefs.getString(Audio320466.PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(key);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle counterpart of getRepeatMode: the stored value with default SEQUENTIAL, then the
     * playlist, the service and SEQUENTIAL as fallbacks when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = prefs.getString(Audio320466.PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(key);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the current list index and player state for later reloading.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when no row is fully visible, and, when a
        // playlist exists, its playback state name and current index. Runs on every onPause and
        // before a refresh; refreshList reads the row back.
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(Audio320466.PREF_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(Audio320466.PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Checks whether the service is playing this playlist.
     * @return true if the playlist matches
     */
    private boolean isServicePlayingThisPlaylist() {
        // True whenever the service holds a playlist matching this one, playing or not; receivers
        // and controls use it to decide whether service events belong to this screen.
        boolean isPlaying =
                audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the service's current track.
     * @param newPlaylist The loaded playlist
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Prepares a newly loaded playlist for the service. If the service's playlist is a
        // different object that does not match, the service is left untouched. If it matches, the
        // current track is carried over. The service playlist's index is kept while it still
        // points at the service's current item; otherwise the item is looked up in the new
        // playlist by identity, then by URI. The playback state is copied and the service receives
        // the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's index is -1 while the service's current item
                    // sits at index 5 of the new playlist; indexOf returns 5 and the new
                    // playlist's current index becomes 5. A -1 from both lookups fails
                    // isValidIndex and leaves the index unchanged.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem sameItem = audioService.getCurrentItem();
                        if (sameItem != null) {
                            trackIndex = newPlaylist.indexOf(sameItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(sameItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied both when the new playlist is the service's own
                // object and when it merely matches.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks whether the cached file for a URL exists.
     * @param url The item URL
     * @return true if the cached file exists
     */
    private boolean isCachedFilePresent(final String url) {
        // Disk check of the cache path for a URL; false when the cache service is absent or the
        // URL is null or empty. CacheSyncTask calls it from its background thread.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Preference keys: the two mode keys live in the file from getPrefs, the other three in this
     * activity's own preferences.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Shows and hides the current time to indicate the paused state.
     */
    private Blinker blinkTimer = new Blinker(new Runnable(){
        // Each tick flips the current time view between visible and invisible; with no cached view
        // nothing happens. The state receiver stops the timer and forces the view visible when
        // playback leaves the paused state.
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Keeps track of current blink state of the current time view. */
    private boolean blinkVisible = false;

    /** The main thread message handler. */
    private final Handler mainHandler = new Handler();

    /** The current screen rotation. */
    private int displayRotation = -1;

    /**
     * Called when the Activity class is initialized, with the saved state within.
     * @param savedInstanceState The saved state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the controls and list and restores dialog and menu state from the bundle, then
        // obtains the playlist. It goes through the playlist manager when the manager is idle and
        // the playlist is expandable, and straight from string-array resources when not
        // expandable. When a load or expansion is already running, it waits for the manager's
        // broadcast.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320466_activity_title);

        // Setup media controls view
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // NO_ID keeps the id defined in the inflated layout instead of assigning a new one; if
        // inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play button
        if (playButton == null) {
            // Play and pause are cached in fields so updatePlayPauseButtons can toggle them; every
            // control button sends its clicks to onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Other controls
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

        // The layout must contain R.id.recycler: the view is used without a null check here and in
        // playTrack and onClick.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // A fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
          // White is the initial marker value, so this replacement happens on every creation.
          if (defaultColor == Color.WHITE) {
             defaultColor = ResourceUtils.getAppNameResId(this);
        }

        // Get data from a previous state
        boolean showHtml = false;
        if (savedInstanceState != null) {

            // Bundle keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info fetch was under way; showHtml then makes the
            // playlist load below use a max age of 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showHtml = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        // A newly created activity never starts with a pending refresh.
        refreshPending = false;
        // When the manager is idle, the playlist is obtained here. Otherwise a load or expansion
        // from an earlier instance is running, and its broadcast, received once onStart registers
        // the receiver, supplies the playlist.
        if (!Audio320466_PlaylistManager.isLoadingOrExpanding(Audio320466.this)) {
           playlistExpandable = Playlist.isExpandable(
                   this, R.array.Audio320466_track_types, R.array.Audio320466_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day (86,400,000 ms) normally, and 0 when a track info dialog or fetch is
                // being restored.
                long maxAgeMillisecs = !showingTrackInfo && !showHtml? MILLISECONDS_PER_DAY : 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Playlist is not expandable, so build from resources directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio" + "320466" + "/" + "playlist_" +
                        800052 + "_" + 703316 + "_" +
                        320466;
                // fromResources returns the expander to keep using, so the result is reassigned.
                expander = expander.fromResources(this,
                        R.array.Audio320466_track_files,
                        R.array.Audio320466_track_titles, R.array.Audio320466_track_descriptions,
                        R.array.Audio320466_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The resource playlist is built synchronously, so refreshList can show it at
                // once.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist manager is active, restore progress spinner
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio320466_track_types, R.array.Audio320466_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio320466_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load advertisements
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        // Record the current rotation
        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // The display rotation is recorded only when a default display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Apply colors for toolbar theme
        applyThemeColors(Color.WHITE);
    }

    /**
     * Called to create a dialog to be shown.
     * @param dialogId The ID of the dialog
     * @return The dialog
     */

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Called once per dialog id until removeDialog. The track info dialog inflates
        // trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll
        // position from; its OK and cancel listeners clear showingTrackInfo. The progress dialog's
        // cancel stops a running task and removes the dialog, so the next request rebuilds it.
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Inflate the layout for this dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Set dialog properties
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Create the getting track info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(final DialogInterface dialog) {
                        // Acts only when a task is running; cancel(true) allows the task's thread
                        // to be interrupted.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Called to cleanup objects.
     */
    @Override
    protected void onDestroy() {
        // onSaveInstanceState runs before this, so a pending item cleared here has already been
        // saved for a recreated activity. Stopping the blinker and cancelling the task end the
        // work that refers to this activity's views and fields.
        super.onDestroy();
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropping the service reference makes later null checks treat the service as gone.
        audioService = null;

    }

    /**
     * Prepares the options menu by checking the current shuffle and repeat modes.
     * @param menu The options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, checks the submenu radio items that match the stored
        // shuffle and repeat modes; any repeat mode not listed maps to the off item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(checkedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(checkedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills in the track info dialog, or starts loading track info.
     * @param dialogId The ID of the dialog
     * @param dialog The dialog
     */
    @Override
    protected void onPrepareDialog (int dialogId, Dialog dialog) {
        // For the track info dialog, fills the views from the trackInfo* fields while
        // showingTrackInfo is set. The title falls back to track_has_no_title, and each other
        // section's heading, divider and text are shown only for a non-empty string. For the
        // progress dialog, starts the fetch that matches the pending item.
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        String title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                }
                 // Artist
                final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoArtist);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                 // Album
                final View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoAlbum);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                 // Year
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoYear);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                // ShoutCast status
                final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoShoutcast);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                // Description
                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Wait for the scroll view to be laid out before scrolling it
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless their URI equals lastBadHtml; in
                    // that case info is shown at once with TrackMetadata.empty().
                    if (item.type.isLiveStream()) {
                        // Get stream metadata if available
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoListener listener = new Audio320466MetadataListener(Audio320466.this, item);
                            StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Load description from file
                        pendingTrackInfoItem = item;
                        // Other items read file info through a listener bound to this activity and
                        // item: assets through an AssetInfoTask, other URIs through a
                        // StreamInfoTask.
                        TrackInfoListener listener =
                                new Audio320466TrackInfoListener(Audio320466.this, item);
                        if (item.isAsset()) {
                            // Try to get the file info from assets
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // The asset path is the item URL under the playlist folder. For
                                // example folder "sounds" and url "a.mp3" give "sounds/a.mp3", and
                                // an empty folder gives "a.mp3".
                                String url = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    path = path + "/" + url;
                                } else {
                                    path = url;
                                }
                                // openFd throws an IOException when the asset is missing, and also
                                // for a compressed asset; either case sends this item to the
                                // fallback below.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // On failure, the task and pending item are dropped and an
                                // Audio320466ShowTrackInfoTask is posted for the item instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.
                                            post(new Audio320466ShowTrackInfoTask(Audio320466.this, item));
                                }
                            }
                        } else {
                            // HTTP file
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, an Audio320466TrackInfoErrorTask is posted to the main
                    // thread.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio320466TrackInfoErrorTask(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list row and playback state are saved on every pause, so refreshList can return to
        // the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, refreshes ads and acts on the manager's last status: EXPANDED
        // runs a new expansion, SAVED reloads the saved file with a one-day max age, and any other
        // status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320466_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_PER_DAY);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout onCreate uses, when a delayed ad load is
        // signalled.
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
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
        // Records that the activity is being retained for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to store the state of the track info dialog and playlist.
     * @param savedInstanceState The saved state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the track info, dialog, spinner, menu and title state under the keys onCreate
        // reads. The scroll offset is captured from the live scroll view only while the dialog
        // shows; otherwise the key is absent and onCreate falls back to 0.
        AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View view = trackInfoView;
            if (view != null) {
                view = view.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onStart() {
        // Binds the audio service unless a bind is active or already requested, binds the cache
        // service, registers the three receivers and refreshes the seek bar. Each step is undone
        // in onStop, so every onStart/onStop pair binds and registers once.
        super.onStart();
        // Get the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The bind intent names the START action and a player type extra of 0.
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag records whether the bind request succeeded, not whether the connection has
            // arrived.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for audio service broadcasts
        if (audioServiceReceiver == null) {
            // Audio service broadcasts for state, now-playing text, position, track change and
            // errors, delivered to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register for ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI
        updateSeekBar();
    }

    /**
     * Called when the activity is stopping.
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services, unregisters the receivers, drops cached views and
        // collapses the spinner. Dropping the views makes the next onStart look them up again.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio320466_PlaylistManager.isSavingOrExpanding(this)) {
           savePlaylist();
        }

        // Clean up background tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted covers a bind that was requested but has not connected yet, so that
        // request is released too.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister from audio service broadcasts
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister from ringtone service broadcasts
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister from playlist manager service broadcasts
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleTextColorInverse) {
        // A white swatch leaves the controls' background unchanged. The inverse title color always
        // goes to applyThemeColors, where white means the toolbar theme decides.
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColorInverse);
    }

    @Override
    protected void onUserLeaveHint(){

    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        // Layout used by the base activity's content setup.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles play and other item controls.
     * @param view The button that was clicked
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this activity's playlist to the service and plays its current index,
                // or index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio320466.this,
                            audioService.getClass());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio320466.this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio320466.this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the rows redraw, with nothing played.
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            Audio320466.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio320466.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a
                // toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these group ids to name its action and the row index as
     * its item id; onContextItemSelected switches on the group.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_PLAY_NOW = 11;
    private static final int MENU_GROUP_DOWNLOAD_QUEUE = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Builds a row's context menu only for a valid index: a header with the item title and a track
     * info entry, then the entries the allowed flags permit. A cacheable non-stream item with the
     * cache service connected gets one cache entry chosen by state: cancel while downloading,
     * delete when saved, download otherwise.
     */
    @Override // PlaylistAdapter.ContextMenuListener
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                int menuItem = R.string.audio_context_menu_track_info;
                // The row index is the item id, which onContextItemSelected reads back with
                // getItemId.
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, menuItem);

            } else {
                // A null item still gets the flag-gated entries under a generic header, but no
                // track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            // Notification sound
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            // Alarm sound
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_DOWNLOAD_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD_QUEUE, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Reads the row index from the item id and dispatches on the group id. An id of -1 or an
     * unknown group goes to the superclass, and the return value says whether the item was
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean found = true;

        final int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // Setting a sound needs write-settings access first, then the storage
                        // permission, then setAsSound; both paths carry the REQUEST_CODE_SET_*
                        // value and the row index.
                        if(canWriteSettings()) {
                            checkPermissionAndSetSound(REQUEST_CODE_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsAndSetSound(REQUEST_CODE_SET_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if(canWriteSettings()) {
                            checkPermissionAndSetSound(REQUEST_CODE_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsAndSetSound(REQUEST_CODE_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if(canWriteSettings()) {
                            checkPermissionAndSetSound(REQUEST_CODE_SET_ALARM, index);
                        } else {
                            requestWriteSettingsAndSetSound(REQUEST_CODE_SET_ALARM, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String nowPlayingText = getNowPlayingText(item);
                                // The app-name fallback applies when the formatted listening_to
                                // text comes out empty.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ResourceUtils.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The bound cache service call and the fallback DOWNLOAD intent carry the same
                // autoplay choice: true for play now, false for the queue entry below.
                case MENU_GROUP_DOWNLOAD_PLAY_NOW:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_QUEUE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; there is no intent fallback here.
                case MENU_GROUP_DOWNLOAD_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Both play groups start the row's track through playTrack.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_NOW:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // For the service's current track on this playlist, playback seeks to 0 and the
                // cached progress is reset. For any other row only the cached progress is reset,
                // which needs the cache service. Rows redraw when anything was reset.
                case MENU_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the connected service, or through a DELETE
                // intent to AudioCacheService when it is not connected.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog then picks and
                // starts the fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    found = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            found = super.onContextItemSelected(menuItem);
        }
        return found;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps each request code to its sound type and sets the sound at pendingPosition only when the
     * first result is a grant. The pending fields are cleared afterwards for every code, including
     * codes passed to the superclass.
     */
    @Override // Activity
    public void onRequestPermissionsResult(int requestCode,
                                              String permissions[], int[] grantResults) {
        // If a request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setAsSound(pendingPosition, TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // On return from the write-settings screen the result code is not used; access is checked
        // again with canWriteSettings. If access is granted and a request is pending, the flow
        // continues to the storage permission step; otherwise the pending request is dropped.
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingPosition != -1) {
                    checkPermissionAndSetSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Updates the player UI from audio service broadcasts, but only while the service holds a
     * playlist matching this one, so playback from a different playlist leaves this screen
     * unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the audio service.
         * @param context The operating context
         * @param intent The Intent to process
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with valueOf, which throws for a null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Stopped resets the bar, time and buttons, ends any blinking with the time
                    // left visible, and clears the title unless it already shows no_track.
                    case Stopped:
                        // Update UI
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // The timer is stopped only when a time view is cached; the view is
                            // then made visible, so it is not left hidden mid-blink.
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        // Update UI
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Playing re-runs updateSeekBar, which restarts the 1 s progress updater;
                    // Paused instead starts the blinker on the current time.
                    case Playing:
                        // Update UI
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null) {
                            if(currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // Move the seek bar
                if(seekBar != null) {
                    // Position broadcasts move the seek bar only after a seek bar has been looked
                    // up.
                    int progress = intent.getIntExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(getTimeText(progress));
                }
            } else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is replaced by an empty title when
                // the service reports Stopped and the title does not already show no_track.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the title if the service has been stopped
                    boolean stopped = audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
                    if(stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // Set title to error message if one is specified
                String message =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // Errors without a message leave the title unchanged.
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the ringtone service.
         * @param context The operating context
         * @param intent The Intent to process
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Installs playlists delivered by the playlist manager. LOADED and EXPANDED both take the
     * manager's current playlist and apply the stored repeat and shuffle modes. Both sync it into
     * the service, refresh the list and icons, and give it to the service when the service
     * followed the previous playlist. LOADED also saves it, updates the seek bar and restarts the
     * blinker if paused. NOT_LOADED triggers a new expansion, and EXPANDED or ERROR_EXPANDING hide
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the playlist manager service.
         * @param context The operating context
         * @param intent The Intent to process
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Replace the playlist
                boolean serviceMatchesPlaylist;
                // Computed before the playlist is replaced, so it compares the service against the
                // old playlist; a service with no playlist counts as following.
                serviceMatchesPlaylist = audioService != null &&
                            (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio320466_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to the same file through the manager.
                    savePlaylist();
                    if (serviceMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Load the playlist again with fresh data
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Refresh the list view from the updated playlist
                boolean serviceMatchesPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio320466_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist was delivered.
                hideRefreshSpinner();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status is parsed with valueOf, so an unknown name throws; ERROR_SAVING
                    // and ERROR_LOADING change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {


        }
    }

    /**
     * Background task for synchronizing cache states with playlist items.
     */
    final class CacheSyncTask extends AsyncTask<Audio320466, Void, Object> {
        /** The activity being synced. */
        Audio320466 activity;

        /**
         * Runs on a background thread and reads the activity's playlist and both services
         * directly. With an audio service, each cached item can have its saved flag cleared when
         * deletion is enabled and the file is missing. A queued download starts when downloads are
         * allowed, and a PLAYING or STREAMING state not belonging to the service's current item is
         * reset to STOPPED. The current item is then marked STREAMING, PLAYING or PAUSED. Without
         * a service, only saved flags are checked. Both loops stop once cancelled.
         */
        @Override
        protected Object doInBackground(final Audio320466... params) {
            Playlist activityPlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if(activityPlaylist != null && cache != null) {
                final boolean deleteEnabled = NetworkUtils.isCacheAvailable();
                final boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean isServicePlaying = activityPlaylist.matches(
                            player.getPlaylist());
                    // The placeholder only matters when isServicePlaying is false. Then the reset
                    // below fires regardless of matchesCurrent and the marking block is skipped,
                    // so its matching never changes the outcome.
                    AudioItem playingItem = isServicePlaying?
                            player.getCurrentItem() :
                            AudioItem.empty();
                    final int size = activityPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matchesCurrent = item.matches(playingItem);
                            if (cache.containsItem(url)) {
                                // State exists for this item
                                CacheItem theItem = cache.getItem(url);
                                // The saved flag is cleared only when deletion is enabled and
                                // the cached file is missing.
                                if (theItem.saved && deleteEnabled && !activity.isCachedFilePresent(url)) {
                                    // Clear save state
                                    cache.setSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = theItem.state;
                                // A queued item with downloads disallowed falls to the else
                                // branch, which only touches PLAYING and STREAMING states, so it
                                // stays queued.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isServicePlaying || !matchesCurrent)) {
                                    // Reset state of an item the service is not playing
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Mark the state of the currently playing item
                            if (isServicePlaying && matchesCurrent) {
                                // Example: the service streams this playlist's current item, so it
                                // is marked STREAMING; the same item while paused becomes PAUSED.
                                CacheItem.CacheState state;
                                if (player.isPlaying()) {
                                    state = (player.isStreaming()) ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A current item that is neither playing nor paused, such as
                                    // while preparing or stopped, keeps its state and leaves
                                    // changed untouched.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(url, state);
                                changed = true;
                            }

                        }
                    }
                } else {
                    final int size = activityPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url) &&
                                    cache.getItem(url).saved &&
                                    deleteEnabled && !activity.isCachedFilePresent(url)) {
                                // Clear save state
                                cache.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed flag tells onPostExecute whether any cache state was written.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Runs on the main thread and redraws the rows only when something changed. AsyncTask
            // calls onCancelled instead of this method after a cancel, and the isCancelled check
            // repeats that guard.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                // Refresh the list
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
