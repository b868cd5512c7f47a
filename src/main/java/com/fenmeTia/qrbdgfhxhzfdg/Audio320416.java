/*
 * Shows a list of audio tracks with transport controls, and keeps the list and its playback in
 * step with a bound player service and a bound cache service. The playlist is either built at once
 * from four resource arrays or obtained from the Audio320416_PlaylistManager service, which loads
 * or expands it, hands it back through its static current-playlist slot and announces the result
 * by broadcast. Playback commands go to the player service as startService intents, and its state
 * broadcasts update the seek bar, play/pause buttons and status line, but only while that service
 * is playing this activity's playlist. Row context menus set a track as ringtone, notification or
 * alarm sound after a write-settings and storage-permission chain, share it, show track details
 * through a progress dialog and background tasks, or manage its cached download. Shuffle and
 * repeat modes are stored in shared preferences and copied into both the activity's playlist and
 * the service's playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control buttons through onClick, and row taps and row context menus through the
 * two PlaylistAdapter callbacks; refreshList passes this activity to the adapter three times, once
 * for each role.
 */
public class Audio320416 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog methods showDialog, onCreateDialog and onPrepareDialog. Dialog 3
     * is the progress spinner shown while track details are fetched, and showTrackInfo swaps it
     * for dialog 2, which shows the details.
     */
    private static final int TRACK_INFO_DIALOG_ID_AUDIO320416 = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID_AUDIO320416 = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * the ringtone chain once the user comes back.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Each storage-permission request code also picks the RingtoneManager type passed to
     * setTrackAs. It does so both when permission is already held (requestStoragePermission) and
     * when it arrives later (onRequestPermissionsResult).
     */
    private static final int FILE_PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int FILE_PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int FILE_PERMISSION_REQUEST_CODE_ALARM = 3;

    /**
     * Context-menu group ids. Every item is added with the row position as its item id, so
     * onContextItemSelected dispatches on the group id and reads the track position back from
     * getItemId.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID_AUDIO320416 = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID_AUDIO320416 = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID_AUDIO320416 = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID_AUDIO320416 = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID_AUDIO320416 = 6;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_GROUP_ID_AUDIO320416 = 11;
    private static final int CONTEXT_MENU_CACHE_SAVE_GROUP_ID_AUDIO320416 = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_GROUP_ID_AUDIO320416 = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID_AUDIO320416 = 14;
    private static final int CONTEXT_MENU_SELECT_GROUP_ID_AUDIO320416 = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID_AUDIO320416 = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID_AUDIO320416 = 17;
    private static final int CONTEXT_MENU_GOTO_BEGINNING_GROUP_ID_AUDIO320416 = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE_GROUP_ID_AUDIO320416 = 19;

    /**
     * Delay between seek-bar refreshes while a track plays, used by updateSeekBar for the first
     * tick and by progressUpdater for each tick after that.
     */
    private static final long NOW_PLAYING_UPDATE_INTERVAL_MS = 1000L;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * -1 in both fields means no request is pending. The context-menu handlers pass the row
     * position as the second argument of requestStoragePermission and requestWriteSettings, so
     * pendingRequestType carries a track position, which setTrackAs later uses as its index.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints only; applyThemeColors replaces themeColor and controlColor from the toolbar
     * theme, or from the toolbar swatch once it is ready.
     */
    private int themeColor = (int) 0xdfffffff;
    private int controlColor = (int) 0xdfffffff;
    int accentColor = (int) 0xffffffff;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Until the service
     * connects it is null, which is why almost every command path checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Background pass that reconciles cache entries with the playlist. It starts when the cache
     * service connects and is cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private CacheObserver cacheListener;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * bindRequested is set before bindService returns, so a second onStart cannot bind again while
     * a connection is still pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService in onStart and is set again on connect. Context-menu
     * cache entries appear only while it is true.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It is saved across recreation and controls saving in onStop and re-requesting in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * Records that refresh progress should be shown once the options menu exists.
     * updateRefreshItem sets it when the menu item is not there yet, and onCreateOptionsMenu acts
     * on it.
     */
    private boolean progressWhenReady;
    /**
     * When true, the next refreshList or service connection restarts playback from track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshOnResume;
    private boolean retainingConfig;

    private MenuItem refreshMenuItem;
    private View trackInfoView;

    private int toolbarColor;

    private String statusText;

    private Playlist playlist;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private boolean blinkOn = false;

    /**
     * Created while the activity is built, so it posts to the main thread. Background task
     * callbacks reach the UI through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    /**
     * Validates the request in order: external storage mounted, playlist present, position valid,
     * item not a live stream, and telephony available for ringtones. Each failure shows its own
     * toast and stops. On success SetRingtoneService does the work, and its RINGTONE_SET or ERROR
     * broadcast reaches SetRingtoneReceiver.
     */
    private void setTrackAs(int position, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Out-of-range positions become null, so a bad index and a missing item share one error
        // toast.
        AudioItem item = playlist.isValidIndex(position)
                ? playlist.getItem(position)
                : null;

        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are still allowed
        // on devices where hasTelephony is false.
        if ((!hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
        // The playlist folder travels with the item, so the service can resolve item paths that
        // are relative to that folder.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, subject to maxAgeMillisecs:
     * onCreate passes 0 while track info is involved and one day otherwise. The answer arrives as
     * PLAYLIST_LOADED, which adopts the list, or PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.action.LOAD",
                null, this, Audio320416_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320416_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds each dialog once per id. The inflated track-info layout is kept in trackInfoView so
     * onPrepareDialog can fill it on every show. Both the OK button and cancelling clear
     * showingTrackInfo, which onSaveInstanceState stores so a recreated activity knows whether to
     * show the dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID_AUDIO320416:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                    create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID_AUDIO320416:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner interrupts the running info task and drops pendingItem,
                // so a recreated activity does not restart the fetch. The dialog is then removed,
                // so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID_AUDIO320416);
                            }
                        }
                    }
                );

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity file that getPreferences returns, which savePlaybackState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when the key is missing. Enum
     * valueOf either returns a constant or throws on an unknown name, so the fallback chain
     * (activity playlist, then service, then SEQUENTIAL) runs only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            result = Playlist.ShuffleMode.
                    valueOf(prefs.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, under REPEAT_MODE with OFF as the
     * default. Its fallbacks likewise run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            result = Playlist.RepeatMode.
                    valueOf(prefs.
                        getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it. This single test gates broadcast handling, seek-bar use, the pause button and
     * whether prev/next go to the service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Maps the three RingtoneManager types to user-facing names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                                                   ringtoneType);
        }

        return name;
    }

    /**
     * From Android 6.0 (API 23) changing system settings needs a runtime grant, checked with
     * Settings.System.canWrite. Older releases grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Remembers the pending code and position, then asks the user. OK opens the system
     * write-settings screen for this package, and onActivityResult continues the chain. Cancel,
     * back or dismissal clears both pending fields, so no stale request survives.
     */
    private void requestWriteSettings(final int requestCode,
                                      final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRequestType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having telephony. The result is false only when the
     * phone type is PHONE_TYPE_NONE, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Takes one of three paths. If permission is held, it runs setTrackAs at once and clears the
     * pending fields. If not held and a rationale is due, it shows a confirm dialog and requests
     * only after OK. Otherwise it requests directly. Both request paths deliver the outcome to
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(final int requestCode,
                                          final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRequestType = ringtoneType;

        if (android.support.v4.content.ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                        shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode instead of the
                                        // parameter; the two are equal because both were set at
                                        // the top of this method.
                                        ActivityCompat.
                                            requestPermissions(Audio320416.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.
                    requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            }
        } else {
            // Example: requestCode 2 with a pending position of 5 calls setTrackAs(5,
            // TYPE_NOTIFICATION). An unknown code falls through, and the pending fields are still
            // cleared.
            switch (requestCode) {
                case FILE_PERMISSION_REQUEST_CODE_RINGTONE:
                    setTrackAs(pendingRequestType,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case FILE_PERMISSION_REQUEST_CODE_NOTIFICATION:
                    setTrackAs(pendingRequestType,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case FILE_PERMISSION_REQUEST_CODE_ALARM:
                    setTrackAs(pendingRequestType,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * One listener serves both buttons, so every caller switches on BUTTON_POSITIVE versus
     * BUTTON_NEGATIVE; the separate cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(getString(android.R.string.ok), okListener).
            setNegativeButton(getString(android.R.string.cancel), okListener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored before any playlist
     * index is changed.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Looks the view up only once it is needed and caches it. If the layout lacks the view, the
     * call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView
                    = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Lazily found control views. onStop clears trackTitleView and seekBar, and playTrackAt clears
     * trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the share text for a track. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)"; if the item is shareable, " " and its uri follow. An untitled item
     * falls back to its uri, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                desc = item.title;

                // The bracket appears only when at least one of album, artist or year is
                // non-empty, and entries are joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";

                    if (hasAlbum) {
                        desc += album;

                        if (hasArtist) {
                            desc += ", " + artist;
                        }

                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;

                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }

                    desc += ")";
                }

                if (item.isShareable()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    desc += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                desc = item.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Moves the activity playlist's cursor, then hands the whole playlist to the service with
     * startIndex 0 and autoplay off, and starts the play action with the chosen TRACK_INDEX.
     * Nothing is sent when the adapter has no item at that index or the service is not yet
     * connected; only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem selectedItem = (adapter != null)
                ? adapter.getItem(index)
                : null;

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);

                startService(intent);

                // updateSeekBar copies the service's now-playing text into the status line only
                // when trackTitleView is null, so clearing it lets the next update show the new
                // track.
                trackTitleView = null;

                // When the service is not yet bound, the play intent doubles as the bind intent,
                // and onServiceConnected refreshes the seek bar once the connection arrives.
                if (!serviceBound) {
                    bindRequested = true;

                    bindService(intent, playerConnection,
                            BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and compared with the
     * no_track string by the broadcast handlers.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView
                    = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A skeleton playlist carrying the id, source, current modes and this class name
     * is placed in the manager's static slot before the service starts. The result comes back as
     * PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320416_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio320416/playlist_800052_703316_320416";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio320416_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids rather than arrays, so it can read the four parallel
        // arrays itself.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320416_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320416_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320416_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320416_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320416_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows refresh progress, or schedules it until the menu exists; it is hidden again on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing adapter.
     * It then scrolls to the row saved as listIndex by savePlaybackState. Returns early when the
     * recycler is not set up.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320416));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Pending restart: playback restarts at track 0 when the service is stopped, or paused on
        // a different playlist. A paused session on this same playlist is left alone.
        if (refreshOnResume && (playlist != null) && (audioService != null)) {
            boolean matches = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped()
                    || (audioService.isPaused() && (!matches))) {
                playTrackAt(0);
            }

            refreshOnResume = false;
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, since -1 is mapped to 0),
     * plus the playlist's playback state and current index. They go to the per-activity preference
     * file, which refreshList reads for the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * If the refresh menu item exists, its action view is expanded, which shows progress, and no
     * later action is needed. If it does not exist yet, progressWhenReady is set so
     * onCreateOptionsMenu calls this again once the item is found.
     */
    private void updateRefreshItem() {
        boolean animate;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        } else {
            animate = true;
        }

        progressWhenReady = animate;
    }

    /**
     * Collapses the refresh action view and cancels any deferred request, so a menu built later
     * does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call and disables it unless the service plays this
     * playlist. Once the track is prepared, the bar's max becomes the duration and its progress
     * and time labels are set. Before that, progress is zero and the labels stay as they were.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingPlaylist())) {
                seekBar.setEnabled(false);

                return;
            } else {
                seekBar.setEnabled(true);
            }

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }

                String text;
                int position = audioService.getPosition();

                // A position of -1 means the service has none yet, shown as 0:00; otherwise
                // TimeFormatter renders the position, in the same units as setMax, as text.
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }

                setCurrentTime(text);

                int duration = audioService.getDuration();

                if (duration != -1) {
                    text = TimeFormatter.format(duration);
                } else {
                    text = "0:00";
                }

                setTotalTime(text);

                // Schedules only the first tick; progressUpdater re-posts itself each second while
                // the service reports playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater,
                            NOW_PLAYING_UPDATE_INTERVAL_MS);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on every call, so only one seek handler is
            // ever attached.
            SeekBar.OnSeekBarChangeListener listener
                    = new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser) {
                    // The fromUser test limits seeking to the user's drags. Programmatic
                    // setProgress calls from the updater and the broadcasts also trigger this
                    // callback, and without the test each would seek the player.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String text = TimeFormatter.format(progress);

                            setCurrentTime(text);
                        }
                    }
                }
            };

            seekBar.setOnSeekBarChangeListener(listener);

            // audioService is non-null here because the null case returned above.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * SEQUENTIAL and unknown modes use the plain shuffle icon in the muted control colour. SHUFFLE
     * keeps the current drawable and tints it with the theme colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button
                = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = controlColor;
                    break;

                case SHUFFLE:
                    color = themeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = controlColor;

                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF: plain repeat icon, muted control colour. ONE_TRACK: repeat-one icon, theme colour.
     * ALL_TRACKS: plain repeat icon, theme colour. The final filter always uses SRC_IN mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = controlColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary);

                    view.setColorFilter(color);

                    color = themeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = controlColor;

                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist, shuffling it when turned on, then to the
     * service's playlist. The icon is updated, the mode is saved under PLAYLIST_MODE for
     * getShuffleMode, and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the activity
                // list's. When both hold the same object, it has just been shuffled above and a
                // second shuffle is skipped.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter and the activity playlist through its field.
     * The mode is then saved under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is created and reused, so quick repeated toggles replace the shown text instead of
     * queueing several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the row menu for a valid position only. Track info comes first when the item exists,
     * then ringtone, notification, alarm and share as their allow-flags permit. Every item's id is
     * the row position, which onContextItemSelected relies on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID_AUDIO320416,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices where hasTelephony is false, matching the
            // check in setTrackAs.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID_AUDIO320416,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID_AUDIO320416,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_GROUP_ID_AUDIO320416,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID_AUDIO320416,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }

            // For cacheable, non-live items with the cache service bound, exactly one cache action
            // is offered: cancel while downloading, delete once saved, otherwise download.
            if ((item != null) && item.isCacheable() && (!item.type.isLiveStream()) && cacheBound && (cacheService != null)) {
                CacheItem cacheItem = cacheService.getItem(item.uri);

                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_CACHE_CANCEL_GROUP_ID_AUDIO320416, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(CONTEXT_MENU_CACHE_DELETE_GROUP_ID_AUDIO320416, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(CONTEXT_MENU_CACHE_SAVE_GROUP_ID_AUDIO320416, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320416_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here. If the grant now exists, the chain continues
     * to the storage-permission step with the pending code and position. Otherwise both pending
     * fields are cleared. Every result is still passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingRequestType != -1)) {
                    requestStoragePermission(pendingRequestCode,
                            pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the id of the clicked control; null views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play resumes at the playlist's current index (0 without a playlist) after handing the
        // playlist to the service with startIndex 0, and sends PLAYER_TYPE 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int index = (playlist != null)
                        ? playlist.getCurrentIndex()
                        : 0;

                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it plays this playlist. Otherwise the
            // local cursor moves and the list is redrawn so the highlighted row follows, and with
            // no playlist a toast is shown.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored mode, not the playlist
            // field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu; -1 marks an item that did not
     * come from a row, and the base class handles it. Every group branch below reports the item as
     * handled, even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();

            handled = true;

            // Each sound type checks write-settings first: with the grant it goes to the
            // storage-permission step, and without it the user is sent to the system screen, with
            // the same code and position kept pending.
            if (groupId == CONTEXT_MENU_RINGTONE_GROUP_ID_AUDIO320416) {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                FILE_PERMISSION_REQUEST_CODE_RINGTONE,
                                index);
                    } else {
                        requestWriteSettings(
                                FILE_PERMISSION_REQUEST_CODE_RINGTONE,
                                index);
                    }
                }
            } else if (groupId == CONTEXT_MENU_NOTIFICATION_GROUP_ID_AUDIO320416) {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                FILE_PERMISSION_REQUEST_CODE_NOTIFICATION,
                                index);
                    } else {
                        requestWriteSettings(
                                FILE_PERMISSION_REQUEST_CODE_NOTIFICATION,
                                index);
                    }
                }
            } else if (groupId == CONTEXT_MENU_ALARM_GROUP_ID_AUDIO320416) {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                FILE_PERMISSION_REQUEST_CODE_ALARM,
                                index);
                    } else {
                        requestWriteSettings(
                                FILE_PERMISSION_REQUEST_CODE_ALARM,
                                index);
                    }
                }
            } else if (groupId == CONTEXT_MENU_SHARE_GROUP_ID_AUDIO320416) {
                if (shareAllowed) {
                    Intent intent;
                    int msg;
                    String text;

                    // Shares the track description as plain text through ACTION_SEND. With no
                    // playlist or no item at that position, an error toast is shown and nothing is
                    // started.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            text = describeTrack(selectedItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            intent = null;
                            msg = R.string.error_could_not_get_selected_item;

                            Toast.makeText(this, msg, Toast.LENGTH_LONG).
                                    show();
                        }
                    } else {
                        intent = null;
                        msg = R.string.error_no_playlist;

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } else if (groupId == CONTEXT_MENU_TRACK_INFO_GROUP_ID_AUDIO320416) {
                // Stores the item in pendingItem before showing the spinner, because
                // onPrepareDialog reads pendingItem to decide which task fetches the details.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();

                        pendingItem = selectedItem;

                        showDialog(GETTING_TRACK_INFO_DIALOG_ID_AUDIO320416);
                    }
                }
            } else if (groupId == CONTEXT_MENU_PLAY_GROUP_ID_AUDIO320416) {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == CONTEXT_MENU_SELECT_GROUP_ID_AUDIO320416) {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == CONTEXT_MENU_PAUSE_GROUP_ID_AUDIO320416) {
                // Pause and stop apply only when the service plays this playlist and the position
                // is valid. Autoplay is turned off first so the service does not start the next
                // track.
                if ((audioService != null) && (playlist != null)
                        && (playlist.matches(audioService.getPlaylist()))
                        && playlist.isValidIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (groupId == CONTEXT_MENU_STOP_GROUP_ID_AUDIO320416) {
                if ((audioService != null) && (playlist != null)
                        && (playlist.matches(audioService.getPlaylist()))
                        && playlist.isValidIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (groupId == CONTEXT_MENU_GOTO_BEGINNING_GROUP_ID_AUDIO320416) {
                // Rewinding seeks the player to 0 when it plays this playlist. The cache's saved
                // progress for that uri is reset to 0 whenever the cache service is present, and
                // the list is redrawn only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isValidIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (groupId == CONTEXT_MENU_CACHE_DOWNLOAD_GROUP_ID_AUDIO320416) {
                // Download and save differ only in the third argument to download: true here,
                // false for save. When the cache service is not bound, an intent with an AUTOPLAY
                // extra of the same value is sent instead.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if ((selectedItem != null) && selectedItem.isCacheable()
                            && (!selectedItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri,
                                    false, true);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                    true);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            } else if (groupId == CONTEXT_MENU_CACHE_SAVE_GROUP_ID_AUDIO320416) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if ((selectedItem != null) && selectedItem.isCacheable()
                            && (!selectedItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri,
                                    false, false);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }
            } else if (groupId == CONTEXT_MENU_CACHE_CANCEL_GROUP_ID_AUDIO320416) {
                // Cancelling needs the bound cache service; with no binding nothing is sent.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
            } else if (groupId == CONTEXT_MENU_CACHE_DELETE_GROUP_ID_AUDIO320416) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                    selectedItem.uri);

                            startService(intent);
                        }
                    }
                }
            } else {
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the control bar, wires the buttons and sets up the recycler. It then restores
     * dialog and refresh state and obtains the playlist either by asking the manager or by
     * building it from resources. The method finishes with the music volume stream, the content
     * ad, the display rotation and the theme tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320416_activity_title);

        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);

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
        if (button != null) {
            button.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);

        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceUtils.getAppNameResId(this);
        }

        // True when the info dialog was showing or a fetch was pending before recreation; in that
        // case loadPlaylist gets a max age of 0 instead of one day.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pendingItem means the spinner was up, so the fetch is treated as
            // requested; onPrepareDialog restarts it when the dialog is restored.
            pendingItem = (AudioItem) savedInstanceState.
                    getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoRequested = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.
                    getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        refreshOnResume = false;

        // When the manager is not already loading, an expandable playlist is requested from it,
        // with the refresh item enabled. Otherwise the playlist is built here directly from
        // resources.
        if (!Audio320416_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320416_track_types, R.array.Audio320416_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillisecs = 0;

                if (!showingTrackInfo && !trackInfoRequested) {
                    maxAgeMillisecs = android.text.format.DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable path: the four parallel resource arrays form the playlist at
                // once, with the stored modes, and the list is shown without waiting for any
                // broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistId = "Audio320416/playlist_800052_703316_320416";
                expander = expander.fromResources(this,
                        R.array.Audio320416_track_files,
                        R.array.Audio320416_track_titles,
                        R.array.Audio320416_track_descriptions,
                        R.array.Audio320416_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // A load is already running, so restored flags are kept. Only a fresh start recomputes
            // them, and a running expansion shows refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320416_track_types, R.array.Audio320416_track_files);

                needRefresh = playlistExpandable;
            }

            if (Audio320416_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer
                = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adContainer);

        WindowManager winman
                = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = winman.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * With accent -1, the theme colour comes from the primary colour of the toolbar theme when
     * that attribute resolves. Otherwise the given accent is used. controlColor starts equal to it
     * and becomes the theme's inactive variant when the toolbar theme resolves; it tints only the
     * shuffle and repeat icons.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int attr = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (attr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            themeColor = accent;
        }

        controlColor = themeColor;

        int attr = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (attr != 0) {
            controlColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, attr),
                    themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * The share item is kept, and shown as an action, only when shareMenuShown is set. The refresh
     * item is kept only when needRefresh is set, and is remembered for updateRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Completes a progress request that was deferred because the menu did not yet exist.
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and false, instead of
        // the standard one-argument method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer
                = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Stops the blink loop, interrupts any running info task and drops the service reference, so
     * late callbacks find nothing to update.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Items not handled here, along with the shuffle items, fall through to the base class, and
     * the result is true if either side handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();

        if (id == R.id.refresh) {
            // Saves the scroll row before expanding, so the refreshList that follows
            // PLAYLIST_EXPANDED restores the same position.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }

            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // Shuffle items report unhandled so the base class still receives them after the mode
            // is applied.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items act only when a playlist exists, and otherwise fall through.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            handled = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text (unless it is the no_track
            // string), followed by the uri when the item is shareable. Without a prepared service
            // it describes the playlist's current item. If both give nothing, a generic
            // listening_to text is used.
            String text = "";

            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();

                if ((title != null) && (title.length() > 0)
                        && (!title.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if ((audioItem != null) && audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                text = describeTrack(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        ResourceUtils.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);

            handled = true;
        } else {
            handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saving on every pause keeps the scroll row and playback state current for refreshList after
     * recreation. retainingConfig is reset here because onRetainCustomNonConfigurationInstance
     * sets it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For the spinner, starts the task that fits pendingItem. Live streams with a new uri use
     * StreamMetadataTask. Bundled assets use AssetInfoTask on an opened file descriptor. Other
     * items use StreamInfoTask. Each task reports to a listener that ends in showTrackInfo. For
     * the info dialog, it fills the kept layout from the track fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == GETTING_TRACK_INFO_DIALOG_ID_AUDIO320416) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // the info dialog with empty metadata.
                    if (isNewStatus(item.uri)) {
                        pendingItem = item;

                        TrackInfoListener metadataListener
                                = new Audio320416MetadataListener(this, item);

                        StreamMetadataTask task
                                = new StreamMetadataTask(metadataListener);

                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoListener trackInfoListener
                            = new Audio320416TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);

                        infoTask = assetTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder; for example, folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3". An empty or null folder
                            // leaves the uri unchanged.
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            // On failure the progress dialog is replaced by the track info dialog,
                            // filled from the playlist entry.
                            if (uiHandler != null) {
                                uiHandler.post(new Audio320416ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);

                        infoTask = streamTask;

                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item means nothing to fetch, so an error task is posted to the main
                // thread instead.
                if (uiHandler != null) {
                    uiHandler.post(new Audio320416TrackInfoErrorTask(this));
                }
            }
        } else if (id == TRACK_INFO_DIALOG_ID_AUDIO320416) {
            // Each section's heading, divider and text are shown only when its value is non-empty
            // and hidden otherwise. A missing title shows the track_has_no_title text.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;
                    TextView descriptionTextView;

                    textView = (TextView) trackInfoView.
                            findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackTitle != null)
                                && (trackTitle.length() > 0)) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.artist_heading);

                    lineView = trackInfoView.
                            findViewById(R.id.artist_line);

                    final TextView trackArtistView
                            = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (trackArtistView != null) {
                            trackArtistView.setText(trackArtist);
                            trackArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (trackArtistView != null) {
                            trackArtistView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.album_heading);

                    lineView = trackInfoView.
                            findViewById(R.id.album_line);

                    final TextView trackAlbumView
                            = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (trackAlbumView != null) {
                            trackAlbumView.setText(trackAlbum);
                            trackAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (trackAlbumView != null) {
                            trackAlbumView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.year_heading);

                    lineView = trackInfoView.
                            findViewById(R.id.year_line);

                    final TextView trackYearView
                            = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (trackYearView != null) {
                            trackYearView.setText(trackYear);
                            trackYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (trackYearView != null) {
                            trackYearView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.shoutcast_heading);

                    lineView = trackInfoView.
                            findViewById(R.id.shoutcast_line);

                    final TextView trackShoutcastView
                            = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (trackShoutcastView != null) {
                            trackShoutcastView.setText(trackShoutcast);
                            trackShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (trackShoutcastView != null) {
                            trackShoutcastView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.description_heading);

                    lineView = trackInfoView.
                            findViewById(R.id.description_line);

                    descriptionTextView = (TextView) trackInfoView.
                            findViewById(R.id.description_text);

                    if ((trackDescription != null)
                            && (trackDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout, when the
                                // description has its height; it restores the offset saved in
                                // onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; unknown repeat
     * modes check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                shuffleMode = getShuffleMode();

                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                repeatMode = getRepeatMode();

                int id;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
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
     * Runs setTrackAs with the pending position only when the first result is a grant. The pending
     * fields are cleared afterwards in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case FILE_PERMISSION_REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestType,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case FILE_PERMISSION_REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case FILE_PERMISSION_REQUEST_CODE_ALARM: {
                if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestType,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For manager-backed playlists, refreshes ads and asks again according to the manager's
     * status: EXPANDED triggers a new expansion, SAVED a load limited to one day, and other
     * statuses nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio320416_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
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
     * Marks that the activity is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name. The pending item is
     * stored only when non-null, and the scroll offset only while the info dialog has a scroll
     * view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem pending = pendingItem;

        if (pending != null) {
            outState.putParcelable("GettingTrackInfo", pending);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Track-info state. fillTrackInfo fills the strings, onPrepareDialog shows them, and they are
     * saved across recreation. The fields are package-private rather than private, so other
     * classes in the package can read and set them.
     */
    boolean showingTrackInfo;

    AudioItem pendingItem;
    TrackInfoTask infoTask;

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    int trackInfoScrollY;

    /**
     * Compared against item uris in isNewStatus; a live stream whose uri equals it skips the
     * metadata fetch. The field is volatile, so a write from one thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Binds the player and cache services and registers the three receivers, all undone in onStop,
     * then refreshes the seek bar with whatever service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            {
                // The bind intent carries a START action and PLAYER_TYPE 0. With BIND_AUTO_CREATE
                // the service is created if it is not running.
                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                bindService(intent, playerConnection,
                        BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, keeping the pairing one to one.
        if (audioServiceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");

            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                            "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves a manager-backed playlist unless a save is already running. It then cancels the cache
     * pass, unbinds both services, unregisters the receivers and drops cached views, so the next
     * onStart starts from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio320416_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Passes the current playlist to the manager through its static slot before starting the SAVE
     * action, which writes the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.action.SAVE",
                null, this, Audio320416_PlaylistManager.class);

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320416_playlist.json");

        Audio320416_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A theme colour of -1 means no swatch is available, so the control bar background is left as
     * it is; the tints are still reapplied with the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int accentColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;

            LinearLayout layout
                    = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service plays this playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean customPlay = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (customPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (customPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; every other uri counts as new.
     */
    private boolean isNewStatus(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * May be called from a background task's listener, so it clears the task state immediately and
     * posts the dialog swap to the main thread: it removes the spinner, fills the fields, resets
     * the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID_AUDIO320416);

                    fillTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID_AUDIO320416);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields read by onPrepareDialog. Artist, album and year are always cleared, so
     * those sections hide, and the description comes from the playlist item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;

        // The empty placeholder is recognised by identity with TrackMetadata.empty(), so only real
        // fetched metadata fills the status block.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String newline = System.getProperty("line.separator");

            // Example: item title "Radio" and song title "Tune" give "Radio", two line breaks,
            // then "Tune"; an empty song title leaves just "Radio".
            trackTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;

            shoutcastInfo = new StringBuilder()
                    .append(getString((metadata.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastInfo = "";
        }

        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // Hands the new playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();

            // Without a service playlist the new one is handed over unchanged. With one, the
            // current track is carried across before the handover.
            if (current != null) {
                Playlist.prepare();

                // When both are the same object the index is already right, and only the playback
                // state is copied.
                if (current != newPlaylist) {
                    // A list with different content is not handed over at all, so the service
                    // keeps playing its own playlist.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // The service playlist's current index is kept when its item is the one
                    // playing. Otherwise the playing item is searched in the new list, first by
                    // item and then by uri, and -1 is used when nothing is playing.
                    if ((index == -1)
                            || !AudioItem.areSame(current.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so the list and the
                // controls show the true state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * cache path it gives for that url.
     */
    private boolean isCachedFile(String url) {
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Blinking the elapsed time marks a paused track; it starts on connect, on a Paused broadcast
     * or after a reload.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time label visible, since the blink may have left it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the elapsed label when playback stops; the total time is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * On connect, refreshes the controls and starts blinking if paused. It then reconciles
     * playlists: a non-empty matching service playlist replaces the activity's, so both share one
     * instance; an empty or missing one receives the activity's; a non-empty different one is left
     * alone. Mode icons are updated last.
     */
    private ServiceConnection playerConnection
            = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    ServiceBinder managerBinder
                            = (ServiceBinder) binder;

                    audioService
                            = (AudioService) managerBinder.serviceRef.get();

                    serviceBound = true;

                    updateSeekBar();

                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                            if (playlist.matches(servicePlaylist)) {
                                // Adopting the service's object lets later shuffle and index
                                // changes apply to one shared list.
                                playlist = servicePlaylist;

                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter adapter
                                        = (PlaylistAdapter) recycler.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }

                        if (refreshOnResume) {
                            playTrackAt(0);
                            refreshOnResume = false;
                        }
                    }

                    updateModeIcons();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag changes; audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    /**
     * On connect, queues the file named Audio320416_cache.dat with the cache service and starts a
     * new PlaylistCacheTask. On disconnect, clears the bound flag and the cache listener.
     */
    private ServiceConnection cacheConnection
            = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    cacheService
                            = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

                    cacheBound = true;

                    cacheService.queueFile("Audio320416_cache.dat");
                    cacheTask = new PlaylistCacheTask();
                    cacheTask.activity = Audio320416.this;
                    cacheTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    cacheListener = null;
                }
            };

    /**
     * Updates the controls from player broadcasts, ignoring all of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state
                        = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");

                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // Stopped resets the bar and buttons; Preparing shows pause and zeroes the time;
                // Playing refreshes the bar and its updater; Paused shows play and blinks the
                // time. The list is redrawn after any state change so row highlights follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The status line is blanked on stop unless it already shows the no_track
                        // text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                        }

                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String text = "0:00";

                        setCurrentTime(text);
                        break;
                    }

                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position
                            = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);

                    setCurrentTime(text);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text
                        = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; while stopped, any other text is
                // replaced by an empty status, unless the current status already reads no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState()
                                    == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setStatusText(text);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String text
                        = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

                if (text != null) {
                    setStatusText(text);
                }
            }
        }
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
     * Reacts to the manager's results: adopts a loaded or expanded playlist, falls back to
     * expansion when nothing could be loaded, and hides refresh progress when an expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            Playlist newPlaylist;

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean convertPlaylist;

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or its playlist matches the old one, so the service is re-pointed to
                // the new list afterwards.
                convertPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().matches(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                if ((newPlaylist = Audio320416_PlaylistManager.getCurrentPlaylist()) != null) {
                    // The stored modes are applied to the incoming list, so a loaded file cannot
                    // override the user's current choices.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    // A loaded list is written back right away through the manager.
                    savePlaylist();

                    if (convertPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                convertPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().matches(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                if ((newPlaylist = Audio320416_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (convertPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString
                        = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);

                    // Only ERROR_EXPANDING needs action, to stop the refresh progress that
                    // expandPlaylist started; load and save errors are ignored.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible, and the blinkOn flag
     * records which state comes next.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Re-posts itself every NOW_PLAYING_UPDATE_INTERVAL_MS while the service reports playing. The
     * chain ends on the first tick after playback stops, or when the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }

                    setCurrentTime(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, NOW_PLAYING_UPDATE_INTERVAL_MS);
                    }
                }
            }
        }
    };

    /**
     * Background pass that aligns cache entries with the playlist and the player. It clears the
     * saved flag when a saved file has disappeared, starts queued downloads, and marks the current
     * track as playing, streaming or paused and other tracks as stopped. It reports whether
     * anything changed so the list can be redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio320416 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist, cache service and player are read once at the start, and the whole
            // loop works on those references.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changedCache = false;

            if ((currentPlaylist != null) && (cache != null)) {
                boolean keepCache = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    boolean isPlayingPlaylist = currentPlaylist
                            .matches(player.getPlaylist());

                    // When the service is not playing this playlist, an empty placeholder stands
                    // in for the current item.
                    AudioItem item = isPlayingPlaylist
                            ? player.getCurrentItem()
                            : AudioItem.empty();

                    int size = currentPlaylist.size();

                    for (int j = 0; (j < size) && !isCancelled(); j++) {
                        AudioItem sourceItem = currentPlaylist.getItem(j);

                        if (sourceItem == null) {
                            continue;
                        }

                        String url = sourceItem.uri;

                        boolean foundCurrent = sourceItem.matches(item);

                        if (cache.containsItem(url)) {
                            CacheItem cacheItem = cache.getItem(url);

                            // A saved entry is marked unsaved when keep-cache is on and its file
                            // is gone.
                            if (cacheItem.saved
                                    && keepCache && !activity.isCachedFile(url)) {
                                cache.setSaved(url, false);

                                changedCache = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // Queued entries are downloaded only when auto-download is allowed and
                            // the item is cacheable and not a live stream; the last false argument
                            // matches the save action.
                            if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                if (sourceItem.isCacheable()
                                        && (!sourceItem.type.isLiveStream())) {
                                    cache.download(sourceItem.uri,
                                            false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING)) {
                                if (!(isPlayingPlaylist && foundCurrent)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);

                                    changedCache = true;
                                }
                            }
                        }

                        // The current track is marked STREAMING or PLAYING from the player's
                        // state, or PAUSED when paused; when the player is stopped the entry is
                        // left unchanged.
                        if (isPlayingPlaylist && foundCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                }

                                changedCache = true;
                            } else if (player.isPaused()) {
                                cache.setStatus(url, CacheItem.CacheState.PAUSED);

                                changedCache = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved-file check runs for each item.
                    int size = currentPlaylist.size();

                    for (int j = 0; (j < size) && !isCancelled(); j++) {
                        AudioItem pItem = currentPlaylist.getItem(j);

                        if (pItem == null) {
                            continue;
                        }

                        String url = pItem.uri;

                        if (cache.containsItem(url)
                                && cache.getItem(url).saved
                                && keepCache && !activity.isCachedFile(url)) {
                            cache.setSaved(url, false);

                            changedCache = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changedCache);
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedCache = (Boolean) result;

            if (!isCancelled()) {
                if (changedCache) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
