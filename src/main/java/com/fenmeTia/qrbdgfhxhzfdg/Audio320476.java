/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, sends play, pause, seek
 * and skip commands to a bound AudioService, and mirrors that service's state back into the
 * controls through broadcasts. The playlist is either built straight from resource arrays or, when
 * expandable, obtained from Audio320476_PlaylistManager, which loads a saved JSON file or expands
 * and saves a new one and answers with broadcasts that replace mPlaylist and hand it to the player
 * service. Service bindings and receiver registrations are made in onStart and undone in onStop,
 * so all service and broadcast work assumes a started activity. Connecting to AudioCacheService
 * launches PlaylistCacheTask, which brings per-track cache state in line with the playlist on a
 * worker thread, while the track context menu reaches track info dialogs, downloads, ringtone
 * setting and per-track playback.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
 * The activity implements the adapter's item-click and context-menu callbacks itself, so row taps
 * arrive in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio320476 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                           PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static helper shared by every instance; isParentReachable delegates to it with this activity
     * and the string "material".
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    private int mToolbarColor;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing; it is saved
     * in the state bundle and compared with the no_track string to decide when a stopped player's
     * title should be blanked.
     */
    private String mStatusText;
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy, so it can stay
     * non-null while serviceBound is false after onStop; callers test it for null before use.
     */
    private AudioService mPlayerService;
    private AudioServiceReceiver mPlayerReceiver;
    /**
     * Becomes true as soon as bindService accepts the request in onStart, before cacheConnection
     * has connected, and false again on disconnect or in onStop.
     */
    private boolean mCacheServiceBound;
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * A new pass starts on each cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheTask mPlaylistCacheTask;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; saved with the state, reapplied after the dialog
     * lays out, and reset to 0 whenever new track info is shown.
     */
    int mTrackInfoScrollY;
    /**
     * The mTrackInfo strings hold what dialog 2 shows: showTrackInfo fills them, onPrepareDialog
     * renders them, and the state bundle carries them across recreation. A null or empty value
     * hides that section of the dialog.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to load, and cleared when the fetch finishes, fails or is cancelled; being Parcelable,
     * it survives recreation and the fetch restarts.
     */
    AudioItem mGettingTrackInfo;
    /**
     * The running fetch for mGettingTrackInfo; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Declared volatile so a write made on one thread is seen by others; isNewHtml compares a
     * stream uri with it, and the state bundle keeps it.
     */
    volatile String mLastBad7Html;
    /**
     * True when the resource arrays describe a playlist that Audio320476_PlaylistManager must
     * expand; it enables the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean mPlaylistExpandable;
    /**
     * When true, the next chance to play, either service connection or refreshPlaylistView, starts
     * track 0 and then clears the flag.
     */
    private boolean mNeedToPlayCurrentPlaylist;
    private boolean mRetainedForConfigChange;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh menu item, or null before onCreateOptionsMenu runs or when no refresh action is
     * wanted; the spinner is shown by expanding its action view.
     */
    private MenuItem mRefreshAction;
    /**
     * Remembers a spinner request made before mRefreshAction existed; onCreateOptionsMenu honours
     * it, and the state bundle keeps it across recreation.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * mPlaylistExpandable.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while dialog 2 is open; its OK button and cancel clear it, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean mShowingTrackInfo;
    /**
     * Playlist on screen. After a load or expansion it is replaced by the manager's playlist, and
     * on service connection it may be swapped for the service's own matching instance so both
     * sides share one object.
     */
    private Playlist mPlaylist;
    private CacheObserver mCacheMonitor;
    /**
     * Views cached on first lookup; onStop nulls mSeekBar and mTrackTitle so they are found again,
     * and updateSeekBar re-finds the seek bar on every call.
     */
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private TextView mTrackTitle;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * String resource for the app name used in fallback share text; -1 until onCreate asks
     * ResourceUtils for it.
     */
    int mShareTextResId = -1;
    /**
     * Pending set-as request kept while permission or settings screens are open: the code 1, 2 or
     * 3 selects ringtone, notification or alarm, and the type field holds the list index. -1 in
     * both means nothing is pending.
     */
    private int mPendingRequestCode = -1;
    private int mPendingRequestType = -1;
    private PlayerType mPlayerType = PlayerType.STREAM;
    private Toast mToast = null;
    /**
     * Color for active controls; applyThemeColors replaces this starting value with a toolbar
     * theme or swatch color.
     */
    private int mPrimaryIconColor = 0xdfffffff;
    /**
     * Color for inactive indicators, derived from mPrimaryIconColor by applyThemeColors.
     */
    private int mAccentIconColor = 0xdfffffff;
    /**
     * serviceBound turns true only when playerConnection reports connected, while
     * serviceBindRequested turns true as soon as bindService is called; onStart checks both so a
     * bind still in progress is not repeated, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the handlers for those entries.
     */
    private boolean mCanSetRingtone = false;
    private boolean mCanSetNotificationSound = false;
    private boolean mCanSetAlarmSound = false;
    private boolean mCanShareTrack = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean mShowShareAction = false;
    /**
     * Phase of the paused-time blink: true means the next tick makes the time visible.
     */
    private boolean mBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and the track info error paths post through it.
     */
    private final Handler mUiHandler = new Handler();
    private int mLastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder holds a reference to the service; this cast needs the binder to be a
            // ServiceBinder wrapping an AudioService, and all later use of mPlayerService depends
            // on it.
            mPlayerService =
                    (AudioService) ((
                            ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;

            // Must come after mPlayerService is set, because updateSeekBar reads position,
            // duration and playlist from it.
            updateSeekBar();

            // A service that is already paused when the activity attaches starts the blinking time
            // at once, as a Paused broadcast would.
            if (mPlayerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (mBlinkController != null) {
                    mBlinkController.start();
                }
            }

            if (mPlaylist != null && mPlayerService != null) {
                Playlist oldPlaylist = mPlayerService.getPlaylist();
                // A service holding no playlist, or an empty one, takes this playlist with
                // startIndex 0 and autoplay off.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    mPlayerService.setPlaylist(mPlaylist);
                    mPlayerService.startIndex = 0;
                    mPlayerService.setAutoPlay(false);
                } else if (mPlaylist.matches(oldPlaylist)) {
                    mPlaylist = oldPlaylist;
                    mPlayerService.startIndex = 0;
                    mPlayerService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.
                                                                        getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // A play request made before the service was bound is carried out now with track
                // 0, then cleared.
                if (mNeedToPlayCurrentPlaylist) {
                    playTrack(0);
                    mNeedToPlayCurrentPlaylist = false;
                }
            }
            // Indicators are redrawn from the modes saved in preferences once the service is
            // known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mPlayerService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // On connect, the cache data file is queued and a fresh PlaylistCacheTask starts; its
            // activity field is assigned before execute because doInBackground reads the playlist
            // and both services through it.
            mCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            mCacheServiceBound = true;
            mCacheService.queueFile("Audio320476_cache.dat");
            mPlaylistCacheTask = new PlaylistCacheTask();
            mPlaylistCacheTask.activity = Audio320476.this;
            mPlaylistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes the next onStart bind the cache service again.
            mCacheServiceBound = false;
            mCacheMonitor = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private Blinker mBlinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips mCurrentTime between visible and invisible; code that stops the
            // blink sets the view visible itself, since the last tick may have hidden it.
            if (mCurrentTime != null) {
                if (mBlinkOn) {
                    mCurrentTime.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTime.setVisibility(View.INVISIBLE);
                }
                mBlinkOn = !mBlinkOn;
            }
        }
    });

    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs through the seek bar's message queue and reposts itself every 1000 ms only
            // while the service is playing, so it ends by itself on pause or stop; updateSeekBar
            // posts it again.
            if (mPlayerService == null) return;
            if (mSeekBar != null) {
                int pos = mPlayerService.getPosition();
                // A position of -1 means none is known, and the time label then reads 0:00.
                if (pos != -1) {
                    mSeekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    mSeekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (mPlayerService.isPlaying()) {
                    mSeekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds and returns the appropriate string to display as the currently-playing track
     * in this activity.
     *
     * @param item the currently-playing item.
     * @return the track label.
     */
    private String buildTrackLabel(AudioItem item) {
        // Worked example: title "Intro", album "Live", empty artist and year "1999" give "Intro
        // (Live, 1999)"; a shareable item then gets a space and its uri appended. Without a title
        // the uri alone is used, and a null item leaves the label empty; either way the result is
        // the listening_to string formatted with it.
        String trackLabel = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackLabel = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part lists only non-empty fields, in the order album, artist,
                // year, joined by a comma and a space.
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel += " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }

                // The label already holds a non-empty title here, so the space always goes before
                // the uri.
                if (item.isShareable()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            }
        }

        return (getString(R.string.listening_to, trackLabel));
    }

    /**
     * Sets the currently-playing track name/URL for this activity.
     *
     * @param trackTitle the track name/URL to display.
     */
    private void setTrackTitle(String trackTitle) {
        // mStatusText is recorded first so the text is kept even when the view is not found yet;
        // onSaveInstanceState saves it and restoreState replays it through here.
        mStatusText = trackTitle;
        // playTrack and onStop null mTrackTitle, which makes this lookup run again on the next
        // call.
        if (mTrackTitle == null) {
            mTrackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitle != null) {
            mTrackTitle.setText(trackTitle);
        }
    }

    /**
     * Yields "audio_event" by lowercasing the activity type and adding a suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Restores the state of this activity from a saved instance state.
     *
     * @param savedInstanceState the previous state, or null if no state to restore.
     * @return true if the track info was being shown or fetched, false otherwise.
     */
    private boolean restoreState(Bundle savedInstanceState) {
        // Reads back each key that onSaveInstanceState writes; keys absent from the bundle give
        // false, null or 0.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");

            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished fetch counts as showing track info; onCreate then loads the playlist
            // with a max age of 0 instead of the fresh-start 24 hours.
            if (mGettingTrackInfo != null) {
                showingTrackInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.
                                        getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // Routing the text through setTrackTitle puts it back into the title view as well as
            // the field.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.
                                                    getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        return (showingTrackInfo);
    }

    @Override
    protected boolean isParentReachable() {
        return (sActivityHelper.isReachable(this, "material"));
    }
    private void requestWriteAndSetAs(int requestCode, int listItemIndex) {
        // Second step of setting a track as a sound. The request code and list index are parked in
        // the pending fields first, because the rationale dialog and onRequestPermissionsResult
        // finish the work later and read them from there.
        mPendingRequestCode = requestCode;
        mPendingRequestType = listItemIndex;
        // Without storage write permission it either explains first, when the platform says a
        // rationale should be shown, and asks on OK, or asks directly; the system's answer arrives
        // in onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses mPendingRequestCode rather than the argument
                                        // because this runs later, from the dialog button.
                                        ActivityCompat.requestPermissions(Audio320476
                                                        .this, new String[]{Manifest.permission
                                                                    .WRITE_EXTERNAL_STORAGE},
                                                mPendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request.
                                        mPendingRequestCode = -1;
                                        mPendingRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)  {
                                // Dismissing the dialog without pressing a button also drops the
                                // pending request.
                                mPendingRequestCode = -1;
                                mPendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held the action runs at once: codes 1, 2 and 3 map to
            // ringtone, notification and alarm, other codes do nothing, and the pending pair is
            // cleared either way.
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(listItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneType(listItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneType(listItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            mPendingRequestCode = -1;
            mPendingRequestType = -1;
        }
    }
    private void requestWriteSettingsThenSet(int requestCode, int listItemIndex) {
        // First step when system settings are not writable. After the user confirms, the system
        // write-settings screen for this package opens under request code 50, and onActivityResult
        // resumes with requestWriteAndSetAs from the pending fields if writing is then allowed.
        mPendingRequestCode = requestCode;
        mPendingRequestType = listItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse(
                                        "package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRequestCode = -1;
                                mPendingRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingRequestType = -1;
                    }
                });
    }
    private void setAsRingtoneType(int listItemIndex, int ringtoneType) {
        // Final step. Checks run in order: external storage mounted, playlist present, valid
        // index, not a live stream, and phone capability for ringtones; the first failure shows
        // its own toast. On success SetRingtoneService gets the item, the playlist folder and the
        // ringtone type as extras.
        boolean ok = ("mounted".equals(Environment.getExternalStorageState()));

        if (ok) {
            if (mPlaylist != null) {
                AudioItem selectedItem = null;
                if (mPlaylist.isValidIndex(listItemIndex)) {
                    selectedItem = mPlaylist.getItem(listItemIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // Live streams cannot be set as a sound.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Phone capability is required only for TYPE_RINGTONE; notification and
                        // alarm sounds pass without it, so a device whose TelephonyManager reports
                        // PHONE_TYPE_NONE can still set an alarm sound.
                        boolean allowed = isGsmPhone() ||
                                (ringtoneType != RingtoneManager.TYPE_RINGTONE);
                        if (allowed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.folder);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            // A ringtone needs a device with phone capability.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    private boolean isServicePlayingPlaylist() {
        // True only when the service reference is known and its playlist matches mPlaylist,
        // whether or not audio is actually playing; it gates broadcast handling, seeking and the
        // skip commands.
        return (mPlayerService != null && mPlaylist != null && mPlaylist.matches(mPlayerService.getPlaylist()));
    }
    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the result is true;
        // from M on it asks Settings.System.canWrite.
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return (ok);
    }
    private boolean isGsmPhone() {
        // Returns true for every phone type except PHONE_TYPE_NONE, and also when no
        // TelephonyManager is available.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private void startRefreshSpinner() {
        // The flag is set first and cleared only when the menu item exists; otherwise it waits for
        // onCreateOptionsMenu, which calls back here once mRefreshAction is found.
        mStartProgressWhenActionReady = true;
        if (mRefreshAction != null) {
            MenuItemCompat.expandActionView(mRefreshAction);
            mStartProgressWhenActionReady = false;
        }
    }
    private void stopRefreshSpinner() {
        // Always clears the pending flag, so a stop that comes before the menu exists also cancels
        // a queued start.
        if (mRefreshAction != null) {
            MenuItemCompat.collapseActionView(mRefreshAction);
        }
        mStartProgressWhenActionReady = false;
    }
    private boolean isNewHtml(String newHtml) {
        // Only compares and does not update mLastBad7Html; null input counts as not new. In
        // onPrepareDialog a false result skips the metadata fetch for a live stream and shows
        // empty metadata instead.
        return (newHtml != null && !newHtml.equals(mLastBad7Html));
    }
    private boolean cacheFileExists(String url) {
        // False when the cache service is not connected or the url is null or empty; otherwise the
        // cache service maps the url to a local path and the file system is checked.
        // PlaylistCacheTask calls this from its worker thread.
        return (mCacheService != null && url != null && url.length() > 0
                && new File(mCacheService.getPath(url)).exists());
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed-dialog factory: the platform calls it once per id and reuses the result, so
        // per-show content belongs in onPrepareDialog. Id 2 is the track info dialog built around
        // trackInfoView, id 3 the indeterminate progress shown while info is fetched; other ids go
        // to the base class.
        final Dialog dialog ;

	switch( id )
    {
        case 2:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Inflated without a parent because the AlertDialog provides the container; the
            // reference is kept so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton( getString(android.R.string.ok), new DialogInterface.OnClickListener()
		            {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int whichButton )
                        {
                            // OK and cancel both clear mShowingTrackInfo, so a later
                            // onSaveInstanceState does not record the dialog as open.
                            mShowingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener( new DialogInterface.OnCancelListener()
		            {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mShowingTrackInfo = false;
                        }
                    }).
                    create();

            break;

        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress stops the fetch and forgets the item; removeDialog
                    // discards the cached dialog so the next request builds and prepares a new
                    // one.
                    if (mTrackInfoTask != null) {
                        mTrackInfoTask.cancel(true);
                        mTrackInfoTask = null;
                        mGettingTrackInfo = null;

                        Audio320476.this.removeDialog(3);
                    }
                }
            });
            dialog = progress;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
    }
	return( dialog );
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog. For id 2 it copies the mTrackInfo fields into
        // the view; for id 3 it starts the fetch for mGettingTrackInfo, whose listener later leads
        // to showTrackInfo, which closes dialog 3 and opens dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless mShowingTrackInfo is set and the view has been inflated.
            if (mShowingTrackInfo && trackInfoView != null) {
                // Set specified title.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        title = mTrackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // The same pattern repeats for artist, album, year, stream status and description:
                // a non-empty value shows the heading, divider line and text, otherwise all three
                // become GONE so no empty section remains.
                boolean known;
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    known = true;
                } else {
                    known = false;
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (known) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    known = true;
                } else {
                    known = false;
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (known) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    known = true;
                } else {
                    known = false;
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (known) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    known = true;
                } else {
                    known = false;
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (known) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    known = true;
                } else {
                    known = false;
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (known) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its content;
                        // scrolling earlier could be clamped to 0 because the content has no
                        // measured height yet.
                        final ScrollView scrollView = (ScrollView)
                                                              trackInfoView.findViewById(
                                                                                         R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query server metadata, files read their own track info, and with no
            // item at all an error runnable is posted instead.
            final AudioItem loadingTrackInfo = mGettingTrackInfo;
            if (loadingTrackInfo != null) {
                if (loadingTrackInfo.type.isLiveStream()) {
                    // Live stream: fetch the server's status page.
                    if (isNewHtml(loadingTrackInfo.uri)) {
                        mGettingTrackInfo = loadingTrackInfo;
                        StreamMetadataTask task =
                                new StreamMetadataTask(
                                        new Audio320476MetadataListener(this, loadingTrackInfo));
                        mTrackInfoTask = task;
                        task.execute(loadingTrackInfo.uri);
                    } else {
                        showTrackInfo(loadingTrackInfo, TrackMetadata.empty());
                    }
                } else {
                    // Read the track info from the asset file or the remote file.
                    mGettingTrackInfo = loadingTrackInfo;
                    TrackInfoListener listener =
                            new Audio320476TrackInfoListener(this, loadingTrackInfo);
                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when one is set; for example folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (loadingTrackInfo.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        mTrackInfoTask = task;
                        try {
                            String filePath = loadingTrackInfo.uri;
                            String folderPath = mPlaylist != null ? mPlaylist.folder : null;

                            if (folderPath != null && !"".equals(folderPath)) {
                                filePath = folderPath + "/" + filePath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filePath);

                            task.execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are dropped and
                            // Audio320476ShowTrackInfoTask is posted to the UI handler with the
                            // item.
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            if (mUiHandler != null) {
                                mUiHandler.post(new Audio320476ShowTrackInfoTask(this, loadingTrackInfo));
                            }
                        }
                    } else {
                        // Anything else is read from its uri by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        mTrackInfoTask = task;
                        task.execute(loadingTrackInfo.uri);
                    }
                }
            } else {
                if (mUiHandler != null) {
                    mUiHandler.post(new Audio320476TrackInfoErrorTask(this));
                }
            }
        }
    }
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Called when a fetch completes. The task and item are cleared at once, and the dialog
        // work happens in a runnable posted to mUiHandler, so it runs on the UI thread whichever
        // thread calls this.
        mTrackInfoTask = null;
        mGettingTrackInfo = null;
        if (mUiHandler != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio320476.this.removeDialog(3);

                    String info;
                    // Reference comparison: only the very object TrackMetadata.empty() returns
                    // counts as empty. With real metadata the dialog title becomes the item title,
                    // a blank line and the stream's song title, and the stream section lists
                    // online status, current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (metadata != null &&
                                metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            mTrackInfoTitle = item.title + lineSeparator + lineSeparator +
                                                      metadata.getSongTitle();
                        } else {
                            mTrackInfoTitle = item.title;
                        }

                        info =
                                getString(metadata.online != 0 ?
                                                  R.string.metadata_status_online :
                                                  R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        mTrackInfoTitle = item.title;
                        info = "";
                    }
                    // Artist, album and year are blanked so sections left from an earlier track do
                    // not linger; the description comes from the playlist item.
                    mTrackInfoShoutcast = info;
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;

                    mTrackInfoScrollY = 0;
                    // Must be set before showDialog(2), because onPrepareDialog fills the view
                    // only while it is true.
                    mShowingTrackInfo = true;

                    Audio320476.this.showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }
    private void savePlaylist() {
        // The playlist is handed over through a static on Audio320476_PlaylistManager before the
        // service starts, since the intent carries only the file name; a PLAYLIST_SAVED or ERROR
        // broadcast follows.
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.action.SAVE",
                null, this, Audio320476_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320476_playlist.json");
        Audio320476_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }
    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays and save it
        // afterwards. A skeleton playlist with the id, current modes and class name is staged
        // through the static before startService; the result arrives as PLAYLIST_EXPANDED or
        // ERROR, and the refresh spinner runs until then.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.action.EXPAND",
                                           null, getApplicationContext(),
                                           Audio320476_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio320476/playlist_800052_703316_320476";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio320476_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320476_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320476_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320476_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320476_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320476_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }
    /**
     * Asks the manager to read the saved JSON playlist, passing maxAge in milliseconds; the answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver calls expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.action.LOAD",
                null, this, Audio320476_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320476_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    private void refreshPlaylistView() {
        if (mRecyclerView == null) {
            // Layout not yet loaded.
            return;
        }

        // The adapter is created on the first call and afterwards reused, only receiving the new
        // playlist through setPlaylist.
        if (mRecyclerView.getAdapter() == null) {
            // Set the adapter that binds the playlist items to the RecyclerView.
            RecyclerView.Adapter adapter = new PlaylistAdapter
                                                   (this,
                                                           this,
                                                           this,
                                                           mPlaylist,
                                                           R.layout.audio_list_row_audio320476);
            mRecyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // Restore the saved scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row written by savePlaybackState, or 0 when
            // nothing has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Start the current playlist if the service is stopped, or is paused on another playlist.
        if (mNeedToPlayCurrentPlaylist) {
            if (mPlaylist != null && mPlayerService != null) {
                boolean isOtherPlaylistPlaying = ! mPlaylist.matches(mPlayerService.getPlaylist());
                boolean needToStartPlaying =
                        mPlayerService.isStopped() ||
                                (mPlayerService.isPaused() && (isOtherPlaylistPlaying));
                if (needToStartPlaying) {
                    playTrack(0);
                }
                mNeedToPlayCurrentPlaylist = false;
            }
        }
    }
    /**
     * Moves the playlist cursor first, then, only when the adapter yields an item and the service
     * is known, hands the playlist to the service and sends its play action with the list index.
     * With a null service only the cursor moves.
     */
    private void playTrack(int listItemIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(listItemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(listItemIndex);
        }
        if (item != null && mPlayerService != null) {
            mPlayerService.setPlaylist(mPlaylist);
            mPlayerService.startIndex = 0;
            mPlayerService.setAutoPlay(false);
            Intent intent = new Intent(mPlayerService.getPlayAction(), null, this,
                                               mPlayerService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", listItemIndex);
            startService(intent);
            // Force the title view to be looked up again.
            mTrackTitle = null;
            // When onStop has dropped the connection, the same play intent is used to bind again;
            // otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    /**
     * Repeat and shuffle modes live in this named file, apart from the activity-private
     * getPreferences file that holds scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
        return (prefs);
    }
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored as the enum constant's name; a stored name that is not a RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF; // Default.
            if (mPlaylist != null) {
                // Use the current playlist's mode.
                mode = mPlaylist.repeatMode;
            } else if (mPlayerService != null) {
                // No playlist yet, use the playback engine's mode.
                mode = mPlayerService.getRepeatMode();
            }
        }
        return (mode);
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as the repeat mode, under the key PLAYLIST_MODE with SEQUENTIAL as
            // default; an unknown name also makes valueOf throw.
            String name = prefs.getString("PLAYLIST_MODE",
                                                 Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL; // Default.
            if (mPlaylist != null) {
                // Use the current playlist's mode.
                mode = mPlaylist.shuffleMode;
            } else if (mPlayerService != null) {
                // No playlist yet, use the playback engine's mode.
                mode = mPlayerService.getShuffleMode();
            }
        }
        return (mode);
    }
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists. When no row is fully visible the
        // position is NO_POSITION and 0 is stored instead.
        if (mLayoutManager != null) {
            int firstItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            // Store the scroll position and the playback state.
            SharedPreferences preferences = getPreferences(
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.
                                                                name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    private void syncServicePlaylist(Playlist playlist) {
        // Hands a freshly loaded playlist to the service while keeping the service's place in it.
        // A service playlist that does not match the new one is left alone. For a matching but
        // different object, the old current index is reused if it still points at the service's
        // current item; otherwise that item is searched in the new playlist by identity, then by
        // uri.
        if (mPlayerService != null && playlist != null) {
            Playlist oldPlaylist = mPlayerService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (oldPlaylist != playlist) {
                    if (!oldPlaylist.matches(playlist)) {
                        return;
                    }
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    // Example: old index 4 names track X while the service plays Y; Y is looked
                    // up, found at 2, and 2 becomes the new current index. Not found gives -1,
                    // which isValidIndex rejects, so the new playlist's index stays as it was.
                    if (oldTrackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex),
                                    mPlayerService.getCurrentItem())) {
                        AudioItem oldCurrentItem = mPlayerService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            // Find the equivalent item in the new playlist.
                            oldTrackIndex = playlist.indexOf(oldCurrentItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = playlist.indexOfUri(oldCurrentItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(oldTrackIndex)) {
                        playlist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state so both report the same
                // state.
                playlist.playbackState = mPlayerService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then simply receives this one.
            mPlayerService.setPlaylist(playlist);
            mPlayerService.startIndex = 0;
        }
    }
    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores the enum
     * name; a null or empty toastMessage, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (mPlayerService != null) {
            mPlayerService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Remember for next exec.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * OFF draws the plain repeat icon in the accent color; ONE_TRACK draws the repeat-one icon and
     * ALL_TRACKS the plain icon, both finally tinted with mPrimaryIconColor. A mode not listed
     * gets the plain icon in accent color and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int activeColor;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                                              getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = mAccentIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                                              getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = mPrimaryIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                                              getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    activeColor = mPrimaryIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                                              getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mAccentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Shuffling happens only when switching to SHUFFLE; switching back to SEQUENTIAL keeps the
        // current order.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;

            // Shuffle the playlist when shuffle is turned on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (mPlayerService != null) {
            playlist = mPlayerService.getPlaylist();
        }
        // The service's playlist may be a separate object; when hasSameOrder reports it already in
        // mPlaylist's order it is left alone, otherwise it is shuffled on its own.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (mPlaylist != null) {
                    shuffled = playlist.hasSameOrder(mPlaylist);
                }
                if (!shuffled) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Remember for next exec.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * SHUFFLE only retints with the primary color and keeps whichever drawable is set; SEQUENTIAL
     * resets the icon and uses the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                                              getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mAccentIconColor;
                    break;
                case SHUFFLE:
                    color = mPrimaryIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                                              getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mAccentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    private void showConfirmDialog(
               String message,
               DialogInterface.OnClickListener listener,
               DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so it must branch on the button argument; the
        // cancel listener handles dismissal without a button.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(getString(android.R.string.ok), listener).
                setNegativeButton(getString(android.R.string.cancel), listener).
                setOnCancelListener(cancelListener).
                create().show();
    }
    private void updatePlayPauseButtons(boolean isResume) {
        // Exactly one of play and pause is visible: pause only when isResume is true and the
        // service is playing this playlist, so passing false always shows play.
        boolean playing = isResume && isServicePlayingPlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void setCurrentTime(String time) {
        if (mCurrentTime == null) {
            mCurrentTime = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (mTotalTime == null) {
            mTotalTime = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTime != null) {
            mTotalTime.setText(time);
        }
    }
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types this activity uses are accepted; any other value
        // throws IllegalArgumentException instead of returning a label.
        int resId = -1;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (getString(resId));
    }
    private void showToast(String message) {
        // One Toast is created lazily and reused, so quick successive messages replace the text of
        // the same toast instead of queueing new ones.
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }
    private void applyThemeColors(int textColor) {
        // A textColor of -1 means none was given: the primary color then comes from the toolbar
        // theme when one resolves, otherwise it keeps its value. The accent is the theme's
        // inactive variant of the primary, or equal to the primary without a toolbar theme.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mPrimaryIconColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            mPrimaryIconColor = textColor;
        }
        mAccentIconColor = mPrimaryIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mAccentIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), mPrimaryIconColor);
        }
        // Play, pause, previous, next, title and both times get the primary color; the shuffle and
        // repeat indicators get the accent color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(mPrimaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(mPrimaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(mPrimaryIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(mPrimaryIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(mPrimaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(mPrimaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(mAccentIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(mAccentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(mPrimaryIconColor);
        }
    }
    @Override
    protected boolean isDetailActivity() {
        return (false);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
	// Request code 50 is the return from the write-settings screen. If writing is now allowed and
	// a request is still pending, the flow continues with the storage permission step; otherwise
	// the pending request is dropped. Every code is still passed to the base class.
	switch( requestCode )
	{
		case 50:
            if (canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingRequestType != -1) {
                    requestWriteAndSetAs(mPendingRequestCode, mPendingRequestType);
                }
            } else {
                mPendingRequestCode = -1;
                mPendingRequestType = -1;
            }
			break;
	}
	super.onActivityResult( requestCode, resultCode, data );
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320476_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before any control is looked up; if
        // inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All transport buttons and both indicators route to onClick, which dispatches on the view
        // id.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)
                                               findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)
                                              findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Get a handle to the RecyclerView.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView.
        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Restore the previous state, if any.
        boolean wasShowingTrackInfo = restoreState(savedInstanceState);

        if (mShareTextResId == -1) {
            mShareTextResId = ResourceUtils.getAppNameResId(this);
        }

        mNeedToPlayCurrentPlaylist = false;

        // When the manager is idle the playlist is chosen now. An expandable one is loaded from
        // its saved file with a max age of 86400000 ms (24 hours) on a fresh start and 0 when
        // track info was showing or being fetched; a fixed one is built from the resource arrays
        // and shown at once.
        if (! Audio320476_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistExpandable =
                    Playlist.isExpandable(this,
                                    R.array.Audio320476_track_types,
                                    R.array.Audio320476_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                boolean freshLoad = !mShowingTrackInfo && !wasShowingTrackInfo;
                long acceptableAge = (freshLoad? 86400000L: 0L);
                loadPlaylist(acceptableAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320476/playlist_800052_703316_320476";
                builder = builder.fromResources(this,
                        R.array.Audio320476_track_files,
                        R.array.Audio320476_track_titles,
                        R.array.Audio320476_track_descriptions,
                        R.array.Audio320476_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                mPlaylist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // If the manager is already busy, its broadcast will deliver the playlist. Only a
            // fresh create recomputes expandability, since a restored bundle already carries it,
            // and the spinner shows while expansion runs.
            if (savedInstanceState == null) {
                mPlaylistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio320476_track_types,
                                R.array.Audio320476_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }

            if (Audio320476_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                                                                     getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyThemeColors(-1);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call the super class method first.
        super.onSaveInstanceState(savedInstanceState);

        // Writes the keys restoreState reads. The in-flight item is stored only when present, and
        // the dialog scroll is read from the live view only while the dialog is open; otherwise no
        // scroll is saved and restore falls back to 0.
        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.
                                      findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                mStartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }
    /**
     * Broadcasts from the player service update the controls, but only while the service's
     * playlist matches this one; events for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isServicePlayingPlaylist()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A track is starting: its text is shown, pause becomes visible, blinking
                    // stops and the bar and time go back to zero.
                    case Preparing:
                        if (mPlayerService != null) {
                            setTrackTitle(mPlayerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (mBlinkController != null && mCurrentTime != null) {
                            // Stop blinking and show the current time.
                            mBlinkController.stop();
                            mCurrentTime.setVisibility(View.VISIBLE);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (mBlinkController != null && mCurrentTime != null) {
                            // Stop blinking and show the current time.
                            mBlinkController.stop();
                            mCurrentTime.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already reads the no_track
                        // text.
                        if (mStatusText != null && !mStatusText.equals(
                                                                      getString(R.string.no_track))) {
                            // Clear the previous status text.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar also posts the progress updater again when the service is
                        // playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (mBlinkController != null && mCurrentTime != null) {
                            // Stop blinking and show the current time.
                            mBlinkController.stop();
                            mCurrentTime.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinkController != null) {
                            // Start blinking the current time.
                            mBlinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-track state in the list follows the
                // player.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position is applied only when the seek bar has already been looked up.
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String metadata = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the player is stopped becomes an
                // empty title unless the title already reads no_track.
                if (metadata == null || metadata.length() == 0) {
                    metadata = getString(R.string.no_track);
                } else if (mPlayerService != null && mPlayerService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) {
                    if (mStatusText != null && !mStatusText.equals(
                            getString(R.string.no_track))) {
                        // Clear the previous status text.
                        metadata = "";
                    }
                }
                setTrackTitle(metadata);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // Error messages from the service replace the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    /**
     * Results from Audio320476_PlaylistManager. LOADED and EXPANDED both adopt the manager's
     * playlist, LOADED also saves it again and EXPANDED stops the spinner; NOT_LOADED falls back
     * to expansion; ERROR stops the spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before mPlaylist is replaced: the service takes the new playlist
                // directly when it has none or its playlist matches the one being replaced.
                boolean stopAndRestartBroadcast =
                        mPlayerService != null && (mPlayerService.getPlaylist() == null ||
                                mPlayerService.getPlaylist().matches(mPlaylist));

                // The modes stored in preferences override whatever modes the loaded playlist
                // carries.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio320476_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = savedRepeatMode;
                    mPlaylist.shuffleMode = savedShuffleMode;

                    // The service sync runs before the view refresh, so the adapter shows the
                    // current index carried over from the service.
                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (stopAndRestartBroadcast) {
                        mPlayerService.setPlaylist(mPlaylist);
                        mPlayerService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (mPlayerService != null && isServicePlayingPlaylist()) {
                        AudioService.PlaybackState playerState = mPlayerService.getPlaybackState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (mBlinkController != null) {
                                mBlinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean stopAndRestartBroadcast =
                        mPlayerService != null && (mPlayerService.getPlaylist() == null ||
                                mPlayerService.getPlaylist().matches(mPlaylist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio320476_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = savedRepeatMode;
                    mPlaylist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (stopAndRestartBroadcast) {
                        mPlayerService.setPlaylist(mPlaylist);
                        mPlayerService.startIndex = 0;
                    }
                }

                // Called even when no playlist came back, so an expansion result always ends the
                // spinner.
                stopRefreshSpinner();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds and registers for the visible period. The player bind uses an intent with the
        // START action, but binding alone does not deliver it to onStartCommand; it only creates
        // and connects the service.
        super.onStart();
        mPlayerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested keeps a second bind from being issued while the first is still
        // connecting.
        if (!serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                                                   null, this, AudioService.class);
            bindIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheServiceBound) {
            // The flag takes bindService's return value, so a refused bind leaves it false and
            // onStop does not unbind.
            mCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered once per start; onStop unregisters them and nulls
        // the fields, so this runs again on the next start.
        if (mPlayerReceiver == null) {
            // Setup to receive broadcasts from the player service.
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlayerReceiver = new AudioServiceReceiver();
            if (mPlayerReceiver != null) {
                registerReceiver(mPlayerReceiver, filter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            // Setup to receive broadcasts from the ringtone service.
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            // Setup to receive broadcasts from the playlist manager service.
            IntentFilter filter = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }
    private void updateSeekBar() {
        // Looked up on every call because onStop drops the reference. The bar is enabled only
        // while the service plays this playlist; then, once prepared, max, position, total time
        // and the title are refreshed and the 1000 ms updater is posted if playing.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mPlayerService == null || !isServicePlayingPlaylist()) {
                mSeekBar.setEnabled(false);
            } else {
                mSeekBar.setEnabled(true);
                if (mPlayerService.isPrepared()) {
                    mSeekBar.setMax(mPlayerService.getDuration());
                    if (mTrackTitle == null) {
                        setTrackTitle(mPlayerService.getNowPlayingText());
                    }
                    int pos = mPlayerService.getPosition();
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = mPlayerService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (mPlayerService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // The listener is attached on each call. A user drag seeks the service only while
                // it still plays this playlist, but the time label follows the thumb either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        if (fromUser && mPlayerService != null) {
                            if (isServicePlayingPlaylist()) {
                                mPlayerService.seekTo(pos);
                            }
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(mPlayerService.isPlaying());
            }
        }
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands mPlaylist to the service and starts at the playlist's current index,
                // or 0 when there is no playlist.
                if (mPlayerService != null) {
                    mPlayerService.setPlaylist(mPlaylist);
                    mPlayerService.startIndex = 0;
                    Intent intent = new Intent(mPlayerService.getPlayAction(),
                                                       null, this, mPlayerService.
                                                                           getClass());
                    int trackIndex = 0;
                    Playlist playlist = mPlaylist;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mPlayerService != null) {
                    startService(new Intent(mPlayerService.getPauseAction(), null,
                                                    this, mPlayerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mPlayerService != null) {
                    startService(new Intent(mPlayerService.getStopAction(), null,
                                                    this, mPlayerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // only the playlist's cursor moves and the rows are redrawn, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(mPlayerService.getPrevAction(), null,
                                                    this, mPlayerService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(mPlayerService.getNextAction(), null,
                                                    this, mPlayerService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles SEQUENTIAL and SHUFFLE; the repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                    default:
                        break;
                }
            }
        }
    }
    @Override
    public void onItemClick(int listItemIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (listItemIndex < 0) {
            return;
        }
        playTrack(listItemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu item matching the stored mode is checked; any
        // shuffle mode other than SEQUENTIAL checks shuffle on, and a repeat mode not listed
        // checks repeat off.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu shuffleMenu = subMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem menuItem = shuffleMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu repeatMenu = subMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestWriteAndSetAs; only the first result is checked since a
        // single permission was asked for. The list index comes from mPendingRequestType, and the
        // pending pair is cleared for every code, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(mPendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(mPendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(mPendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingRequestCode = -1;
        mPendingRequestType = -1;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding and receivers are handled in onStop; here the blink stops, any track info
        // fetch is cancelled and the service reference is dropped.
        mBlinkController.stop();
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfo = null;
        mPlayerService = null;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu; this adds items to the
        // action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown only when mShowShareAction is set; otherwise it is removed
        // from the menu.
        if (mShowShareAction) {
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

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed starts now that the item is available.
        if (mNeedRefreshAction) {
            mRefreshAction = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            mRefreshAction = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean processed = true;
        // Items left with processed false are passed on to the base class at the end.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.stop:
                if (mPlayerService != null) {
                    startService(new Intent(mPlayerService.getStopAction(), null,
                                                    this, mPlayerService.getClass()));
                }
                break;
            // The shuffle items change the mode without a toast and still fall through to the base
            // class.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            // Repeat items need a playlist; without one the base class handles them.
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh first saves scroll position and playback state, then asks for a new
                // expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String titleAndUrl = "";
                // With a prepared service the text is "listening to" plus the now-playing text,
                // unless that is no_track, followed by the uri if the current item is shareable;
                // otherwise the playlist's current item is labelled by buildTrackLabel.
                if (mPlayerService != null && mPlayerService.isPrepared()) {
                    String nowPlayingTitle = mPlayerService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                            !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        titleAndUrl = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = mPlayerService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (titleAndUrl.length() > 0) {
                            titleAndUrl += " ";
                        }
                        titleAndUrl += currentItem.uri;
                    }
                } else {
                    // Use the playlist's current item.
                    if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                        AudioItem itemInfo = mPlaylist.getCurrentItem();
                        titleAndUrl = buildTrackLabel(itemInfo);
                    }
                }

                // Fall back to the default share text.
                if (titleAndUrl.length() == 0) {
                    titleAndUrl = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, mShareTextResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, titleAndUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;

            default:
                processed = false;
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return (processed);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context entries carry the list index as item id and the action as group id, as
        // onCreateContextMenu adds them; an id of -1 or an unknown group goes to the base class.
        int listItemIndex = item.getItemId();
        if (listItemIndex == -1) {
            return (super.onContextItemSelected(item));
        }
        boolean trackEvent = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Group 6, track info: the item is stored before showDialog(3) because onPrepareDialog
            // reads mGettingTrackInfo to start the fetch.
            case 6:
                if (mPlaylist != null) {
                    AudioItem contextItem = mPlaylist.getItem(listItemIndex);
                    if (contextItem != null) {
                        contextItem.type.isLiveStream();
                        mGettingTrackInfo = contextItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound: with
            // writable settings the storage permission step runs, otherwise the write-settings
            // screen is requested first.
            case 1:
                if (mCanSetRingtone) {
                    if (canWriteSettings()) {
                        requestWriteAndSetAs(1, listItemIndex);
                    } else {
                        requestWriteSettingsThenSet(1, listItemIndex);
                    }
                }
                break;
            case 2:
                if (mCanSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestWriteAndSetAs(2, listItemIndex);
                    } else {
                        requestWriteSettingsThenSet(2, listItemIndex);
                    }
                }
                break;
            case 3:
                if (mCanSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestWriteAndSetAs(3, listItemIndex);
                    } else {
                        requestWriteSettingsThenSet(3, listItemIndex);
                    }
                }
                break;
            case 4:
                if (mCanShareTrack) {
                    Intent sendIntent = null;
                    if (mPlaylist != null) {
                        AudioItem selectedItem = mPlaylist.getItem(listItemIndex);
                        if (selectedItem != null) {
                            String titleAndUrl = buildTrackLabel(selectedItem);

                            // Fall back to the default share text.
                            if (titleAndUrl.length() == 0) {
                                titleAndUrl = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, mShareTextResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, titleAndUrl);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Groups 11 and 12 download a cacheable, non-live track through the connected cache
            // service or, without one, through a DOWNLOAD intent; 11 sets the autoplay flag, 12
            // clears it.
            case 11:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(listItemIndex);
                    if (selectedItem != null && selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        if (mCacheService != null) {
                            mCacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        trackEvent = true;
                    }
                }
                break;
            case 12:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(listItemIndex);
                    if (selectedItem != null && selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        if (mCacheService != null) {
                            mCacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the connected cache service.
            case 13:
                if (mPlaylist != null && mCacheService != null) {
                    AudioItem selectedItem = mPlaylist.getItem(listItemIndex);
                    if (selectedItem != null) {
                        mCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(listItemIndex);
                trackEvent = true;
                break;
            // Pause (16) and stop (17) act only when the selected row is the current track of the
            // playlist the service is playing.
            case 16:
                if (mPlayerService != null && mPlaylist != null
                        && mPlaylist.matches(mPlayerService.getPlaylist())
                        && mPlaylist.isCurrentIndex(listItemIndex)) {
                    mPlayerService.startIndex = 0;
                    mPlayerService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(mPlayerService.getPauseAction(), null,
                                                            this, mPlayerService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (mPlayerService != null && mPlaylist != null
                        && mPlaylist.matches(mPlayerService.getPlaylist())
                        && mPlaylist.isCurrentIndex(listItemIndex)) {
                    mPlayerService.startIndex = 0;
                    mPlayerService.setAutoPlay(false);
                    Intent stopIntent = new Intent(mPlayerService.getStopAction(), null,
                                                           this, mPlayerService.
                                                                         getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Group 18 restarts a track: the current one is sought to 0 and its cache progress
                // reset; any other row only has its stored progress reset, which needs the cache
                // service.
                if (mPlayerService != null && mPlaylist != null) {
                    boolean needToRefresh = false;

                    if (mPlaylist.matches(mPlayerService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(listItemIndex)) {
                        // The selected item is the one currently playing: rewind it.
                        mPlayerService.startIndex = 0;
                        mPlayerService.setAutoPlay(false);
                        mPlayerService.seekTo(0);
                        if (mCacheService != null) {
                            mCacheService.setProgress(mPlaylist.getUri(listItemIndex), 0);
                        }
                        needToRefresh = true;
                    } else if (mCacheService != null) {
                        mCacheService.setProgress(mPlaylist.getUri(listItemIndex), 0);
                        needToRefresh = true;
                    }
                    if (needToRefresh) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through a DELETE intent.
            case 19:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(listItemIndex);
                    if (selectedItem != null) {
                        if (mCacheService != null) {
                            mCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return (super.onContextItemSelected(item));
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return (true);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, int listItemIndex) {
        // Entries are built only for a valid index; each add uses the group as the action and the
        // list index as the item id for onContextItemSelected.
        if (mPlaylist != null && mPlaylist.isValidIndex(listItemIndex)) {
            AudioItem item = mPlaylist.getItem(listItemIndex);
            if (item != null) {
                // Use the item's title as the menu title.
                menu.setHeaderTitle(item.title);
                menu.add(6, listItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, the same test setAsRingtoneType applies.
            if (mCanSetRingtone && isGsmPhone()) {
                menu.add(1, listItemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (mCanSetNotificationSound) {
                menu.add(2, listItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (mCanSetAlarmSound) {
                menu.add(3, listItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (mCanShareTrack) {
                menu.add(4, listItemIndex, 0, R.string.audio_context_menu_share);
            }

            // Cache entries need a cacheable, non-live item and a connected cache service: a
            // download in progress offers cancel (13), a saved file offers delete (19), anything
            // else offers download (12).
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && mCacheServiceBound && mCacheService != null) {
                CacheItem cacheItem = mCacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, listItemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(19, listItemIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, listItemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on every pause so refreshPlaylistView can
        // restore the scroll later.
        savePlaybackState();

        mRetainedForConfigChange = false;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state an expandable playlist is refreshed: re-expanded if the
        // manager last finished an expansion, reloaded with the 24-hour limit if it last saved.
        if (mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320476_PlaylistManager.getStatus(this);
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
        mRetainedForConfigChange = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextRgb) {
        // A swatchRgb of -1 means no swatch color, and the controls keep their background;
        // applyThemeColors still runs, falling back to the theme when the text color is -1 as
        // well.
        if (swatchRgb != -1) {
            mToolbarColor = swatchRgb;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(swatchTitleTextRgb);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }
    /**
     * Returns the title of this activity, for use in analytics.
     *
     * @return the activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio320476_activity_title));
    }
    /**
     * Returns the fully-qualified names of the classes that may be parents of this activity.
     *
     * @return a String[] containing the possible parents of the current instance.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return (parents);
    }
    @Override
    protected void onUserLeaveHint() {

    }
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (mPlaylistExpandable) {
            if (!Audio320476_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache pass is cancelled before the services are unbound, since it reads them from
        // its worker thread.
        if (mPlaylistCacheTask != null) {
            mPlaylistCacheTask.cancel(true);
            mPlaylistCacheTask = null;
        }
        // Unbinds when connected or merely requested, and clears both flags so onStart binds
        // afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (mCacheServiceBound) {
            unbindService(cacheConnection);
            mCacheServiceBound = false;
        }
        // Unregister from all receivers.
        if (mPlayerReceiver != null) {
            unregisterReceiver(mPlayerReceiver);
            mPlayerReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the spinner stops
        // with any pending start cleared.
        mTrackTitle = null;
        mSeekBar = null;
        stopRefreshSpinner();
    }
    /**
     * Background pass that brings cache entries in line with the playlist and the player. It reads
     * the activity's playlist and services once, from a worker thread, and its activity field must
     * be set before execute is called.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio320476 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The three references are read once; later changes to the activity's fields do not
            // affect this pass.
            Playlist playlist = activity.mPlaylist;
            AudioCacheService cache = activity.mCacheService;
            AudioService player = activity.mPlayerService;
            boolean needToUpdate = false;
            if (playlist != null && cache != null) {
                // Both network checks are made once per pass, not per item.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean canDoAutoDownload = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    boolean isServicePlaylist =
                            playlist.matches(player.getPlaylist());
                    // When the service plays a different playlist, nowPlaying is AudioItem.empty()
                    // and no row is treated as current in the status updates below.
                    AudioItem nowPlaying = isServicePlaylist
                            ? player.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // The loop tests isCancelled before each item, so a cancel from onStop ends
                    // the pass at the next item.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItemIsNow = item.matches(nowPlaying);
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // Clear the cached flag when the cache is available and the file is gone.
                                if (cacheItem.saved &&
                                        cacheAvailable && !activity.cacheFileExists(url)) {
                                    cache.setSaved(url, false);
                                    needToUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only where auto-download is
                                // allowed and the item is cacheable and not live. An entry still
                                // marked PLAYING or STREAMING that is not the service's current
                                // track is reset to STOPPED; for example, with the service on
                                // track 2, entry 5 left as STREAMING becomes STOPPED.
                                if (canDoAutoDownload &&
                                        cacheState ==
                                                CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((cacheState ==
                                                   CacheItem.CacheState.PLAYING ||
                                        cacheState ==
                                                CacheItem.CacheState.STREAMING) &&
                                        (!isServicePlaylist || !currentItemIsNow)) {
                                    cache.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    needToUpdate = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while the
                            // player plays and PAUSED while paused; in any other player state its
                            // entry is left unchanged and the loop moves on.
                            if (isServicePlaylist && currentItemIsNow) {
                                CacheItem.CacheState cacheState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (player.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cache.setStatus(url, cacheState);
                                needToUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a player, the only change made is clearing saved flags whose files
                    // are gone.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url)
                                    && cache.getItem(url).saved
                                    && cacheAvailable && !activity.cacheFileExists(url)) {
                                cache.setSaved(url, false);
                                needToUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService cacheService = activity.mCacheService;
            }

            // Reports whether any cache entry changed, so the UI refresh is skipped when nothing
            // did.
            return (new Boolean(needToUpdate));
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needToUpdate = (Boolean) result;
            // Runs on the UI thread; rows are redrawn only for an uncancelled pass that changed
            // something, and only while the RecyclerView exists.
            if (!isCancelled() && needToUpdate && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
