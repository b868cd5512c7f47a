/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, sends
 * play, pause, skip, seek, shuffle and repeat commands to a bound AudioService, and reflects that
 * service's broadcasts back into the controls. Loading and expanding the playlist go through
 * Audio320370_PlaylistManager as started-service intents, and the results return as broadcasts to
 * PlaylistManagerReceiver, which installs the playlist and hands it to the player. A bound
 * AudioCacheService tracks downloads, and CacheSyncTask reconciles its per-track state with the
 * player on a background thread. onStart binds both services and registers the receivers and
 * onStop undoes all of it, so service-driven UI updates arrive only while the activity is started.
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener. That is why refreshTrackList passes this three times when it creates
 * the PlaylistAdapter.
 */
public class Audio320370
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means no station resource yet. onCreate replaces it with the app-name resource id, which
     * the share actions fall back to through ResourceUtils.getAppName when there is no track text.
     */
    int stationId = -1;

    /**
     * These two fields carry the sound-type request code and track position across the
     * asynchronous dialogs, the system settings screen and the permission callback. -1 in both
     * means nothing is pending, and each way out of the flow (OK, cancel, grant result, settings
     * result) resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the track resources must be expanded through the playlist manager instead of being
     * built inline. onCreate uses it to choose between loadPlaylist and a direct build, onStop
     * uses it to decide whether to save the playlist file, and onRestart uses it to decide whether
     * to reload. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshTrackList or player connection that finds both a playlist and a
     * service starts track 0 and then clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in every onPause.
     */
    private boolean retainingConfig;

    /**
     * The refresh menu item whose action view serves as a progress indicator. It is null before
     * the menu is created, or when the menu drops the refresh item, which is why
     * startRefreshAnimation records a deferred request instead.
     */
    private MenuItem refreshItem;

    /**
     * The playlist shown on screen. When the player connects with a matching playlist, this field
     * is replaced by the service's own instance, so later index, shuffle and state changes act on
     * one shared object.
     */
    private Playlist playlist;
    private CacheSyncTask loadTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The background colour from the toolbar swatch, also painted onto the music-controls bar.
     */
    private int toolbarColor;
    /**
     * The tint for play, pause, prev and next and for the time and title texts. The literal is
     * only a start value until applyTheme derives the colour from the toolbar theme or the swatch.
     */
    private int tintColor = 0xdfffffff;
    /**
     * The tint for the shuffle and repeat indicators when they are off. applyTheme recomputes it
     * from tintColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * The last text put into the track-title slot. It is saved in instance state, and the Stopped
     * handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * One Toast is reused, so quick shuffle and repeat toggles replace the visible message instead
     * of queuing a toast per tap.
     */
    private Toast toast = null;

    /**
     * Records that a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * replays the request once it has found refreshItem.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu entry is kept. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this,"material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each flag controls both whether its context-menu entry is added and whether
     * onContextItemSelected acts on that entry, so an action shows and runs only while its flag is
     * true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * A static checker shared by all instances of this activity. isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * When true, the share entry stays in the options menu as an always-shown action with an icon;
     * otherwise onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = false;
    /**
     * The blinker runnable toggles this flag, so the current-time view alternates between visible
     * and invisible on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created as a field of the activity, so it is bound to the main thread's looper. Runnables
     * that showTrackInfo and onPrepareDialog post through it touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    private static boolean autoStart = true;

    /**
     * Builds the share line for a track as "title (album, artist, year)", leaving out empty parts,
     * and wraps the result in the listening_to string. For example, title "Song", no album, artist
     * "Band" and year "1999" give "Song (Band, 1999)". With a title only there are no parentheses.
     * A null item still yields listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String result = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of album, artist or year is
                // non-empty; with none of them the result is the bare title.
                if (hasAlbum || hasArtist || hasYear)
                {
                    result =
                        title +
                        " (";

                    // The order is album, then artist, then year. Each later part gets a ", "
                    // prefix only when a part was already written. For example, album "X" with
                    // year "2001" gives "(X, 2001)", and year alone gives "(2001)".
                    if (hasAlbum)
                    {
                        result += album;

                        if (hasArtist)
                            result += ", " + artist;

                        if (hasYear)
                          result += ", " + year;
                    }
                    else
                    if (hasArtist)
                    {
                        result += artist;

                        if (hasYear)
                            result += ", " + year;
                    }
                    else
                    if (hasYear)
                        result += year;

                    result += ")";
                }
                else
                    result = title;

                // For shareable items the URI is appended after a space, so the shared text
                // carries a link. This happens only on the titled path.
                if (audioItem.isShareable())
                {
                    if (result.length() > 0)
                        result += " ";

                    result += audioItem.uri;
                }
            }
            else
            {
                // Without a title the URI stands alone, whether or not the item is shareable. With
                // no URI either, the argument stays empty.
                String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0)
                    result = audioItem.uri;
            }
        }

        return getString(R.string.listening_to,result);
    }

    /**
     * The second step of the set-as-sound chain, reached once the write-settings grant exists. It
     * stores the request and track first, because the permission callback reads them back from the
     * fields. If storage write access is already granted it sets the sound at once and clears the
     * pending values. Otherwise it asks for the permission, with a rationale dialog first when the
     * system reports that one should be shown, and onRequestPermissionsResult finishes the work.
     */
    private void requestSoundPermissionAndSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // showConfirmDialog attaches this listener to both the OK and the Cancel buttons.
                // Only BUTTON_POSITIVE goes on to the permission request; any other button
                // abandons the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK so request permission.
                                ActivityCompat.requestPermissions(Audio320370.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // A back press or outside touch cancels the dialog without a button click, so this
                // reset is needed to avoid leaving stale pending values.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,cancelListener);
            }
            else
            {
                // No need for rationale. Just request permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        }
        else
        {
            // Each REQUEST_* code maps to its RingtoneManager type. Any other code sets nothing
            // but still clears the pending values below.
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex,RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setTrackAsSound(trackIndex,RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the first fully visible row in the activity-scoped preferences so refreshTrackList
     * can scroll back to it. When no row is fully visible, 0 is stored. With a playlist present it
     * also records the playback state name and the current index. commit writes synchronously, so
     * the values are on disk before onPause returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == RecyclerView.NO_POSITION)
            firstItem = 0;

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        SharedPreferences.Editor edit = preferences.edit();
        if (edit != null)
        {
            edit.putInt(PREF_LIST_INDEX,firstItem);

            if (playlist != null)
            {
                edit.putString(PREF_PLAYER_STATE,playlist.playbackState.name());
                edit.putInt(PREF_CURRENT_TRACK,playlist.getCurrentIndex());
            }

            edit.commit();
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
     * indicator, persists the mode and shows the toast. A null or empty message (as the options
     * menu passes) makes the change silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist =
                (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // When the service's playlist matches the local one, only the local shuffle() runs and
            // the service copy just takes the new mode. The service copy is shuffled itself only
            // when there is no local playlist or it belongs to a different list.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.matches(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences preferences = getSharedPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString(PREF_PLAYLIST_MODE,mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shuffle and repeat modes live in this named private file, separate from the activity-scoped
     * preferences that savePlaybackState uses, so every activity that opens the same file name
     * reads the same values.
     */
    private SharedPreferences getSharedPrefs()
    {
        return getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
    }

    /**
     * The persisted value wins: a missing key reads as SEQUENTIAL. valueOf either returns a
     * constant or throws IllegalArgumentException on an unknown stored name, so the playlist, then
     * service, then SEQUENTIAL fallback below runs only when no preferences object came back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getSharedPrefs();

        if (preferences != null)
        {
            String shuffleMode =
                    preferences.getString(PREF_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else
            if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Same resolution as getShuffleMode: a missing key reads as OFF, an unknown stored name
     * throws, and the fallback chain applies only when no preferences were returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getSharedPrefs();

        if (preferences != null)
        {
            String repeatMode=
                    preferences.getString(PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else
            if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Pushes the repeat mode to the service through its setter and to the local playlist field,
     * redraws the indicator, persists under REPEAT_MODE, and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString(PREF_REPEAT_MODE,mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * In SHUFFLE mode the current drawable is kept and tinted active. Every other mode resets to
     * the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageView =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    imageView.setColorFilter(tintColor,
                                PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));

                    imageView.setColorFilter(inactiveColor,
                                PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint, active for ALL_TRACKS and inactive for OFF and any other value.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    imageView.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell OK from Cancel by the which
     * argument. The cancel listener covers dismissals that press no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(android.R.string.ok), listener)
            .setNegativeButton(getString(android.R.string.cancel), listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * PREF_PLAYER_STATE and PREF_CURRENT_TRACK go to the activity-scoped preferences in
     * savePlaybackState. The two mode keys go to the shared PREFS_NAME file.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * True while the track-info dialog is open. It is saved across recreation, and onCreate uses
     * it to skip the 24-hour load age so the playlist file is read with age 0.
     */
    boolean showingTrackInfo;

    /**
     * True only when the service is bound, a local playlist exists and it matches the service's
     * playlist. The service receiver, the seek bar and prev/next routing all depend on this check,
     * so a service playing another list does not drive this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23 (M) changing system sounds needs the special write-settings grant, which
     * Settings.System.canWrite reports. Earlier versions return true here with no runtime check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * The first step of the set-as-sound chain. It stores the request, asks for confirmation, and
     * on OK opens the system manage-write-settings screen for the package URI with request code
     * 50. onActivityResult checks that code, re-tests the grant and continues to
     * requestSoundPermissionAndSet with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent,50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does. The result hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound needs mounted external storage, a playlist and a valid index. An index out
     * of range leaves audioItem null and shows the could-not-get-item toast. Live streams are
     * refused, and so is a ringtone without telephony. Otherwise the item, the playlist folder and
     * the sound type go as extras to SetRingtoneService, which does the work off this screen.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
                    }
                    else
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts. Any type other than
     * ringtone, notification or alarm throws, and the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;

        switch (soundType)
        {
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
     * The reconciliation task started on each cache-service connection. onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBinding is set just before bindService and serviceBound is set once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind that is still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * First set from bindService's return value in onStart, then set again when the connection
     * arrives. A disconnect or onStop clears it. onCreateContextMenu needs it before offering
     * download entries.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * The inflated body of the info dialog. onCreateDialog keeps it here so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The texts behind the info dialog sections. showTrackInfo fills them, saved state restores
     * them, and onPrepareDialog hides the section of any text that is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, cleared
     * when info arrives, on cancel or on an asset error, and saved as a parcelable so a recreated
     * activity fetches again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Volatile so that writes and reads from different threads see the latest value. It is saved
     * and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * True for a non-null value that differs from lastHtml. It only compares and does not store
     * the value it is given.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Needs a bound cache service and a non-empty URL, then checks the disk path the service maps
     * the URL to. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String url)
    {
        return audioCacheService != null &&
                url != null && url.length() > 0 &&
                new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Clears the fetch state at once, then posts the dialog work through the main-thread handler,
     * so the view and dialog calls run on that thread whichever thread called this.
     */
    void showTrackInfo(final AudioItem itemInfo,
                               final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_INFO_PROGRESS);

                    // With real metadata, meaning non-null and not the empty() sentinel, the title
                    // gains the song title after a blank line. The stream section joins five
                    // lines: online or offline status, current and unique listeners, peak
                    // listeners, maximum listeners, and bitrate. Otherwise only the item title is
                    // used and the stream section is empty, which hides it.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String LINE_SEPARATOR = System.getProperty("line.separator");

                        trackInfoTitle = itemInfo.title;
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += LINE_SEPARATOR + LINE_SEPARATOR +
                                    metadata.getSongTitle();

                        trackInfoShoutcast =
                                getString(metadata.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        LINE_SEPARATOR +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) +
                                        LINE_SEPARATOR +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        LINE_SEPARATOR +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        LINE_SEPARATOR +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = itemInfo.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so after this call those three
                    // dialog sections are hidden and only title, stream info and description can
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemInfo.description;

                    // Starts the new info at the top. Setting showingTrackInfo before showDialog
                    // matters because onPrepareDialog fills the views only while the flag is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_INFO_IDENTIFIER);

                    isNewHtml(itemInfo.uri);
                }
            });
        }
    }

    /**
     * The view lookups below are cached lazily. onStop nulls trackTitleView and progressBar, and
     * playTrack nulls trackTitleView, so those are looked up again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320370_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the Stopped
     * comparison still see the latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Ignores null or empty messages. The toast is created once with an empty text and then
     * retargeted with setText, so each new message replaces the last one on screen.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and an action constant as its group id,
     * and onContextItemSelected reads both back. The header is the track title, or a generic title
     * when the index is valid but no item came back. Entries appear only for a valid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO,position,Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(GROUP_RINGTONE,position,Menu.NONE,
                        R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(GROUP_NOTIFICATION_SOUND,position,Menu.NONE,
                        R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(GROUP_ALARM_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(GROUP_SHARE_TRACK,position,Menu.NONE,
                    R.string.audio_context_menu_share);

            // A download entry is offered only for cacheable non-live items while the cache
            // service is bound. The entry depends on the cache state: a DOWNLOADING item offers
            // cancel, a saved item offers delete, and anything else offers download.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && audioCacheService != null)
            {
                CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                else if (cacheItem.saved)
                    menu.add(GROUP_DELETE_CACHED_TRACK, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                else
                    menu.add(GROUP_FULL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * -1 means the tint should be derived. When the toolbar_theme attribute resolves to a non-zero
     * resource, the tint becomes that theme's primary colour; otherwise the previous tint stays.
     * Since -1 is also opaque white as an ARGB int, a custom tint of exactly that value takes this
     * path too.
     */
    private void applyTheme(int customTintColor)
    {
        if (customTintColor == -1)
        {
            int attribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (attribute != 0)
            {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attribute));
            }
        }
        else
        {
            tintColor = customTintColor;
        }

        // inactiveColor starts equal to the tint and is replaced by the theme's inactive variant
        // only when the toolbar theme resolves, so with no theme both states share one colour.
        inactiveColor = tintColor;
        int attribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (attribute != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attribute), tintColor);
        }

        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);

        final TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null)
            statusView.setTextColor(tintColor);

        final TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);

        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat are always painted inactive here whatever their mode, so
        // updateShuffleIcon and updateRepeatIcon have to run afterwards to show an active mode.
        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);

        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(tintColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A background of -1 means the swatch gave no colour, and the controls bar keeps its layout
     * background. The tints value goes on to applyTheme, where -1 again means the colour is
     * derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int tints)
    {
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(tints);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists it sets
     * progressWhenReady instead, and onCreateOptionsMenu starts the animation once refreshItem is
     * found.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady keeps a menu created later from starting an animation for a
     * refresh that has already ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    /**
     * Builds a playlist skeleton with the fixed id, AUTOMATIC source, the persisted modes and this
     * class name, and stores it as the manager's current playlist before the intent goes out. The
     * EXPAND intent carries the four track resource array ids and the file name, and asks the
     * manager to save after expanding. The reply comes as PLAYLIST_EXPANDED or an ERROR broadcast,
     * and both stop the animation started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),Audio320370_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);

        builder.playlistId = "Audio320370/playlist_800052_703316_320370";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio320370_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320370_track_files);

        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320370_track_titles);

        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320370_track_descriptions);

        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320370_track_types);

        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320370_playlist.json");
        expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAge in milliseconds as
     * MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.action.LOAD",
                null, this,Audio320370_PlaylistManager.class);

        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320370_playlist.json");
        loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The adapter is created once, with this activity as all three listeners; later calls only
     * swap its playlist. The scroll position saved by savePlaybackState is then restored.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio320370));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int firstItem = preferences.getInt(PREF_LIST_INDEX,0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItem);
        }

        // With a refresh pending, playback starts from track 0 only when the service is stopped,
        // or paused on a different list. A paused or playing session of this same list is left
        // alone.
        if (pendingRefresh && playlist != null && audioService != null)
        {
            boolean samePlaylist =
                    playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() ||
               (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // The shared Playlist.prepare() call runs before the service's list is compared or
                // remapped.
                Playlist.prepare();

                // When the service already holds this very object there is nothing to remap, and
                // only the playback state is copied below.
                if (servicePlaylist != newPlaylist)
                {
                    // A playlist that does not match the service's returns early without
                    // setPlaylist, so the service keeps playing its own list.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is looked up in the new list, by
                    // item first and then by URI. For example, if index 3 no longer holds the
                    // playing item and indexOf finds it at 5, the new playlist's index becomes 5.
                    // A -1 fails isValidIndex and leaves the new list's own index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Copying the service's playback state onto the new list keeps the per-row status
                // drawn by the adapter consistent with what is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache service's per-track records with the player off the main thread. The
     * activity field must be set before execute, as cacheConnection does. The task reads the
     * activity's fields directly and returns a Boolean telling onPostExecute whether the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio320370 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean changed = false;

            if (playlist != null && cache != null)
            {
                // Both network flags are read once per run, so a change during the loop applies
                // only from the next run.
                boolean isDeleteEnabled = NetworkUtils.isCacheAvailable();
                boolean isDownloadEnabled = NetworkUtils.isDownloadAllowed();

                if (player != null)
                {
                    // When the player holds a different list, currentItem is AudioItem.empty(),
                    // and each item is compared against that empty value instead of a playing
                    // track.
                    final boolean isActive = playlist.matches(player.getPlaylist());
                    final AudioItem currentItem = isActive ? player.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // walk at the next item.
                    for (int n = 0;
                         n < size && !isCancelled();
                         n++)
                    {
                        AudioItem item = playlist.getItem(n);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);

                            if (cache.containsItem(itemUrl))
                            {
                                CacheItem cacheItem = cache.getItem(itemUrl);
                                // The saved flag is cleared only when auto-delete is on and the
                                // cached file is no longer on disk.
                                if (cacheItem.saved &&
                                    isDeleteEnabled && !activity.cachedFileExists(itemUrl))
                                {
                                    cache.setSaved(itemUrl, false);
                                    changed = true;
                                }

                                // When downloads are allowed, a QUEUED cacheable, non-live item
                                // starts a full download. Otherwise a PLAYING or STREAMING record
                                // on any item that is not the player's current track of this list
                                // is reset to STOPPED, which clears playing markers left from an
                                // earlier session.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isDownloadEnabled &&
                                        state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        cache.download(item.uri, false, false);
                                }
                                else
                                if ((
                                    (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                                   ) &&
                                    ((!isActive) || (!isCurrentItem))
                                   )
                                {
                                    cache.setStatus(itemUrl,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current track of this list gets its live status:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This runs
                            // whether or not containsItem found a record, and a stopped player
                            // changes nothing here.
                            if (isActive && isCurrentItem)
                            {
                                if (player.isPlaying())
                                {
                                    cache.setStatus(itemUrl,
                                            (player.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING));
                                    changed = true;
                                }
                                else
                                if (player.isPaused())
                                {
                                    cache.setStatus(itemUrl,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, the only work left is clearing saved flags whose files
                    // are gone from disk, under the same auto-delete rule as above.
                    int size = playlist.size();
                    for (int n = 0;
                         n < size && !isCancelled();
                         n++)
                    {
                        AudioItem item = playlist.getItem(n);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            if (cache.containsItem(itemUrl) &&
                                cache.getItem(itemUrl).saved &&
                                isDeleteEnabled && !activity.cachedFileExists(itemUrl))
                            {
                                cache.setSaved(itemUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The whole list is redrawn only when a record changed and the
         * task was not cancelled, and only while the RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect, the service instance is taken from the binder's serviceRef. A paused service
     * restarts the blinker so the elapsed time flashes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                audioService =
                        (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;

                updateSeekBar();

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }

                // Reconciles playlists. An empty service gets this list with autoplay off. A
                // matching service list is adopted as this screen's playlist, so both share one
                // object, and the adapter is pointed at it. A different service list leaves both
                // untouched, and isPlayingThisPlaylist then stays false, so service broadcasts are
                // ignored here.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // recyclerView is set in onCreate, which always runs before the onStart
                        // that binds, so it is present by the time this callback arrives.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }

                    if (pendingRefresh)
                    {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }

                // Icons are redrawn from the persisted modes, which also repaints them after
                // applyTheme set both to inactive.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
    };

    /**
     * Each connection queues the cache data file with the service and starts a fresh CacheSyncTask
     * with this activity attached. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Audio320370_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio320370.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Mirrors the player's broadcasts into the controls. Every action is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
            {
                String state =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");

                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must always send a valid name with STATE_CHANGED.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // While preparing, the pause button is already shown and the position is
                        // reset to 0:00, so the controls reflect the new track before sound
                        // starts.
                        updatePlayPauseButtons(true);

                        // Stopping the blinker and forcing the time visible undo any half-finished
                        // blink left from Paused. The same pattern repeats in Stopped and Playing.
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been nulled by onStop, so it is looked up again before
                    // it is reset.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        // updateSeekBar also restarts the one-second progress updater when the
                        // service reports playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                }

                // The state change also redraws every row, so the per-track play indicators move
                // to the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra uses the same units as the seek bar's max (the service's
                // duration), and TimeFormatter turns it into the elapsed-time text.
                if (progressBar != null)
                {
                    int position =
                            intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION",0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. Non-empty text is dropped while the service is
                // stopped, unless no_track is on screen, which matches the Stopped handling so a
                // stale title does not come back after a stop.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
            {
                // Error messages from the service replace the title text; a null message leaves
                // the title as it was.
                String message =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the persisted modes, sync it to the service and refresh the list.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService is computed before the playlist field is replaced, so it compares
                // the service's list with the list that was on screen, not the one just loaded.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio320370_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The persisted modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist, now carrying the current modes, is written back to the
                    // playlist file.
                    savePlaylistFile();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the playlist swap, the seek bar is re-evaluated and the pause blink is
                    // restarted if the service is paused on this list.
                    updateSeekBar();

                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = (audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio320370_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation is stopped even when no expanded playlist came back, so the
                // indicator does not spin forever.
                stopRefreshAnimation();
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra is mapped with valueOf, which throws on an unknown name. Only
                // an expansion failure stops the refresh animation.
                String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, so the elapsed time
     * blinks while paused. Stopping it elsewhere also forces the view visible, so the time stays shown.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The seek bar is looked up on every call because onStop nulls it. It is enabled only while
     * the service plays this playlist. When the service is prepared, the max becomes the duration,
     * a position of -1 shows as 0, and a duration of -1 shows as 0:00.
     */
    private void updateSeekBar()
    {
        progressBar = (SeekBar)findViewById(R.id.seekbar);

        if (progressBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                progressBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only when trackTitleView is not cached.
                    // playTrack nulls that field, so the first update after starting a track
                    // refreshes the title.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1 ? TimeFormatter.format(duration) : "0:00"));

                    // The updater is scheduled only while playing and reschedules itself every
                    // 1000 ms.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                    progressBar.setProgress(0);

                // The listener is reinstalled on each call. A user drag seeks the service only
                // while it plays this list, but the elapsed-time text follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                progressBar.setEnabled(false);
        }
    }

    /**
     * Polls the position once per second while the service plays. The loop ends on the first tick
     * after the service stops playing or after onStop nulls progressBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || progressBar == null)
                return;

            int position = audioService.getPosition();
            if (position != -1)
            {
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                progressBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService != null && audioService.isPlaying())
                progressBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Moves the local cursor first, then reads the item from the adapter, so the adapter must
     * already exist. Nothing is sent without both an item and a bound service. In that case the
     * local index has still moved.
     */
    private void playTrack(int trackIndex)
    {
        final AudioItem audioItem;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);
        else
            audioItem = null;

        if (audioItem != null && audioService != null)
        {
            // Before the play intent goes out, the service gets this playlist with startIndex 0
            // and autoplay off, so the TRACK_INDEX extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent =
                    new Intent(audioService.getPlayAction(), null,
                            Audio320370.this,
                            audioService.getClass());

            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Nulling the cached title view makes the next updateSeekBar fetch the new now-playing
            // text. When not yet bound, the bind's connection callback runs updateSeekBar later
            // instead of doing it here.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The manager saves whatever is its current playlist, so this screen's playlist is installed
     * there before the SAVE intent is sent.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.action.SAVE",
                null, Audio320370.this,
                Audio320370_PlaylistManager.class);

        saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320370_playlist.json");
        Audio320370_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Exactly one button is visible: pause only while playing this screen's playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean playingThisList = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingThisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingThisList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // with no playlist. It does not bind, so it acts only once the service is already
                // connected.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null,
                                    Audio320370.this,
                                    audioService.getClass());

                        if (playlist != null)
                            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist.getCurrentIndex());
                        else
                            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", 0);

                        playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null,
                                        Audio320370.this,
                                        audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null,
                                        Audio320370.this,
                                        audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                // When the service plays this list, prev and next go to the service. Otherwise
                // only the local cursor moves and the rows are redrawn, which changes the
                // highlighted track without playback. With no playlist a toast is shown.
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        Intent prevIntent =
                                new Intent(audioService.getPrevAction(), null,
                                        Audio320370.this,
                                        audioService.getClass());

                        startService(prevIntent);
                    }
                    else
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(), null,
                                    Audio320370.this,
                                    audioService.getClass());

                        startService(nextIntent);

                    }
                    else
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    break;

                // A two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                case R.id.indicator_shuffle:
                    String toastMessage = null;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastMessage = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        toastMessage = getString(R.string.audio_shuffle_is_off);
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }

                    setShuffleMode(shuffleMode, toastMessage);
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode =
                            Audio320370.this.getRepeatMode();

                    // toastMessage is declared in the shuffle case and Java scopes it to the whole
                    // switch, so this case assigns it rather than declaring it again.
                    toastMessage = null;

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. An unexpected mode
                    // returns without changing anything.
                    switch (repeatMode)
                    {
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastMessage = getString(R.string.repeating_all_songs);
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toastMessage = getString(R.string.repeat_is_off);
                            break;

                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastMessage = getString(R.string.repeating_current_song);
                            break;

                        default:
                            return;
                    }

                    setRepeatMode(repeatMode,toastMessage);
                    break;
            }
        }
    }

    private SeekBar progressBar;
    /**
     * Context-menu group ids select the action; the item id carries the track position.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TRACK = 4;

    /**
     * Used both as runtime-permission request codes and as pendingRequestCode values. Each equals
     * the group id of the same sound type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    private static final int GROUP_PROGRESSIVE_DOWNLOAD = 11;
    private static final int GROUP_FULL_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_STREAM = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_DELETE_CACHED_TRACK = 19;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_INFO_IDENTIFIER = 2;
    private static final int DIALOG_INFO_PROGRESS = 3;

    /**
     * PREF_LIST_INDEX lives in the activity-scoped preferences. PREFS_NAME names the shared file
     * that holds the shuffle and repeat modes.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateContextMenu. An id of -1 marks an item
        // from elsewhere, which goes to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        boolean startTracking = false;

        switch (item.getGroupId())
        {
            // Track info only records the item and shows the progress dialog; the fetch itself
            // starts in onPrepareDialog for DIALOG_INFO_PROGRESS.
            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_INFO_PROGRESS);
                    }
                }
                break;

            // Each sound type needs the write-settings grant first and storage write access
            // second, in that order. Without the first, the settings-screen flow runs and resumes
            // the chain from onActivityResult.
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionAndSet(REQUEST_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE,
                                trackIndex);
                    }
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionAndSet(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND,
                                trackIndex);
                    }
                }
                break;

            case GROUP_ALARM_SOUND:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionAndSet(REQUEST_ALARM_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND,
                                trackIndex);
                    }
                }
                break;

            // Builds a plain-text ACTION_SEND for the chosen track. When the built text is empty,
            // the app-name sentence is used instead.
            case GROUP_SHARE_TRACK:
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            String content;
                            content = (nowPlaying.length() > 0 ?
                                            nowPlaying :
                                            getString(R.string.listening_to,
                                                    ResourceUtils.getAppName(this, stationId))
                            );

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Progressive and full downloads differ only in the last download flag and the
            // AUTOPLAY extra. Both call the bound cache service directly, or start
            // AudioCacheService with a DOWNLOAD intent when it is not bound.
            case GROUP_PROGRESSIVE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true);
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        startTracking = true;
                    }
                }
                break;

            case GROUP_FULL_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, false);
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case GROUP_PLAY_TRACK:
            case GROUP_PLAY_STREAM:
                playTrack(trackIndex);
                startTracking = true;
                break;

            // Pause and stop act only when the track is the service's current track of this
            // playlist; otherwise the click does nothing.
            case GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Reset seeks to 0 when the track is the one playing and clears its stored cache
            // progress. A track that is not playing only has its stored progress cleared, which
            // needs the cache service. The rows are redrawn only when something was reset.
            case GROUP_RESET_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

                        reset = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case GROUP_DELETE_CACHED_TRACK:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only progressive downloads and play actions set startTracking.
        if (startTracking)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Wires the screen, restores saved fields, and then either starts a playlist load or
        // builds the list inline, depending on whether the manager is already busy and whether the
        // resources need expanding.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320370_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(View.NO_ID) lets the inflated controls keep the id declared in their
            // own layout. If inflation returns null, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler: it is used here without a null check, and later
        // code depends on it being set before onStart.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = ResourceUtils.getAppNameResId(this);

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was still pending at save time also counts as restoring track info,
            // which affects the load age below.
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        pendingRefresh = false;

        // When the manager is not already loading, an expandable playlist is read from file. The
        // max age is 86400000 ms (one day), or 0 while the info dialog is shown or being restored.
        if (!Audio320370_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320370_track_types,
                    R.array.Audio320370_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A playlist that does not need expanding is built straight from the four resource
                // arrays, with no manager round trip, and shown at once. The service sync happens
                // when the player connects.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320370/playlist_800052_703316_320370";

                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Audio320370_track_files,
                        R.array.Audio320370_track_titles,
                        R.array.Audio320370_track_descriptions,
                        R.array.Audio320370_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();

                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed from resources. After recreation
            // both flags come from the saved state, and an expansion still in progress restarts
            // the indicator.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320370_track_types,
                        R.array.Audio320370_track_files);
            }

            if (Audio320370_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Starts with theme-derived tints. onToolbarSwatchReady may repaint later with swatch
        // colours.
        applyTheme(-1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // The shuffle entries leave result false, so the base class also sees them after the
            // mode has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries are consumed only when a playlist exists; without one they
                // fall through to the base class unchanged.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    Audio320370.this,
                                    audioService.getClass());

                    startService(stopIntent);
                }

                result = true;
                break;

            // The scroll position and playback state are saved before re-expanding, so
            // refreshTrackList can restore them once the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Prefers the service's now-playing text while it is prepared, ignoring the no_track
            // placeholder, and appends the URI for a shareable current item. Otherwise it uses the
            // local current item through buildNowPlayingText, and finally falls back to the
            // app-name sentence.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying =
                                getString(R.string.listening_to,title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += audioItem.uri;
                    }
                }
                else
                if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                String content =
                        (nowPlaying.length() > 0 ?
                                nowPlaying :
                                getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, stationId))
                );

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);
                result = true;
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is kept as an always-shown icon action only when shareActionEnabled;
        // otherwise it is removed from the inflated menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh entry exists only when needRefresh is set. Finding refreshItem here lets a
        // refresh animation requested before the menu existed start now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is prepared. Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int checkedItem =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                item = subMenu.findItem(checkedItem);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedItem = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                }

                item = subMenu.findItem(checkedItem);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playback state are persisted on every pause.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo",pendingItem);

        outState.putString("LastBad7Html",lastHtml);

        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);

        // The dialog's scroll offset is read live and saved only while the info dialog is showing
        // with its view inflated. Otherwise no offset is stored, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",progressWhenReady);
        outState.putBoolean("NeedRefreshAction",needRefresh);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. By the manager's stored status,
        // EXPANDED re-expands and SAVED reloads with the one-day max age; any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio320370_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player is bound with a START intent only when no bind exists and none is in
        // progress. The cache service is bound independently.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
                    this,AudioService.class);

            startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so every start registers a fresh set.
        if (audioReceiver == null)
        {
            IntentFilter inFilter =
                    new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");

            inFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            inFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            inFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            inFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, inFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter inFilter =
                    new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");

            inFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, inFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter inFilter =
                    new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.PLAYLIST_LOADED");

            inFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            inFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            inFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            inFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, inFilter);
        }

        // The service may not be connected yet, in which case the bar is disabled here; the player
        // connection calls updateSeekBar again once it arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are written back on stop unless the manager is already saving, so a
        // second save request is not queued.
        if (playlistExpandable &&
            !Audio320370_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when either flag is set also releases a bind that had not connected yet.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view and seek bar makes the next start look them up again, and
        // ends the progress updater on its next tick.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen a
            // dialog the user has closed.
            case DIALOG_INFO_IDENTIFIER:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.
                        audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();

            // Cancelling the progress dialog cancels the running fetch and discards the pending
            // item; with no fetch running, cancelling only closes the dialog.
            case DIALOG_INFO_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_INFO_PROGRESS);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_INFO_IDENTIFIER:
                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider and text only when its text is non-empty, and hides all three
                // otherwise. A missing title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View view;
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                        );
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so the
                            // scroll happens after the view has been laid out with the new text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_INFO_PROGRESS:
                final AudioItem audioItem = pendingItem;

                if (audioItem != null)
                {
                    // For live streams, metadata is fetched only when isNewHtml reports a new URI;
                    // otherwise the info dialog is shown directly without fetching. Non-live items
                    // go through AssetInfoTask or StreamInfoTask, and the listener passed to each
                    // delivers the result.
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;

                            StreamMetadataTask metadataTask = new StreamMetadataTask(
                                    new Audio320370MetadataListener(this, audioItem));

                            infoTask = metadataTask;
                            metadataTask.execute(new String[] {audioItem.uri});
                        }
                        else if (handler != null)
                        {
                            handler.post(new Audio320370ShowTrackInfoTask(this, audioItem));
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;

                        final TrackInfoListener callback =
                                new Audio320370TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;

                            try
                            {
                                // An asset name gets the playlist folder as a prefix when the
                                // folder is non-empty. For example, folder "music" and URI "a.mp3"
                                // open "music/a.mp3".
                                String assetName = audioItem.uri;

                                String assetDir = playlist != null ? playlist.folder : null;
                                if (assetDir != null && !"".equals(assetDir))
                                    assetName = assetDir + "/" + assetName;

                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the progress dialog is removed
                                // and the failure shown; no info dialog follows.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio320370TrackInfoErrorTask(this));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[] {audioItem.uri});
                        }
                    }
                }
                else
                    if (handler != null)
                    {
                        handler.post(new Audio320370TrackInfoErrorTask(this));
                    }

                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The blinker is stopped and any fetch cancelled, so no posted work touches this activity
        // after it is destroyed.
        blinker.stop();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                // Only a non-empty result whose first entry is granted sets the sound, using the
                // track stored before the request. A denial or an empty result does nothing.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code used when opening the write-settings screen. The grant is
            // checked again with canWriteSettings instead of being read from resultCode. When a
            // sound request is still pending, the chain continues to the storage-permission step;
            // otherwise the pending values are cleared.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestSoundPermissionAndSet(pendingRequestCode,pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
