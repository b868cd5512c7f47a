/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * play, pause, stop, next and previous intents through startService. onStart binds the player and
 * cache services and registers three broadcast receivers; onStop saves an expandable playlist,
 * unbinds both services and unregisters the receivers. The `playlist` field is either built
 * directly from resource arrays or loaded and expanded by Audio319021_PlaylistManager, whose
 * broadcasts replace it and hand it to the service. Shuffle and repeat modes are persisted in
 * shared preferences and written onto both the activity's playlist and the service's. Track info,
 * sound setting, sharing and cache downloads are reached through numbered context menu groups.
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
 * Acts as its own listener for the control buttons (onClick), for taps on playlist rows
 * (onItemClick) and for building a row's context menu (onCreateContextMenu).
 */
public class Audio319021 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate stores the app name resource id; the share actions use it to name
     * the station when nothing more specific is known.
     */
    private int stationId = -1;
    /**
     * Holds the pending sound request (1 ringtone, 2 notification, 3 alarm) across the permission
     * dialog and the system settings screen; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the track to set as a sound, kept with
     * pendingRequestCode and cleared to -1 with it.
     */
    private int pendingRequestType = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can restore it; the receiver compares it with the no_track string.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and set to null only in onDestroy; it is not cleared on
     * unbind, so code must check isPlayingThisPlaylist or null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart, then again on connection, so it is true
     * while a bind is merely requested as well.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Started once the cache service connects and cancelled in onStop, so it never runs after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved in instance state and reapplied after
     * the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the sections of dialog 2; showTrackInfo fills them and an
     * empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a parcelable, and a non-null value after
     * recreation stops onCreate from requesting the daily playlist reload.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream URL by isNewBadUrl; volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadUrl;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays; it selects loading
     * through the playlist manager over building from resources, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; saved and restored with the instance
     * state.
     */
    private boolean refreshEnabled;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheObserver pendingLoader;
    /**
     * These view fields are looked up lazily by their setters and reset in onStop, so the next
     * access finds the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, so each message updates the same toast with
     * setText.
     */
    private Toast toast = null;
    /**
     * Both colors keep this initial value until applyThemeColors replaces them from the theme or
     * the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarting is set as soon as a bind is requested, so onStart does not bind twice before
     * the connection arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the context
     * menu and their handlers; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Toggled on each blink tick to alternate the current time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts onto
     * the main thread; track info results are delivered through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display was found.
     */
    private int rotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the AudioService instance itself, so the activity
            // calls its methods directly rather than through IPC.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The seek bar and blinking time are synced as soon as the service is available, since
            // playback may already be running or paused from an earlier session.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If the service already holds a non-empty playlist, it is adopted only when it
            // matches ours; a service playing a different playlist keeps it. If the service has
            // none, ours is handed over.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        // Use the service's playlist, since it knows which track is playing.
                        playlist = audioServicePlaylist;
                        // Playback is restarted from index 0 with autoplay off whenever the
                        // activity hands a playlist to the service; the same pair of calls follows
                        // setPlaylist throughout the activity.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected plays the first track now, once
                // only.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons are recomputed from preferences, the stored source of truth for both modes.
            updateModeIconsFromPrefs();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Like the player binder, this one carries a reference to the AudioCacheService
            // instance.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // Queues the cache state file for this playlist before the sync task reads the cache
            // entries.
            cacheService.queueFile("Audio319021_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity field must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask.activity = Audio319021.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Drops the loader when the cache service goes away, so nothing keeps using the
            // disconnected service.
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed time view between visible and invisible, so the time blinks
     * while playback is paused; stopBlink leaves it visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
            {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so the loop ends by itself after pause or stop; a position of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio319021.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title with album, artist and year in parentheses, separated by
     * commas, plus the URI when the item is shareable. For title "Song", empty album, artist
     * "Band" and year "1999" the text is "Song (Band, 1999)". With no title the URI alone is used,
     * and with neither the format gets an empty string.
     */
    private String buildListeningText(final AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += (", " + artist);
                        }
                        if (hasYear) {
                            details += (", " + year);
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += (", " + year);
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                if (audioItem.isShareable()) {
                    // The title is never empty here, so the URI is always preceded by a space.
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, so whichever callback finishes the flow (dialog, permission result
     * or activity result) knows the sound type and track index.
     */
    private void setAsSoundWithPermission(int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = index;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown only when the user has denied the permission before;
            // otherwise the system prompt appears directly and the answer arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode because the dialog outlives this
                                    // call; onRequestPermissionsResult maps the same code to a
                                    // sound type.
                                    ActivityCompat.requestPermissions(Audio319021.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or cancelling drops the pending request so a later
                                    // grant cannot set a sound that was never confirmed.
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // We already have permission
            switch (requestCode) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the maximum age lets it
     * report the file as stale. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.action.LOAD",
                null, this, Audio319021_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319021_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, TrackMetadata metadata)
    {
        // With no metadata only the item title is shown and the stream section is blanked, which
        // hides it in onPrepareDialog.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title is added after a blank line under the item title, as in
            // "Station", newline, newline, "Song".
            trackInfoTitle = (metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title);

            // The stream section is five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = getString((metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Artist, album and year are always cleared here, so those sections stay hidden in the
        // track info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes. The task and pending item are cleared at once so a recreation
     * does not restart the fetch, while the dialog work is posted to the main thread.
     */
    void showTrackInfoRunnable(final AudioItem audioItem, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one; the scroll offset resets so a new track's
                    // info opens at the top.
                    removeDialog(3);
                    showTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE colors the current
     * drawable with the active color; any other mode gets the inactive style and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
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
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the stored preference, in that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Other parts of the code check Playlist.shuffleMode so we must set that as well.
        if (playlist != null) {
            // When turning shuffle on, our own playlist is reordered at once.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if its order differs from ours; when both
                // fields point to the same object, the object was just shuffled and a second
                // shuffle is skipped.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored under PLAYLIST_MODE with commit, which writes synchronously, so
                // getShuffleMode reads the new value right away.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator button passes a
        // message and shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon in the active color; the final setColorFilter decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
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
     * Writes the repeat mode to the service, the playlist, the indicator and the REPEAT_MODE
     * preference; the service is set through its own setter rather than a field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touches go to the cancel listener.
     */
    private void showChoiceDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(getString(android.R.string.ok), listener).setNegativeButton(getString(android.R.string.cancel), listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing this activity's playlist; if
     * another playlist is playing, this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with an empty URL; otherwise checks for the file at the
     * cache service's path for that URL. Called from CacheSyncTask's background thread.
     */
    private boolean cachedFileExists(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * True for any non-null URL other than lastBadUrl; with lastBadUrl null, every non-null URL
     * counts as new.
     */
    private boolean isNewBadUrl(String metadataUrl)
    {
        return metadataUrl != null && !metadataUrl.equals(lastBadUrl);
    }

    /**
     * Shown when the app may not write system settings. Confirming opens the system screen for
     * this package with request code 50, and onActivityResult resumes the pending request from
     * there.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    // Takes over the new playlist's current track and playback state from the service's playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless both the service and the new playlist exist; when the service has no
        // playlist, newPlaylist is handed to it directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Nothing is adopted from the service's list when it already is newPlaylist
                // itself. Otherwise the service's list must be the same
                // playlist as newPlaylist, or this method returns early without handing
                // newPlaylist to the service.
                if (audioServicePlaylist != newPlaylist) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only when its item is the
                    // service's current item. Otherwise the current item is looked up in
                    // newPlaylist by item, then by URI: a service playing item X that sits at
                    // position 5 of newPlaylist yields index 5.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, when nothing is playing or the item is absent, leaves
                    // newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when both are the same object, so the list
                // rows show what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the single toast is reused for every message.
     */
    private void showToast(String text)
    {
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

    /**
     * A color of -1 means no swatch color is known, so the active color comes from the toolbar
     * theme; with no toolbar theme attribute the previous active color is kept.
     */
    private void applyThemeColors(int color)
    {
        // We use this for toolbar elements that don't use a tint, such as text views
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        // We use this for toolbar elements that use a tint, as xml colors don't work with tints
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Transport buttons, title and time texts use the active color; the shuffle and repeat
        // indicators use the inactive color until their update methods recolor them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in a fixed order, each with its own toast: external storage mounted, playlist
     * present, valid index and item, not a live stream, and a phone radio for ringtones. Only then
     * does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setAsSound(final int index, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream can't be set as a sound
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Sets the playlist cursor first, then reads the same index from the adapter, which shows the
     * same playlist, before handing the playlist to the service.
     */
    private void playTrack(final int playlistIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(playlistIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Playback is requested with startService as well as binding, so the service keeps
            // playing after the activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlistIndex);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar fetch the now playing
            // text again, since it sets the title only when this field is null.
            trackTitleView = null;

            // Without a bound service, binding is started here and the seek bar is synced later by
            // onServiceConnected; when bound, it is synced now.
            if (! serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Only the alarm, ringtone and notification types have names; any other type throws
     * IllegalArgumentException. setAsSound passes only these three.
     */
    private String getSoundTypeName(int type)
    {
        int typeId;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * Records the text before touching the view, so it is saved in instance state even when the
     * view does not exist yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the playlist manager with an empty playlist that carries the id, current modes and
     * this class's name, then asks it to expand the resource arrays and save the result. The
     * refresh animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio319021_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio319021/playlist_800052_703316_319021";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio319021_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319021_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319021_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319021_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319021_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319021_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards; returns early
     * before onCreate has found the RecyclerView.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int itemLayoutId = R.layout.audio_list_row_audio319021;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemLayoutId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved under listIndex by savePlaylistState is restored;
        // getPreferences gives this activity its own file, separate from the mode preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A pending refresh starts the first track only while the service is stopped, or is
        // paused on a different playlist.
        if (pendingRefresh && playlist != null && audioService != null) {
            // A paused service is replaced only when it is on another playlist; the flag is
            // cleared even when no track is started.
            boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * A fixed file name rather than this class's own preferences; the shuffle and repeat modes are
     * stored here.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Whenever the preferences exist the result is never null, because the stored value defaults
     * to OFF; the playlist, service and OFF fallbacks apply only when there are no preferences. A
     * stored string that names no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
     * Same pattern as getRepeatMode, defaulting to SEQUENTIAL; the stored value wins over the
     * playlist's and the service's own mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state and current track.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when this activity's playlist matches the one the service holds; most UI updates
     * and receiver handling depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Restores visibility after stopping, so the time is not left hidden halfway through a blink.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 writing system settings needs a separate user grant; on earlier versions it is
     * always allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a phone type of NONE blocks
     * setting a ringtone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress animation; if the menu is not
     * built yet, the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            // Start it once the menu item exists
            refreshAnimating = true;
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always clears the deferred request, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar again on every call. It is enabled only while the service plays this
     * playlist; once the track is prepared, max becomes the duration and the current and total
     * times are shown, and the polling loop starts if the service is playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    // A duration of -1 is unknown and shows "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on the playing playlist; otherwise the
                        // label still follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * The playlist goes to the manager through a static setter before the SAVE intent, because the
     * intent carries only the file name; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.action.SAVE",
                null, this, Audio319021_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319021_playlist.json");
        Audio319021_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIconsFromPrefs()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as a row with no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Each entry carries the playlist index as its item id, which onContextItemSelected reads
        // back; the group id selects the action.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable, non-live items while the cache service is
            // bound: cancel (13) while downloading, delete (19) once saved, download (12)
            // otherwise.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheServiceBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio319021_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the shared static checker whether a parent screen can be reached for the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and list, restores saved state, then either starts the playlist
        // manager or builds the playlist from resources; theme colors are applied last, once every
        // control exists.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319021_activity_title);

        ViewStub stub = ((ViewStub)findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With no inflated id the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubContainer = stub.inflate();
            if (stubContainer == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station name is resolved once and kept for the share fallback text.
        if (stationId == -1) {
            stationId = ResourceUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored from the same keys onSaveInstanceState writes, including "LastBad7Html" for
            // lastBadUrl.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null parcelable means a track info fetch was running when the state was saved.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager is not already working, an expandable playlist is loaded from its saved
        // file, while a fixed one is built from the resource arrays and shown at once.
        if (! Audio319021_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio319021_track_types,
                        R.array.Audio319021_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;

                // Update the playlist once per day, unless track info is being shown
                long maxAgeMillis = 0;
                if (! showingTrackInfo && ! gettingTrackInfo) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day; a maximum age of 0 is passed
                    // while track info is shown or being fetched.
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio319021/playlist_800052_703316_319021";
                builder = builder.fromResources(
                        this,
                        R.array.Audio319021_track_files,
                        R.array.Audio319021_track_titles,
                        R.array.Audio319021_track_descriptions,
                        R.array.Audio319021_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // If the manager is already loading, its broadcast will deliver the playlist; only a
            // fresh start recomputes whether it is expandable, and a running expansion resumes the
            // refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                            this,
                            R.array.Audio319021_track_types,
                            R.array.Audio319021_track_files);
                refreshEnabled = playlistExpandable;
            }
            if (Audio319021_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainerLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is being fetched
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case 2:
            // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both dismissals clear the flag, so the dialog is not reopened
                                // after a recreation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch, drops the pending item
                        // and removes the dialog, so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes back from the write settings screen; if the grant was given and a
        // request is pending, the flow continues to the storage permission check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts the playlist's current track, or
            // track 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles shuffle between SEQUENTIAL and SHUFFLE, reading the
                // current mode from preferences.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    // Context menu groups 11-19 are cache and playback actions on a single track
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index set in onCreateContextMenu; -1 means the item did not
        // come from that menu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Only stores the item and opens the progress dialog; onPrepareDialog for
                    // dialog 3 starts the actual fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 1:
            // Each sound type first needs the write settings grant, then the storage permission,
            // before setAsSound runs; the same request code travels through every step.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(1, index);
                }
                else {
                    requestWriteSettings(1, index);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, index);
                }
                else {
                    requestWriteSettings(2, index);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, index);
                }
                else {
                    requestWriteSettings(3, index);
                }
            }
            break;
        case 4:
            if (shareAllowed) {
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String text = buildListeningText(audioItem);
                        // Falls back to the station name when the item yields no text.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, ResourceUtils.getAppName(this, stationId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // A bound cache service downloads directly; otherwise a DOWNLOAD intent starts
                    // the service with the URI and the autoplay extra, true for group 11 and false
                    // for group 12.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true);
                    }
                    else {
                        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, false);
                    }
                    else {
                        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 18:
            // Rewinds the track: the current playing track is seeked to 0, and the cached progress
            // for the URI is reset to 0 whether or not it is playing, then the list is redrawn.
            if (audioService != null && playlist != null) {
                boolean mustUpdateAdapter = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    mustUpdateAdapter = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    mustUpdateAdapter = true;
                }
                if (mustUpdateAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                    else {
                        // Without a bound cache service, deletion is requested through a DELETE
                        // intent.
                        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when a guard skipped the action.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon only when showShareAction is set;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays in the menu only for expandable playlists, and a refresh requested before
        // the menu existed starts its animation now.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // A content ad that loads later is placed into the same container as the one loaded in
        // onCreate.
        super.onDelayedAdLoad();
        LinearLayout adContainerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainerLayout);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blink, cancels any running info fetch and drops the service reference so
        // callbacks after destruction find nothing to act on.
        blinkTimer.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.share: {
            String text = "";
            // Share text comes from the service's now playing text, unless it is the no_track
            // placeholder, followed by the URI for a shareable item; without a prepared track,
            // from the playlist's current item.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildListeningText(playlist.getCurrentItem());
            }

            // If we don't know what is playing, share the name of the station.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ResourceUtils.getAppName(this, stationId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);

            result = true;
            break;
        }
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList restores it when the
            // expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle cases leave result false, so the item is also passed to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        default:
            break;
        }
        // Items not handled above, or handled without setting result, go to the superclass.
        if (! result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and current track whenever the activity leaves the foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before every display of a managed dialog: dialog 2 is filled from the trackInfo
        // fields, and dialog 3 starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(title);
                }

                // Each section has a heading, a divider line and a text; all three are shown
                // together only when the field has text, and hidden together otherwise.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { public void run() {
                                                                    scrollView.scrollTo(0, trackInfoScrollY); } });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata unless their URL equals lastBadUrl, in which
                // case the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoListener listener = new Audio319021MetadataListener(this, audioItem);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfoRunnable(audioItem, TrackMetadata.empty());
                    }
                    break;
                }

                pendingItem = audioItem;
                TrackInfoListener listener = new Audio319021TrackInfoListener(this, audioItem);
                // Assets are read through a file descriptor, with the playlist folder prepended
                // when set: folder "music" and URI "a.mp3" open "music/a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(getAssets().openFd(filename));
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and a task
                        // is posted that shows whatever info is known.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio319021ShowTrackInfoTask(this, audioItem));
                        }
                    }
                    break;
                }
                // Any other item is fetched over its URI by a stream info task.
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(audioItem.uri);
                break;
            }
            // With no pending item the error task is posted instead.
            if (handler != null) {
                handler.post(new Audio319021TrackInfoErrorTask(this));
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem sequentialMenuItem;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu entry matching the stored mode; checking one item of the
                // group is enough to show the selection.
                Playlist.ShuffleMode mode = getShuffleMode();

                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                sequentialMenuItem = shuffleMenu.findItem(id);
                if (sequentialMenuItem != null) {
                    sequentialMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id;
                switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }

                sequentialMenuItem = repeatMenu.findItem(id);
                if (sequentialMenuItem != null) {
                    sequentialMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        // The track index comes from the stored request, since the permission callback carries
        // only the request code.
        int index = pendingRequestType;
        switch (requestCode) {
        case 1:
            // A denial, or an empty results array from an interrupted request, sets nothing; the
            // pending request is cleared in every case.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(index, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On returning to an expandable playlist, the manager's saved status decides: EXPANDED
        // expands again, SAVED reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio319021_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch runs, so a non-null value on restore means
        // the fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it is visible; otherwise the last
        // known value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds both services and registers each receiver only if that is not done already, then
        // syncs the seek bar with whatever the service is doing.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // Start service if not already bound
            serviceStarting = true;
            // The bind intent carries the START action and player type 0; the connection callback
            // does the rest once the service is up.
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value of bindService is stored, so onStop unbinds even when the
            // connection has not arrived yet.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Receives playback state, now playing text, position, track change and error
            // broadcasts from the audio service.
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            // Receives load, save, expand and error results from the playlist manager service.
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && ! Audio319021_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from service
        if (serviceBound || serviceStarting) {
            // The service is unbound only if a bind was requested; playback continues because it
            // was started with startService.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister broadcast receivers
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

        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // A swatch of -1 leaves the controls' background alone; the title color is still applied,
        // and -1 there falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = ((LinearLayout)findViewById(R.id.music_controls));
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen does not show state
            // for tracks it does not list.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing shows the new title and the pause button and resets the time to 0:00
                // before the track starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // Stopping clears the title unless it already shows the no_track placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }

                // Every state change redraws the rows, since they show the current track's
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, any text other than the placeholder
                // becomes blank.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // Errors replace the title with the service's message when one is given.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, in which case the new playlist is handed to the
                // service below.
                boolean mustAdvanceFirst = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    mustAdvanceFirst = (serviceList == null || serviceList.matches(playlist));
                }

                // The current modes are read first and written onto the loaded playlist, so the
                // stored preferences win over the modes saved in the file.
                Playlist.RepeatMode repeatModeBackup = getRepeatMode();
                Playlist.ShuffleMode shuffleModeBackup = getShuffleMode();

                Playlist loadedPlaylist = Audio319021_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeBackup;
                    playlist.shuffleMode = shuffleModeBackup;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIconsFromPrefs();

                    // The loaded playlist is saved again after it has been synced and shown.
                    savePlaylist();

                    // mustAdvanceFirst can be true only when audioService was non-null, so
                    // dereferencing it here is covered.
                    if (mustAdvanceFirst) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After loading, the seek bar and the paused blink are restored for a playlist
                    // the service is playing.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mustAdvanceFirst = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    mustAdvanceFirst = (serviceList == null || serviceList.matches(playlist));
                }

                Playlist.RepeatMode repeatModeBackup = getRepeatMode();
                Playlist.ShuffleMode shuffleModeBackup = getShuffleMode();

                Playlist expandedPlaylist = Audio319021_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatModeBackup;
                    playlist.shuffleMode = shuffleModeBackup;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIconsFromPrefs();

                    if (mustAdvanceFirst) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when no expanded playlist was returned.
                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only a failed
                    // expansion needs action, which is stopping the animation.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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

    /**
     * This task reads the activity's playlist and services once, from a background thread. The
     * activity field must be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set by the cache connection before execute; every field read in doInBackground goes
         * through it.
         */
        Audio319021 activity;

        @Override
        protected final Boolean doInBackground(Object... input)
        {
            // The fields are read once on the background thread, and the loop works on these local
            // copies.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                // Both network checks are taken once, before the loop; isOnWifi gates clearing
                // saved flags and isOnline gates resuming queued downloads.
                boolean isOnWifi = NetworkUtils.isCacheAvailable();
                boolean isOnline = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    boolean sameAsServicePlaylist = playlist.matches(player.getPlaylist());
                    // For another playlist an empty item is used, so no track here counts as the
                    // active one.
                    AudioItem currentItem = (sameAsServicePlaylist ? player.getCurrentItem() : AudioItem.empty());
                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isActiveTrack = audioItem.matches(currentItem);
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // While the cache is available, a track stays marked as saved
                                // only with its cached file present; otherwise the saved flag is
                                // cleared.
                                if (cacheItem.saved && isOnWifi && !activity.cachedFileExists(url)) {
                                    cache.setSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded without autoplay, and only for
                                // cacheable non-live items.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsServicePlaylist || !isActiveTrack) {
                                        cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state keeps its entry
                            // unchanged.
                            if (sameAsServicePlaylist && isActiveTrack) {
                                CacheItem.CacheState state;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (player.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                cache.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the saved flags are checked against the files on disk.
                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (cache.containsItem(url)
                                    && cache.getItem(url).saved
                                    && isOnWifi && !activity.cachedFileExists(url)) {
                                cache.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any cache entry was changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
