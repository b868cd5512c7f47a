/*
 * Runs a music-player screen. It lists a playlist's tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and mirrors the player's state
 * in a seek bar, play/pause buttons and a title line. The playlist is either built directly from
 * resource arrays or loaded and expanded by Audio320308_PlaylistManager; those results arrive as
 * broadcasts to PlaylistManagerReceiver and are pushed into the service by syncServicePlaylist.
 * onStart binds both services and registers three receivers, and onStop undoes all of it, so
 * service references and receivers are live only between those calls. Shuffle and repeat modes are
 * kept in shared preferences and copied to both the local and the service playlist. Set-as-sound
 * actions pass through a write-settings check and a storage-permission request, with
 * pendingRequestCode and pendingItemPosition carrying the choice across the asynchronous replies.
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
 * Registers itself as click listener for the control buttons and as item-click and context-menu
 * listener for the PlaylistAdapter, so list taps, long presses and button presses all land in
 * methods of this class.
 */
public class Audio320308 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds share text for one item. A titled item gives its title plus, in parentheses,
     * whichever of artist, album and year are non-empty, joined by commas. A shareable item then
     * gets its URI appended after a space. An item without a title falls back to its bare URI. The
     * result is always the listening_to resource formatted with that text, so a null item still
     * yields that resource formatted with an empty string. For example, title "Song", artist "A",
     * no album and year "1999" give "Song (A, 1999)".
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                result = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of the three fields is present, so
                // a title with no metadata is used unadorned.
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";

                    // The three branches make the first present field the leading element, so no
                    // comma ever comes before it. For example, album "B" and year "2001" without
                    // an artist give "(B, 2001)", and a year alone gives "(2001)".
                    if (haveArtist) {
                        result += artist;

                        if (haveAlbum) {
                            result += ", " + album;
                        }

                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveAlbum) {
                        result += album;

                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            result += year;
                        }
                    }

                    result += ")";
                }

                // Shareable items carry their URI after the description so the recipient gets the
                // track's address as well. The length check always passes here because the title
                // is non-empty.
                if (audioItem.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += audioItem.uri;
                }
            } else {
                // Without a title the URI stands in as the whole description, and artist, album
                // and year are ignored. An item with neither title nor URI leaves the text empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        // The built description is the format argument of listening_to, so callers get a full
        // sentence rather than the bare description.
        return getString(R.string.listening_to, result);
    }

    /**
     * -1 means not yet resolved; onCreate replaces it with the app-name resource id used when the
     * share text must fall back to the app name.
     */
    int shareTextResId = -1;

    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemPosition remember
     * which action and which playlist row wait on a permission dialog, the system settings screen
     * or a runtime permission reply; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    /**
     * Runs the chosen set-as-sound action once WRITE_EXTERNAL_STORAGE is granted. If the
     * permission is already held, the action runs at once and the pending state is cleared.
     * Otherwise the method either shows a rationale dialog first or asks the system directly, and
     * the outcome returns through onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that the user has refused
            // before. Its OK button re-issues the request with the stored code, while Cancel, any
            // other button or a dismissal drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than the parameter; both hold the same
                                // code because it was stored at the start of the method.
                                ActivityCompat.requestPermissions(Audio320308.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                // The pending fields stay set on this path because onRequestPermissionsResult
                // reads pendingItemPosition to know which row to act on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 is the ringtone, 2 the notification
            // sound and 3 the alarm; any other code runs nothing but still clears the pending
            // state.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after the direct run so that a later permission reply or settings result
            // can't repeat the action.
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * loader callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Saved to and restored from the instance state under "LastBad7Html"; isNewBadHtml compares a
     * URI against it before a live-stream metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * Passed with every load, save and expand request, so the playlist manager reads and writes
     * the same playlist file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio320308_playlist.json";

    /**
     * Asks the playlist manager service to load the saved playlist, passing the age limit in
     * milliseconds. The result comes back later as a PLAYLIST_LOADED broadcast, which installs the
     * list, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.action.LOAD",
                null, this, Audio320308_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * pendingItem is the item whose track info is being fetched, and loaderTask the background
     * task fetching it. Both are set in onPrepareDialog and cleared by showTrackInfo, by a cancel
     * of the waiting dialog, or in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask loaderTask;
    /**
     * Last text written to the title line. It is saved with the instance state and compared with
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    // Fills the track info dialog fields from the item and, for streams, the server metadata.
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;

        // With no metadata, or with the very object TrackMetadata.empty() returns (compared by
        // identity), only the item title is shown and the stream-details section is emptied.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            shoutcast = "";
        } else {
            // Uses the platform line separator so the stream details form one multi-line string. A
            // non-empty song title is appended to the item title after two separators, which shows
            // the station name, a blank line, then the song.
            String br = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += br + br + metadata.getSongTitle();
            }

            // online is treated as a flag, so any non-zero value picks the online status text. The
            // following lines list current and unique listeners, peak listeners, maximum listeners
            // and bitrate, one per line.
            shoutcast = getString(metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + br +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so setSectionText hides those sections; only
        // title, stream details and description can show in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a metadata or tag fetch finishes. It clears the loader state at once and posts
     * the dialog swap to mainHandler, so removeDialog and showDialog run on the UI thread
     * whichever thread makes the call.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        loaderTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The waiting dialog is removed rather than dismissed, so the next track-info
                    // request makes onCreateDialog build a new one.
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

                    fillTrackInfo(item, metadata);
                    // A newly fetched track starts scrolled to the top; only a restored instance
                    // state brings back a saved offset.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the dialog's view only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, reshuffling
     * both for SHUFFLE, then redraws the indicator, stores the mode name under PREF_PLAYLIST_MODE,
     * and shows the toast if one is given. Menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports that it
                // doesn't share the order of the local list just shuffled; without a local
                // playlist it is always reshuffled.
                if (!(playlist != null && sp.hasSameOrder(playlist))) {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_PLAYLIST_MODE, mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE gets activeColor and keeps its current icon, while
     * SEQUENTIAL and any other mode get the standard shuffle icon in inactiveColor. A layout
     * without the button is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SHUFFLE: {
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Picks icon and tint for the repeat indicator. ALL_TRACKS shows the repeat icon in
     * activeColor, ONE_TRACK shows the repeat-one icon in activeColor, and OFF or any other value
     * shows the repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local playlist field, then
     * redraws the indicator, stores the mode name under PREF_REPEAT_MODE, and shows the toast when
     * one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_REPEAT_MODE, mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a back
     * press or outside touch goes to cancelHandler instead.
     */
    private void showPermissionDialog(String message,
                                DialogInterface.OnClickListener buttonHandler,
                                DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(getString(android.R.string.ok), buttonHandler);

        builder.setNegativeButton(getString(android.R.string.cancel), buttonHandler);

        builder.setOnCancelListener(cancelHandler);

        builder.create().show();
    }

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Section texts for the track-info dialog, filled by fillTrackInfo and kept in the instance
     * state so the dialog can be rebuilt after recreation. A null or empty value hides its
     * section, except the title, which shows a placeholder.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when the caller reports
     * playback and the service is playing this screen's playlist; play shows otherwise. Both views
     * are looked up on first use and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing &&
                isPlayingCurrentPlaylist();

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
     * True for a non-null value that differs from lastBadHtml; a null argument always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the path it maps the URI to and checks that file on disk. The
     * result is false when the service isn't bound yet or the URI is null or empty, so no path is
     * requested in those cases.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }

    private static boolean sFirstRun = true;
    /**
     * One helper shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * audioService is set only once the player connection reports in. serviceStarting marks a bind
     * that has been requested but hasn't connected yet, so onStart doesn't bind twice and onStop
     * still unbinds it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean retainedForConfigChange;

    /**
     * The playlist this screen shows. It may be a separate object from the service's; matches
     * decides whether both describe the same list, and onServiceConnected adopts the service's
     * object when they do.
     */
    private Playlist playlist;

    /**
     * Each flag gates one context-menu entry and re-checks it in onContextItemSelected; all start
     * false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;

    /**
     * Lowercases the type name and adds the suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Keeps the cache states of the listed tracks in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads this activity's playlist and services
         * once, off the main thread, and onPostExecute updates its list on the main thread.
         */
        Audio320308 activity;

        /**
         * Walks the playlist once and reconciles each cache entry with reality. Saved flags are
         * cleared when caching is off or the file is gone, queued items are downloaded when
         * auto-download is allowed, stale PLAYING or STREAMING states become STOPPED, and the item
         * the service is playing gets its live state. The returned flag tells onPostExecute
         * whether to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] objs) {
            // The activity's references are copied to locals once, so the loop keeps the same
            // objects even if onStop or a disconnect resets the fields meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean listChanged = false;

            if (currentPlaylist != null && cache != null) {
                // Both network checks are read once before the loop instead of once per item.
                boolean cacheEnabled = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    // When the service plays some other playlist, playingItem is the empty item,
                    // so no row counts as playing and every PLAYING or STREAMING state in this
                    // list is reset to STOPPED.
                    boolean isPlayingThisPlaylist = currentPlaylist.matches(player.getPlaylist());
                    AudioItem playingItem = isPlayingThisPlaylist
                            ? player.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // isCancelled is tested on every step, so the cancel issued in onStop ends the
                    // walk early instead of after the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);

                            if (cache.containsItem(uri)) {
                                CacheItem ci = cache.getItem(uri);
                                // A saved flag survives only when caching is available and the
                                // cache file exists. For example, a file removed from storage
                                // clears its flag on the next run, which happens on every bind of
                                // the cache service.
                                if (ci.saved && !(cacheEnabled && activity.cacheFileExists(uri))) {
                                    cache.setSaved(uri, false);
                                    listChanged = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // Downloads start only for QUEUED items that are cacheable and not
                                // live streams. The else-if means a QUEUED entry is never reset to
                                // STOPPED in the same pass.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isPlayingItem)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The playing item's state is derived from the player: playing while
                            // streaming gives STREAMING, playing from a file gives PLAYING, and
                            // paused gives PAUSED. When the player is neither playing nor paused,
                            // the item is left untouched. This runs even for items the cache
                            // doesn't list yet.
                            if (isPlayingThisPlaylist && isPlayingItem) {
                                CacheItem.CacheState playingState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }

                                cache.setStatus(uri, playingState);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only saved flags are checked; playback states are
                    // left as they are.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.containsItem(uri) &&
                                    cache.getItem(uri).saved &&
                                    !(cacheEnabled && activity.cacheFileExists(uri))) {
                                cache.setSaved(uri, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }

            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the whole list only when something changed and the
         * task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect it takes the service out of the binder and reconciles playlists. A service with
     * no tracks gets this screen's playlist without autoplay. A service already holding a matching
     * playlist becomes the source, and its object replaces the local one in the field and in the
     * adapter, so both share state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // updateSeekBar needs audioService, so it runs only after the field is assigned.
            updateSeekBar();

            // A paused player gets the blinking time, as the Paused broadcast handler does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // playlist is still null while the playlist manager is loading; in that case
            // reconciliation is left to PlaylistManagerReceiver, which calls syncServicePlaylist
            // when the list arrives.
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(sp)) {
                        playlist = sp;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // recyclerView was set in onCreate, which runs before onStart requests the
                        // bind.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }

                if (refreshPending) {
                    playIndex(0);
                    refreshPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, which take precedence over the
            // modes the service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its old reference until a reconnect
        // or onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * cacheServiceBound is first set from bindService's return in onStart and again on connect, so
     * it can be true before cacheService is assigned; callers therefore also check cacheService
     * for null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * refreshShowing means the refresh progress should start once the options menu creates
     * refreshItem; refreshEnabled says whether the refresh entry belongs in the menu at all;
     * playlistExpandable marks playlists that the playlist manager expands and saves.
     */
    private boolean refreshPending;
    private boolean refreshShowing;
    private boolean refreshEnabled;
    private boolean playlistExpandable;
    private MenuItem refreshItem;

    /**
     * Starting values only; applyToolbarColors in onCreate replaces both with colours from the
     * toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * On connect it hands the cache data file name to the service's queue and starts a
     * CacheSyncTask. Because onStart binds on every start, cache states are reconciled each time
     * the screen returns to the foreground.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.queueFile("Audio320308_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320308.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the
     * position blink while playback is paused; blinkVisible holds the state for the next tick.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label, then reposts itself one second
     * later while the player is playing, so updates stop on their own after pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Shows the time again after stopping the blinker, which may have left it hidden. Nothing
     * happens until the time view has been looked up once.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if it isn't cached yet and zeroes it and the time label; used when the
     * player reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Negative positions are ignored; any other tapped row starts playing through playIndex.
     */
    @Override
    public final void onItemClick(int overallPosition) {
        if (overallPosition < 0) return;

        playIndex(overallPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action, and its
     * item id carries the row position, which onContextItemSelected reads back. Download entries
     * appear only for cacheable, non-live items while the cache service is bound, offering cancel,
     * delete or download depending on the cache state.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int overallPosition) {
        // Invalid positions get no header and no entries.
        if (playlist != null && playlist.isValidIndex(overallPosition)) {
            AudioItem item = playlist.getItem(overallPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the menu gets the
                // generic title.
                menu.add(MENU_INFO_GROUP, overallPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires phone hardware, matching the check that
            // setAsRingtone applies later.
            if (ringtoneEnabled && isCellularNetwork()) {
                menu.add(MENU_RINGTONE_GROUP, overallPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND_GROUP, overallPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND_GROUP, overallPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE_GROUP, overallPosition, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_CANCEL_DOWNLOAD_GROUP, overallPosition, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.saved) {
                    menu.add(MENU_DELETE_GROUP, overallPosition, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(MENU_DOWNLOAD_GROUP, overallPosition, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After the base class's delayed ad step, the content ad is loaded into contentAdLayout, the
     * container onCreate fills as well.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320308_activity_title);
    }

    /**
     * Keys in the activity's private preferences from getPreferences, which are separate from the
     * named file getPrefs returns for the shuffle and repeat modes.
     */
    protected final static String PREF_LIST_INDEX = "listIndex";
    protected final static String PREF_PLAYER_STATE = "playerState";
    protected final static String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Dialog id passed to showDialog; DIALOG_TRACK_INFO, declared further down, is 2.
     */
    protected static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * Group ids of context-menu entries. onContextItemSelected switches on them, so each must stay
     * distinct.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int MENU_ALARM_SOUND_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_INFO_GROUP = 6;
    private static final int MENU_ADD_TO_DOWNLOAD_QUEUE_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_LIST_GROUP = 14;
    private static final int MENU_PLAY_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_RESTART_GROUP = 18;
    private static final int MENU_DELETE_GROUP = 19;

    private TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog should show. It is saved in the instance state and cleared
     * by the dialog's OK button or a cancel.
     */
    boolean showingTrackInfo;

    /**
     * Builds a playlist descriptor with the stored modes, places it in the playlist manager's
     * static current-playlist slot, and asks the manager to fill it from the four track resource
     * arrays and save it afterwards. The answer arrives as PLAYLIST_EXPANDED, or as an ERROR with
     * ERROR_EXPANDING status; both hide the refresh progress that starts at the end of this
     * method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320308_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.playlistId = "Audio320308/playlist_800052_703316_320308";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The target playlist goes through the static slot, while the intent carries only resource
        // ids, the file name and the save flag.
        Audio320308_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320308_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320308_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320308_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320308_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefresh();
    }

    /**
     * Installs an adapter on the first call and afterwards swaps the playlist into the existing
     * one, then scrolls to the row savePlaylistPosition stored, or 0 when nothing was stored.
     * Without a RecyclerView it does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio320308));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            boolean isCurrentList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentList)) {
                playIndex(0);
            }

            refreshPending = false;
        }
    }

    /**
     * A named preferences file, readable by any activity in the app that uses the same name,
     * unlike the per-activity getPreferences; the shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the stored repeat mode with OFF as default. valueOf throws IllegalArgumentException
     * for a name that isn't a constant rather than returning null, so the fallbacks to the
     * playlist, the service and finally OFF apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeStr = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeStr = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, plus the playlist's playback state and current index. Called on every
     * pause and before a refresh, so refreshList can scroll back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        e.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        e.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * True only while the service is bound and its playlist matches this screen's. Handlers use it
     * to ignore player state that belongs to another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist sp = audioService.getPlaylist();
            return playlist.matches(sp);
        }

        return false;
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so the check passes; from
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Checks phone hardware rather than the active network: true when the device reports a phone
     * type other than NONE, or when no telephony service is available.
     */
    private boolean isCellularNetwork() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // If the refresh item isn't there yet, the progress starts once the options menu is created.
    private void showRefresh() {
        // Expands the refresh item's action view now; refreshShowing goes false because nothing is
        // left to start later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshShowing = false;
        } else {
            refreshShowing = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears refreshShowing, so a menu
     * created later won't restart the progress.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshShowing = false;
    }

    /**
     * Views looked up on first use. onStop nulls trackTitleView and seekBar so they are fetched
     * again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-reads the seek bar and, when the service plays this screen's playlist, enables it, sets
     * its range to the track duration, shows position and total time, starts the one-second
     * updater while playing, and installs the drag listener; otherwise the bar is disabled. It is
     * the common refresh after connect, start, playlist loads and state changes.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean playing = false;

            if (audioService != null) {
                playing = isPlayingCurrentPlaylist();
            }

            if (playing) {
                seekBar.setEnabled(true);
                String text;

                // Until the player has prepared the track, duration and position are unknown, so
                // the bar only resets to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is copied from the service only while no title view is cached,
                    // which playIndex and onStop force by nulling the field.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // getPosition and getDuration use -1 for unknown, which is shown as 0:00 and,
                    // for the position, as progress 0.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    progress = audioService.getDuration();
                    if (progress != -1) {
                        text = TimeFormatter.format(progress);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // The updater starts only while playing; a paused track keeps the position
                    // just set.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener acts only on user drags. It seeks the player only if this playlist
                // is still the one playing, but updates the time label in either case, so dragging
                // on a stale bar changes only the text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio320308.this.audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passes the service's raw playing flag; updatePlayPauseButtons combines it with
                // the playlist check again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Marks the row current, then, if the adapter has an item there and the service is bound,
     * gives the service this playlist and sends it a play intent with the track index. The same
     * intent binds the service when no bind is active yet. Without a bound service only the
     * current index changes.
     */
    private void playIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackInfo = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (trackInfo != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Nulling the cached title view makes the next updateSeekBar copy the now-playing text
            // into the title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot and asks the manager to write the
     * playlist file. Called in onStop for expandable playlists and after every load.
     */
    private void savePlaylistToStorage() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.action.SAVE",
                null, this, Audio320308_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio320308_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the playing track's position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service already holds a list
        // unrelated to both the old and the new one, the method returns before setPlaylist and
        // leaves the service's playback alone.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();

                if (!sp.matches(playlist) && !sp.matches(newPlaylist)) {
                    return;
                }

                {

                    // The current index is taken from the service's list. If that index is -1, or
                    // no longer points at the item the service is playing, the item is looked up
                    // in the new list, first by equality and then by URI. For example, with index
                    // -1 and the playing track found at position 2 of the new list, the new list's
                    // current index becomes 2.
                    int currentListIndex = sp.getCurrentIndex();

                    if (currentListIndex == -1 ||
                            !AudioItem.areSame(sp.getItem(currentListIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentListIndex = newPlaylist.indexOf(currentItem);
                            if (currentListIndex == -1) {
                                currentListIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentListIndex = -1;
                        }
                    }

                    // An index the new list doesn't contain, such as -1 when the item wasn't
                    // found, leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentListIndex)) {
                        newPlaylist.setCurrentIndex(currentListIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist, even when no
                // index could be mapped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, in which case the new list is
            // installed as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores dialog and status state.
     * It then gets a playlist: an expandable one is requested from the playlist manager unless a
     * load is already running, and a plain one is built directly from the resource arrays and
     * listed at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320308_activity_title);

        // The controls live in a ViewStub inflated here; if inflation yields no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        ImageButton btn;

        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the RecyclerView; this call and later uses have no null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareTextResId == -1) {
            shareTextResId = ResourceUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote under the same keys. A saved pending item means
        // the waiting dialog was up, which also shortens the playlist age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
                setTrackTitleText(statusText);
            }

            // refreshShowing brings the refresh progress back once the menu exists, and
            // refreshEnabled keeps the refresh entry in it.
            refreshShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When no load is running, expandability is decided from the track type and file arrays.
        // When one is running, its result arrives through PlaylistManagerReceiver, so only the
        // flags are set.
        if (!Audio320308_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320308_track_types, R.array.Audio320308_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                // The age limit is one day, 86,400,000 ms (24 × 60 × 60 × 1000), or 0 while a
                // track-info dialog is shown or pending.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ?
                        86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and listed immediately; the service learns of it when it
                // connects.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio320308/playlist_800052_703316_320308";
                builder = builder.fromResources(this, R.array.Audio320308_track_files, R.array.Audio320308_track_titles,
                        R.array.Audio320308_track_descriptions, R.array.Audio320308_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320308_track_types, R.array.Audio320308_track_files);
                refreshEnabled = playlistExpandable;
            }

            // An expansion already in progress gets its refresh progress back.
            if (Audio320308_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Looks the view up on first use and caches it; calls before the controls exist do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved and restored
     * with the instance state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private Toast toast = null;

    /**
     * Reuses one Toast, so rapid mode changes replace the message instead of queueing several;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio320308.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Dispatches control buttons by view id. Play, pause and stop send intents to the service and
     * do nothing while it isn't bound. Prev and next go to the service when it plays this
     * playlist; otherwise they only move the local playlist and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play first makes this screen's playlist the service's, then starts it at the
                // playlist's current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }

        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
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

            return;
        }

        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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

            return;
        }

        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
        // naming the new state.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;
        }

        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
        // toast.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }

            return;
        }
    }

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The item id is the row position set in onCreateContextMenu, and the group id selects the
     * action; an id of -1 means an entry from another menu, which goes to the base class. Most
     * branches return true directly, and the few that break reach the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int overalPosition = item.getItemId();
        if (overalPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Track info only opens the waiting dialog; onPrepareDialog then starts the fetch for
            // pendingItem.
            case MENU_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(overalPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                return true;
            }

            // Ringtone, notification and alarm share one path: the write-settings grant on API 23
            // and up, then storage permission, then setAsRingtone. Codes 1, 2 and 3 identify the
            // sound type all the way through.
            case MENU_RINGTONE_GROUP: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, overalPosition);
                    } else {
                        requestWriteSettings(1, overalPosition);
                    }
                }

                return true;
            }

            case MENU_NOTIFICATION_SOUND_GROUP: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, overalPosition);
                    } else {
                        requestWriteSettings(2, overalPosition);
                    }
                }

                return true;
            }

            case MENU_ALARM_SOUND_GROUP: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, overalPosition);
                    } else {
                        requestWriteSettings(3, overalPosition);
                    }
                }

                return true;
            }

            // Share sends plain text through ACTION_SEND, built by describeItem with an app-name
            // fallback for empty text. A missing item or playlist gets an error toast instead.
            case MENU_SHARE_GROUP: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(overalPosition);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, shareTextResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                return true;
            }

            // Queueing and plain download differ only in the last flag passed to the cache
            // service, or, when it isn't bound, in the AUTOPLAY extra of the DOWNLOAD intent sent
            // instead. Live streams and non-cacheable items are skipped.
            case MENU_ADD_TO_DOWNLOAD_QUEUE_GROUP: {
                if (playlist == null) return true;

                AudioItem audioItem = playlist.getItem(overalPosition);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) return true;

                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true);
                } else {
                    Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }

                break;
            }

            case MENU_DOWNLOAD_GROUP: {
                if (playlist == null) return true;

                AudioItem audioItem = playlist.getItem(overalPosition);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) return true;

                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, false);
                } else {
                    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            // Cancel works only through a bound cache service; without one the choice is ignored.
            case MENU_CANCEL_DOWNLOAD_GROUP: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(overalPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }

            case MENU_LIST_GROUP:
            case MENU_PLAY_GROUP: {
                playIndex(overalPosition);
                break;
            }

            // Pause and stop act only on the row that is current in a playlist the service is
            // playing; any other row is ignored.
            case MENU_PAUSE_GROUP: {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(overalPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }

                return true;
            }

            case MENU_STOP_GROUP: {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(overalPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }

                return true;
            }

            // Restart rewinds the playing row with seekTo(0) and clears its stored cache progress.
            // For any other row only the cache progress is reset, and the list is redrawn only if
            // something changed.
            case MENU_RESTART_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(overalPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(overalPosition), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(overalPosition), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            // Delete goes to the bound cache service, or by a DELETE intent carrying the item's
            // URI when it isn't bound.
            case MENU_DELETE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(overalPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Returning from the system write-settings screen resumes a pending sound action at the
     * storage-permission step when the grant was given, and drops it otherwise. Every result is
     * also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean blinkVisible;

    /**
     * Checks in order that external storage is mounted, a playlist and item exist, the item isn't
     * a live stream, and that a ringtone isn't being set on a device without phone hardware; the
     * first failure is shown as a toast. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setAsRingtone(int menuPosition, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(menuPosition) ?
                        playlist.getItem(menuPosition) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellularNetwork() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(ringtoneIntent);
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
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for SetRingtoneService's success and error
     * actions.
     */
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
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int strId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(strId);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each step guarded so
     * repeated starts don't double up, then refreshes the seek bar from whatever state is already
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind until the connection arrives or onStop unbinds.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value records whether the bind was accepted, which decides whether onStop
            // unbinds.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilterPlay = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilterPlay.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilterPlay.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilterPlay.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilterPlay.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilterPlay.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilterPlay);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilterPlay = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            intentFilterPlay.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            intentFilterPlay.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilterPlay);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilterAddonPlaylist = new IntentFilter(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilterAddonPlaylist.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilterAddonPlaylist.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilterAddonPlaylist.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilterAddonPlaylist.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.ERROR");
            intentFilterAddonPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilterAddonPlaylist);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops cached views and the refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio320308_PlaylistManager.isSaving(this)) {
            savePlaylistToStorage();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested but unconnected bind counts too, because it still needs unbindService.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Stopping also shows the time again; onServiceConnected restarts the blink while paused.
        stopBlinking();

        // Nulled so the next start looks both views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fetch in progress, the dialog texts and scroll offset, the refresh flags and the
     * status line under the keys onCreate reads. The scroll offset is read from the live dialog
     * only while it is shown; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshShowing);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from stopped, an expandable playlist follows the manager's stored status:
     * EXPANDED triggers a new expansion and SAVED a reload with a one-day age limit; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio320308_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the list position on every pause so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        retainedForConfigChange = false;
    }

    /**
     * Handles options-menu entries. Entries not marked handled, including both shuffle entries and
     * repeat entries chosen without a playlist, are also offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(Audio320308.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                eventHandled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                eventHandled = true;
                break;
            }

            // The position is saved before expansion so refreshList scrolls back to the same row
            // once the expanded list arrives.
            case R.id.refresh: {
                savePlaylistPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            }

            // The share text prefers the service's now-playing text when a track is prepared,
            // ignoring the no_track placeholder, and appends the URI of a shareable current item.
            // Otherwise it describes the playlist's current item; empty text falls back to the app
            // name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                eventHandled = true;
                break;
            }

            default: {
                break;
            }
        }

        if (!eventHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Removes the share and refresh entries when their features are off. With refresh enabled it
     * keeps refreshItem and starts a progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshShowing) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the track-info dialog around a freshly inflated view kept in trackInfoView, and the
     * indeterminate waiting dialog. Closing the info dialog by OK or by cancel clears
     * showingTrackInfo, so it isn't restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_WAITING_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the running fetch, clears the pending item and removes
                // the dialog; without a running task the cancel leaves pendingItem as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    // Shows a heading, its divider line and its text only when the text isn't empty.
    private void setSectionText(View heading, View line, TextView textView, String text) {
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
                textView.setText(text);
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
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored texts into the view. For
     * the waiting dialog it starts the fetch for pendingItem: stream metadata for a live stream
     * whose URI passes isNewBadHtml, tag reading from an asset file descriptor for assets, and tag
     * reading from the URI otherwise. With no pending item an error task is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                setSectionText(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);

                setSectionText(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);

                setSectionText(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);

                setSectionText(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);

                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                setSectionText(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        descriptionView, trackInfoDescription);

                // The saved scroll offset is applied through a post, which runs it after the
                // current layout pass; this is done only when a description is shown.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionView != null) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI equals lastBadHtml skips the fetch and shows the dialog
                // with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio320308MetadataListener(this, item));
                        loaderTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener tagListener = new Audio320308TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    loaderTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths get the playlist folder as a prefix when one is set; for
                        // example folder "music" and URI "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loaderTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio320308ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask uriTask = new StreamInfoTask(tagListener);
                loaderTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }

            if (mainHandler != null) {
                mainHandler.post(new Audio320308TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode leaves Off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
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

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Reacts to the player's broadcasts only while the service plays this screen's playlist. State
     * changes drive the buttons, the blinking and the title; position broadcasts move the bar;
     * text changes update the title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notice = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String s;

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(notice)) {
                s = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                switch (state) {
                    // Preparing shows pause, stops blinking and resets the position to 0:00 while
                    // the new track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    // On stop the title is blanked unless it is null or already the no_track text.
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (!(statusText == null ||
                                statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list, so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(notice)) {
                if (seekBar != null) {
                    String timeText;
                    int progress = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    timeText = TimeFormatter.format(progress);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(notice)) {
                s = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With a stopped player and some other title showing,
                // the title is blanked instead of taking the new text.
                if (s == null || s.length() == 0) {
                    // No track in player.
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        s = "";
                    }
                }

                setTrackTitleText(s);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(notice)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(notice)) {
                s = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (s != null) {
                    Audio320308.this.setTrackTitleText(s);
                }
            }
        }
    }

    private int lastRotation = -1;
    private CacheSyncTask cacheSyncTask;

    /**
     * Kept apart from the permission codes 1 to 3 so onActivityResult can recognise the settings
     * round trip.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Stores the pending action and asks, through a dialog, to open the system write-settings
     * screen for this package. OK starts it for a result handled in onActivityResult, and any
     * other choice clears the pending action.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * A granted first result runs setAsRingtone for the stored row with the type matching the
     * code; a denial or an empty result does nothing. The pending fields are cleared afterwards in
     * every case, including unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * A primary of -1 means no colour, so the background is left alone; otherwise it becomes the
     * controls' background. actionMode is passed on, with -1 again meaning theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int actionMode) {
        if (primary != -1) {
            barColor = primary;

            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(barColor);
            }
        }

        applyToolbarColors(actionMode);
    }

    private int barColor;

    /**
     * activeColor comes from the given value or, for -1, from the toolbar theme's primary colour.
     * inactiveColor is derived from it through the theme and stays equal to activeColor when no
     * toolbar theme is set. Play, pause, prev, next and the time and title texts get the active
     * colour, and the shuffle and repeat indicators the inactive one until their own update runs.
     */
    private void applyToolbarColors(int actionMode) {
        if (actionMode == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = actionMode;
        }

        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imgView = (ImageView)findViewById(R.id.play);

        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.pause);

        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tView = (TextView)findViewById(R.id.track_title);

        if (tView != null) {
            tView.setTextColor(activeColor);
        }

        tView = (TextView)findViewById(R.id.time_current);

        if (tView != null) {
            tView.setTextColor(activeColor);
        }

        imgView = (ImageView)findViewById(R.id.prev);

        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.next);

        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tView = (TextView)findViewById(R.id.time_total);

        if (tView != null) {
            tView.setTextColor(activeColor);
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, sync it into the service and relist it; LOADED also saves it
     * and resumes blinking for a paused player, while EXPANDED hides the refresh progress.
     * NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replace is computed before playlist changes, so it compares the service's list
                // with the old local one: true when the service has no list or was already playing
                // this screen's list.
                boolean replace = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio320308_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back under PLAYLIST_FILENAME at once.
                    savePlaylistToStorage();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else {
                if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean replace = audioService != null &&
                            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist currentPlaylist = Audio320308_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist != null) {
                        playlist = currentPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        refreshList();

                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (replace) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    hideRefresh();
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect here, hiding the refresh progress.
                    String statusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING: {
                                hideRefresh();
                                break;
                            }

                            case ERROR_LOADING: {
                            }

                            case ERROR_SAVING: {
                            }

                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancels an unfinished info fetch and drops the item and service references; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }

        pendingItem = null;
        audioService = null;
    }
}
