/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives a bound AudioService with start-service intents while the seek bar, time labels, title
 * and play/pause buttons follow the service's state. Loading, expanding and saving the playlist go
 * to Audio320313_PlaylistManager as intents, and the results return as broadcasts to
 * PlaylistManagerReceiver, which swaps in the new list and syncs it to the service. A bound
 * AudioCacheService tracks downloads, and CacheSyncTask reconciles each track with it once the
 * cache service connects. Context menus set tracks as ringtone, notification or alarm sounds
 * through a permission chain, share text, manage downloads and open a track info dialog that
 * background tasks fill. Shuffle and repeat modes persist in shared preferences and are reapplied
 * to loaded and expanded playlists.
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
 * The activity serves as its own click listener for the control buttons and as the row click and
 * row context menu listener for PlaylistAdapter. refreshList passes it in those roles when it
 * builds the adapter.
 */
public class Audio320313 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{

    /**
     * Both are set in onCreate. refreshList and savePlaylistState also use the layout manager to
     * restore and store the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached control views. onStop nulls seekBar and trackTitleView so they are looked up again,
     * and each setter below finds its view lazily while the field is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Holds the refresh action from onCreateOptionsMenu when needRefreshAction is set, and is null
     * otherwise. updateRefreshMenu expands it while a playlist expand runs.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle. It is kept across recreation so the title survives a
     * rotation, and it is compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;
    /**
     * True from the moment showTrackInfo posts dialog 2 until the dialog's OK or cancel. It is
     * saved in the instance state, so onCreate knows an info dialog was open.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text that dialog 2 shows. showTrackInfo or the restored
     * instance state fills them, and onPrepareDialog reads them; an empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched behind progress dialog 3. The context menu sets it, it
     * is saved as a parcelable, and it is cleared once the info is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's uri with this value; a match makes dialog 3 show empty
     * metadata instead of starting a fetch. It is restored from the saved-state key exactly as
     * written.
     */
    volatile String lastBadHtml;
    private CacheObserver trackInfoLoader;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when a refresh progress was asked for before the options menu existed, so that
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so one checker serves all instances of this activity in the process.
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it with ResourceUtils.getAppNameResId. It is then passed to
     * ResourceUtils.getAppName for the share text fallbacks.
     */
    int themeColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position carried across the
     * permission dialogs and the settings screen. Both return to -1 when the flow ends, is
     * declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint until applyThemeColors derives one from a given color or the toolbar theme.
     * accentColor then becomes the inactive shade of that tint for the shuffle and repeat
     * indicators.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding marks a bind that was already requested, so onStart does not bind twice.
     * serviceBound turns true in onServiceConnected. onStop unbinds when either is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates its context menu entry and the matching branch in onContextItemSelected; all
     * four start false here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * True when Playlist.isExpandable reports the track resources as expandable. The list then
     * comes through the playlist manager's load and expand, is saved in onStop and is reloaded in
     * onRestart. The flag is saved across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the next service connection or refreshList call starts track 0. onCreate clears
     * it.
     */
    private boolean pendingPlaylistRefresh;
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;
    private AudioService audioService;
    /**
     * Created along with the activity, so posted runnables run on the UI thread. The track info
     * paths post through it to show or dismiss dialogs.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    /**
     * Rotation recorded in onCreate; it stays -1 when no display is found.
     */
    private int displayRotation = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service itself, so the activity queries the
            // service and changes its playlist by direct calls; playback commands still go as
            // intents.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed first, so it shows the service's position and duration as
            // soon as the connection exists.
            updateSeekBar();

            // A service that connects while paused restarts the blinking time label that onStop
            // stopped.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                if(titleBlinker != null){
                    titleBlinker.start();
                }
            }

            Playlist otherPlaylist = null;
            // Three cases are handled. If the service's list is non-empty and matches, the
            // activity adopts the service's object and so keeps its current index and state. If
            // the service's list is null or empty, the activity's list is handed over without
            // autoplay. If the service's list is non-empty but different, nothing changes and the
            // service keeps its own list.
            if(playlist != null && audioService != null) {
                otherPlaylist = audioService.getPlaylist();
                if(otherPlaylist != null && otherPlaylist.size() != 0) {
                    if(playlist.matches(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                else{
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that waited for the service starts playback from the first track now.
                if(pendingPlaylistRefresh){
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators read the saved modes, which were already applied to the playlists, so
            // they show the stored choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // The cache data file is queued first, then a sync task starts. The task reads
            // audioCacheService through this activity, so it must start only after that field is
            // set.
            audioCacheService.queueFile("Audio320313_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320313.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // trackInfoLoader is dropped together with the connection.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
    /**
     * Each run flips the current time label between visible and invisible. blinkVisible starts
     * false, so the first run hides the label. onStop and the non-paused states stop the blinker
     * and force the label visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. It reposts itself only while isPlaying is true, so the loop
     * ends by itself after a pause or stop; updateSeekBar restarts it, including on the Playing
     * broadcast.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null){
                return;
            }

            if(seekBar != null){
                int currentPos = audioService.getPosition();
                // A position of -1 means the service has none, so the label shows 0:00 rather than
                // a formatted -1.
                if(currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else{
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the title plus a parenthesised list of the non-empty album, artist and year, joined
     * by commas in that order. For example, title Song with no album, artist Band and year 1999
     * gives "Song (Band, 1999)", and a title alone stays bare. An item without a title uses its
     * uri alone. The result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null){
            String title = item.title;
            if(title != null && title.length() > 0){
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear){
                    nowPlayingText = title + " (";

                    if(hasAlbum) {
                        nowPlayingText += album;

                        if(hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if(hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else{
                        if(hasArtist) {
                            nowPlayingText += artist;

                            if(hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else if(hasYear) {
                            nowPlayingText += year;
                        }
                    }

                    nowPlayingText += ")";
                }
                else{
                    nowPlayingText = title;
                }

                // Only items with a title reach this step, so a shareable item's uri is appended
                // once, after a space.
                if(item.isShareable()){
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            }
            else {
                String url = item.uri;
                if(url != null && url.length() > 0){
                    nowPlayingText = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor uri, still returns the format string with an
        // empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestSoundPermission(final int requestCode, int position) {
        // The code and position are stored before any dialog, because the dialog callbacks and
        // onRequestPermissionsResult run later and read them from these fields. The code doubles
        // as the permission request code, so the result can be routed back to the right sound
        // type.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        // Without storage write permission, the method either explains first or asks at once, and
        // then returns. The sound is then set from onRequestPermissionsResult, not here.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog runs first. OK asks for
            // the permission with the stored code. Cancel, back or any other button clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio320313.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // The permission is already granted, so the sound is set now. Codes outside 1 to 3 do
        // nothing here but still clear the pending pair.
        switch (requestCode) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMilliseconds; onCreate passes 0 while restoring track info. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, which onStart registers,
     * and NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.action.LOAD",
                null,
                this,
                Audio320313_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320313_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Clears the task and the pending item at once. The dialog work then goes in a runnable posted
     * to the handler, so showDialog and removeDialog run on the UI thread whatever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata){
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog and drops it from the managed dialogs, so the
                    // next request builds a fresh one.
                    removeDialog(3);

                    // The metadata is compared by reference with TrackMetadata.empty(). With a
                    // song title, the heading becomes the item title, two line separators and the
                    // song. For example, "Morning Show" and "Track A" give "Morning Show", a blank
                    // line, then "Track A". An empty song title leaves just the item title.
                    if(metadata != null && metadata != TrackMetadata.empty()){
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
                        // Builds five lines of stream status: online or offline depending on
                        // whether online is nonzero, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each through its format
                        // string.
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else{
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These three fields are emptied on this path, so their dialog sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // The scroll resets to the top for new info; only a restored state supplies
                    // another offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) calls onCreateDialog the first time and onPrepareDialog on
                    // every show; onPrepareDialog is where the fields above reach the views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, stores its name
     * under PLAYLIST_MODE for getShuffleMode, and updates the indicator. It shows text only when
     * the text is non-empty; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if(playlist != null){
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if(audioService != null){
            audioServicePlaylist = audioService.getPlaylist();
        }

        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // The service's list is reshuffled only when the activity has no playlist or
            // hasSameOrder reports that the service's order differs from the activity's list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so a getShuffleMode call right after sees the
                // new value.
                editor.commit();
            }
        }

        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE tints the indicator with the active color. SEQUENTIAL, and any other value, restores
     * the shuffle icon in the inactive accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(img != null) {
            switch(shuffleMode) {
                default:
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent color, ONE_TRACK shows the repeat-one icon in the
     * tint, and ALL_TRACKS shows the repeat icon in the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if(img != null) {
            switch(repeatMode) {
                default:
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than through its
     * playlist field. The mode name is stored under REPEAT_MODE, and text is shown only when
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null){
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and outside touches, so callers reset their state in
     * both listeners.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when the caller reports playing and the service holds this activity's list;
     * otherwise play shows. One of the two is always VISIBLE and the other GONE.
     */
    private void updatePlayPauseButtons(boolean playing){
        playing = playing && isPlaylistPlaying();

        if(playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null){
            if(playing){
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null){
            if(playing){
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml. onPrepareDialog uses it to decide
     * whether to fetch a live stream's metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used instead of requestSoundPermission when canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the chain from there. Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Reuses one Toast object for every message, swapping its text before each show. Null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null){
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(text);

                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means the tint comes from the toolbar theme's primary color; if that theme
     * attribute does not resolve, tintColor keeps its current value. accentColor starts as the
     * tint and becomes its inactive variant when the theme resolves. Play, pause, prev, next, the
     * title and both time labels get the tint. The shuffle and repeat indicators get the accent,
     * which their update methods raise to the tint when active.
     */
    private void applyThemeColors(int color) {
        if(color == -1){
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeAttr != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else{
            tintColor = color;
        }

        accentColor = tintColor;

        {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), tintColor);
            }
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null){
            trackTitle.setTextColor(tintColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null){
            timeCurrent.setTextColor(tintColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null){
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null){
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleMode != null){
            shuffleMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatMode != null){
            repeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null){
            timeTotal.setTextColor(tintColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid and has
     * an item, the item is not a live stream, and telephony is present when a ringtone is asked
     * for. Each failure shows a long toast and stops. A passing item goes to SetRingtoneService
     * with the playlist folder and the sound type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(position)){
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if(item.type.isLiveStream()){
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the view once and caches it. When the layout has no such view, the text is dropped.
     */
    private void setTotalTimeText(String text){
        if(totalTimeView == null){
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null){
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter. With no adapter or
     * item, or no connected service, nothing is sent, although the cursor has already moved.
     * Otherwise the service receives this playlist without autoplay and a play action carrying the
     * track index.
     */
    private void playTrack(int position){
        if(playlist != null){
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if(item != null) {
            if(audioService != null){
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent queueIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
                startService(queueIntent);

                // Clearing the cached title view makes updateSeekBar look it up again and set the
                // service's now-playing text, since it does so only while the field is null.
                trackTitleView = null;

                // A service reference without a live binding is bound again; a bound service only
                // needs the seek bar refreshed.
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(queueIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Saves the track info dialog state, the pending info item and the refresh and title flags
     * that onCreate reads back. The dialog's scroll offset is read from the live view only while
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    private void setCurrentTimeText(String text){
        if(currentTimeView == null){
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null){
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType){
        switch(ringtoneType){
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0){
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 6 = track info, 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the list position, which onContextItemSelected reads back
        // through getItemId. An invalid position gets no entries at all.
        if(playlist != null && playlist.isValidIndex(position)){
            AudioItem item = playlist.getItem(position);
            if(item != null){
                menu.setHeaderTitle(item.title);

                // Track info needs an item. The sound and share entries are added even when the
                // item is null.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, the same check setTrackAsSound makes
            // later.
            if(ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed){
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed){
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Download entries appear only for cacheable, non-live items while the cache service
            // is bound. Group 13 cancels an active download, 19 deletes a saved file, and 12
            // starts a download in any other case.
            if(item != null && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if(cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if(cacheItem.saved) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio320313_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    /**
     * Stores the text even when no view exists yet, so onSaveInstanceState can keep it and
     * onCreate can restore it.
     */
    private void setTrackTitle(String text){
        statusText = text;

        if(trackTitleView == null){
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null){
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist with the same id, the saved modes and this class name, and sets it as the
     * manager's current playlist. The manager is then asked to fill it from the four track
     * resource arrays and save it. The refresh spinner starts now and stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio320313_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio320313/playlist_800052_703316_320313";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio320313_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320313_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320313_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320313_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320313_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320313_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the first row that savePlaylistState stored, or 0 if none. Without a RecyclerView
     * it does nothing.
     */
    private void refreshList(){
        if(recyclerView == null){
            return;
        }

        if(recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320313));
        }
        else{
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the shared file behind
        // getPrefs that holds the modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
        // list that does not match this one. In every case the flag is cleared.
        if(pendingPlaylistRefresh && playlist != null && audioService != null){
            boolean playlistChanged = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !playlistChanged)){
                playTrack(0);
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * The shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs(){
        SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF. The stored text must be a RepeatMode constant name,
     * because valueOf throws IllegalArgumentException for anything else. The fallbacks to the
     * playlist, the service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        {
            SharedPreferences prefs = getPrefs();
            if(prefs != null){
                String repeatValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

                repeatMode = Playlist.RepeatMode.valueOf(repeatValue);
            }
        }

        if(repeatMode == null){
            if(playlist != null){
                repeatMode = playlist.repeatMode;
            }
            else{
                if(audioService != null){
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and a default of SEQUENTIAL. The saved
     * value wins over the playlist's own field, which is why the receivers overwrite a loaded
     * playlist's mode with it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        {
            SharedPreferences prefs = getPrefs();
            if(prefs != null){
                String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

                shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
            }
        }

        if(shuffleMode == null){
            if(playlist != null){
                shuffleMode = playlist.shuffleMode;
            }
            else{
                if(audioService != null){
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index, all in one commit. Without a layout manager nothing
     * is saved.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemVisible == RecyclerView.NO_POSITION) {
                firstItemVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether it is playing,
     * paused or stopped. The service broadcast receiver and several UI updates are gated on it, so
     * another screen's list does not drive this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check, so it returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means there is none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item exists, its action view is expanded now; otherwise the flag defers the
     * expansion to onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and clears any deferred start, so a menu built later does
     * not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call, because onStop drops it. The bar is enabled only while
     * the service holds this list. Duration and times are set only once the service is prepared,
     * and the one-second progress loop starts only while it plays. Each enabled call also installs
     * the seek listener and updates the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when no title view is cached; playTrack and onStop
                    // arrange that by clearing the field.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();
                    if(currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else{
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else{
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from this code arrive
                        // with fromUser false and are ignored.
                        if(!fromUser || audioService == null){
                            return;
                        }

                        // The label follows the thumb in every case, but the service seeks only
                        // when it holds this list.
                        if(isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so it is set before the SAVE intent goes out.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.action.SAVE",
                null,
                this,
                Audio320313_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320313_playlist.json");
        Audio320313_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the audio service, keeping the current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Index recovery runs only when the service's list is another object than the new
                // playlist but is the same list. A service holding some other list returns early
                // and keeps it.
                if (audioServicePlaylist != newPlaylist) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // If the service's index is -1, or its item differs from the service's current
                    // item, the current item is searched for in the new list, first as an item and
                    // then by uri. For example, a service index of 3 whose item is not the one
                    // playing, with the playing item at 5 in the new list, gives 5. A miss leaves
                    // -1, and the new list's index stays unchanged.
                    int selectedTrack = audioServicePlaylist.getCurrentIndex();
                    if(selectedTrack == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())){
                        selectedTrack = -1;

                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            selectedTrack = newPlaylist.indexOf(audioItem);
                            if(selectedTrack == -1){
                                selectedTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                    }

                    if(newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }

                // The new list takes the service's playback state whenever the service had a list,
                // either the same object or a matching one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list, held this same object, or held a matching
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 comes back from the write-settings screen that
     * requestWriteSettingsPermission opens. If writing is still not allowed, the pending pair is
     * dropped; otherwise the flow continues to the storage permission step with the saved code and
     * position. Every result also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if (!canWriteSettings()) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
            else if(pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                requestSoundPermission(pendingPermissionRequest, pendingPermissionItem);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and plays its current index, or index 0 when there is
     * no playlist. Pause and stop send their actions to the service whatever list it holds.
     */
    @Override
    public void onClick(View view) {
        if(view != null){
            int id = view.getId();

            if (id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list, it moves tracks itself. Otherwise only the
                // local cursor moves and the rows are redrawn; playback does not start.
                if(isPlaylistPlaying()){
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
                if(isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * The item id is the list position set in onCreateContextMenu, and the group selects the
     * action. An id of -1 or an unlisted group goes to the base class. Every listed group that
     * does not return inside its branch ends at the final return true, even when its flag was off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId != -1) {
            // track info
            if(item.getGroupId() == 6){
                // Group 6 only stores the item and shows progress dialog 3; onPrepareDialog then
                // starts the fetch from pendingTrackItem.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null) {
                        trackItem.type.isLiveStream();

                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            // Sound groups 1 to 3 run the write-settings step first when it is needed, then the
            // storage permission step. Both steps carry the request code and the position.
            if(item.getGroupId() == 1) {
                if(ringtoneAllowed) {
                    if(canWriteSettings()){
                        requestSoundPermission(1, itemId);
                    }
                    else{
                        requestWriteSettingsPermission(1, itemId);
                    }

                    return true;
                }
            }
            else if(item.getGroupId() == 2){
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    }
                    else{
                        requestWriteSettingsPermission(2, itemId);
                    }

                    return true;
                }
            }
            else if(item.getGroupId() == 3){
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    }
                    else{
                        requestWriteSettingsPermission(3, itemId);
                    }

                    return true;
                }
            }
            else if(item.getGroupId() == 4){
                // Sends plain text built from the selected track. When the built text is empty, it
                // falls back to the listening_to text with the app name.
                if(shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if(nowPlaying.length() == 0){
                                nowPlaying = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                        return true;
                    }
                }
            }
            // download and play
            else if(item.getGroupId() == 11) {
                // Group 11 downloads through the bound cache service, or sends a DOWNLOAD intent
                // with autoplay when that service is not connected.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null){
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);

                            startService(downloadIntent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            // download for later
            else if(item.getGroupId() == 12) {
                // Group 12 works like group 11 but without autoplay, and it returns true once the
                // download is requested.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null){
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
            }
            // cancel download
            else if(item.getGroupId() == 13) {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            // play item
            else if(item.getGroupId() == 14 ||
                    item.getGroupId() == 15){

                // Groups 14 and 15 both play the track at the item's position.
                playTrack(itemId);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            // pause current
            else if(item.getGroupId() == 16) {
                // Pause and stop act only when the service holds this list and the selected row is
                // its current track.
                if(audioService != null && playlist != null) {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent queueIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(queueIntent);
                        return true;
                    }
                }
            }
            // stop current
            else if(item.getGroupId() == 17) {
                if(audioService != null && playlist != null){
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent queueIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(queueIntent);
                        return true;
                    }
                }
            }
            // reset progress
            else if(item.getGroupId() == 18) {
                // Resetting progress seeks the service to 0 only for the current track of this
                // list. Any track's stored cache progress is set to 0 while the cache service is
                // bound. The rows are redrawn only when something changed and an adapter exists.
                if(audioService != null && playlist != null) {
                    boolean updateUI = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null){
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        updateUI = true;
                    }
                    else {
                        if(audioCacheService != null){
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            updateUI = true;
                        }
                    }

                    if(updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            // remove download
            else if(item.getGroupId() == 19) {
                // Deletes a saved file through the cache service when it is bound, or through a
                // DELETE intent to that service otherwise.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(audioCacheService != null){
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }

                        return true;
                    }
                }
            }
            else {
                return super.onContextItemSelected(item);
            }
        }
        else{
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters here. The controls stub is inflated before any control lookup and listener
     * setup, and the RecyclerView is set up before any refreshList call. Saved state is restored
     * before the playlist decision reads showingTrackInfo. Theme colors are applied last, once the
     * views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320313_activity_title);

        // The controls stub is inflated before any control lookup below. setInflatedId(View.NO_ID)
        // lets the inflated root keep its own id, so onToolbarSwatchReady's R.id.music_controls
        // must come from that layout itself.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View stubView = stub.inflate();
            if(stubView == null){
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null){
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null){
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null){
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null){
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // There is no null check: the layout must contain R.id.recycler, or this call throws.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeColor == -1){
            themeColor = ResourceUtils.getAppNameResId(this);
        }

        boolean hasSavedState = savedInstanceState != null;
        boolean trackInfoRequested;
        // A saved pending info item counts as a track info request even if the dialog was not
        // showing, so loadPlaylist below is passed 0 instead of one day.
        if(hasSavedState) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRequested = false;
        }

        pendingPlaylistRefresh = false;

        // If the manager is idle, an expandable list is loaded through it, and any other list is
        // built in place from the four resource arrays and shown at once. If the manager is
        // already loading, no new request is made and its broadcast delivers the list; the
        // expandable flag is recomputed only on a fresh start.
        if(!Audio320313_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio320313_track_types, R.array.Audio320313_track_files);
            if(playlistIsExpandable) {
                needRefreshAction = true;
                // a saved playlist may be up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            }
            else{
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio320313/playlist_800052_703316_320313";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio320313_track_files, R.array.Audio320313_track_titles, R.array.Audio320313_track_descriptions, R.array.Audio320313_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            if (!hasSavedState) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio320313_track_types, R.array.Audio320313_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // An expand that is already running restarts the refresh spinner, deferred until the
            // options menu exists.
            if(Audio320313_PlaylistManager.isExpanding(this)){
                updateRefreshMenu();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null){
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme; onToolbarSwatchReady may
        // apply another color later.
        applyThemeColors(-1);
    }

    // Dialog ids: 2 = track info, 3 = track info download progress
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog. Dialog 2 keeps its
        // inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState.
        switch(id){
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by either route clears the flag, so a
                                // recreated activity does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog
                        // only while a task exists; with no task, the dialog is simply cancelled.
                        if(trackInfoTask != null){
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share and refresh items are removed unless their flags are set. A refresh spinner
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        else{
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference; onStop already did the
     * unbinding.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Items that set handled return true. The rest, including the shuffle items and the repeat
     * items when there is no playlist, return whatever the base class returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.share: {
                // Share text prefers the prepared service's now-playing text, skipping the
                // no_track placeholder, and appends the current item's uri when the item is
                // shareable. Without a prepared service, it builds the text from the playlist's
                // current item. For example, text Song with a shareable item gives the
                // listening_to text for Song, a space, then the uri.
                String nowPlayingText = "";
                {
                    if (audioService != null && audioService.isPrepared()) {
                        String playingText = audioService.getNowPlayingText();
                        if (playingText != null && playingText.length() > 0) {
                            if (!playingText.equals(getString(R.string.no_track))) {
                                nowPlayingText = getString(R.string.listening_to, playingText);
                            }
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isShareable()){
                            String addText = audioItem.uri;

                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }

                            nowPlayingText += addText;
                        }
                    }
                    else if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                if(nowPlayingText.length() == 0){
                    nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;

                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)){
                return true;
            }
            else{
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the view. For
     * dialog 3 it starts the fetch for pendingTrackItem, so showing the progress dialog is what
     * launches the task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);

        if(id == 2){
            if(showingTrackInfo){
                if(trackInfoView != null) {
                    TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(title_text != null){
                        // An empty title shows the track_has_no_title text. Every other section
                        // hides its heading, line and text when its field is empty.
                        title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if(artist_line != null) {
                            artist_line.setVisibility(View.VISIBLE);
                        }
                        if (artist_text != null) {
                            artist_text.setText(trackInfoArtist);
                            artist_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if(artist_line != null) {
                            artist_line.setVisibility(View.GONE);
                        }
                        if (artist_text != null) {
                            artist_text.setVisibility(View.GONE);
                        }
                    }

                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if(album_line != null) {
                            album_line.setVisibility(View.VISIBLE);
                        }
                        if (album_text != null) {
                            album_text.setText(trackInfoAlbum);
                            album_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }
                        if(album_line != null) {
                            album_line.setVisibility(View.GONE);
                        }
                        if (album_text != null) {
                            album_text.setVisibility(View.GONE);
                        }
                    }

                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if(year_line != null) {
                            year_line.setVisibility(View.VISIBLE);
                        }
                        if (year_text != null) {
                            year_text.setText(trackInfoYear);
                            year_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }
                        if(year_line != null) {
                            year_line.setVisibility(View.GONE);
                        }
                        if (year_text != null) {
                            year_text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setText(trackInfoShoutcast);
                            shoutcast_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if(shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setVisibility(View.GONE);
                        }
                    }

                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if(description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (description_text != null) {
                            description_text.setText(trackInfoDescription);
                            description_text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved offset is applied in a runnable posted to the scroll
                                // view, so it runs after the new text has been set.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else{
                        if(description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }
                        if(description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }
                        if (description_text != null) {
                            description_text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if(id == 3){
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml; in that
                // case empty metadata is shown at once.
                if(item.type.isLiveStream()){
                    if(isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new Audio320313MetadataListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else{
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else{
                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio320313TrackInfoListener(this, item);

                    // Assets are opened as file descriptors for AssetInfoTask; other items are
                    // fetched by uri through StreamInfoTask.
                    if(item.isAsset()){
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String file = item.uri;

                            // Assets open relative to the playlist folder when one is set. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A
                            // playlist still loading has no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)){
                                file = folder + "/" + file;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(file);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // On an open failure the info shows the item's own title and
                            // description.
                            e.printStackTrace();
                            // Clearing the task here means the progress dialog's cancel handler,
                            // which checks trackInfoTask, does nothing for this failed open.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if(handler != null) {
                                handler.post(new Audio320313ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else{
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item, the error task is posted instead.
                if (handler != null) {
                    handler.post(new Audio320313TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes; an unknown repeat value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null){
                MenuItem sub = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(sub != null){
                    sub.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null){
                switch(getRepeatMode()){
                    default:
                    case OFF:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if(item != null){
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones requestSoundPermission used, and only the first grant is read
     * because only one permission was asked for. The pending pair is cleared for every code,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For expandable lists, a manager status of EXPANDED expands again, and SAVED reloads a copy
     * no older than one day (86400000 ms). Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart(){
        super.onRestart();

        if(playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio320313_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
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

    /**
     * Marks that the instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player with a START action and player type 0 unless a bind was already requested,
     * binds the cache service, registers the three receivers, and refreshes the seek bar. Each
     * receiver field is null only before the first start or after onStop, so a start never
     * registers a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent queueIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

            bindService(queueIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheServiceBound) {
            // cacheServiceBound records whether bindService accepted the request, so onStop
            // unbinds even before the connection callback runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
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

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
     * drops cached views so the next start finds them again.
     */
    @Override
    protected void onStop(){
        super.onStop();

        if(playlistIsExpandable) {
            if (!Audio320313_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || serviceBinding) {
            // Unbinding when only serviceBinding is set covers a bind that was requested but whose
            // connection has not arrived yet.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // serviceConnection starts the blink again when it connects to a paused player.
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The view under R.id.music_controls
     * must be a LinearLayout for the cast. The adjusted primary color then retints the controls,
     * where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int adjustedPrimaryColor) {
        if(swatchColor != -1){
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null){
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(adjustedPrimaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    /**
     * Ignores every service broadcast while the service holds another list. State changes drive
     * the buttons, seek bar, time label and blinking, then redraw the rows. Position, text and
     * error broadcasts each update their own view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if(!isPlaylistPlaying()){
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = receivedIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                receivedIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, including null.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets the time to 0:00 and shows pause early, before playback has
                    // started.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused keeps the position and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        if(seekBar == null){
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked, unless it already shows the no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null){
                    int currentPos = receivedIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);

                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = receivedIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track, so a stopped player shows no
                // stale track name.
                if(text != null && text.length() != 0) {
                    if(audioService != null){
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))){
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String text = receivedIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if(text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces this activity's playlist,
     * takes the saved modes, is synced to the service and is shown. A list that was not loaded
     * triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // its list matches the old one, so the service is handed the new list below.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio320313_PlaylistManager.currentPlaylist();
                if (savedPlaylist != null) {
                    // The saved modes override the ones stored in the loaded list, so the last
                    // choice made on this screen stays in force.
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to file at once through the manager.
                    savePlaylistToFile();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this list restarts the blinking label now that the new
                    // list is in place.
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio320313_PlaylistManager.currentPlaylist();
                if(savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after any expand result, even when the manager has no current
                // playlist.
                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = receivedIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING changes
                    // anything, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Reads the activity's playlist and services once, from a background thread, and activity must
     * be set before execute. For each track it clears the saved flag when media is not mounted or
     * the file is gone. It starts queued downloads only on Wi-Fi and resets PLAYING or STREAMING on
     * tracks that are not current. It marks the current track STREAMING, PLAYING or PAUSED from the
     * service state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * cacheServiceConnection sets this before execute; the task reads the activity's playlist
         * and both service fields through it.
         */
        Audio320313 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The fields are read once into locals at the start, so later swaps of the activity's
            // playlist or services do not affect this run.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean updateUI = false;
            if(playlist != null && cache != null){
                // larger and autoFollow are taken from NetworkUtils once per run and apply to
                // every track.
                boolean larger = NetworkUtils.isCacheAvailable();
                boolean autoFollow = NetworkUtils.isDownloadAllowed();

                if(player != null){
                    boolean playlistPlaying = playlist.matches(player.getPlaylist());
                    // When the service holds another list, currentItem is AudioItem.empty() and
                    // playlistPlaying is false, so every PLAYING or STREAMING entry is reset to
                    // STOPPED.
                    AudioItem currentItem = playlistPlaying ? player.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();

                    // isCancelled is checked before each track, so the cancel(true) in onStop ends
                    // the loop between tracks.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrent = item.matches(currentItem);

                            if(cache.containsItem(uri)){
                                CacheItem cacheItem = cache.getItem(uri);
                                if(cacheItem.saved) {
                                    // A saved file counts as present only when larger is true, the
                                    // uri is non-empty and the cache path exists on disk;
                                    // otherwise its saved flag is cleared.
                                    boolean canLocate = larger && cache != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(cache.getPath(uri)).exists();
                                    if(!canLocate){
                                        cache.setSaved(uri, false);
                                        updateUI = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // When autoFollow is true, queued entries start downloading
                                // without autoplay, but only for cacheable, non-live items.
                                if(autoFollow && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING){
                                    if(!playlistPlaying || !isCurrent) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // state as set above.
                            if(playlistPlaying && isCurrent){
                                if (player.isPlaying()) {
                                    if(player.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else{
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                }
                                else if(player.isPaused()){
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player, only the saved-file check runs.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if(cache.containsItem(uri)){
                                CacheItem cacheItem = cache.getItem(uri);
                                if(cacheItem.saved) {
                                    boolean canLocate = larger && cache != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(cache.getPath(uri)).exists();
                                    if(!canLocate){
                                        cache.setSaved(uri, false);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            else if(activity.playlist != null){
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag tells onPostExecute whether any cache entry changed.
            return new Boolean(updateUI);
        }

        /**
         * Runs on the UI thread. The rows are redrawn only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean itemStateChanged = (Boolean)result;
            if(!this.isCancelled() && itemStateChanged) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
