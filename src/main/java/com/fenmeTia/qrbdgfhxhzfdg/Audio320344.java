/*
 * Shows one playlist as a scrolling list and drives playback through a bound AudioService, while a
 * bound AudioCacheService handles downloads and saved files. The playlist is built directly from
 * resource arrays, or requested from the Audio320344_PlaylistManager service. In the second case
 * it arrives later through PlaylistManagerReceiver, which swaps the `playlist` field, hands it to
 * the player and refreshes the adapter. onStart binds both services and registers three receivers,
 * and onStop undoes all of it. Player broadcasts drive the seek bar, title, blinking time and
 * play/pause buttons. Shuffle and repeat modes live in shared preferences and are read back from
 * there on each use.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

public class Audio320344 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These three keys go into the activity's own preferences (getPreferences) through
     * savePlaylistState. refreshPlaylistView reads SAVED_LIST_INDEX back to restore the list's
     * scroll position.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String SAVED_STATE = "playerState";
    /**
     * Keys in the getPrefs file holding enum names. getShuffleMode and getRepeatMode parse them
     * with valueOf, so a stored string must exactly match a constant name or parsing throws.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name sent with every LOAD, EXPAND and SAVE request to the playlist manager service, so
     * all three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio320344_playlist.json";
    /**
     * These action codes also serve as the request codes for ActivityCompat.requestPermissions,
     * which is how onRequestPermissionsResult maps a grant back to ringtone, notification or
     * alarm.
     */
    protected static final int ASK_PERMISSION_ACTION_RINGTONE = 1;
    protected static final int ASK_PERMISSION_ACTION_NOTIFICATION = 2;
    protected static final int ASK_PERMISSION_ACTION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from the action codes 1 to 3
     * so onActivityResult can recognise the return from that screen.
     */
    private static final int ASK_PERMISSION_REQUEST_CODE = 50;
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism. The progress
     * dialog (3) starts the lookup, and the details dialog (2) shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys used by onSaveInstanceState and restored in onCreate. REFRESH_ENABLED carries
     * refreshAnimating and REFRESH_NEEDED carries refreshEnabled, so keep that pairing when
     * editing either side.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String REFRESH_ENABLED = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra key; the play and bind intents put 0 under it.
     */
    private static final String PLAYER_TYPE = "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE";
    /**
     * File name queued with the cache service as soon as it connects, before the sync task runs.
     */
    private static final String PROGRESS_FILE = "Audio320344_cache.dat";
    /**
     * One ParentChecker shared by all instances; isParentReachable asks it with a fixed style
     * argument.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceUtils, and both share paths use it
     * for the fallback text built from the app name.
     */
    protected int shareTextResId = -1;
    /**
     * Action and track index carried across the permission dialogs and the write-settings screen.
     * -1 in either means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in playerConnection and dropped in onDestroy. serviceBound becomes true
     * on connect. serviceStarting marks a bind in flight, so onStart does not bind twice and
     * onStop unbinds in either state.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Views cached after a lazy findViewById. trackTitleView is set back to null on purpose in
     * places so that bindSeekBar writes the title again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Default translucent white in ARGB; applyThemeColors overwrites both fields from the toolbar
     * theme or the swatch colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Non-null exactly while registered, from onStart until onStop.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The list this screen shows. When it matches the service's list, onServiceConnected replaces
     * it with the service's own instance so both sides share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * fill and measure the details dialog.
     */
    private View trackInfoView;
    /**
     * State of the track details dialog, kept in fields so it survives recreation via the bundle.
     * trackInfoItem is non-null while a lookup is pending, and trackInfoTask is the running
     * lookup.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri by isNewTrack and saved in the bundle; volatile so reads on any
     * thread see the latest write.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheTask;
    /**
     * Refresh action state. refreshEnabled decides whether the menu keeps the refresh item.
     * refreshAnimating remembers a pending expand when showRefreshAction ran before the menu
     * existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshEnabled;
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When true, the next service connection or playlist refresh starts
     * playback at track 0 and clears it again.
     */
    private boolean startPlaybackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Feature switches, all false by default. They gate both the context menu entries and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility flag that the blink runnable flips on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread.
     * Background track info results are posted here.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Builds the share line for one item. For example, title "Song", album empty, artist "Band",
     * year "1999" gives "Song (Band, 1999)". If the item is shareable, a space and its uri follow.
     * With no title the uri alone is used, and with neither the format gets an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean validAlbum = album != null && album.length() > 0;
            boolean validArtist = artist != null && artist.length() > 0;
            boolean validYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one extra field is present, and commas are
            // placed only between fields that are actually present.
            if (validAlbum || validArtist || validYear) {
                title += " (";
                if (validAlbum) {
                    title += album;
                }
                if (validArtist) {
                    if (validAlbum) {
                        title += ", ";
                    }
                    title += artist;
                }
                if (validYear) {
                    if (validAlbum || validArtist) {
                        title += ", ";
                    }
                    title += year;
                }
                title += ")";
            }
            if (item.isShareable()) {
                String shareClause = item.uri;
                if (title.length() > 0) {
                    title += " ";
                }
                title += shareClause;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }
        // The assembled text is passed as the argument of the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Holds the shuffle and repeat modes under this fixed file name. This file is distinct from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Second step of setting a sound. It records the pending action and track, then checks
     * WRITE_EXTERNAL_STORAGE. If the permission is held, it acts immediately and clears the
     * pending state. Otherwise it asks, showing a rationale first when the platform advises one,
     * and uses the action code as the request code.
     */
    private void requestPermissionThenSet(final int action, int itemIndex) {
        pendingRequestCode = action;
        pendingRequestType = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestText = getString(R.string.file_save_permission_request);
                showChoiceDialog(
                        requestText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                // The same listener serves both buttons, so the `choice` argument
                                // tells OK from Cancel. Anything but OK drops the pending request.
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio320344.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
                // The rest happens in onRequestPermissionsResult once the user answers, using the
                // request code and pendingRequestType.
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            // Permission already granted: run the action now. An unknown action code does nothing
            // but still clears the pending state below.
            switch (action) {
                case ASK_PERMISSION_ACTION_RINGTONE:setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ASK_PERMISSION_ACTION_NOTIFICATION:setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ASK_PERMISSION_ACTION_ALARM:setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the maximum
     * accepted age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.action.LOAD",
                null, this, Audio320344_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Receives a finished lookup, possibly from a background thread. It clears the pending task
     * and item at once, then posts the UI work. That work closes the progress dialog, fills the
     * detail fields and opens the details dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String meta = "";
                    // Metadata counts only when it is non-null and not the shared empty()
                    // instance; the check is by reference. Otherwise only the item title is shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        meta = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = meta;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only the title, stream data and description show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the button. SEQUENTIAL also resets the drawable before applying the
     * inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list. The service list is
     * reshuffled only when its order differs from the activity's; when both fields hold one shared
     * object, it is shuffled once. The mode is committed to preferences, and a toast appears only
     * for a non-empty message, so menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode =  shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServiceList = null;
        if (audioService != null) {
            audioServiceList = audioService.getPlaylist();
        }
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServiceList.hasSameOrder(playlist))) {
                audioServiceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the active colour with different icons; OFF and any other value
     * use the plain repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so playback follows the new mode; then the local list, the icon
     * and the stored preference are updated. The message rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds an OK/Cancel dialog whose two buttons share one click listener; the cancel listener
     * covers back-press or touch-outside dismissal.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), onClickListener)
                .setNegativeButton(getString(android.R.string.cancel), onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alert.show();
    }

    /**
     * The pause button shows only when the service reports playing and that playback is on this
     * screen's playlist. In every other case the play button shows, so another list's playback
     * never shows pause here.
     */
    private void updateControls(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * False for a null uri or one equal to lastBadHtml. Only a true result lets onPrepareDialog
     * start a stream metadata lookup.
     */
    private boolean isNewTrack(final String trackInfoUrl) {
        return trackInfoUrl != null && !trackInfoUrl.equals(lastBadHtml);
    }

    /**
     * First step when the app may not change system settings. It records the request and offers to
     * open the system write-settings page for this package. The result returns to onActivityResult
     * under ASK_PERMISSION_REQUEST_CODE, which continues with requestPermissionThenSet.
     */
    private void requestWriteSettingsThenSet(int action, int itemIndex) {
        pendingRequestCode = action;
        pendingRequestType = itemIndex;
        String requestText = getString(R.string.write_settings_permission_request);
        showChoiceDialog(
                requestText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(intent, ASK_PERMISSION_REQUEST_CODE);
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
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused, so rapid mode changes update the text of the same toast instead of
     * stacking new ones.
     */
    private Toast toast = null;

    /**
     * Empty or null messages are ignored. The toast is created lazily on first use with empty
     * text, then given the message and shown.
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
     * WHITE means take the primary colour of the toolbar theme; any other colour is used as is. If
     * WHITE arrives and the theme attribute is missing, activeColor keeps its previous value.
     * inactiveColor starts equal to activeColor and is then derived from the theme when one is
     * found.
     */
    private void applyThemeColors(int color) {
        if (color == Color.WHITE) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat buttons start in the inactive colour; the indicator updates switch
        // them to active when a mode is on.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone-capable device. The first failure shows its own long
     * toast. Only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            int messageId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(messageId, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays one row. It marks the index as current, fetches the item through the adapter
     * (returning if there is none) and hands the whole playlist to the service with a play intent
     * carrying TRACK_INDEX. trackTitleView is cleared so the next bindSeekBar rewrites the title.
     * If the service connection was lost, it binds again; otherwise it rebinds the seek bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = null;
        if (adapter != null) {
            itemToPlay = adapter.getItem(index);
        }
        if (itemToPlay == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Builds the string "audio_event" from the activity type.
     */
    private static String sendPlayerEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Last text written to the title, kept so it survives recreation and so the receiver can tell
     * whether the no_track text is showing.
     */
    private String statusText;

    /**
     * Records the text even when the view is missing, so it can be saved and restored later.
     */
    private void setTrackTitle(final String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread and returns whether
     * anything changed. The `activity` field must be set before execute, as the cache connection
     * does. With a player bound, it clears saved marks whose files are gone and starts queued
     * downloads. It also resets playing or streaming marks on tracks that are not current and
     * marks the current track from the player's state. Without a player, only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320344 activity;

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                boolean saveDownloadedFiles = NetworkUtils.isCacheAvailable();
                boolean useNetwork = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // When the player holds another list, AudioItem.empty() is used as the current
                    // track; the current-track branches below also require isCurrentList.
                    boolean isCurrentList = playlist.matches(player.getPlaylist());
                    AudioItem currentTrack = isCurrentList ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checks isCancelled on each step, so the cancel in onStop ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.saved) {
                                    // The file check counts only when storage is available. With
                                    // no storage, saved entries keep their mark.
                                    boolean exists = saveDownloadedFiles
                                          && cache != null
                                          && uri != null
                                          && uri.length() > 0
                                          && new File(cache.getPath(uri)).exists();
                                    if (saveDownloadedFiles && !exists) {
                                        cache.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items download only when NetworkUtils allows it and the
                                // item is cacheable and not a live stream. The two booleans passed
                                // to download differ from the explicit menu download only in the
                                // last one.
                                if (useNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            cache.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isCurrentTrack) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets PLAYING, or STREAMING when the player
                            // streams, or PAUSED. Any other player state leaves its cache status
                            // untouched.
                            if (isCurrentList && isCurrentTrack) {
                                if (player.isPlaying()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                                    if (player.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    cache.setStatus(uri, cacheState);
                                    changed = true;
                                }
                                else if (player.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player bound: only the saved-file check runs, because there is no current
                    // track to mark.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean exists = saveDownloadedFiles
                                          && cache != null
                                          && uri != null
                                          && uri.length() > 0
                                          && new File(
                                                  cache.getPath(uri)).exists();
                                    if (saveDownloadedFiles && !exists) {
                                        cache.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. The adapter is redrawn only if the task was not cancelled and
         * something changed; changed is always a non-null Boolean here.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running sync task started by cacheConnection; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Listens to the player's broadcasts while the activity is started. Every broadcast is ignored
     * unless this screen's playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        private AudioServiceReceiver() {}

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            // The STATE extra must name a PlaybackState constant; valueOf throws on a missing or
            // unknown name.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Stopped resets the seek bar and time to zero, shows play, and ends any
                    // blinking with the time visible. The title is cleared unless it already shows
                    // the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button, and
                    // zeroes the position until playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing rebinds the seek bar, which sets its range and restarts the
                    // once-per-second progress updater.
                    case Playing: {
                        bindSeekBar();
                        updateControls(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the current time; the next state
                    // change stops the blinking.
                    case Paused: {
                        updateControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                }
                // Any state change redraws the list so per-row state follows the player;
                // recyclerView is assumed set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only a seek bar that is already cached. The position extra is used
                // directly as seek bar progress and formatted for the time label.
                if (seekBar != null) {
                    int currentPositionInSecs = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPositionInSecs);
                    String formattedTime = TimeFormatter.format(currentPositionInSecs);
                    setCurrentTimeText(formattedTime);
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text while the service is
                // stopped becomes blank unless no_track is already showing, so a stopped player
                // leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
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

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    int lastRotation = -1;

    /**
     * Handles the player connection. On connect it takes the service from the binder, rebinds the
     * seek bar and blinks if paused. It then reconciles playlists: an empty service gets this
     * list, and a matching service list is adopted so both share one instance. A different
     * non-empty list is left playing. Pending playback starts afterwards, and the indicators are
     * redrawn from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServiceList = audioService.getPlaylist();
                // The service has nothing loaded, so this screen's list is handed over without
                // autoplay.
                if (audioServiceList == null || audioServiceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist already in the service: this screen switches to the service's
                    // object and repoints the adapter, so index changes made by the player show
                    // here.
                    if (playlist.matches(audioServiceList)) {
                        playlist = audioServiceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServiceList);
                        }
                    }
                }
                if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True only when both objects exist and the playlist matches the one the service holds; most
     * playback UI checks this before acting.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    private AudioCacheService cacheService;

    /**
     * Holds the return value of bindService from onStart, then becomes true on connect, so a bind
     * that is pending but not yet connected is not repeated.
     */
    private boolean cacheBound;

    /**
     * Moves the seek bar and time label from the service position and reposts itself after 1000 ms
     * while the service keeps playing. A position of -1 sets progress -1 and shows "0:00". The
     * loop ends on the first run after playback stops, or when the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String formattedTime = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(formattedTime);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connect, it takes the cache service from the binder, queues PROGRESS_FILE and starts a
     * fresh CacheSyncTask bound to this activity. Disconnect only clears the bound flag and
     * cacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile(PROGRESS_FILE);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320344.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Shares the text for one track via ACTION_SEND. A missing playlist or item shows a toast
     * instead. If the built text were empty, the listening_to format with the app name is used.
     * Returns true only when the share intent was started.
     */
    private boolean shareMenuItemClicked(int track) {
        Intent textIntent = null;
        int errorMessage = -1;
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                String shareText = buildNowPlayingText(audioItem);
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, shareTextResId));
                }
                textIntent = new Intent(android.content.Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            } else {
                errorMessage = R.string.error_could_not_get_selected_item;
            }
        } else {
            errorMessage = R.string.error_no_playlist;
        }
        if (errorMessage != -1) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        if (textIntent != null) {
            startActivity(textIntent);
            return true;
        }
        return false;
    }

    /**
     * Called by the adapter with a row position; negative values are ignored, so rows without a
     * valid position do nothing.
     */
    @Override
    public void onItemClick(int track) {
        if (track >= 0) {
            playTrackAt(track);
            sendPlayerEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id encodes the action and the item id carries the track index.
     * onContextItemSelected decodes both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share,
     * and 12, 13 or 19 for download, cancel or delete. Ringtone also needs a phone-capable device;
     * the other sound and share entries depend only on their flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for cacheable, non-live items while the cache service
            // is bound. Exactly one is added, chosen by cache state: downloading, then saved, then
            // not yet downloaded.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(19, track, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(12, track, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        private SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no list yet, it is
        // simply handed the new one at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // The same object needs no index repair; only the playback state is copied below.
                if (oldPlaylist != newPlaylist) {
                    // A different playlist is playing, so it is left alone and the service keeps
                    // its list.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the old current index if that slot still holds the service's current
                    // item. Otherwise it searches the new list for the item, first by equality and
                    // then by uri. Example: old index 3 now points elsewhere, and the item is
                    // found at 5, so 5 becomes current. A position of -1 is not applied.
                    int position = oldPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem targetItem = audioService.getCurrentItem();
                        if (targetItem != null) {
                            position = newPlaylist.indexOf(targetItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(targetItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state so rows drawn from the new list show the
                // right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED adopt the manager's
     * current playlist, keep the stored shuffle and repeat modes and pass the list to the player.
     * NOT_LOADED falls back to a fresh expansion. An expanding error stops the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        private PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced: true when the service has no list or
                // holds the one this screen showed, so the new list may be handed over below.
                boolean playbackPaused = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager shares the result through a static holder; a null result leaves the
                // old playlist and the UI unchanged.
                Playlist newPlaylist = Audio320344_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is sent back for saving right away; the expand request already
                    // asks the manager to save after expanding, so that branch skips this.
                    savePlaylistToService();
                    if (playbackPaused) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, without the save, the seek bar rebind or the
                // blink check; the refresh action is hidden even when no playlist arrived.
                boolean playbackPaused = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio320344_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playbackPaused) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has a visible effect, which is stopping the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320344_activity_title);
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
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if the permission is now held and a request is
     * still pending, continue to the storage permission step; otherwise drop the request. super
     * still runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ASK_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestPermissionThenSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drives the blinking of the current time while paused. Each run flips the label between
     * visible and invisible, and callers make it visible again when they stop the blinker.
     */
    private final Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, pause and stop need a connected service. Play hands over
     * this screen's playlist and starts at its current index, or 0 with no playlist. Prev and next
     * control the service only when this list is the active one; otherwise they move this list's
     * selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                intent.putExtra(PLAYER_TYPE, 0);
                startService(intent);
                sendPlayerEvent();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes the context menu: the item id is the track and the group is the action. An id of -1
     * or an unknown group goes to super. Every known group returns true, even when its conditions
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    if (ringtoneEnabled) {
                        // Settings writes come first: with that permission the flow goes on to the
                        // storage check, and without it the user is sent to the write-settings
                        // screen and resumes from onActivityResult.
                        if (canWriteSettings()) {
                            requestPermissionThenSet(ASK_PERMISSION_ACTION_RINGTONE, track);
                        } else {
                            requestWriteSettingsThenSet(ASK_PERMISSION_ACTION_RINGTONE, track);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(ASK_PERMISSION_ACTION_NOTIFICATION, track);
                        } else {
                            requestWriteSettingsThenSet(ASK_PERMISSION_ACTION_NOTIFICATION, track);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(ASK_PERMISSION_ACTION_ALARM, track);
                        } else {
                            requestWriteSettingsThenSet(ASK_PERMISSION_ACTION_ALARM, track);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        shareMenuItemClicked(track);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // starts the actual lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Goes through the bound cache service when available. Otherwise it
                            // starts the service with a DOWNLOAD intent carrying the uri and
                            // autoplay flag, so the request is not lost while unbound.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            sendPlayerEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen track through playTrackAt.
                    playTrackAt(track);
                    sendPlayerEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; other rows are ignored.
                    if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // Resets saved progress to 0. For the current track of the active list it
                        // also seeks the player to 0. Other tracks are reset only if the cache
                        // service is bound. The list is redrawn whenever something was reset.
                        boolean selectedCurrent = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(track));
                        boolean refreshAdapter = false;
                        if (selectedCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(track), 0);
                            }
                            refreshAdapter = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(track), 0);
                                refreshAdapter = true;
                            }
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires the controls and list, restores dialog and refresh state from the bundle, and then
     * obtains the playlist. When the manager is idle, an expandable list is loaded through the
     * manager and any other list is built directly from resource arrays. When the manager is
     * already busy, only the flags are recomputed and the refresh spinner shown if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320344_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady looks up later.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so no empty space remains.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (shareTextResId == -1) {
            shareTextResId = ResourceUtils.getAppNameResId(this);
        }
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means a lookup was running; this also forces a zero maximum age
            // for the playlist load below.
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(REFRESH_ENABLED);
            refreshEnabled = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        startPlaybackPending = false;
        if (!Audio320344_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320344_track_types,
                    R.array.Audio320344_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                // Normal loads accept a stored playlist up to one day old: 24 × 3,600,000 ms =
                // 86,400,000 ms. While track info is showing or pending, 0 is passed instead.
                long maxAge = (showingTrackInfo || needTrackInfo) ? 0 : 24 * (DateUtils.HOUR_IN_MILLIS);
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists come straight from the four resource arrays and appear at
                // once, without a manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320344/playlist_800052_703316_320344";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio320344_track_files,
                        R.array.Audio320344_track_titles,
                        R.array.Audio320344_track_descriptions,
                        R.array.Audio320344_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320344_track_types,
                        R.array.Audio320344_track_files);
                refreshEnabled = playlistExpandable;
            }
            if (Audio320344_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts from the toolbar theme colours; onToolbarSwatchReady applies the swatch colour
        // later.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Creates the two dialogs once; onPrepareDialog fills them on each show. Cancelling the
     * progress dialog stops only a lookup that is already running. OK or cancel on the details
     * dialog clears showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog detailsDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = detailsDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Forces the share item into the toolbar with the share icon.
     */
    private void updateShareActionItem(Menu menu) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
    }

    /**
     * Inflates the menu and prunes it. Share stays only when shareMenuShown is set. Refresh stays
     * only when refreshEnabled is set, and a pending spinner request recorded in refreshAnimating
     * is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            updateShareActionItem(menu);
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinding already happened in onStop. Here the blinker is stopped, any running lookup is
     * cancelled, and the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkController.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * The refresh item saves the scroll position and re-expands the playlist. The repeat items
     * need a playlist. The shuffle items apply the mode but report unhandled, so super also sees
     * them. Any unhandled item returns whatever super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                sendPlayerEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // A prepared player supplies the text. Example: now-playing "Song" plus a
                // shareable uri gives the listening_to text for "Song", a space and the uri.
                // Otherwise the list's current item is used; if both give nothing, the app name
                // fallback applies.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        String shareUrl = audioItem.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += shareUrl;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, shareTextResId));
                }
                Intent textIntent = new Intent(android.content.Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(textIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Stores the scroll position, current index and playback state on every pause, so the list
     * reopens where it was.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    /**
     * Runs on every showDialog. For the details dialog, each section's heading, divider and text
     * are shown only when its value is non-empty; the title falls back to track_has_no_title. For
     * the progress dialog, the lookup matching the item's kind is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout; trackInfoScrollY comes
                            // from the bundle, or 0 after a fresh lookup.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem itemToUse = trackInfoItem;
                if (itemToUse != null) {
                    // Live streams get a metadata lookup only when isNewTrack passes. Otherwise
                    // the details open at once with empty metadata, and the progress dialog is
                    // closed by showTrackInfo.
                    if (itemToUse.type.isLiveStream()) {
                        if (isNewTrack(itemToUse.uri)) {
                            trackInfoItem = itemToUse;
                            TrackInfoListener listener = new Audio320344MetadataListener(this, itemToUse);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            String uri = itemToUse.uri;
                            task.execute(uri);
                            // The listener receives the result later, so nothing more happens
                            // here.
                            return;
                        }
                        showTrackInfo(itemToUse, TrackMetadata.empty());
                    } else {
                        trackInfoItem = itemToUse;
                        TrackInfoListener listener = new Audio320344TrackInfoListener(this, itemToUse);
                        if (itemToUse.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String subFolder = itemToUse.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or
                                // null folder opens the uri as is.
                                if ((folder != null) && (!"".equals(folder))) {
                                    subFolder = folder + "/" + subFolder;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(subFolder);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio320344ShowTrackInfoTask(this, itemToUse));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(itemToUse.uri);
                        }
                    }
                }
                else {
                    // Shown without a pending item, for example when the dialog reappears after
                    // its lookup finished; the error task is posted instead.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio320344TrackInfoErrorTask(this));
                    }
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries from the stored modes each time the menu opens;
     * unknown repeat values fall back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                        int menuItemId = R.id.repeat_mode_off;
                        switch (getRepeatMode()) {
                            case ONE_TRACK:menuItemId = R.id.repeat_mode_single;
                                break;
                            case ALL_TRACKS:menuItemId = R.id.repeat_mode_all;
                                break;
                        }
                        MenuItem subMenuItem = subMenu.findItem(menuItemId);
                        if (subMenuItem != null) {
                            subMenuItem.setChecked(true);
                        }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the action constants, so a grant maps straight to its sound type, using
     * the stored track. Pending state is cleared in every case, including denial and unrelated
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case ASK_PERMISSION_ACTION_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ASK_PERMISSION_ACTION_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ASK_PERMISSION_ACTION_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Applies to expandable lists only. It refreshes ads and follows the manager's stored status:
     * EXPANDED triggers another expansion and SAVED triggers a load accepting one-day-old data.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320344_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDay = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(oneDay);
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
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state so onCreate can rebuild it. A pending trackInfoItem is
     * stored so the lookup restarts. The scroll offset is read from the live view only while the
     * details dialog is showing; otherwise the key is omitted and restore defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(REFRESH_ENABLED, refreshAnimating);
        savedInstanceState.putBoolean(REFRESH_NEEDED, refreshEnabled);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player unless it is bound or a bind is in flight, and binds the cache unless
     * cacheBound is set. Each receiver is registered once, with a null field meaning not
     * registered. The seek bar is rebound in case the service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // This intent is used only for binding; bindService creates the service without
            // delivering the intent as a start command.
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        bindSeekBar();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the sync task, unbinds both services and unregisters the receivers. Cached views are
     * dropped and the refresh spinner collapsed; flags are reset so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio320344_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before API 23 the permission is granted at install time, so the answer is true; from then on
     * the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE disables ringtone
     * options.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item does not exist yet, refreshAnimating stays true and onCreateOptionsMenu
     * expands it later; once expanded the flag is cleared.
     */
    private void showRefreshAction() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar again on each call and enables it only while this list is active. For
     * a prepared track it sets the range to the duration and writes position and total time, with
     * -1 shown as "0:00". It also starts the progress updater if playing and installs a listener.
     * That listener seeks only on user drags and only while this list is active.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPositionInSecs = audioService.getPosition();
                    String formattedTime = "0:00";
                    if (currentPositionInSecs != -1) {
                        seekBar.setProgress(currentPositionInSecs);
                        formattedTime = TimeFormatter.format(currentPositionInSecs);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(formattedTime);
                    int durationInSecs = audioService.getDuration();
                    formattedTime = "0:00";
                    if (durationInSecs != -1) {
                        formattedTime = TimeFormatter.format(durationInSecs);
                    }
                    setTotalTimeText(formattedTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            String formattedTime = TimeFormatter.format(progress);
                            setCurrentTimeText(formattedTime);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist carrying the id, source, modes and class name is published first
     * through setCurrentPlaylist. The spinner shown here is hidden by EXPANDED, ERROR_EXPANDING or
     * onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio320344_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320344/playlist_800052_703316_320344";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio320344_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320344_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320344_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320344_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320344_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It restores
     * the saved scroll position, defaulting to 0. Pending playback starts track 0 only if the
     * service is stopped, or paused on a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio320344);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (startPlaybackPending && (playlist != null) && (audioService != null)) {
            boolean isSameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                playTrackAt(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Stored preference first, defaulting to OFF. The playlist, then the service, then OFF are
     * used only when no preferences object is available; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state and current index. commit writes synchronously on the calling thread.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        edit.putString(SAVED_STATE, playlist.playbackState.name());
                        edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static holder and then sends the SAVE request
     * with the shared file name.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.action.SAVE", null,
                this, Audio320344_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio320344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A white status bar colour is ignored for the control bar background. appColor goes to
     * applyThemeColors, where WHITE again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int appColor) {
        if (statusBarColor != Color.WHITE) {
            toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(appColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
