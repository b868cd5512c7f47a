/*
 * Runs a playlist screen for one fixed or expandable audio list, with transport controls, a seek
 * bar and per-row context actions. Playback goes to AudioService and downloads go to
 * AudioCacheService; both are bound in onStart and unbound in onStop. Audio320378_PlaylistManager
 * loads, expands and saves the list and answers by broadcast. The service may hold this activity's
 * playlist, a matching copy or another list, and isPlayingCurrentPlaylist gates most UI updates on
 * that. Track info takes two dialogs: 3 shows progress while onPrepareDialog starts a metadata
 * task, and 2 shows the fields that the result fills.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio320378 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Light muted color from the last toolbar swatch that had one; onToolbarSwatchReady paints the
     * music controls with it.
     */
    private int toolbarColor;
    /**
     * Starts at -1 and is filled once in onCreate with the value of ResourceUtils.getAppNameResId.
     * Both share paths pass it to ResourceUtils.getAppName when they fall back to the app name.
     */
    int accentColor = -1;
    /**
     * Last text given to setTitle, which may be empty or null. The Stopped and now-playing
     * handlers compare it with no_track, and onCreate restores it from the saved state.
     */
    private String statusText;
    /**
     * -1 in pendingRequestCode and pendingRequestType means no request is waiting. The code is 1,
     * 2 or 3 for ringtone, notification sound or alarm. The "type" field holds the playlist
     * position of the chosen row, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint pair for the controls. applyThemeColors sets normalColor from the toolbar theme or a
     * swatch and derives activeColor from it, and the shuffle and repeat indicators choose between
     * the two by mode.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared only in onDestroy.
     * Binding completes after onStart returns, so until then it is null and every caller checks it
     * first. After a disconnect it still points at the old instance.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
     * onStart checks both so it never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one row action, both when onCreateContextMenu adds the entry and again when
     * onContextItemSelected handles it: ringtone, notification sound, alarm and share.
     * shareMenuEnabled decides whether the toolbar share item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkState = false;
    /**
     * Created on the thread that creates the activity, so posted work runs there. Metadata results
     * and the dialog steps of onPrepareDialog go through it.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The sync task from the latest cache connection. onStop cancels it and clears the field, and
     * the next connection starts a fresh one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Rotation of the default display, recorded once in onCreate. It stays -1 until then, or when
     * no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one item. Title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)"; with no album, artist or year it is just "Song". When showsUrl is true,
     * a space and the URL follow. An item without a title falls back to its URL alone, and the
     * result always goes through the listening_to string.
     */
    private String buildTrackText(AudioItem item) {
        // Starts empty. A null item leaves it empty, so the result is listening_to formatted with
        // empty text.
        String trackInfoText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album =   item.album;
                String artist =  item.artist;
                String year =    item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    trackInfoText += title + " (";
                    // Inside the parentheses the first present field leads and the rest follow
                    // after commas, in the order album, artist, year. Example: album "A", no
                    // artist and year "2001" give "Song (A, 2001)"; no album and artist "B" give
                    // "Song (B)".
                    if (showAlbum) {
                        trackInfoText += album;
                        if (showArtist) {
                            trackInfoText += ", " + artist;
                        }
                        if (showYear) {
                            trackInfoText += ", " + year;
                        }
                    }
                    else if (showArtist) {
                        trackInfoText += artist;
                        if (showYear) {
                            trackInfoText += ", " + year;
                        }
                    }
                    else if (showYear) {
                        trackInfoText += year;
                    }
                    trackInfoText += ")";
                }
                else {
                    trackInfoText = title;
                }
                // isShareable decides whether the URL is appended. A title "Song" with no other
                // fields and a shareable item gives "Song", a space, then item.uri.
                if (item.isShareable()) {
                    String url = item.uri;
                    if (trackInfoText.length() > 0) {
                        trackInfoText += " ";
                    }
                    trackInfoText += url;
                }
            }
            else {
                // Without a title the URL stands alone. When that is also null or empty,
                // trackInfoText stays empty and getString still formats the empty text into
                // listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfoText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfoText);
    }

    /**
     * The request is stored in the pending fields before anything else. The rationale dialog and
     * the permission result only get the request code back, so the row position has to survive in
     * a field until one of them runs. Codes 1, 2 and 3 are the same numbers used as context-menu
     * group ids and as permission request codes in onRequestPermissionsResult.
     */
    private void checkPermissionAndSetRingtone(int code, int position) {
        pendingRequestCode = code;
        pendingRequestType = position;
        // Stays false only when the storage write permission is already held, which is the one
        // path that sets the sound before this method returns.
        boolean requestPermission = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission = true;
            // With a rationale to show, nothing is requested until the user taps OK. Otherwise the
            // system prompt opens at once with code as the request code, and
            // onRequestPermissionsResult later reads pendingRequestType to find the row.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both dialog buttons, so it tells them apart by
                        // which. Anything other than the positive button drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes pendingRequestCode as the request code so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audio320378.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(msg, positiveListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
        // Reached only when storage permission is already granted. The switch reads the pending
        // fields just set from code and position, then resets both to -1 so a later callback can't
        // replay this request.
        if (!requestPermission) {
            // permission already granted, so set the sound now
            switch (pendingRequestCode) {
                case 1:
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // unknown request. Ignore it.
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320378_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static parentChecker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Used by onStart and by playTrack when it binds. onServiceConnected syncs the new service
     * with this activity's playlist, seek bar and mode icons. onServiceDisconnected only clears
     * serviceBound, so audioService keeps its old reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs each time the bind completes. The service may already hold a playlist from an
            // earlier session.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs right after audioService is set, so the seek bar, time labels and play/pause
            // buttons reflect the service at once. When the service plays another list, the bar is
            // disabled instead.
            updateSeekBar();
            // A service that is already paused gets the current time blinking again, as the Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // The service has no tracks yet, so it takes this playlist without auto start.
                // Nothing plays until the user asks or autoPlayPending is set.
                if (currentList == null || currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every handover in this class resets startIndex to 0 and turns autoplay off,
                    // so handing over a list and starting playback stay separate steps. Here,
                    // playback starts only by sending a play action intent.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // For the same list, the activity adopts the service's instance so both share
                    // one current index and player state, and the adapter is pointed at it too. A
                    // different, non-empty list in the service is left alone so whatever it plays
                    // keeps going.
                    if (playlist.matches(currentList)) {

                        playlist = currentList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The cast relies on refreshList having installed a PlaylistAdapter. A
                        // null adapter means the list hasn't been shown yet, and the step is
                        // skipped.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            // make sure the adapter uses the current playlist:
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                // autoPlayPending is consumed only once the service holds a playlist. It is
                // cleared so a later rebind doesn't start the first track again.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // make sure mode icons match the current modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Set from bindService's return in onStart and again when the connection arrives.
     * onCreateContextMenu offers download entries only while it is true, and onStop unbinds only
     * when it is set.
     */
    private boolean cacheBound;

    /**
     * On connect, queues the cache index file and starts a CacheSyncTask so cache marks match the
     * playlist and playback state. The disconnect callback clears cacheBound but leaves
     * cacheService as it was.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache binder exposes its service through serviceRef, the same way the audio
            // binder does.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Loads the cache index kept under this activity's own file name.
            cacheService.queueFile("Audio320378_cache.dat");
            // The task reads playlist, cacheService and audioService through this reference on its
            // worker thread, so it has to be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio320378.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTaskRef = null;
        }
    };

    /**
     * Toggles the current-time view on each tick. blinkState starts false, so the first tick hides
     * the view and the next shows it. Nothing happens before the view has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so a pause ends the
     * loop until updateSeekBar starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The loop is posted on the seek bar itself. Once onStop has nulled
                        // seekBar, the next tick finds it null and stops rescheduling.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both buttons are wired to positiveListener, so that listener has to branch on which.
     * Cancelling the dialog goes only to cancelListener. The dialog is shown at once.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                    .setPositiveButton(getString(android.R.string.ok), positiveListener)
                    .setNegativeButton(getString(android.R.string.cancel), positiveListener)
                    .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * One Toast is reused and only its text changes, so a quick series of mode changes replaces
     * the message instead of queueing several. Null or empty messages show nothing.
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
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this activity's playlist, so a service busy with another list leaves play
     * showing. Both buttons are found once and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean needTransition = false;
        ImageButton mButton;
        ImageButton pButton;
        if (playing && isPlayingCurrentPlaylist()) {
            needTransition = true;
        }

        mButton = playButton;
        if (mButton == null) {
            mButton = (ImageButton) findViewById(R.id.play);
            playButton = mButton;
        }
        pButton = pauseButton;
        if (pButton == null) {
            pButton = (ImageButton) findViewById(R.id.pause);
            pauseButton = pButton;
        }

        if (mButton != null) {
            if (needTransition) {
                mButton.setVisibility(View.GONE);
            }
            else {
                mButton.setVisibility(View.VISIBLE);
            }
        }

        if (pButton != null) {
            if (needTransition) {
                pButton.setVisibility(View.VISIBLE);
            }
            else {
                pButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
     * and phone service for the ringtone type. Only then is SetRingtoneService started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int pos, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null, which ends in the
                // error_could_not_get_selected_item message.
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    // Live streams are refused for every sound type. The message names the type
                    // through getRingtoneTypeName, so type has to be one of its three accepted
                    // values.
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Phone service is needed only for the ringtone type; notification and
                        // alarm sounds skip this check.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item itself travels as an extra, together with the playlist
                            // folder and the type. SetRingtoneReceiver is registered for the
                            // RINGTONE_SET and ERROR broadcasts under the same action prefix.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Saves the request the same way checkPermissionAndSetRingtone does, then asks before opening
     * the system write-settings page for this package. The pending fields stay set while that page
     * is open, and onActivityResult with code 50 picks them up.
     */
    private void requestWriteSettings(int code, int position) {
        pendingRequestCode = code;
        pendingRequestType = position;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        // 50 is matched in onActivityResult, which resumes the stored request once
                        // write access is granted.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(msg, positiveListener, cancelListener);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a device reporting
     * PHONE_TYPE_NONE is treated as unable to take a ringtone; then the ringtone menu entry is
     * hidden and setAsRingtone refuses that type.
     */
    private boolean hasPhoneService() {
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //------- Start SetRingtoneReceiver class -------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for RINGTONE_SET and ERROR. Both actions are matched, and neither
         * changes the screen or shows a message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here. No feedback necessary.
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //------- End SetRingtoneReceiver class -------------------------------------------

    //------- Start PlaylistManagerReceiver class -------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers. LOADED and EXPANDED swap in the manager's static
         * current list and sync the service and UI. NOT_LOADED falls back to a fresh expansion,
         * SAVED needs nothing, and ERROR reads a status name from the extras.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentList = null;
                // This must be computed before playlist is replaced below, since it compares the
                // service's list with the old playlist. A service holding no list counts as the
                // same, so it receives the new one.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap and written onto the loaded list, so a saved file
                // never overrides the shuffle and repeat choice currently stored in preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();


                // The loaded list comes from the manager's static field, not from the intent. A
                // null there leaves the current playlist untouched.
                currentList = Audio320378_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist passes the list to the service only when the service is empty
                    // or already holds a matching list, and then carries over the current track
                    // and playback state. A service playing a different list keeps playing it.
                    mergePlaylist(playlist);
                    // refreshList points the adapter at the new list and restores the saved scroll
                    // position.
                    refreshList();
                    // update in case loaded list has a different order
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves here. Expansion is started with
                    // SAVE_AFTER_EXPANDING, so the expanded branch below does not save again.
                    savePlaylist();
                    // samePlaylist was computed against the list being replaced. A service that
                    // held that list, or nothing, ends up holding the new one with startIndex 0.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Only this branch refreshes the seek bar and restarts the blinker for a
                    // paused service on this list. The expanded branch below stops after the mode
                    // icons and the service handover.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so the list is rebuilt from the resource arrays.
                exportPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch: samePlaylist and the modes are read before the swap,
                // for the same reasons.
                Playlist currentList = null;
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                currentList = Audio320378_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden whether or not a list came back.
                hideRefreshProgress();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                // The STATUS extra holds the name of a PlaylistStatus constant. A missing extra
                // skips the status handling.
                String statusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the STATUS extra isn't the name
                    // of a PlaylistStatus constant. Only a failed expansion needs the spinner
                    // stopped.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
    //------- End PlaylistManagerReceiver class -------------------------------------

    //------- Start CacheSyncTask class -------------------------------------------

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection right after construction and before execute. doInBackground reads
         * the activity's playlist, cacheService and audioService through it from the worker
         * thread.
         */
        Audio320378 activity;

        /**
         * Returns Boolean.TRUE when any saved mark or playback mark was written. With the audio
         * service connected, it syncs both kinds of mark for each track; without it, only saved
         * marks are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are copied into locals once. A playlist that the main thread swaps in
            // during the pass isn't seen until the next run.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                // wifiOnly, from NetworkUtils.isCacheAvailable, turns on the saved-file check.
                // autoCache, from NetworkUtils.isDownloadAllowed, lets queued downloads start.
                boolean wifiOnly = NetworkUtils.isCacheAvailable();
                boolean autoCache = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // When the audio service plays another list, samePlaylist is false, so no
                    // track in this list is treated as current and every playing or streaming mark
                    // is stopped below.
                    boolean samePlaylist = playlist.matches(player.getPlaylist());
                    AudioItem currentItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheState newState;
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each track so cancel(true) from onStop ends the loop part way
                        // through the list.
                        if (isCancelled()) {
                            break;
                        }
                        // Rows whose item is null are skipped.
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean sameItem = item.matches(currentItem);
                            if (cache.containsItem(path)) {
                                CacheItem cacheItem = cache.getItem(path);
                                if (cacheItem.saved) {
                                    // In wifi-only mode, a saved mark is kept only while the file
                                    // still exists at the cache service's path for that URL.
                                    if (wifiOnly && cache != null && path != null && path.length() > 0) {
                                        if (!new File(cache.getPath(path)).exists()) {
                                            cache.setSaved(path, false);
                                            changed = true;
                                        }
                                    }
                                    else if (wifiOnly) {
                                        cache.setSaved(path, false);
                                        changed = true;
                                    }
                                }
                                // Queued tracks start downloading here only when auto caching is
                                // on and the item is downloadable and not live.
                                if (cacheItem.state == CacheItem.CacheState.QUEUED && autoCache) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheItem.state == CacheItem.CacheState.PLAYING ||
                                    cacheItem.state == CacheItem.CacheState.STREAMING) &&
                                    (samePlaylist == false || sameItem == false)) {
                                    // A track still marked PLAYING or STREAMING that isn't the
                                    // service's current track on this list carries a stale mark,
                                    // which becomes STOPPED here.
                                    cache.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves the mark unchanged.
                            if (samePlaylist && sameItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    // This write sits outside the containsItem check, so the
                                    // current track's mark is set even when the cache had no entry
                                    // for its path.
                                    cache.setStatus(path, newState);
                                    changed = true;
                                }
                                else if (player.isPaused()) {
                                    cache.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service is connected. Playback marks are left alone, and only the
                    // same saved-file check as above runs.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (cache.containsItem(path)) {
                                CacheItem cacheItem = cache.getItem(path);
                                if (cacheItem.saved) {
                                    if (wifiOnly && path != null && path.length() > 0) {
                                        if (!new File(cache.getPath(path)).exists()) {
                                            cache.setSaved(path, false);
                                            changed = true;
                                        }
                                    }
                                    else if (wifiOnly) {
                                        cache.setSaved(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                }

            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never touches the list. Otherwise the rows are redrawn only when
            // something changed.
            if (!isCancelled()) {
                // refresh the list to show the updated cache indicators:
                if (changed && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //------- End CacheSyncTask class -------------------------------------------

    //------- Start AudioServiceReceiver class ----------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are dropped while the service plays a different playlist, so this screen
         * never shows another list's state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // make sure we're the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = null;
                String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The STATE extra is required. A missing value makes valueOf throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        // A pause needs no explicit stop of the progress loop, because
                        // progressUpdater reschedules only while the service reports playing.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // updateSeekBar runs before the buttons change. It sets the bar's range
                        // and time labels from the service and restarts the once-a-second progress
                        // loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // The time view is forced visible after the blinker stops, since blinking
                        // may have left it hidden. Both must be non-null, so a time view not yet
                        // found is left as it is.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing takes the title from the service, shows the pause button and
                    // resets the position to 0:00 until the new track reports its own.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // reset position:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // reset position:
                        if (seekBar == null) {
                            // seekBar is nulled in onStop, so it may need finding again here.
                            seekBar =  (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it currently reads no_track, which
                        // stays.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION",0);
                    // A missing SEEK_POSITION extra reads as 0 and shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless statusText is null or already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                setTitle(nowPlayingText);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
             }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it is.
                if (errorMsg != null) {
                    setTitle(errorMsg);
                }
            }
        }
    }


    //------ Start AudioCacheServiceReceiver class--------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //-------- End AudioCacheServiceReceiver class ---------------------------------


    private void setTotalTime(String total) {
        // Found on first use and then cached. A layout without time_total makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * The activity playlist's index moves first, then the row is read from the adapter. Nothing is
     * sent when that row is missing or the service isn't connected. The service is started, not
     * only bound, with TRACK_INDEX, so playback continues after unbinding.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            // The index moves even when no play intent follows, so the list cursor changes on
            // every call.
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        // Without a connected service no intent is sent, though the playlist index above has
        // already moved.
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The intent targets the service's runtime class with the service's own play action.
            // TRACK_INDEX carries the row position just made current.
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", pos);
            startService(svcIntent);

            // this flag tracks whether we've updated the title based on a particular track
            titleView = null;

            // When not yet bound, the bind callback calls updateSeekBar. When already bound it
            // runs now, and because titleView was cleared just above, it re-reads the track title.
            if (!serviceBound) {
                serviceBinding = true;
                // serviceBinding is raised first, so onStart won't bind a second time while this
                // bind is pending. The same play intent serves for the bind.
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Same lazy lookup and caching as setTotalTime. The blinker toggles currentTimeView only once
     * this method has found it.
     */
    private void setCurrentTime(String total) {
        if (currentTimeView == null) {
            currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(total);
        }
    }

    /**
     * statusText doubles as the record that the stop and now-playing handlers compare with
     * no_track, and it is saved in the instance state.
     */
    private void setTitle(String title) {
        statusText = title;
        // Finding the view here also ends updateSeekBar's title refresh, which runs only while
        // titleView is null.
        if (titleView == null) {
            titleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    //------- Start PlaylistAdapter.ItemClickListener interface methods ---------
    @Override
    public void onItemClick(int position) {
        // A negative position means the click isn't tied to a row, so it is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }
    //------- End PlaylistAdapter.ItemClickListener interface methods -----------

    //------- Start PlaylistAdapter.ContextMenuListener interface methods ---------

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the row position;
        // onContextItemSelected reads both back. Groups are 6 for track info, 1 for ringtone, 2
        // for notification, 3 for alarm and 4 for share. An invalid position gets no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header uses the item's title. A null item gets the generic menu title and no
                // track info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs phone service as well as its flag, the same condition that
            // setAsRingtone checks again.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries need a cacheable, non-live item and a bound cache service. The
            // entry depends on the cache state: 13 cancels a running download, 19 deletes a saved
            // file, and 12 downloads without autoplay.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    //---------- Start lifecycle methods ----------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // If access is now granted, the stored request goes on to the storage permission check; -1
        // in either pending field means nothing is waiting. If access is still missing, the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        // The superclass receives every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Besides the groups added in onCreateContextMenu, groups 11 to 19 handle playback and
        // cache actions on the row named by the item id. An item id of -1 or an unknown group goes
        // to the superclass.
        boolean handled = true;
        int group = item.getGroupId();
        int position = item.getItemId();
        AudioItem audioItem;
        if (position != -1) {
            Intent intent;
            switch (group) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. Only with it does the storage
                        // permission step run, which then sets the sound; without it the request
                        // is stored and the settings page is offered.
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    // Same write-settings then storage-permission flow as group 1, with code 2 for
                    // the notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    // Code 3 selects the alarm sound; the flow matches groups 1 and 2.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    intent = null;
                    if (shareEnabled) {
                        audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackInfo = buildTrackText(audioItem);
                                // An empty text falls back to listening_to with the app name, as
                                // the toolbar share action does.
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Nothing is started when the playlist or item is missing; the toast above
                        // has already shown the error.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // info
                    if (playlist != null) {
                        // Track info needs a playlist and a non-null item. Otherwise the choice
                        // does nothing.
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // pendingItem is the item that onPrepareDialog for dialog 3 loads
                            // metadata for.
                            pendingItem = selectedItem;
                            // showDialog(3) reaches onPrepareDialog, which starts the metadata
                            // lookup for pendingItem and later swaps in dialog 2.
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 use the same play path as a row click.
                case 14:
                case 15:
                    // play
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    boolean isCurrentItem = false;
                    // Pause, stop and reset act on the service only when the row is the current
                    // track of the very playlist the service holds.
                    if (audioService != null && playlist != null) {
                        // matches can hold for a different instance, so the service may hold a
                        // matching copy. isCurrentIndex then checks the row against this
                        // activity's own index.
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentItem = true;
                            }
                        }
                    }
                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // stop
                    isCurrentItem = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentItem = true;
                            }
                        }
                    }
                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // reset position
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        isCurrentItem = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentItem = true;
                            }
                        }
                        // For the current track, the service also seeks to 0. For any other row
                        // only the cache's stored progress is cleared, and the list is redrawn
                        // only if something was reset.
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            refresh = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Live streams and items not marked downloadable are skipped with no
                        // message. Group 11 asks for autoplay after download; group 12 below does
                        // the same without it.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The last argument asks for autoplay after the download, matching
                                // the AUTOPLAY extra of the fallback intent below.
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                // No cacheService instance, so start the service normally:
                                Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // download without autoplay
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                // No cacheService instance, so start the service normally:
                                Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancel has no fallback intent: without a bound cache service, the
                            // choice does nothing.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    // delete
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Same fallback as download: without a bound cache service, the
                                // service is started with the delete action.
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        else {
            handled = false;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320378_activity_title);
        // The controls come from a stub, so music_controls is inflated into this layout once. A
        // null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
            // find the controls instead of the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached for updatePlayPauseButtons. Every transport
        // control sends its clicks to onClick.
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
        // audio_main must contain the recycler. It is used here without a null check, and the
        // receivers and click handlers rely on it too.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 marks the accent color as not yet resolved.
        if (accentColor == -1) {
            // accentColor holds whatever getAppNameResId returns, and the share paths pass it back
            // to ResourceUtils.getAppName.
            accentColor = ResourceUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo starts from the saved dialog flag and is raised below when a fetch
            // was pending. It only decides the max age passed to loadPlaylist.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key names here must match those written in onSaveInstanceState exactly, spelling
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item in the saved state means metadata was still being fetched, which also
            // counts as track info in progress.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // TrackInfoScrollY is saved only while dialog 2 is showing, so a restore after a
            // closed dialog reads the default 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            // startProgress and needRefresh are restored so the refresh item and its spinner
            // return when the menu is rebuilt.
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        // autoPlayPending always starts false here. refreshList and onServiceConnected play track
        // 0 only when it has been set.
        autoPlayPending = false;
        // When the playlist manager isn't busy, this decides whether the list comes straight from
        // the resources or must be expanded.
        if (!Audio320378_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320378_track_types,
                    R.array.Audio320378_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Expandable lists load the saved file with a max age of one day. While track info
                // is showing or being fetched, the age passed is 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A fixed list is built directly from the resource arrays, with the same key and
                // current modes as exportPlaylist, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320378/playlist_800052_703316_320378";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio320378_track_files,
                        R.array.Audio320378_track_titles, R.array.Audio320378_track_descriptions,
                        R.array.Audio320378_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // A fixed list is assigned directly and shown without any broadcast. onStop saves
                // only expandable lists, so a fixed list isn't saved there.
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // The manager is already working. Flags come from the saved state when there is one
            // and are recomputed otherwise; the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                // needRefresh and playlistExpandable both take the isExpandable result, so the
                // refresh item appears exactly for expandable lists.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320378_track_types,
                        R.array.Audio320378_track_files);
            }
            if (Audio320378_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 holds one shared view that onPrepareDialog fills. Closing it either way
            // clears showingTrackInfo so a restart doesn't reopen it.
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children. Each new creation of dialog 2
                // replaces it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK only dismisses dialog 2. The dialog stays cached, and the next
                            // showDialog(2) reuses it after onPrepareDialog refills it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3: // metadata progress
                // An indeterminate spinner with the getting_track_info message. The lookup itself
                // starts in onPrepareDialog, not here.
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // process the cancel request:
                        if (loadTask != null) {
                            // Cancelling interrupts the metadata task and drops pendingItem so it
                            // isn't written to the saved state. removeDialog makes the next
                            // showDialog(3) create and prepare a fresh dialog.
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareMenuEnabled is set, the share item is pinned to the toolbar with the share
        // icon. Otherwise it is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefresh is set. A spinner requested before the
        // menu existed, recorded in startProgress, starts now.
        if (needRefresh) {
            // refreshItem is kept so showRefreshProgress and hideRefreshProgress can expand or
            // collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeats the content-ad load from onCreate, into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        // The metadata task is cancelled and pendingItem dropped when the activity goes away.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        // Only here is audioService cleared; a service disconnect clears just serviceBound.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // Stop counts as handled even without a connected service, so the superclass never
            // receives it.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // Refresh stores the scroll position and playback state, then starts a new
                // expansion. The spinner it shows lasts until PLAYLIST_EXPANDED, an
                // ERROR_EXPANDING status or onStop.
                savePlaylistState();
                exportPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String trackText = "";
                // Share text priority: the service's track title unless it reads no_track, plus
                // the URL when the item shows it; then the playlist's current item through
                // buildTrackText; then the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            // Example: service text "Song" and a shareable current item give
                            // listening_to for "Song", then a space, then the item's uri.
                            trackText += currentItem.uri;
                        }
                    }
                }
                else {
                    AudioItem curItem = null;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // The activity's current index here is the one that prev and next move
                        // while the service isn't playing this list.
                        curItem = playlist.getCurrentItem();
                        trackText = buildTrackText(curItem);
                    }
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle choices leave handled false, so the superclass still receives the item after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists. Without one, the
                // superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // goto_current_track always answers with the no_current_track message and doesn't
            // scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause. retainedInstance is set again
        // only by onRetainCustomNonConfigurationInstance.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored modes. A repeat mode not listed falls back
        // to the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;
        if (item != null) {
            // enable the appropriate shuffle item:
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = sub.findItem(R.id.shuffle_mode_off);
                }
                else {
                    subItem = sub.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            // enable the appropriate repeat item:
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int subItemId;
                switch (mode) {
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                subItem = sub.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array is treated like a denial. The pending fields are cleared on
        // every path, including request codes this class doesn't own, so a stale position can't be
        // used by a later request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRequestType holds the row position that checkPermissionAndSetRingtone
                    // stored before asking.
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1, 2 and 3 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // The view is filled only while showingTrackInfo is set. Each optional field shows
                // its heading, divider and text together, or hides all three when it is null or
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // This local titleView shadows the field of the same name. It is the dialog's
                    // title text, not the track title in the controls.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            // A null or empty title shows track_has_no_title instead.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview); // outer scroll view container
                            if (scrollView != null) {
                                // Scrolling is posted because the new description isn't laid out
                                // yet. trackInfoScrollY restores the offset saved across a
                                // restart, or 0 for a newly opened dialog.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // metadata progress
                // onPrepareDialog runs on every showDialog(3), so each showing of the progress
                // dialog starts a new lookup.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        // For live streams, a URL equal to lastBadHtml skips the fetch and opens
                        // the dialog with empty metadata.
                        if (hasNewHtml(url)) {
                            // pendingItem stays set while the fetch runs, so onSaveInstanceState
                            // keeps it for a restart.
                            pendingItem = item;
                            TrackInfoListener listener = new Audio320378MetadataListener(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            loadTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else {
                            // showTrackInfoAndDialog posts the swap from dialog 3 to dialog 2. The
                            // empty metadata leaves the shoutcast block blank.
                            showTrackInfoAndDialog(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio320378TrackInfoListener(this, item);
                        // Assets are read through a file descriptor opened from the app's assets.
                        // Other non-live items are looked up by StreamInfoTask from their uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            loadTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path example: folder "audio" and url "a.mp3" open
                                // "audio/a.mp3". A null or empty folder uses the URL as it is.
                                if (folder != null && "".equals(folder) == false) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed. The catch below still opens the info dialog.
                                AssetFileDescriptor descr = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { descr });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // When the asset can't be opened, the info dialog still opens,
                                    // with empty metadata.
                                    handler.post(new Audio320378ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            loadTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Dialog 3 with no pending item, for example after a cancel, is removed. The
                    // removal is posted because the dialog is still being prepared.
                    if (handler != null) {
                        handler.post(new Audio320378TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists sync here. EXPANDED starts a new expansion, SAVED reloads the
        // file with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320378_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                exportPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    // DAY_IN_MILLIS is 86,400,000 ms, the same max age that onCreate passes for
                    // expandable lists.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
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

    private boolean retainedInstance;

    /**
     * Marks that this instance is going through a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is written only when set, so its absence on restore means no fetch was
        // running. The scroll offset is read from the view only while the dialog shows; otherwise
        // the last stored value is saved.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview); // outer scroll view container
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate restores statusText through setTitle, so the track title text survives a
        // restart.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // re-bind to the audio service:
        if (!serviceBound && !serviceBinding) {
            // only need to track "bound" for audio service
            serviceBinding = true;
            // The bind intent carries the START action and player type 0 but no track index,
            // unlike the intent that playTrack binds with.
            Intent svcIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A refused bind leaves cacheBound false, so the next onStart tries again. The
            // connection callback sets it true once more when the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // them, so start and stop pairs never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the seek bar up to date in case playback moved while the activity was stopped.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && Audio320378_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a pass still
            // running never redraws the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding leaves a started service running. A bind still pending is unbound too, and
        // serviceBinding is reset, so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are cleared so the next update looks them up again.
        titleView = null;
        seekBar = null;
        // just in case, if we're in the middle of expanding, hide progress.
        hideRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int lightMutedColor, int mutedColor) {
        // -1 means no swatch color, and the controls keep their background. Text colors are
        // applied from mutedColor either way.
        if (lightMutedColor != -1) {
            toolbarColor = lightMutedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main must hold the recycler, which onCreate uses without a null check. The other views
     * looked up in this class are checked for null.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    protected RecyclerView recycler;
    /**
     * Used to restore the saved first row in refreshList and to read the first fully visible row
     * in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while onCreateOptionsMenu keeps the refresh item. Null means a spinner request has
     * to wait in startProgress.
     */
    private MenuItem refreshItem;
    private boolean startProgress;
    /**
     * Decides whether the refresh item stays in the options menu; saved and restored with the
     * instance state.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should show filled fields. It is set before showDialog(2), cleared by
     * the dialog's OK button or cancel, and saved across restarts.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text fields shown by dialog 2. showTrackInfo or a track info listener fills them before the
     * dialog opens, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean autoPlayPending;
    /**
     * The item whose metadata dialog 3 fetches. The track info menu choice sets it. It is cleared
     * when the result is posted, when the asset fails to open, when the progress dialog is
     * cancelled, or when the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask loadTask;
    /**
     * The activity's list. onServiceConnected may swap in the service's own instance, and the
     * playlist receiver swaps in the manager's loaded or expanded list.
     */
    private Playlist playlist;
    private CacheObserver loadTaskRef;
    /**
     * volatile, so a write from another thread is seen when hasNewHtml compares a live stream's
     * url against it. It is also saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Decided in onCreate from the track types and files arrays. It gates the save in onStop and
     * the sync in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the cache service connects and not cleared on disconnect; the download menu also
     * requires cacheBound.
     */
    private AudioCacheService cacheService;

    /**
     * True for any non-null URL other than lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return url != null && url.equals(lastBadHtml) == false;
    }

    /**
     * Clears loadTask and pendingItem at once, so a later cancel or save ignores the finished
     * task. The dialog work is posted to handler, which was created with the activity on its
     * thread. showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the view
     * only while it is set.
     */
    void showTrackInfoAndDialog(final AudioItem item, final TrackMetadata metadata) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    // The scroll offset resets so a newly opened info dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Metadata counts only when it is non-null and not TrackMetadata.empty(). Then the title
     * becomes the item title, two line separators and the metadata description, and the shoutcast
     * block lists online status, current and unique listeners, peak, max and bitrate, one per
     * line. Artist, album and year stay empty, so their rows are hidden.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        String artist = "";
        String album = "";
        String year = "";
        String title = "";
        String shoutcast = "";

        // The comparison is by identity: besides null, only the object that TrackMetadata.empty()
        // returns counts as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                title = item.title + sep + sep + metadata.getSongTitle();
            }
            else {
                title = item.title;
            }
            // online works as a flag: any non-zero value reads as online.
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += sep;
            // The current and unique listener counts fill one string resource that takes two
            // arguments.
            shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += sep;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += sep;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += sep;
            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            title = item.title;
        }
        trackInfoTitle = title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = item.description;
    }

    // hands the given playlist to the audio service, keeping the current track position where possible
    private void mergePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list is not the newList instance and isn't the same list as
                // newList, the method returns and nothing is handed over.
                if (current != newList) {
                    if (!current.matches(newList)) {
                        return;
                    }
                    // Example: the service's list has index 3, and that item is still the
                    // service's current item, so newList also gets index 3. If it isn't, the
                    // current item is looked up in newList; finding it at 5 makes 5 the index.
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is looked up in newList, first as an item
                    // and then by URL. If it isn't found, newList keeps its own index.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's own index as it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // newList takes over the service's playback state along with the handover.
                newList.playbackState = audioService.getPlaybackState();
            }
            // With no list in the service yet, newList is handed over without copying any index or
            // playback state.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Modes live in one named preference file. The list scroll position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from getPrefs. The stored value takes precedence over the playlist's and
     * the service's modes.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is used when nothing is stored. A stored name that isn't a RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }
        // valueOf never yields null, so this fallback runs only when getPrefs returns null: first
        // the playlist's mode, then the service's, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The mode is applied to the service, the activity playlist, the icon and the preferences.
     * commit writes synchronously, so getRepeatMode sees the new value at once. A null or empty
     * msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The indicator is looked up on each call. A layout without it makes this a no-op.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int modeDisplay;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain
            // repeat drawable and differ only in tint.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // OFF takes activeColor, which applyThemeColors derives through
                    // ThemeUtils.getInactiveColor; the two repeating modes take normalColor.
                    modeDisplay = activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeDisplay = normalColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    modeDisplay = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(modeDisplay, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is used when nothing is stored. A stored name that isn't a ShuffleMode
            // constant makes valueOf throw IllegalArgumentException.
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // As in getRepeatMode, only a null preferences object reaches these fallbacks.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The activity list is shuffled first, so its new order is what hasSameOrder compares
            // the service's list against below.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when matchesContent reports it
                // differs from the list just shuffled, so a matching list isn't shuffled a second
                // time.
                if (playlist != null ? !current.hasSameOrder(playlist) : true) {
                    // With no activity playlist, the service's list is always shuffled.
                    current.shuffle();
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int modeDisplay;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // SEQUENTIAL takes activeColor, the inactive tint, and shuffling takes
                    // normalColor, the same scheme as the repeat icon.
                    modeDisplay = activeColor;
                    break;
                // SHUFFLE keeps whatever drawable is set and changes only the tint.
                case SHUFFLE:
                    modeDisplay = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(modeDisplay, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the current playlist in the recycler and restores the saved scroll position. If an
     * autoplay is pending and the service is connected, it may start row 0.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap in the current playlist.
        if (recycler.getAdapter() == null) {
            // The activity acts as the adapter's click and context-menu listener; rows use
            // audio_list_row_audio320378.
            recycler.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio320378));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, the same one that savePlaylistState
        // writes.
        SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            // Restores the scroll position that savePlaylistState stored under "listIndex", or 0
            // when none is stored.
            int listIndex = savedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (autoPlayPending && playlist != null && audioService != null) {
            // pending autoplay: start playing unless the service is already busy with this playlist
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Example: a stopped service starts row 0, and so does a service paused on another
            // list. A service paused on this list, or playing, is left alone. The flag is cleared
            // in every case, so playback starts at most once.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to save the current list as Audio320378_playlist.json. The answer
     * arrives as PLAYLIST_SAVED or as an ERROR status.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.action.SAVE", null, this,
            Audio320378_PlaylistManager.class);
        svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320378_playlist.json");
        // The list travels to the manager through its static current playlist, not through the
        // intent. The file name must match the one used by loadPlaylist and exportPlaylist.
        Audio320378_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * maxAge is in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent svcIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.action.LOAD", null, this,
            Audio320378_PlaylistManager.class);
        svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320378_playlist.json");
        svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    /**
     * Starts an expansion of the list from its resource arrays. The manager answers with
     * PLAYLIST_EXPANDED or with an ERROR status of ERROR_EXPANDING.
     */
    private void exportPlaylist() {
        Intent svcIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio320378_PlaylistManager.class);
        // Builds a list carrying only the key, source type, modes and receiver class. The manager
        // fills it from the resource arrays passed below and saves it after expanding. The local
        // variable shadows the field; the field changes only when PLAYLIST_EXPANDED arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320378/playlist_800052_703316_320378";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();
        Audio320378_PlaylistManager.setCurrentPlaylist(playlist);

        svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320378_track_files);
        svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320378_track_titles);
        svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320378_track_descriptions);
        svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320378_track_types);
        svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320378_playlist.json");
        svcIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        showRefreshProgress();
    }

    /**
     * Without a refresh menu item yet, startProgress records the request so onCreateOptionsMenu
     * can start the spinner later. When the item is present, the flag is cleared.
     */
    private void showRefreshProgress() {
        boolean needsStart = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            needsStart = true;
        }
        startProgress = needsStart;
    }

    /**
     * Clearing startProgress also drops a spinner request made before the menu existed.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * matches can hold for a different instance, so a reloaded copy of the same list still counts
     * as current. Receivers, seek bar updates and the prev and next buttons consult this before
     * following the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return isCurrent;
    }

    /**
     * Writes to this activity's own preferences: the first fully visible row under listIndex and,
     * when there is a playlist, its playback state name and current index. refreshList reads
     * listIndex back. Nothing is written without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }
                    editor.commit();
                }
            }
        }

    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Brings the seek bar, the current and total time, the title and the play/pause buttons in
     * line with the service when it plays this list, and installs a fresh seek listener on every
     * call. Otherwise the bar is disabled and the labels stay as they were.
     */
    private void updateSeekBar() {

        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            String timestamp = "0:00";
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration. A position of -1 shows 0 and 0:00, and
                // a duration of -1 shows 0:00 as the total.
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is taken from the service only while titleView is null, which is
                    // after onStop or playTrack.
                    if (titleView == null) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int nextPos = audioService.getPosition();
                    if (nextPos != -1) {
                        seekBar.setProgress(nextPos);
                        timestamp = TimeFormatter.format(nextPos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timestamp);
                    timestamp = "0:00";
                    max = audioService.getDuration();
                    if (max != -1) {
                        timestamp = TimeFormatter.format(max);
                    }
                    setTotalTime(timestamp);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop only while the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call, and only user-initiated
                // changes are acted on.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeks reach the service only when it plays this list. The time
                                // text follows the thumb either way.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // update the UI (current time) in case the player isn't available.
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                });
                // updatePlayPauseButtons shows pause only when isPlaying is true and the service
                // holds this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or with the service on another list, the bar is disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's normal color. When the theme attribute is missing, the
     * previous normalColor stays, which starts as 0xdfffffff. activeColor falls back to
     * normalColor. Shuffle and repeat indicators take activeColor; the other controls take
     * normalColor.
     */
    protected void applyThemeColors(int normalTextColor) {
        if (normalTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context ttColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                int defColor = ThemeUtils.getPrimaryColor(ttColor);
                normalTextColor = defColor;
                normalColor = normalTextColor;
            }
        }
        else {
            normalColor = normalTextColor;
        }
        activeColor = normalColor;
        // The toolbar theme is resolved again whatever the argument, so activeColor follows the
        // theme even when a swatch color was passed in.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context ttColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            activeColor = ThemeUtils.getInactiveColor(ttColor, normalColor);
        }

        ImageView imageView =  (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity playlist to the service and starts at its current index, or
            // at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // The index sent is the activity's own, which prev and next move while the
                    // service plays another list or nothing.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 matches what onStart binds with.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // A view with the stop id acts like the stop menu item and needs a connected
                // service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the other track.
                // Otherwise only the activity list's cursor moves and the rows redraw; nothing
                // plays.
                if (isPlayingCurrentPlaylist()) {
                    // audioService is non-null here, since isPlayingCurrentPlaylist returns true
                    // only when there is a service.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    // previous moves only the activity's cursor; the redraw then shows the new
                    // current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the stored mode and
                // showing a toast for the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

}
