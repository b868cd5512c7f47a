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
import android.content.res.Resources;
import android.graphics.Color;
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
 * Playlist screen with music controls. It binds AudioService for playback and reconciles its own
 * Playlist with the service's copy whenever either one changes. Shuffle and repeat modes persist
 * in SharedPreferences and win over the playlist's own fields. Playlist loading, saving and
 * expansion run in Audio320480_PlaylistManager and report back by broadcast.
 */
public class Audio320480 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Music controls background color
    private int toolbarColor;

    // Owner ID used for the default share text
    int ownerId = -1;

    // Status text
    private String statusText;

    // Pending ringtone request
    private int pendingRequestType = -1;
    /**
     * -1 in either field means no pending request. Every outcome (granted, denied, dismissed, or
     * handled directly) resets both together, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestTrack = -1;

    // List and service
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    // Toolbar progress
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    // Refresh action and playlist expansion
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    // Seek bar, music controls, and blink state
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;

    // Track title and colors
    private TextView trackTitleView;
    /**
     * Color.WHITE is 0xFFFFFFFF. Clearing bit 29 gives 0xDFFFFFFF, white at alpha 0xDF (223 of
     * 255). This is used until applyColorTheme assigns a color.
     */
    private int primaryColor = Color.WHITE & ~0x20000000;
    private int accentColor = Color.WHITE & ~0x20000000;

    // Track info
    boolean showingTrackInfo;
    AudioItem pendingTrack;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    // Service connections
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onStart checks it together with serviceBound so a
     * second bind is not issued while the first connection is still pending.
     */
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the shared ServiceBinder type, and the service comes from its
            // serviceRef. The cast assumes the bound service is an AudioService, which holds
            // because onStart and playTrackAt bind to that class.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Set up the seek bar and track title
            refreshSeekBar();

            // Blink the current time while the service is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                // A Paused broadcast sent while this activity was stopped was never received, so
                // blinking is restarted from the service's state on every reconnect.
                blinkTimer.start();
            }

            // Synchronize the service with the current playlist
            Playlist servicePlaylist;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();

                // If the service holds the same playlist,
                // adopt the service's copy.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service already holding a non-empty playlist that isSameAs ours is
                    // adopted, so the activity, adapter and service share one instance with one
                    // current index. A different non-empty playlist is left untouched: the service
                    // keeps playing it and this activity only shows its own list.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If the service has no playlist, copy
                // our playlist to the service.
                else {
                    // Reached only when the service holds no playlist or an empty one, so an idle
                    // service is given ours without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playing if we have a refresh pending
                if (refreshPending) {

                    // Start over at the beginning
                    playTrackAt(0);

                    // Reset flag
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the persisted modes, since getShuffleMode and
            // getRepeatMode read SharedPreferences before looking at the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection is severed
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Start playing from the first track once the playlist and service are ready
    private boolean refreshPending;

    // Set when the activity is retained across a configuration change
    private boolean retainedConfig;

    private static boolean sFirstRun = true;

    // Resolves whether the parent activity can be reached
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    // Handler for posting to the UI thread
    private final Handler handler = new Handler();
    private Audio320480.CacheSyncTask cacheTask;

    // Context menu and action bar features
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    // Cache service
    private AudioCacheService audioCacheService;
    private CacheObserver cacheHelper;

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.queueFile("Audio320480_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio320480.this;
            cacheTask.execute();
        }

        // Called when the connection is severed
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Device screen orientation
    private int displayRotation = -1;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private Audio320480.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio320480.SetRingtoneReceiver setRingtoneReceiver;

    // Current time blink timer
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick flips the current time's visibility. INVISIBLE keeps its space in the layout,
        // so neighbouring views do not shift. Whoever stops the timer sets it VISIBLE again,
        // because it may stop in the hidden phase.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Return a share description for the given track
    private String getTrackDescription(AudioItem track) {
        // Builds "title (album, artist, year)", skipping empty parts, then a space and the URI for
        // web URIs. For example, title "Intro", album "Live" and artist "Band" give "Intro (Live,
        // Band)". Without a title only the URI is used.
        String description = "";

        if (track != null) {
            boolean hasTitle = track.title != null
                    && track.title.length() > 0;

            // Use the track title if available
            if (hasTitle) {
                description = track.title;

                // Use album, artist, and year if available
                boolean hasAlbum = track.album != null
                        && track.album.length() > 0;
                boolean hasArtist = track.artist != null
                        && track.artist.length() > 0;
                boolean hasYear = track.year != null
                        && track.year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    description +=  " (";

                    if (hasAlbum) {
                        description += track.album;

                        if (hasArtist) {
                            description += ", " + track.artist;
                        }

                        if (hasYear) {
                            description += ", " + track.year;
                        }
                    }

                    else if (hasArtist) {
                        description += track.artist;

                        if (hasYear) {
                            description += ", " + track.year;
                        }
                    }

                    else if (hasYear) {
                        description += track.year;
                    }

                    description += ")";
                }

                // Append the track URI if it can be shared
                if (track.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += track.uri;
                }
            }

            // Use the URI as a description otherwise
            else {
                boolean hasUri = track.uri != null
                        && track.uri.length() > 0;

                if (hasUri) {
                    description = track.uri;
                }
            }
        }

        // Always wrapped in listening_to. A null track, or one with neither title nor URI, fills
        // the format with an empty string.
        return getString(R.string.listening_to, description);
    }

    /**
     * The track and type are stored before any check because the permission answer arrives later,
     * in onRequestPermissionsResult, and carries only the request code. The type itself is used as
     * that request code, so it must be one of REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND
     * or REQUEST_SET_ALARM_SOUND (1 to 3).
     */
    private void checkPermissionAndSetRingtone(int type, int index) {
        pendingRequestType = type;
        pendingRequestTrack = index;

        boolean writeExternalAllowed = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        // If permission has been granted, set the ringtone
        if (writeExternalAllowed) {
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct set so a later REQUEST_WRITE_SETTINGS result in
            // onActivityResult cannot replay this request.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }

        // Otherwise, request the permission
        else {
            boolean rationaleRequired = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If no rationale is required, directly
            // request the write external storage permission.
            if (!rationaleRequired) {
                // The request code is the pending type, 1 to 3. onRequestPermissionsResult maps it
                // back to a RingtoneManager type and reads the track from pendingRequestTrack.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
            }

            // Otherwise, give the user a chance to back out
            else {
                // Shown when the user has denied the permission before. BUTTON_POSITIVE asks
                // again. Any other button, or cancelling the dialog, drops the pending request so
                // nothing is replayed later.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio320480.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            }
        }
    }

    /**
     * The manager loads the saved JSON, with maxAgeMillis passed as the maximum age. The outcome
     * is broadcast to PlaylistManagerReceiver, which exists only between onStart and onStop.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.action.LOAD",
                null, this, Audio320480_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio320480_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    // Populate the TrackInfo dialog
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {

        // Clean up the task and track
        infoTask = null;
        // Clearing these before the dialog switch means onSaveInstanceState no longer saves a
        // pending fetch, and cancelling the progress dialog finds no task to stop.
        pendingTrack = null;

        // Populate the dialog on the UI thread
        if (handler != null) {
            // Posted to handler, which was created with the activity on the main thread, so the
            // dialog calls run there even when a task reports its result from elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo;

                    // Remove the progress dialog and
                    // show the TrackInfo dialog instead.
                    removeDialog(Audio320480.DIALOG_GETTING_TRACK_INFO);

                    // Format and display the track info
                    if (result != null && result != TrackMetadata.empty()) {

                        // Format the track title
                        String lineBreak = System.getProperty("line.separator");
                        // A stream that reports a song adds it after a blank line. For example,
                        // title "Station" and song "Song" give "Station", two line separators,
                        // then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Format the shoutcast info
                        int resId = (result.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        // Any nonzero status counts as online. The listener, peak, max and bitrate
                        // lines follow, one per line separator.
                        shoutcastInfo = getString(resId);

                        shoutcastInfo += lineBreak + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        shoutcastInfo += lineBreak + getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        shoutcastInfo += lineBreak + getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        shoutcastInfo += lineBreak + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }

                    // Otherwise, show only the track title
                    else {
                        shoutcastInfo = "";
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows. The
                    // description comes from the playlist item, not from the fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL, and any unlisted mode, resets the icon and uses the accent color. SHUFFLE
        // keeps the current drawable and uses the primary color.
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int colorId;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = accentColor;
                    break;
                case SHUFFLE:
                    colorId = primaryColor;
                    break;
            }

            shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    // Accessors for the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastMessage) {
        // Set the shuffle mode in our playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Toggle shuffle in the audio service's playlist as well
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service's playlist if shuffle is on
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service holding the very object adopted in onServiceConnected was already
                // shuffled above and has the same order, so it is not shuffled a second time. That
                // keeps both sides on one order.
                boolean playlistsEqual =
                        playlist != null && servicePlaylist.hasSameOrder(playlist);

                if (!playlistsEqual) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(mode);

        // Get the SharedPreferences object
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            // Get the preferences editor to write changes
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Store the shuffle string and commit the change
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously. getShuffleMode reads this key on the next toggle,
                // so the value is in place before any later read.
                editor.commit();
            }
        }

        // Show a Toast if a message was sent
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Update the repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon in the accent color. ONE_TRACK uses the repeat-one icon
        // and ALL_TRACKS the plain icon, both in the primary color.
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int colorId;
            switch (mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = ThemeUtils.resolveColor
                            (this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorId);
                    colorId = primaryColor;
                    break;
            }

            repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    // Accessors for the repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage) {
        // Toggle repeat in the audio service as well
        if (audioService != null) {
            // Service and playlist get the same mode, then it is persisted under REPEAT_MODE for
            // getRepeatMode.
            audioService.setRepeatMode(mode);
        }

        // Set the repeat mode in the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat indicator
        updateRepeatIndicator(mode);

        // Get the SharedPreferences object
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            // Get the preferences editor to write changes
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Store the repeat string and commit the change
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a Toast if a message was sent
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Show a two-button message dialog
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The callers' click listeners branch on which: BUTTON_POSITIVE goes ahead and every other
        // button drops the pending request. The cancel listener handles dismissal without a
        // button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(getString(android.R.string.ok), clickListener)
                .setNegativeButton(getString(android.R.string.cancel), clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Update the play and pause buttons
    private void updateMusicControls(boolean animateNow) {
        // Pause shows only while animateNow is true and the service is on our playlist. Otherwise
        // play shows, so exactly one of the two is visible. Buttons are fetched lazily because
        // they come from the inflated ViewStub.
        boolean apply = animateNow && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (apply) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (apply) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Return true if the given URI is not null
    // and differs from the last bad one.
    private boolean isNewBadHtml(final String newHtml) {
        // False for a null URI, so a live stream without a URI skips the fetch and shows the title
        // only.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    // Return true if the cached file for the given URI exists
    private boolean isTrackFileCached(String uri) {
        // Needs a bound cache service. Without one, or for a null or empty URI, it returns false,
        // which CacheSyncTask treats as a missing download.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Opens the system write-settings screen for this package. The answer comes back to
     * onActivityResult under REQUEST_WRITE_SETTINGS, where the stored type and track resume the
     * flow. It is reached only when canWriteSettings is false, which happens only on API 23 and
     * above, where this settings action exists.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in the URI must equal this app's package, or the
                                // settings screen does not open on this app's own entry.
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(
                                        intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    // Show a short Toast notification
    private void showToast(String message) {
        // Display the Toast if the message is not empty
        if (message != null && message.length() > 0) {

            // Reuse the previous Toast if there is one
            if (toast == null) {
                // One Toast is reused, so quick successive messages replace the text shown rather
                // than stacking up one toast per call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Show the Toast
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE means no color was given. The toolbar theme's primary color is then used if the
     * theme is defined; otherwise primaryColor keeps its current value. The accent starts equal to
     * the primary and is replaced by the theme's secondary color when the theme exists.
     */
    private void applyColorTheme(int color) {

        // Use the toolbar theme's color if no color was given
        if (color == Color.WHITE) {

            // Use the specified toolbar theme if defined
            int toolbarThemeId = ThemeUtils.resolveResourceId
                    (this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = color;
            }

            // Use the given color
        } else {
            primaryColor = color;
        }

        // Use the primary color as the accent color
        accentColor = primaryColor;

        // Use the accent color from the toolbar theme if defined
        int toolbarThemeId = ThemeUtils.resolveResourceId
                (this, R.attr.toolbar_theme);
        // The accent is resolved even when a color was given, so a theme's secondary color always
        // overrides the primary-based accent.
        if (toolbarThemeId != 0) {
            color = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
            accentColor = color;
        }

        // Play, pause, prev, next, title and both times get the primary color, and the two
        // indicators get the accent. updateShuffleIndicator and updateRepeatIndicator later
        // recolor the indicators by mode.
        ImageView imageView;
        TextView textView;

        // Set the play button color to the primary color
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the pause button color to the primary color
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the track title text color to the primary color
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Set the current time text color to the primary color
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Set the previous track button color to the primary color
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the next track button color to the primary color
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the shuffle mode indicator color to the accent color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the repeat mode indicator color to the accent color
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the total time text color to the primary color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    // Set a ringtone from the specified audio item
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and phone service (for TYPE_RINGTONE only). Each failure shows a long Toast and
        // returns. ringtoneType must be one of the three RingtoneManager types, or
        // getRingtoneTypeName throws.
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState());

        // Bail if there is no external storage.
        if (!storageMounted) {
            Toast.makeText(Audio320480.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if there is no playlist available to set a ringtone from
        if (playlist == null) {
            Toast.makeText(Audio320480.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;
        boolean validTrack = playlist.isValidIndex(index);
        audioItem = validTrack ? playlist.getItem(index) : null;

        // Bail if we could not get the context item
        if (audioItem == null) {
            Toast.makeText(Audio320480.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if the user tries to set a live stream as a ringtone
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(Audio320480.this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if the user tries to set a ringtone on a device without phone service
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio320480.this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the ringtone
        Intent intent = new Intent(Audio320480.this,
                SetRingtoneService.class);
        // The item and the playlist folder are handed to SetRingtoneService, which does the write.
        // Its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver only while the activity
        // is started.
        intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        startService(intent);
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
     * The selection is recorded first, so the index survives even when nothing can play. The item
     * is read from the adapter, which needs recyclerView from onCreate. Without a bound service
     * the call ends after the selection.
     */
    private void playTrackAt(int index) {
        // Select the track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        boolean validTrack;
        AudioItem audioItem;

        // Get the selected audio item from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is fed the same playlist through refreshList or onServiceConnected, so its
        // indices match the playlist's.
        validTrack = adapter != null;
        audioItem = validTrack ? adapter.getItem(index) : null;

        // If there isn't a track, don't play
        if (audioItem == null) {
            return;
        }

        // Bail if the service isn't ready
        if (audioService != null) {

            // Update the service's playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Request playback of the selected track
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());

            // Provide the track index
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Clear the track title view reference
            trackTitleView = null;

            // Bind to the service if not already done so
            boolean done = !serviceBound;
            // The first play binds with the play intent itself, and the new connection then calls
            // refreshSeekBar. Once bound, the bar is refreshed directly.
            if (done) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }

            // Otherwise, populate the seek bar for the new track
            else {
                refreshSeekBar();
            }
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

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int strId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names. Any other value
                // throws rather than returning a blank label.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(strId);
    }

    /**
     * statusText is kept even without a view, so onSaveInstanceState can save it and onCreate can
     * re-apply it.
     */
    private void setTrackTitle(String text) {
        // Store the String for saving the instance state
        statusText = text;

        // Retrieve the TextView if we don't have it already
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * These extras must match the keys the receiving services read, character for character.
     */
    private static final String EXTRA_AUDIO_FOLDER =
            "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_AUDIO_ITEM =
            "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_FILENAME =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_INDEX =
            "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE =
            "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE";

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. onCreateDialog builds them and onPrepareDialog fills them on
     * every showDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group IDs
    private static final int RINGTONE_ACTION_ID = 1;
    /**
     * Group ids pick the action in onContextItemSelected, and the item id carries the track index.
     * onCreateTrackContextMenu adds only the ringtone, notification, alarm, share and track info
     * groups.
     */
    private static final int NOTIFICATION_ACTION_ID = 2;
    private static final int ALARM_ACTION_ID = 3;
    private static final int SHARE_ACTION_ID = 4;
    private static final int GET_TRACK_INFO_ACTION_ID = 6;

    private static final int QUEUE_DOWNLOAD_ACTION_ID = 11;
    private static final int DOWNLOAD_ACTION_ID = 12;
    private static final int REMOVE_DOWNLOAD_ACTION_ID = 13;
    private static final int PLAY_NOW_ACTION_ID = 14;
    private static final int PLAY_SELECTED_ACTION_ID = 15;
    private static final int PAUSE_TRACK_ACTION_ID = 16;
    private static final int STOP_TRACK_ACTION_ID = 17;
    private static final int RESET_POSITION_ACTION_ID = 18;
    private static final int CACHE_ACTION_ID = 19;

    // Last URI whose track info could not be fetched, and the running info task
    volatile String lastBadHtml;
    /**
     * lastBadHtml is saved and restored under "LastBad7Html". A live stream whose URI equals it is
     * shown without a fetch.
     */
    TrackInfoTask infoTask;

    // Expand the current playlist
    private void expandPlaylist() {
        // The template goes to the manager through a static setter before startService, because
        // the intent carries only resource ids and the filename. Both actions use the same name as
        // onCreate, so the expanded playlist isSameAs the built one.
        final Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320480_PlaylistManager.class);

        // Build the playlist template handed to the playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320480/playlist_800052_703316_320480";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio320480_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add the array resource IDs
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320480_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320480_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320480_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320480_track_types);

        // Add the filename
        intent.putExtra(EXTRA_FILENAME, "Audio320480_playlist.json");

        // Save the playlist once it has been expanded
        boolean saveAfterExpanding = true;
        // With this flag set, the manager saves the result to "Audio320480_playlist.json", which
        // loadPlaylist reads back later.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

        // Start the expansion service and show
        // a spinner in place of the refresh action
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        updateProgressState();
    }

    // Refresh the list UI
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Set the new list
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320480));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The scroll index lives in getPreferences, the activity-private file. The shuffle and
            // repeat modes live in the named file returned by getPrefs.
            int savedPos = prefs.getInt("listIndex", 0);

            // Set the position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPos);
            }
        }

        // Start playing if we have a refresh pending. . .
        if (refreshPending && playlist != null && audioService != null) {
            boolean serviceAttached = playlist.matches(audioService.getPlaylist());

            // Restarts from the first track only if the service is stopped, or paused on a
            // different playlist. A service paused on this playlist stays paused.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceAttached)) {
                playTrackAt(0);
            }

            // Reset flag.
            refreshPending = false;
        }
    }

    // Return the activity's SharedPreferences.
    private SharedPreferences getPrefs() {
        // A fixed file name, so the shuffle and repeat modes stored here are read back by every
        // instance of this activity.
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    // Return the repeat mode from the preferences, playlist, or audio service.
    // If the mode cannot be retrieved from any of these sources, return OFF.
    private Playlist.RepeatMode getRepeatMode() {

        // Get the repeat mode from SharedPreferences if possible
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode thisMode;
        // valueOf throws IllegalArgumentException for a stored name RepeatMode does not declare.
        // With preferences available the stored or default value always wins, so the playlist and
        // service fallbacks are used only when getSharedPreferences returns null.
        thisMode = (prefs != null) ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;

        if (thisMode != null) {
            return thisMode;

            // Otherwise, if the playlist is not null, get
            // the repeat mode from the current playlist.
        } else if (playlist != null) {
            return playlist.repeatMode;

            // Otherwise, if the audio service is
            // not null, get the repeat mode from it.
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        }

        // Repeat mode is OFF by default
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Get the shuffle mode from SharedPreferences if possible
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode thisMode;
        // Same rule as the repeat mode. The stored PLAYLIST_MODE name must match a ShuffleMode
        // constant, and renaming a constant breaks values already stored.
        thisMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        if (thisMode != null) {
            return thisMode;

            // Otherwise, if the playlist is not null, get
            // the shuffle mode from the current playlist.
        } else if (playlist != null) {
            return playlist.shuffleMode;

            // Otherwise, if the audio service is
            // not null, get the shuffle mode from it.
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        }

        // Shuffle is off by default
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Save the list position, player state, and current track
    private void savePlaybackState() {
        int listPos = 0;

        // Retrieve the first visible position from the LayoutManager
        if (layoutManager != null) {
            // NO_POSITION (nothing fully visible, or an empty list) is stored as 0. Nothing is
            // saved while layoutManager is null.
            listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            listPos = (listPos != RecyclerView.NO_POSITION) ?
                    listPos : 0;

            // Get the SharedPreferences object
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                // Get the preferences editor to write changes
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // Store the list position
                    editor.putInt("listIndex", listPos);

                    // Store the player state name and playlist track index
                    if (playlist != null) {
                        // The player state is saved by enum name and the current track by index,
                        // in the same private preferences as listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the editor changes
                    editor.commit();
                }
            }
        }
    }

    // Return true if the current playlist is
    // the same as the playlist in the service.
    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists only. It is true whether the service is playing, paused or stopped on
        // ours.
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }

        return false;
    }

    // Return true if the API level has no write settings
    // permission or if the user can write settings.
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Older levels grant WRITE_SETTINGS at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Return true if this device has phone service
    private boolean hasPhoneService() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Can't find it? Assume there is one.
        if (tm == null) {
            // With no TelephonyManager the device counts as having phone service, so the ringtone
            // action and ringtone setting stay available.
            return true;
        }

        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Replace the refresh toolbar action with a progress bar
    private void updateProgressState() {
        // onCreate can run before onCreateOptionsMenu, so a request made before the menu exists is
        // kept in startProgressWhenReady and replayed there. The flag is saved across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

            // Otherwise, show the spinner as soon
            // as the activity's options are drawn.
        } else {
            startProgressWhenReady = true;
        }
    }

    // Restore the refresh toolbar action
    private void stopProgressState() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even with no menu item, so a menu created later does not start a spinner nobody
        // will stop.
        startProgressWhenReady = false;
    }

    // Refresh the seek bar
    private void refreshSeekBar() {

        // Get the seek bar and return if it could not be found
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Looked up on every call because onStop drops the reference.
        if (seekBar == null) {
            return;
        }

        // Populate the seek bar based on the service state
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Enabled only while the service is on our playlist. For another playlist the bar is
            // disabled and the play and pause buttons are left as they are.
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // Populate the track title text
                if (trackTitleView == null) {
                    // The title is read from the service only when trackTitleView is null.
                    // playTrackAt clears it for exactly this reason.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String timeText = null;

                // Update the progress counter
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                }

                // Return the seek bar to the start position if necessary
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                // Set the current time text
                setCurrentTimeText(timeText);

                // Populate the total time
                timeText = null;
                int mediaLength = audioService.getDuration();
                if (mediaLength != -1) {
                    timeText = TimeFormatter.format(mediaLength);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);

                // Keep updating the seek bar while playing
                if (audioService.isPlaying()) {
                    // Starts the one-second polling in seekRunnable, which keeps rescheduling
                    // itself while the service plays.
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }

            // Otherwise, clear the seek bar
            else {
                seekBar.setProgress(0);
            }

            // Attach a listener to update the
            // playback position in the service
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // Only user drags reach the service. Programmatic setProgress calls from
                        // polling and broadcasts have fromUser false, so they never feed back into
                        // seekTo. The time text follows the drag even when the service is on
                        // another playlist.
                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar,
                                int progress,
                                boolean fromUser) {

                            // Pass the user's seek input to the audio service
                            if (fromUser && audioService != null) {

                                // Only update the media player if we're playing the current playlist
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Set the time text in any case
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            boolean playing = audioService.isPlaying();

            // Update the play and pause buttons
            updateMusicControls(playing);

        }

        // Otherwise, disable the seek bar
        else {
            seekBar.setEnabled(false);
        }
    }

    // Save the loaded playlist
    private void savePlaylist() {

        // Request the playlist manager to save the playlist
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.action.SAVE",
                null, this, Audio320480_PlaylistManager.class);

        // Apply the filename
        intent.putExtra(EXTRA_FILENAME, "Audio320480_playlist.json");

        // Hand the playlist to the playlist manager
        Audio320480_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Polls every 1000 ms while playing. It stops once playback stops or after onStop nulls
     * seekBar.
     */
    private final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                // Update the seek bar if we have one
                if (seekBar != null) {

                    // Update the progress counter
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }

                    // Reset the time text otherwise
                    else {
                        // Position -1 means the service has none. ProgressBar clamps it to 0, and
                        // the text shows "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Continue updating the seek bar if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative indices, such as NO_POSITION from the adapter, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        // Bail if the index is negative
        if (index < 0) {
            return;
        }

        // Start to load the selected track
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu,
                                              int index) {

        // Bail if there is no playlist or the index is invalid
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Get the selected AudioItem
        AudioItem audioItem = playlist.getItem(index);

        // Set the context menu header title to the title of this item if possible
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);

            // Add the "Track Info" action
            contextMenu.add(GET_TRACK_INFO_ACTION_ID, index, 0, R.string.audio_context_menu_track_info);
        }

        // Otherwise, use a generic header title
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add the "Set as Ringtone" action if enabled and the device has phone service
        if (ringtoneAllowed && hasPhoneService()) {
            // The ringtone action appears only with phone service, the same condition
            // setRingtoneFromItem enforces for TYPE_RINGTONE.
            contextMenu.add(RINGTONE_ACTION_ID, index, 0, R.string.audio_context_menu_ringtone);
        }

        // Add the "Set as Notification Sound" action if enabled
        if (notificationAllowed) {
            int stringId = R.string.audio_context_menu_notification_sound;
            contextMenu.add(NOTIFICATION_ACTION_ID, index, 0, stringId);
        }

        // Add the "Set as Alarm Sound" action if enabled
        if (alarmAllowed) {
            int stringId = R.string.audio_context_menu_alarm_sound;
            contextMenu.add(ALARM_ACTION_ID, index, 0, stringId);
        }

        // Add the "Share" action if enabled
        if (shareAllowed) {
            contextMenu.add(SHARE_ACTION_ID, index, 0, R.string.audio_context_menu_share);
        }

        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && audioCacheService != null) {
            CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(REMOVE_DOWNLOAD_ACTION_ID, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.saved) {
                contextMenu.add(CACHE_ACTION_ID, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(DOWNLOAD_ACTION_ID, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320480_activity_title);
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
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handler for the Intent to grant the WRITE_SETTINGS permission
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            // Resume the pending request if the user granted us this permission
            if (canWriteSettings()) {
                // The grant is read again through canWriteSettings rather than from resultCode.
                // The flow then continues to the storage-permission check in
                // checkPermissionAndSetRingtone.
                if (pendingRequestType != -1
                        && pendingRequestTrack != -1) {
                    checkPermissionAndSetRingtone
                            (pendingRequestType, pendingRequestTrack);
                }
            }

            // Clear the pending request
            else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        // Fall through to the super method
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int buttonId;
        if (view != null) {
            buttonId = view.getId();
        } else {
            return;
        }

        boolean isCurrentPlaylist;
        // Computed once for all branches. When it is true, audioService is non-null, which the
        // prev and next branches rely on.
        isCurrentPlaylist = isPlayingCurrentPlaylist();
        Intent intent;

        // Play the current track on the service
        if (buttonId == R.id.play) {

            if (audioService != null) {

                // Play always hands our playlist to the service and starts its current index, or 0
                // with no playlist, taking over whatever the service held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Play the current track of the playlist
                intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra(EXTRA_TRACK_INDEX,
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        // Pause the player
        else if (buttonId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
        }

        // Stop the player
        else if (buttonId == R.id.stop) {
            // Stop the audio service if it is loaded
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        // Skip to the previous track
        else if (buttonId == R.id.prev) {
            if (isCurrentPlaylist) {
                intent = new Intent(
                        audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            // Move back in our playlist if the service is not playing it
            else if (playlist != null) {
                // When the service is on another playlist, prev and next only move our selection
                // and redraw the list. Nothing plays.
                playlist.previous();

                // Update the list adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Show an error otherwise
            else {
                Toast.makeText(Audio320480.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // Skip to the next track
        else if (buttonId == R.id.next) {
            if (isCurrentPlaylist) {
                intent = new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            // Advance our playlist if the service is not playing it
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Update the list adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Show an error otherwise
            else {
                Toast.makeText(Audio320480.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // Toggle the shuffle mode
        else if (buttonId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the persisted mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        // Toggle the repeat mode
        else if (buttonId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Fall through to the super method if there is no item ID
        int petIndex = item.getItemId();
        // Context items carry the action in the group id and the track index in the item id. An
        // item id of -1 is not one of this menu's rows and goes to super.
        if (petIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent;
        // DOWNLOAD, REMOVE_DOWNLOAD and CACHE return early. Every other known group returns true
        // at the end, and unknown groups return super's answer.
        int itemId = item.getGroupId();
        boolean writeSettingsGranted;

        // Set as Ringtone
        if (itemId == RINGTONE_ACTION_ID) {

            // Set the track as a ringtone if enabled
            if (ringtoneAllowed) {
                // Ringtone, notification and alarm actions first need WRITE_SETTINGS, then
                // WRITE_EXTERNAL_STORAGE. Each step stores the same type and track so the next
                // step can resume it.
                writeSettingsGranted = canWriteSettings();

                if (writeSettingsGranted) {
                    checkPermissionAndSetRingtone(REQUEST_SET_RINGTONE, petIndex);
                }

                // Otherwise, request the Write Settings permission
                else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, petIndex);
                }
            }
        }

        // Set as Notification Sound
        else if (itemId == NOTIFICATION_ACTION_ID) {

            // Set the track as a notification sound if enabled
            if (notificationAllowed) {
                writeSettingsGranted = canWriteSettings();

                if (writeSettingsGranted) {
                    checkPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, petIndex);
                }

                // Otherwise, request the Write Settings permission
                else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, petIndex);
                }
            }
        }

        // Set as Alarm Sound
        else if (itemId == ALARM_ACTION_ID) {

            // Set the track as an alarm sound if enabled
            if (alarmAllowed) {
                writeSettingsGranted = canWriteSettings();

                if (writeSettingsGranted) {
                    checkPermissionAndSetRingtone(REQUEST_SET_ALARM_SOUND, petIndex);
                }

                // Otherwise, request the Write Settings permission
                else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, petIndex);
                }
            }
        }

        // Share
        else if (itemId == SHARE_ACTION_ID) {

            // Share the track if enabled
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(petIndex);

                    if (audioItem != null) {

                        String description = getTrackDescription(audioItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to,
                                    ResourceUtils.getAppName(this, ownerId));
                        }

                        // Send the details of this item to a share activity
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);

                        // Show the share dialog
                        startActivity(shareIntent);
                    }

                    // Provide an error message if the selected item could not be retrieved
                    else {
                        Toast.makeText(Audio320480.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Provide an error message if there is no playlist
                else {
                    Toast.makeText(Audio320480.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        // Get Track Info
        else if (itemId == GET_TRACK_INFO_ACTION_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(petIndex);

                // Show progress while the track info is fetched
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Only the track is stored and the progress dialog shown. onPrepareDialog for
                    // DIALOG_GETTING_TRACK_INFO starts the fetch.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }

        // Queue Download
        else if (itemId == QUEUE_DOWNLOAD_ACTION_ID) {
            AudioItem audioItem = (playlist != null) ?
                    playlist.getItem(petIndex) : null;

            // Only download remote tracks that are not live streams
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                // Queue the download
                if (audioCacheService != null) {
                    // With the cache service bound, the call is made directly. Otherwise the
                    // service is started with the DOWNLOAD action. In each branch, the last
                    // download argument and the AUTOPLAY extra carry the same value.
                    audioCacheService.download(audioItem.uri, false, true);
                } else {
                    final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        // Download
        else if (itemId == DOWNLOAD_ACTION_ID) {
            AudioItem audioItem = (playlist != null) ?
                    playlist.getItem(petIndex) : null;

            // Only download remote tracks that are not live streams
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                // Start the download
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, false);
                } else {
                    final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }

            return true;
        }

        // Cancel Download
        else if (itemId == REMOVE_DOWNLOAD_ACTION_ID) {
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(petIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }

            return true;
        }

        // Play the selected track
        else if (itemId == PLAY_NOW_ACTION_ID || itemId == PLAY_SELECTED_ACTION_ID) {
            playTrackAt(petIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }

        // Pause the selected track if it is the current one
        else if (itemId == PAUSE_TRACK_ACTION_ID) {
            // Pause and stop act only when the row is the current index of a playlist the service
            // shares. Any other row does nothing.
            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(petIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        // Stop the selected track if it is the current one
        else if (itemId == STOP_TRACK_ACTION_ID) {
            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(petIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        // Reset position
        else if (itemId == RESET_POSITION_ACTION_ID) {
            if (audioService != null && playlist != null) {
                boolean positionReset = false;
                // The current track is rewound in the player and its saved progress cleared. Any
                // other row has only its saved progress, keyed by getItemKey, cleared, which needs
                // the cache service.
                boolean trackPlaying = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(petIndex);

                // Rewind the service if this is the current track
                if (trackPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress
                                (playlist.getUri(petIndex), 0);
                    }
                    positionReset = true;
                }

                // Otherwise, reset only the saved progress
                else if (audioCacheService != null) {
                    audioCacheService.setProgress
                            (playlist.getUri(petIndex), 0);
                    positionReset = true;
                }

                // Update the list
                if (positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Delete Download
        else if (itemId == CACHE_ACTION_ID) {
            AudioItem audioItem = (playlist != null) ?
                    playlist.getItem(petIndex) : null;
            if (audioItem != null) {

                // Delete the downloaded file
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
            }

            return true;
        }

        // Unknown group
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The music controls stub is inflated before any button lookup, because play, pause, prev,
        // next and both indicators live in its layout.
        super.onCreate(savedInstanceState);

        // Show the toolbar with the activity's label
        setToolbarTitle(R.string.Audio320480_activity_title);

        // Set up the music controls
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stubView.setInflatedId(View.NO_ID);

            // Hide the stub if it could not be inflated
            View controlsView = stubView.inflate();
            if (controlsView == null) {
                stubView.setVisibility(View.GONE);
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

        ImageButton actionButton;

        actionButton = (ImageButton) findViewById(R.id.prev);
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }

        actionButton = (ImageButton) findViewById(R.id.next);
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }

        actionButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }

        actionButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // R.id.recycler must exist in audio_main. recyclerView is used without null checks in
        // playTrackAt, onClick and the receivers.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the owner ID
        if (ownerId == -1) {
            // Looked up once. The share actions use it for the owner-name fallback text.
            ownerId = ResourceUtils.getAppNameResId(this);
        }

        boolean initializeList = false;

        // Restore saved state if we have a bundle
        if (savedInstanceState != null) {
            final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
            boolean showingTrackInfo = savedInstanceState.
                    getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            // A restored pendingTrack means a track info fetch was in progress. initializeList
            // then makes the playlist load use a maximum age of 0 instead of one day.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the track whose info was being fetched
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                initializeList = true;
            }

            // Restore the TrackInfo display data if we have saved it
            final String TITLE = "TrackInfoTitle";
            trackInfoTitle = savedInstanceState.getString(TITLE);
            final String ALBUM = "TrackInfoAlbum";
            trackInfoAlbum = savedInstanceState.getString(ALBUM);
            final String ARTIST = "TrackInfoArtist";
            trackInfoArtist = savedInstanceState.getString(ARTIST);
            final String YEAR = "TrackInfoYear";
            trackInfoYear = savedInstanceState.getString(YEAR);
            final String SHOUTCAST = "TrackInfoShoutcast";
            trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST);
            final String DESCRIPTION = "TrackInfoDescription";
            trackInfoDescription = savedInstanceState.getString(DESCRIPTION);
            final String SCROLL_Y = "TrackInfoScrollY";
            trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y, 0);

            // Restore the playback controls' status text
            final String STATUS = "StatusText";
            statusText = savedInstanceState.getString(STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the refresh action state
            final String SHOW_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
            startProgressWhenReady = savedInstanceState.getBoolean
                    (SHOW_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore whether the playlist is expandable
            final String EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST);
        }

        refreshPending = false;

        // Load or build the playlist if the playlist manager is not running
        boolean playlistManagerRunning = Audio320480_PlaylistManager.isLoadingOrExpanding(this);
        // When the playlist manager is already running, no new load is started. The activity waits
        // for that run's broadcast, and the expandable flags come from the bundle when one exists.
        if (!playlistManagerRunning) {
            boolean autoPlaylist = Playlist.isExpandable(Audio320480.this,
                    R.array.Audio320480_track_types, R.array.Audio320480_track_files);
            playlistExpandable = autoPlaylist;

            // Load the saved playlist if it can be expanded. . .
            if (autoPlaylist) {
                needRefreshAction = true;

                // Use a one-day maximum age unless track info is being restored
                long maxAgeMillis = (showingTrackInfo ||
                        initializeList) ? 0L : 86400000L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The result arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast after onStart has registered
                // the receiver.
                loadPlaylist(maxAgeMillis);
            }

            // . . . otherwise, build it from the resource arrays
            else {
                // Playlists that cannot be expanded are built synchronously from the resource
                // arrays, so the list fills with no manager and no broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320480/playlist_800052_703316_320480";

                Playlist.PlaylistExpander loaded = expander.
                        fromResources(this,
                                R.array.Audio320480_track_files,
                                R.array.Audio320480_track_titles,
                                R.array.Audio320480_track_descriptions,
                                R.array.Audio320480_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }

        }

        // . . . or wait for the playlist manager
        else {
            if (savedInstanceState == null) {
                boolean autoPlaylist = Playlist.
                        isExpandable(Audio320480.this, R.array.Audio320480_track_types, R.array.Audio320480_track_files);

                needRefreshAction = autoPlaylist;
                playlistExpandable = autoPlaylist;
            }

            // Show the progress overlay on the toolbar
            if (Audio320480_PlaylistManager.isExpanding(this)) {
                // A manager still busy from before a recreation gets the spinner back. The spinner
                // is queued until the options menu exists.
                updateProgressState();
            }
        }

        // Set the stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout liContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, liContentAdLayout);

        // Store the current display rotation
        Display display = ((WindowManager) getSystemService
                (Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar theme colors
        applyColorTheme
                (Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once and kept, because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.
                        inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by button or by cancel clears
                                // showingTrackInfo. onPrepareDialog then does nothing, and the
                                // flag is saved as false so the dialog is not rebuilt after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                        (new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the running task and
                                // forgets the track, so a saved state does not restart the fetch.
                                // With no task running, the dialog closes but pendingTrack stays.
                                boolean cancel = infoTask != null;
                                if (cancel) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrack = null;
                                    removeDialog(
                                            Audio320480.DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the MenuItems from the XML resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;

        // Show the share action in the action bar if enabled
        if (shareMenuVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

            // Otherwise, hide the share action
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the "refresh" action.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show a spinning progress bar if we saved this information
            if (startProgressWhenReady) {
                // The spinner is replayed only when the refresh action is kept. Otherwise
                // refreshMenuItem is null and the request stays pending.
                updateProgressState();
            }
        }

        // Otherwise, remove the refresh action
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout liContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, liContentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled, since its result is addressed to this instance, and
        // the service reference is dropped.
        super.onDestroy();
        blinkTimer.stop();

        // Abort any ongoing track info tasks
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId;
        // The shuffle items leave handled false, so super also sees them. Repeat items count as
        // handled only when a playlist exists.
        boolean handled = false;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean hasPlaylist;
        Intent intent;

        // Get the ID of the selected menu item
        itemId = item.getItemId();

        // Go to the current track
        if (itemId == R.id.goto_current_track) {

            Toast.makeText(Audio320480.this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        }

        // Refresh the playlist
        else if (itemId == R.id.refresh) {

            // Save the list position and playback state
            savePlaybackState();

            // Refresh the playlist
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }

        // Share the current track
        else if (itemId == R.id.share) {
            String description = "";

            // Use the current track if available
            if (audioService != null &&
                    audioService.isPrepared()) {
                // The service's now-playing text is used only when it differs from the no_track
                // string. A web URI is appended after it, separated by a space.
                String track = audioService.getNowPlayingText();

                // Show "Listening to X"
                if (track != null && track.length() > 0
                        && !track.equals(getString(R.string.no_track))) {
                    description = getString(
                            R.string.listening_to,
                            track);
                }

                // Append the track URI if it can be shared
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                }
            }

            // Get the track from the current playlist if
            // the service has no prepared track.
            else {
                // Without a prepared service, the description falls back to the playlist's current
                // item. An index of -1 means there is none.
                int currentIndex = (playlist != null) ?
                        playlist.getCurrentIndex() : -1;

                if (currentIndex != -1) {
                    description = getTrackDescription
                            (playlist.getCurrentItem());
                }
            }

            // Use the default text as a fallback
            if (description.length() == 0) {
                description = getString(R.string.listening_to,
                        ResourceUtils.getAppName(this, ownerId));
            }

            // Send the details of this item to a share activity
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);

            // Show the share dialog
            startActivity(intent);

            handled = true;
        }

        // Stop the player
        else if (itemId == R.id.stop) {

            // Stop the audio service if it is loaded
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            handled = true;
        }

        // Set the shuffle mode to OFF.
        else if (itemId == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            // The menu items set the mode without a Toast, unlike the indicator buttons.
            setShuffleMode(shuffleMode, null);
        }

        // Set the shuffle mode to ON.
        else if (itemId == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            setShuffleMode(shuffleMode, null);
        }

        // Set the repeat mode to OFF.
        else if (itemId == R.id.repeat_mode_off) {
            repeatMode = Playlist.RepeatMode.OFF;
            hasPlaylist = playlist != null;

            if (hasPlaylist) {
                setRepeatMode(repeatMode, null);
            }

            handled = hasPlaylist;
        }

        // Set the repeat mode to SINGLE.
        else if (itemId == R.id.repeat_mode_single) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            hasPlaylist = playlist != null;

            if (hasPlaylist) {
                setRepeatMode(repeatMode, null);
            }

            handled = hasPlaylist;
        }

        // Set the repeat mode to ALL.
        else if (itemId == R.id.repeat_mode_all) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            hasPlaylist = playlist != null;

            if (hasPlaylist) {
                setRepeatMode(repeatMode, null);
            }

            handled = hasPlaylist;
        }

        // Return true if our code handled the MenuItem
        if (!handled) {

            // Return the super value for this method if we could not handle it
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save playback state
        savePlaybackState();

        // onRetainCustomNonConfigurationInstance sets this to true when the activity is kept
        // across a configuration change. Every pause clears it.
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Prepared each time showDialog runs for this id. With the flag cleared, or no
            // inflated view, the fields are left as they are.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Title
            TextView textView;
            textView = (TextView) trackInfoView.
                    findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            // Artist
            View viewToToggle;
            viewToToggle = trackInfoView.
                    findViewById(R.id.artist_heading);
            View divider = trackInfoView.
                    findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.
                    findViewById(R.id.artist_text);
            // Artist, album, year, shoutcast and description all follow one pattern: heading,
            // divider and text are shown only when the text is non-null and non-empty, otherwise
            // all three are GONE.
            if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album
            viewToToggle =
                    trackInfoView.findViewById(R.id.album_heading);
            divider =
                    trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.
                    findViewById(R.id.album_text);
            if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year
            viewToToggle =
                    trackInfoView.findViewById(R.id.year_heading);
            divider =
                    trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.
                    findViewById(R.id.year_text);
            if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Shoutcast, if available
            viewToToggle =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            divider =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.
                    findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description
            viewToToggle = trackInfoView.
                    findViewById(R.id.description_heading);
            divider = trackInfoView.
                    findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.
                    findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll view position if possible
                    final ScrollView sv = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        // The scroll is posted because the dialog has not been laid out yet.
                        // scrollTo before layout would be clamped to 0.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (viewToToggle != null) {
                    viewToToggle.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            return;
        }

        // Fetch the track info for the progress dialog
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The track info fetch starts here, not in onContextItemSelected. A managed dialog is
            // prepared again after recreation, so a pendingTrack restored from the bundle restarts
            // the fetch on its own.
            if (pendingTrack == null) {
                if (handler != null) {
                    // With nothing to fetch, the progress dialog is removed on a later message
                    // rather than during its own prepare call.
                    handler.post(new Audio320480TrackInfoErrorTask(this));
                }
            } else {
                final AudioItem item = pendingTrack;

                if (item.type.isLiveStream()) {

                    // Fetch the stream info unless it failed for this URI before
                    if (isNewBadHtml(item.uri)) {
                        // A live stream is queried only if its URI is non-null and differs from
                        // lastBadHtml. A repeat of that URI goes straight to the title-only
                        // dialog.
                        pendingTrack = item;

                        TrackInfoListener trackResultListener =
                                new Audio320480MetadataListener(this, item);

                        StreamMetadataTask nightlyInfoDownloader =
                                new StreamMetadataTask(trackResultListener);

                        infoTask = nightlyInfoDownloader;
                        nightlyInfoDownloader.execute(new String[]{item.uri});
                    }

                    // . . . or show the dialog without stream info
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = item;

                    TrackInfoListener resultListener =
                            new Audio320480TrackInfoListener(this, item);

                    if (item.isAsset()) {

                        // Get the track info of the asset file in an async task.
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(resultListener);
                        infoTask = assetInfoTask;

                        // Pass the asset file to the asynchronous task
                        try {
                            String audioFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are addressed under the playlist folder. For example, folder
                            // "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String deployedFileUri = (folder != null) && !"".equals(folder) ?
                                    folder + "/" + audioFile : audioFile;
                            // openFd works only on assets stored uncompressed in the APK. A
                            // compressed or missing asset throws, and the catch below falls back
                            // to showing the title only.
                            AssetFileDescriptor afd =
                                    getAssets().openFd(deployedFileUri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});

                            // Bail if we could not open the file
                        } catch (IOException e) {
                            // Task and track are cleared first, so a recreation during the
                            // fallback does not restart the fetch.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;

                            // Update the dialogs on the UI thread
                            if (handler != null) {
                                handler.post(new Audio320480ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets get their metadata from
                        // StreamInfoTask, using the item's URI.
                        StreamInfoTask metadataTask =
                                new StreamInfoTask(resultListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Playlist.ShuffleMode mode;

        // Check the shuffle mode item at the current shuffle mode
        MenuItem shuffleItem;
        SubMenu shuffleSubmenu;
        // The submenu is checked to match the persisted modes. Unlisted repeat modes check the OFF
        // item.
        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            shuffleSubmenu = shuffleItem.getSubMenu();

            if (shuffleSubmenu != null) {
                mode = getShuffleMode();
                int stringId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleSubmenu.findItem(stringId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode item at the current repeat mode
        Playlist.RepeatMode repeatMode;
        MenuItem repeatItem;
        SubMenu repeatSubmenu;
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            repeatSubmenu = repeatItem.getSubMenu();

            if (repeatSubmenu != null) {
                repeatMode = getRepeatMode();
                int stringId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        stringId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        stringId = R.id.repeat_mode_all;
                        break;
                }

                repeatItem = repeatSubmenu.findItem(stringId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult
            (int requestCode, String[] permissions, int[] grantResults) {

        boolean granted;

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:

                // Set the pending track as a ringtone if granted
                granted = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                // An empty grantResults array, as delivered for an interrupted request, counts as
                // denied. pendingRequestTrack was stored when the request was made.
                if (granted) {
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:

                // Set the pending track as a notification sound if granted
                granted = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:

                // Set the pending track as an alarm sound if granted
                granted = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Fall through to our default case handler
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request codes
        pendingRequestType = -1;
        // Reset after every result, including request codes passed to super, so a stale track can
        // never be set later.
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist if it is expandable
        if (playlistExpandable) {

            AdManager.refresh();

            // Expand the playlist again or reload the saved one
            PlaylistStatus status =
                    Audio320480_PlaylistManager.readStatus(this);
            // Only expandable playlists are refreshed on restart. EXPANDED status re-expands,
            // SAVED reloads with a one-day maximum age, and any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            // Otherwise, load the saved playlist. . .
            else if (status == PlaylistStatus.SAVED) {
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
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys here must match the ones read back in onCreate, including "LastBad7Html" and
        // "GettingTrackInfo".
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is saved only while the dialog is showing. Otherwise the
                // last value stays in the field and is not saved.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                        "TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Add the TrackInfo dialog data
        final String TITLE = "TrackInfoTitle";
        savedInstanceState.putString(TITLE, trackInfoTitle);
        final String ALBUM = "TrackInfoAlbum";
        savedInstanceState.putString(ALBUM, trackInfoAlbum);
        final String ARTIST = "TrackInfoArtist";
        savedInstanceState.putString(ARTIST, trackInfoArtist);
        final String YEAR = "TrackInfoYear";
        savedInstanceState.putString(YEAR, trackInfoYear);
        final String SHOUTCAST = "TrackInfoShoutcast";
        savedInstanceState.putString(SHOUTCAST, trackInfoShoutcast);
        final String DESCRIPTION = "TrackInfoDescription";
        savedInstanceState.putString(DESCRIPTION, trackInfoDescription);

        final String SHOW_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        savedInstanceState.putBoolean
                (SHOW_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether the playlist is expandable
        final String EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
        savedInstanceState.putBoolean(EXPANDABLE_PLAYLIST, playlistExpandable);

        // The playback controls' status text
        final String STATUS = "StatusText";
        savedInstanceState.putString(STATUS, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.
                getPlayerType(this);
        // Binds unless a connection exists or is pending. onServiceConnected then syncs the
        // playlist, seek bar and indicators.
        boolean done = !serviceBound && !serviceBinding;

        // Bind to the audio service
        if (done) {
            Intent intent;
            serviceBinding = true;

            intent = new Intent(
                    "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for audio player state changes
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.
                    addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.
                    addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.
                    addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.
                    addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            // Each receiver is registered only when its field is null and is removed in onStop.
            // Broadcasts sent while stopped are lost, and the connection callback and
            // refreshSeekBar resync the UI on return.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio320480.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register the PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction
                    ("com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction
                    ("com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction
                    ("com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio320480.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Set up the seek bar
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it is expandable
        // and the playlist manager is not saving or expanding it
        if (playlistExpandable &&
                !Audio320480_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving, so two saves of the same file do not
            // overlap.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            // Both flags are cleared after a completed or pending bind. onStart then binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the audio player state change receiver if necessary
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneReceiver if necessary
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManagerReceiver if necessary
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the view references
        trackTitleView = null;
        // Dropping these stops seekRunnable from updating a hidden bar. refreshSeekBar and
        // setTrackTitle look the views up again.
        seekBar = null;

        stopProgressState();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int typefaceColor) {
        // A white swatch counts as no swatch. The background stays and only the text color is
        // passed on.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;

            // Tint the music controls background
            LinearLayout tabStripLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (tabStripLayout != null) {
                tabStripLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Update the music control colors
        applyColorTheme(typefaceColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receiver for ringtone service results; no action is taken on them
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver to handle loading and expanding the playlist
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean done;

            // Apply a playlist that was loaded
            done = "com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            if (done) {
                // Computed before the playlist field is replaced, so it records whether the
                // service was following the previous list (no playlist, or one isSameAs ours).
                // That decides below whether the new playlist is handed over again.
                boolean serviceAttached =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Read the modes before swapping in the loaded playlist. Preferences win in both
                // getters, so the user's last choice overrides whatever modes the loaded file
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the playlist manager
                Playlist updatedPlaylist = Audio320480_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {

                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist audioPlaylist = playlist;

                    // Apply changes if we have an audio service running
                    if (audioService != null && audioPlaylist != null) {
                        boolean play = true;
                        Playlist audioServicePlaylist = audioService.getPlaylist();

                        // Update the audio service's playlist if present
                        if (audioServicePlaylist != null) {
                            Playlist.prepare();

                            // Keep the current track if the service holds an equivalent playlist
                            if (audioServicePlaylist != audioPlaylist) {
                                // Three outcomes. If the service already holds our new list, nothing
                                // is remapped. If it is not even the same playlist, play becomes
                                // false and the service keeps its own list. Otherwise it is the
                                // same playlist with new content, and the current track has to be
                                // found again.
                                if (!audioServicePlaylist.matches(audioPlaylist)) {
                                    play = false;
                                } else {

                                    // Identify and update the current track index
                                    int currentIndex =
                                            audioServicePlaylist.getCurrentIndex();
                                    // The service's stored index is trusted only if it still
                                    // points at the item the service is playing. Otherwise the
                                    // item is looked up in the new list, first by item and then by
                                    // URI. A track that is not found leaves the new playlist's
                                    // index unchanged.
                                    if (currentIndex == -1
                                            || !AudioItem.areSame
                                            (audioServicePlaylist.getItem(
                                                    currentIndex), audioService.getCurrentItem())) {

                                        // Attempt to find the current AudioItem by item or URI
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            currentIndex =
                                                    audioPlaylist.indexOf(item);
                                            if (currentIndex == -1) {
                                                currentIndex =
                                                        audioPlaylist.indexOfUri(item.uri);
                                            }
                                        }

                                        // Otherwise, there is no current track
                                        else {
                                            currentIndex = -1;
                                        }
                                    }

                                    // Set the index of the new playlist appropriately
                                    if (playlist.isValidIndex(currentIndex)) {
                                        playlist.setCurrentIndex(currentIndex);
                                    }
                                }
                            }

                            // Copy the player state
                            if (play) {
                                // The new playlist takes over the service's playback state, so the
                                // list rows show the state of a track that keeps playing across
                                // the reload.
                                audioPlaylist.playbackState =
                                        audioService.getPlaybackState();
                            }
                        }

                        // Set the audio service's updated playlist
                        if (play) {
                            audioService.setPlaylist(audioPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    // Refresh the playlist
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the updated playlist
                    savePlaylist();

                    // Hand the updated playlist to the service if it was attached
                    if (serviceAttached) {
                        // This second hand-off uses the pre-swap attachment check. A service that
                        // already got the list in the play branch above receives it again here
                        // with startPosition 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the seek bar
                    refreshSeekBar();

                    // Blink the current time if the service is paused
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            ((audioService.getPlaybackState()) ==
                                    AudioService.PlaybackState.Paused)
                            && blinkTimer != null) {
                        // Receivers are unregistered while the activity is stopped, so a Paused
                        // broadcast may have been missed. Blinking is restarted from the service's
                        // state here as well as in onServiceConnected.
                        blinkTimer.start();
                    }
                }
            }

            // Expand the playlist if we could not load a saved playlist
            else {
                done = "com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action);
                if (done) {
                    // A saved playlist that could not be loaded, for example one past its maximum
                    // age, is rebuilt from the resource arrays. The spinner stays until
                    // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
                    expandPlaylist();
                }

                // Apply a playlist that was expanded
                else {
                    done = "com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action);
                    if (done) {
                        // Same reconciliation as the PLAYLIST_LOADED branch above. This branch
                        // does not save the playlist, and it ends the refresh spinner started by
                        // expandPlaylist.
                        boolean serviceAttached =
                                audioService != null &&
                                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        // Get the playlist from the playlist manager
                        Playlist updatedPlaylist = Audio320480_PlaylistManager.getCurrentPlaylist();
                        if (updatedPlaylist != null) {

                            playlist = updatedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            Playlist audioPlaylist = playlist;

                            // Apply changes if we have an audio service running
                            if (audioService != null && audioPlaylist != null) {
                                boolean play = true;
                                Playlist audioServicePlaylist = audioService.getPlaylist();

                                // Update the audio service's playlist if present
                                if (audioServicePlaylist != null) {
                                    Playlist.prepare();

                                    // Keep the current track if the service holds an equivalent playlist
                                    if (audioServicePlaylist != audioPlaylist) {
                                        if (!audioServicePlaylist.matches(audioPlaylist)) {
                                            play = false;
                                        } else {

                                            // Identify and update the current track index
                                            int currentIndex =
                                                    audioServicePlaylist.getCurrentIndex();
                                            if (currentIndex == -1
                                                    || !AudioItem.areSame
                                                    (audioServicePlaylist.getItem(
                                                            currentIndex), audioService.getCurrentItem())) {

                                                // Attempt to find the current AudioItem by item or URI
                                                AudioItem item = audioService.getCurrentItem();
                                                if (item != null) {
                                                    currentIndex =
                                                            audioPlaylist.indexOf(item);
                                                    if (currentIndex == -1) {
                                                        currentIndex =
                                                                audioPlaylist.indexOfUri(item.uri);
                                                    }
                                                }

                                                // Otherwise, there is no current track
                                                else {
                                                    currentIndex = -1;
                                                }
                                            }

                                            // Set the index of the new playlist appropriately
                                            if (playlist.isValidIndex(currentIndex)) {
                                                playlist.setCurrentIndex(currentIndex);
                                            }
                                        }
                                    }

                                    // Copy the player state
                                    if (play) {
                                        audioPlaylist.playbackState =
                                                audioService.getPlaybackState();
                                    }
                                }

                                // Set the audio service's updated playlist
                                if (play) {
                                    audioService.setPlaylist(audioPlaylist);
                                    audioService.startIndex = 0;
                                }
                            }

                            // Refresh the playlist
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            // Hand the updated playlist to the service if it was attached
                            if (serviceAttached) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        // Stop the loading animation
                        stopProgressState();
                    }

                    // Handle playlist manager errors
                    else {
                        done = "com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action);
                        if (!done) {

                            // Get the error status and stop the progress on expansion errors
                            done = "com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.ERROR"
                                    .equals(action);
                            if (done) {
                                String statusString = intent.getStringExtra
                                        ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    // valueOf throws IllegalArgumentException for a status name
                                    // that PlaylistStatus does not declare. Only ERROR_EXPANDING
                                    // has an effect, because only expansion starts the spinner.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status) {
                                        case ERROR_EXPANDING:
                                            stopProgressState();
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
            }
        }
    }

    // Receiver for download service messages; they are currently ignored
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receiver to handle audio service messages
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        // Update the controls and list when the audio player state changes
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is on this activity's playlist, so another
            // playlist's events do not move these controls.
            String action = intent.getAction();

            // Ignore notifications from other playlists
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Update the play and pause buttons and list as appropriate
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState result = Enum.valueOf
                        (AudioService.PlaybackState.class, state);

                switch (result) {

                    // Show the pause button on prepare
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateMusicControls(true);

                        // Stop blinking the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            // Blinking stops whenever playback leaves Paused. The view is set
                            // VISIBLE because the timer may stop in its hidden phase.
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the progress counter
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Show the play button on stop
                    case Stopped:
                        if (seekBar == null) {
                            // The reference may still be unset after onStop. It is looked up here
                            // so the reset to 0 reaches the view.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Clear the progress counter
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Toggle the play button to "play"
                        updateMusicControls(false);

                        // Stop blinking the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the currently playing text if it is not
                        // already the "no track" text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            setTrackTitle("");
                        }
                        break;

                    // Show the pause button on play
                    case Playing:
                        refreshSeekBar();

                        updateMusicControls(true);

                        // Stop blinking the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Show the play button on pause
                    case Paused:
                        updateMusicControls(false);

                        // Start blinking the current time
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update the progress bar and progress counter when we receive updates
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {

                    // Update the progress bar
                    int currentPosition = intent.getIntExtra(
                            "com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);

                    // Update the current time text
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }

            // Update the track title when the now playing text changes
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                // Set the default status text if we received a null or empty string
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Text that arrives while the service is stopped is replaced with an empty
                    // title unless no_track is showing, the same rule the Stopped state applies.
                    boolean stopped = audioService != null &&
                            audioService.getPlaybackState()
                            == AudioService.PlaybackState.Stopped;
                    if (stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            // Track changes need no handling here
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Show the error message as the track title
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String error = intent.
                        getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Task to synchronize cache states with the playlist and player
    final class CacheSyncTask
            extends AsyncTask {

        // Reference to the enclosing activity
        Audio320480 activity;

        /**
         * Runs off the UI thread and reads the activity's playlist and services once, so activity
         * must be assigned before execute. Playlist entries that have a cache record are
         * reconciled with the file system, the network state and the player.
         */
        @Override
        protected final java.lang.Object doInBackground(java.lang.Object[] strings) {

            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;

            // Set when a cache state changed and the list must be updated
            boolean cacheChange = false;

            // Needs both a playlist and a bound cache service. With either missing the task
            // returns false and the list is not redrawn.
            boolean hasPlaylist = playlist != null &&
                    cache != null;
            if (hasPlaylist) {

                boolean isConnected = NetworkUtils.isCacheAvailable();
                boolean isConnectedWifi = NetworkUtils.isDownloadAllowed();

                if (player != null) {

                    // Get the playlist and current track
                    boolean isCurrentPlaylist = playlist.
                            matches(player.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current track, so no row counts as the one playing.
                    final AudioItem currentTrack = isCurrentPlaylist ?
                            player.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int pos = 0; pos < count; ++pos) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem thisTrack = playlist.getItem(pos);
                        if (thisTrack != null) {
                            String uriString = thisTrack.uri;
                            boolean isCurrentTrack = thisTrack.matches(currentTrack);

                            boolean isCached = false;
                            if (cache.containsItem(uriString)) {

                                CacheItem cacheItem =
                                        cache.getItem(uriString);
                                isCached = cacheItem.saved;

                                // Check whether the download was deleted from the file system
                                if (isCached) {
                                    // With a network connection up, a downloaded record is kept
                                    // only while the cached file exists. With no connection, the
                                    // record is left as it is.
                                    boolean downloadAvailable = isConnected &&
                                            activity.isTrackFileCached(uriString);
                                    if (isConnected && !downloadAvailable) {

                                        // Mark the track as not downloaded
                                        cache.setSaved(uriString, false);
                                        cacheChange = true;
                                    }
                                }

                                // Restart a queued download on WiFi
                                CacheItem.CacheState downloadState =
                                        cacheItem.state;
                                // A queued download restarts only on Wi-Fi, and only for a remote
                                // track that is not a live stream. Otherwise a PLAYING or
                                // STREAMING record left on a track that is not current is reset to
                                // STOPPED.
                                if (isConnectedWifi
                                        && downloadState == CacheItem.CacheState.QUEUED) {
                                    boolean isAudioUri =
                                            thisTrack.isCacheable() &&
                                                    !thisTrack.type.isLiveStream();
                                    if (isAudioUri) {
                                        cache.download
                                                (thisTrack.uri, false, false);
                                    }
                                }
                                // Stop a playing or streaming state that is not the current track
                                else if ((downloadState == CacheItem.CacheState.PLAYING ||
                                        downloadState == CacheItem.CacheState.STREAMING)
                                        && !(isCurrentPlaylist && isCurrentTrack)) {
                                    cache.
                                            setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    cacheChange = true;
                                }
                            }
                            // The current track's record follows the service. Streaming playback
                            // becomes STREAMING, local playback becomes PLAYING, and paused
                            // becomes PAUSED. Any other state skips the update through continue.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState updatedState =
                                        CacheItem.CacheState.STOPPED;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        updatedState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        updatedState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (player.isPaused()) {
                                    updatedState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cache.
                                        setStatus(uriString, updatedState);
                                cacheChange = true;
                            }
                        }
                    }
                }

                // Only check downloads if there is no audio service
                else {

                    int count = playlist.size();
                    for (int pos = 0; pos < count; ++pos) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem thisTrack = playlist.getItem(pos);
                        if (thisTrack == null) {
                            continue;
                        }
                        String uriString = thisTrack.uri;
                        if (cache.containsItem(uriString)) {

                            CacheItem cacheItem =
                                    cache.getItem(uriString);
                            boolean isCached = cacheItem.saved;

                            // Check whether the download was deleted from the file system
                            if (isCached) {
                                boolean downloadAvailable = isConnected &&
                                        activity.isTrackFileCached(uriString);
                                if (isConnected && !downloadAvailable) {

                                    // Mark the track as not downloaded
                                    cache.setSaved(uriString, false);
                                    cacheChange = true;
                                }
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null) {
                AudioCacheService audioCacheService =
                        activity.audioCacheService;
            }

            return cacheChange;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(java.lang.Object result) {
            // The Boolean from doInBackground is unboxed here. The adapter is redrawn only for a
            // task that was not cancelled and that changed at least one record.
            boolean cacheChange = (boolean) result;
            if (isCancelled() == false) {
                if (cacheChange && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
