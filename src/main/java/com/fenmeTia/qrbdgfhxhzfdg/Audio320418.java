/*
 * Shows one playlist of audio tracks with player controls, a seek bar and shuffle and repeat
 * toggles, and drives playback by sending action intents to a bound AudioService. The list is
 * built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio320418_PlaylistManager, whose broadcasts hand the result back through a static slot.
 * onStart binds the player and cache services and registers three receivers; onStop undoes all of
 * it. Row context menus set sounds through SetRingtoneService after permission steps, manage
 * downloads through AudioCacheService and open track-info dialogs filled by background tasks.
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
import android.graphics.PorterDuff;
import android.net.Uri;
import android.media.AudioManager;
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
 * The activity listens for its own rows and controls. PlaylistAdapter calls onItemClick with a row
 * position and onCreateContextMenu with a row index, and the control buttons wired in onCreate
 * call onClick. Because one object plays all three roles, refreshList builds the adapter with this
 * passed three times.
 */
public class Audio320418 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Both are created in onCreate before anything reads them. savePosition and refreshList use
     * layoutManager to store and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own copy of the list. The service may hold a different object, and matches()
     * decides whether the two describe the same playlist. Most controls act on the service only
     * when isPlayingCurrentPlaylist is true. The field is replaced whenever the playlist manager
     * broadcasts a loaded or expanded list.
     */
    private Playlist playlist;
    private ImageButton pauseButton, playButton;
    /**
     * Views are looked up lazily and cached. playTrack and onStop set titleView to null, and
     * refreshSeekBar treats a null titleView as the cue to fetch the now-playing text from the
     * service, so clearing it forces one title refresh.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private SeekBar seekBar;
    /**
     * Holds the refresh menu item only after onCreateOptionsMenu has kept it. It is null when the
     * menu does not exist yet or needRefreshAction is false, and startRefreshAnimation then falls
     * back to setting progressOnActionReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reset to false in onCreate. When it is true, whichever of onServiceConnected and refreshList
     * first runs with both a playlist and a service starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    /**
     * playlistExpandable means the list comes from the playlist manager, through a load and then
     * an expansion, instead of being built directly from resources. It is kept across recreation
     * under "PlaylistIsExpandable" and gates the manager calls in onRestart and onStop.
     */
    private boolean retainingConfig, playlistExpandable;
    /**
     * Together with pendingTrackIndex, records a sound-setting action that is waiting on a
     * permission step: the context-menu group (1, 2 or 3) and the playlist index. -1 in both means
     * nothing is pending. Every path that finishes or abandons the action resets the pair
     * together.
     */
    private int permissionRequestCode = -1;

    private View trackInfoView;
    /**
     * State of the track-info dialog (id 2). showTrackInfo fills the strings and onPrepareDialog
     * reads them. All of them, plus the scroll offset, are written in onSaveInstanceState and read
     * back in onCreate, so a recreated dialog shows the same text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoDescription;
    String trackInfoShoutcast, trackInfoAlbum, trackInfoYear, trackInfoArtist;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up.
     * onContextItemSelected sets it before showDialog(3) because onPrepareDialog reads it to pick
     * the fetch task. showTrackInfo, a cancel and onDestroy clear it.
     */
    AudioItem gettingTrackItem;

    /**
     * The last text given to setTitleText. It is kept even when the title view is missing, so it
     * can be saved and reapplied after recreation. The service receiver compares it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    /**
     * progressOnActionReady remembers that the refresh spinner was requested before the menu
     * existed. needRefreshAction decides whether the refresh item stays in the options menu, and
     * onCreate derives it from playlistExpandable.
     */
    private boolean progressOnActionReady, needRefreshAction;
    /**
     * The running fetch behind dialog 3. It is kept so the progress dialog's cancel listener and
     * onDestroy can cancel it, and showTrackInfo sets it back to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoTask pendingTask;
    /**
     * A stream uri stored here makes isDifferentHtml return false for that same uri.
     * onPrepareDialog then shows empty metadata for it instead of starting a StreamMetadataTask.
     * The value is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The starting value stays in effect until applyThemeColors runs from onCreate or
     * onToolbarSwatchReady. accentColor tints the main controls and the on state of shuffle and
     * repeat; secondaryColor tints their off state.
     */
    private int accentColor = -536870913, secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * A single Toast is created on first use and reused. Later messages only change its text and
     * show it again.
     */
    private Toast toast = null;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop. The null check in onStart is what keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested marks a bind that was issued but has not connected yet, and onStop
     * unbinds when either flag is set. The four Allowed flags decide which context-menu entries
     * onCreateContextMenu adds and which of them onContextItemSelected acts on. shareInMenu
     * decides whether the toolbar share item is kept.
     */
    private boolean serviceBound = false, serviceBindRequested = false,
        ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false,
        shareAllowed = false, shareInMenu = false;
    private boolean cacheServiceBound;
    private boolean blinkOn = false;
    private static boolean defaultFlag = true;
    /**
     * Created when the activity is constructed, so it posts to the main thread's queue.
     * showTrackInfo and the dialog-3 fallbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Static, so every instance of the activity shares one checker. isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate resolves the app-name resource. The share fallbacks pass it to
     * ResourceUtils.getAppName.
     */
    int appLabelRes = -1;

    /**
     * Builds the text used for sharing. With a title, any non-empty artist, album and year are
     * added in parentheses, comma-separated and in that order: title "Song" with no artist, album
     * "LP" and year "1999" gives "Song (LP, 1999)". A shareable item gets its uri appended after a
     * space. Without a title, only the uri is used. A null item yields an empty argument. Either
     * way, the result is formatted through R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String text = description;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if (artist != null && artist
                    .length() > 0)
                    hasArtist = true;
                boolean hasAlbum = false;
                if (album != null && album
                    .length() > 0)
                    hasAlbum = true;
                boolean hasYear = false;
                if (year != null && year
                    .length() > 0)
                    hasYear = true;
                // The parentheses are added only when at least one of the three is present, so a
                // title alone stays bare, such as "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    text = description + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                description = text;
                // Only the titled branch appends the uri here. The untitled branch below uses the
                // uri as the whole description, whether the item is shareable or not.
                if (item.isShareable()) {
                    String prefix = description;
                    if (description.length() > 0)
                        prefix = description + " ";
                    description = prefix + item.uri;
                }
            } else {
                String uri = item.uri;
                description = "";
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        // The description is the one format argument, so the returned text always carries the
        // listening_to wording around it.
        return getString(R.string.listening_to, new Object[] { description });
    }

    /**
     * Receives AudioService when a bind from onStart or playTrack completes. The service object is
     * taken from the binder's serviceRef, so the cast requires the binder to be a ServiceBinder.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // The seek bar, time labels and play/pause buttons can only reflect real state
                // once audioService is set, so they are refreshed first. A paused service also
                // restarts the blinking time label.
                refreshSeekBar();
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // There are three cases. A service with no list, or an empty one, gets this
                // activity's list without autoplay. A service whose list matches ours lends us its
                // own object, so both sides share one current index and state, and the adapter is
                // switched to it. Any other list is left untouched, and this screen's controls
                // then treat the service as playing another playlist.
                if (playlist != null && audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio320418.this.playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (Audio320418.this.playlist.matches(playlist)) {
                        Audio320418.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(playlist);
                    }
                    // A refresh requested before the service connected starts the first track now.
                    // refreshList does the same when it runs after the connection instead.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
                // The indicators follow the saved preferences, not the service's modes.
                updateShuffleIndicator(getShuffleModePref());
                updateRepeatIndicator(getRepeatModePref());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps pointing at the old service object
                // until onDestroy drops it.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // cacheServiceBound was already set from bindService's return value in onStart;
                // setting it here as well keeps it true whenever a connection is live.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                // Queues this screen's cache data file with the service, then starts a
                // CacheSyncTask to bring cache entries in line with the playlist and player. The
                // task needs its activity field set before execute. Each connection starts a new
                // task, and onStop cancels the latest one.
                cacheService.queueFile("Audio320418_cache.dat");
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio320418.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                pendingTask = null;
            }
        };

    /**
     * Hands the track at position index to SetRingtoneService to become the sound of the given
     * type (1 ringtone, 2 notification sound, 4 alarm sound, as getRingtoneTypeName names
     * them). Checks run in this order: external storage mounted, playlist present, valid index,
     * not a live stream, and telephony for ringtones. Each failure shows a toast instead. The
     * outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state, including
        // read-only, ends in the no-external-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams are refused for every type, and the message names the type. The
                    // telephony check applies only to type 1, so a device reporting
                    // PHONE_TYPE_NONE can still set notification and alarm sounds.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, new Object[] {
                                        getRingtoneTypeName(type)
                                }
                        ), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item itself, the playlist's folder and the
                        // type. It answers through the RINGTONE_SET and ERROR broadcasts that
                        // SetRingtoneReceiver is registered for in onStart.
                        Intent intent = new Intent( this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[] {
                            getRingtoneTypeName(type)
                    }
            ), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays row index. It moves the local cursor, hands the playlist to the service without
     * autostart and sends the play action with the index. Without an adapter item or a service,
     * only the cursor moves. The same index is used for both the adapter and the playlist, so the
     * two must list tracks in the same order.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item is looked up through the adapter rather than the playlist. If the adapter has
        // no item at this index, nothing is sent, even though the cursor has already moved.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null)
            audioItem = playlistAdapter.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play action carries the row index in TRACK_INDEX. Autoplay was switched off just
            // before, so this intent is what asks for the index to play.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // startService alone does not connect this activity to the service. A missing binding
            // is therefore requested with the same intent, and the connection callback then
            // refreshes the seek bar; when already bound, the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private void setTitleText(String text) {
        // statusText is updated even when the view cannot be found, so the text still reaches
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. This lets callers pass a null message to switch modes
        // silently, as the options menu does.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * color -1 means no colour was given. The accent then comes from the toolbar theme, and if
     * that attribute is missing, accentColor keeps its previous value. The secondary colour, used
     * by the shuffle and repeat indicators, defaults to the accent. Both indicators get the
     * secondary tint here whatever their mode; updateShuffleIndicator and updateRepeatIndicator
     * apply the on-state tint.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The secondary colour starts as the accent. It is replaced by the theme's inactive
        // variant of the accent when the toolbar theme attribute resolves; otherwise shuffle and
        // repeat use the accent colour in their off state too.
        secondaryColor = accentColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Maps the three ringtone types to names for messages. 3 is not a type here, so
        // context-menu group 3 must be turned into 4 before reaching setAsRingtoneOrSound, as
        // requestWriteStorageAndSet and onRequestPermissionsResult do. Any other value throws
        // IllegalArgumentException.
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Receives a finished fetch from a listener and posts the dialog work onto handler. The task
     * fields are cleared at once, so a cancel arriving later finds no task to cancel. The posted
     * runnable removes the progress dialog, rebuilds the strings and shows dialog 2, whose
     * onPrepareDialog copies them into the view.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // removeDialog rather than dismissDialog, so the next showDialog(3) builds
                        // a fresh progress dialog through onCreateDialog.
                        removeDialog(3);
                        String lineSeparator = System.getProperty("line.separator");
                        // An identity check. The shared instance from TrackMetadata.empty() counts
                        // as no metadata, like null, and leaves only the item title and an empty
                        // shoutcast section.
                        if (info != null && info != TrackMetadata.empty()) {
                            // A known song title is placed two line separators below the item
                            // title, so "Radio One" and "Current Song" appear with a blank line
                            // between them.
                            if (info.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                            else
                                trackInfoTitle = item.title;
                            // Builds five lines joined by the platform line separator: online or
                            // offline, current and unique listeners, peak listeners, maximum
                            // listeners and bitrate, each from its own format string.
                            trackInfoShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] { Integer
                                        .valueOf(info.maxListeners) }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are always blanked here, so onPrepareDialog hides
                        // those three sections for every result that passes through this method.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // The scroll position goes back to the top for new text.
                        // onSaveInstanceState overwrites it only while the dialog is showing.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isDifferentHtml(item.uri);
                    }
                });
        }
    }

    // Points the service at the given playlist, keeping its current track if the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Playlist.init() runs first. When the service already holds the newPlaylist
                // object itself, the index carry-over below is skipped.
                if (servicePlaylist != newPlaylist) {
                    // A service list that describes a different playlist is left as it is, and the
                    // new list is not handed over at all.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Works out which row of the new list is current. The service list's index is
                    // trusted when it points at the service's current item. Otherwise the current
                    // item is searched for in the new list, first by indexOf and then by uri. For
                    // example, service index -1 with the current item found at row 4 of the new
                    // list gives 4. No current item gives -1, which isValidIndex rejects below.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied even when the service already holds this exact
                // object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all. In that case the list is handed
            // over with its own index unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // Stopping requires currentTimeView, because a blink may have left the label INVISIBLE and
        // it must be made visible again.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is found lazily because onStop clears the field.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Hands the list to the service, then plays the playlist's current row, or row 0 when
        // there is no playlist. Does nothing until the service is connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                int j = 0;
                if (playlist != null)
                    j = playlist.getCurrentIndex();
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", j);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go straight to the service with no index, so they act on whatever the
            // service is playing, even another playlist.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays this list, prev and next are sent to the service. Otherwise
            // only the local cursor moves, and the rows are redrawn to show the new current row
            // without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so each click switches between the two
            // values.
            Playlist.ShuffleMode shuffleMode = getShuffleModePref();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModePref();
            // Each click steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist index that onCreateContextMenu stored, and the group id
        // names the action. An id of -1 marks an item without an index and goes to super.
        int i = item.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(item);
        } else {
            AudioItem audioItem;
            // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 and 12 download, 13
            // cancels a download, 19 deletes one, 14 and 15 play, 16 pauses, 17 stops and 18
            // rewinds. Unknown groups go to super.
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                case 1:
                    // WRITE_SETTINGS is settled first. requestWriteStorageAndSet then handles the
                    // storage permission and the actual setting. Without the settings grant, the
                    // settings screen is offered and onActivityResult continues from there.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(1, i);
                        } else {
                            requestWriteSettingsAndSet(1, i);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(2, i);
                        } else {
                            requestWriteSettingsAndSet(2, i);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(3, i);
                        } else {
                            requestWriteSettingsAndSet(3, i);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        // The menu index goes straight to playlist.getItem. A missing item or
                        // playlist leaves intent null and shows a toast instead.
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(i);
                            if (shareItem != null) {
                                String shareText = describeTrack(shareItem);
                                // An empty description falls back to a listening_to line that
                                // names the app.
                                if (shareText.length() == 0) {
                                    shareText = getString( R.string.listening_to,
                                        new Object[] { ResourceUtils.getAppName(this, appLabelRes) });
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads gettingTrackItem to choose and start the
                            // fetch.
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(i);
                        // Non-cacheable items and live streams are ignored. With the cache service
                        // bound, the download is requested directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent. Groups 11 and 12 differ
                        // only in passing true or false, both as download's last argument and as
                        // the AUTOPLAY extra.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service. Unlike download and delete, it has
                    // no intent fallback.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            // Like download, deletion uses the bound service when present and
                            // sends a DELETE intent to AudioCacheService otherwise.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both groups play the row the same way a tap does, through playTrack.
                case 14:
                case 15:
                    playTrack(i);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of a list matching
                    // the one the service holds. Otherwise the selection does nothing.
                    if (audioService != null && playlist != null)
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    break;
                case 18:
                    // rewind the track to the start
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        String url;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                url = playlist.getUri(i);
                                cacheService.setProgress(url, 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            url = playlist.getUri(i);
                            cacheService.setProgress(url, 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            }
        }
        // Every recognised group reports the item as handled, including those whose conditions
        // were not met.
        return true;
    }

    /**
     * Builds the per-row menu. index is the playlist index and becomes each item's id, so
     * onContextItemSelected can recover it. An index outside the playlist, or no playlist at all,
     * leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // The groups added here are 6, only when there is an item; 1, 2, 3 and 4, each behind its
        // Allowed flag; and one of 12, 13 or 19 for cacheable items that are not live streams.
        if (playlist != null) {
            if (!playlist.isValidIndex(index))
                return;
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
            // Cache entries appear only while the cache service is bound. Each shows exactly one
            // action for the item's cache state: cancel while downloading, delete once saved,
            // download otherwise.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheServiceBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                else if (cacheItem.saved)
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                else
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320418_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from the write-settings screen that requestWriteSettingsAndSet opens.
        // The result code is not used; canWriteSettings is asked again instead. A grant resumes
        // the pending action at the storage-permission step, and a refusal drops it.
        if (requestCode == 50)
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestWriteStorageAndSet(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320418_activity_title);
        // The control bar is inflated into the stub. With NO_ID, the inflated root keeps the id
        // from its own layout, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }
        // Each control is looked up after the stub is inflated and wired to onClick. A missing
        // view is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        // recyclerView is used here without a null check, so R.id.recycler must exist in the
        // content layout.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelRes == -1)
            this.appLabelRes = ResourceUtils.getAppNameResId(this);
        boolean defaultAllowed = false;
        // Restores the dialog, title and menu state that onSaveInstanceState wrote. defaultAllowed
        // records whether a track-info fetch was in progress when the old instance went away.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = savedInstanceState.<AudioItem> getParcelable("GettingTrackInfo");
            defaultAllowed = (this.gettingTrackItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied right away, before the playlist or the service exist.
            if (this.statusText != null)
                setTitleText(this.statusText);
            this.progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so a pending refresh never carries over from a previous
        // instance.
        this.refreshPending = false;
        // When the manager is idle, an expandable list is loaded and the refresh action is
        // offered, while a plain list is built straight from four resource arrays and shown. When
        // the manager is busy, its result arrives later by broadcast, so only the flags and the
        // spinner are set up here.
        if (!Audio320418_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320418_track_types,
                    R.array.Audio320418_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. With the track-info dialog open or a fetch in progress,
                // the maximum age passed is 0 instead.
                long maxAge = (!this.showingTrackInfo && !defaultAllowed) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The playlist id, source, modes and class name set here match those in
                // startPlaylistExpansion. The saved shuffle and repeat preferences seed the new
                // list.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio320418/playlist_800052_703316_320418";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this,
                        R.array.Audio320418_track_files,
                        R.array.Audio320418_track_titles,
                        R.array.Audio320418_track_descriptions,
                        R.array.Audio320418_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleModePref();
                tracksExpander.repeatMode = getRepeatModePref();
                tracksExpander.className = getClass().getName();
                this.playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // A restored instance keeps the saved playlistExpandable and needRefreshAction values;
            // only a fresh one recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320418_track_types,
                        R.array.Audio320418_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio320418_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's primary colour as the accent. onToolbarSwatchReady can
        // later apply a different accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: 3 is the indeterminate progress shown while track info is
        // fetched, and 2 is the track-info view. Each is built once and reused until removeDialog.
        // onPrepareDialog runs before every show and fills the view or starts the fetch.
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog, so the next request builds a new one. Nothing happens if no task is
                // recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                return progressDialog;
            case 2:
                break;
            default:
                return super.onCreateDialog(id);
        }
        // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState read
        // views from it after creation.
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int id) {
                    // Both closing paths clear showingTrackInfo. After that, onSaveInstanceState
                    // stops saving the scroll offset and onPrepareDialog stops filling the view.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
    }

    /**
     * Share is shown only when shareInMenu is set. The refresh item
     * exists only when needRefreshAction is set. A spinner requested before the menu existed
     * (progressOnActionReady) is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareInMenu pins the share item to the toolbar as an icon; otherwise the item is removed
        // entirely.
        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested earlier
        // starts now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressOnActionReady)
                startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater on to the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // blinkTimer is stopped after super.onDestroy. A running fetch is cancelled and the
        // service reference is dropped, so later code that checks audioService finds null.
        this.blinkTimer.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Handled items return true. Shuffle entries leave handled false, so super also sees them.
     * Repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int i = item.getItemId();
        String shareText, text;
        switch (i) {
            // The jump-to-current item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the expansion starts, so refreshList can restore
            // it when the expanded list arrives.
            case R.id.refresh:
                savePosition();
                startPlaylistExpansion();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                shareText = "";
                // The share text comes from the service when it has a prepared track: its
                // now-playing text, unless that equals the no_track string, plus the item's uri
                // when shareable. For example, text "Song" with a shareable uri u gives
                // listening_to("Song"), a space, then u. Without a prepared service, the
                // playlist's current row is described through describeTrack.
                if (audioService != null && audioService.isPrepared()) {
                    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text
                            .equals(getString(R.string.no_track)))
                        shareText = getString( R.string.listening_to, new Object[] { text });
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }
                // An empty result falls back to a listening_to line that names the app, so the
                // share intent always carries text.
                text = shareText;
                if (shareText.length() == 0)
                    text = getString( R.string.listening_to, new Object[] { ResourceUtils.getAppName(this, appLabelRes) });
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist, the repeat entries change nothing and fall through to super
                // as unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
            // Stop counts as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                handled = true;
                break;
            // The shuffle entries apply the mode but leave handled false, so super also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }
        // Unhandled items return super's answer. Handled items return true without consulting
        // super.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored on every pause, so refreshList can
        // scroll back after recreation.
        savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the fields that showTrackInfo set or onCreate restored. An empty
        // title shows track_has_no_title. Each of the five sections (artist, album, year,
        // shoutcast and description) has a heading, a divider and a text view. All three are shown
        // when the section's string is non-empty and set to GONE otherwise.
        if (id == 2) {
            View infoView = this.trackInfoView;
            if (this.showingTrackInfo && infoView != null) {
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString( R.string.track_has_no_title));
                View view = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                TextView sectionTextView = (TextView)infoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (sectionTextView != null) {
                        sectionTextView.setText(this.trackInfoArtist);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (sectionTextView != null)
                        sectionTextView.setVisibility(View.GONE);
                }
                view = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                sectionTextView = (TextView)infoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (sectionTextView != null) {
                        sectionTextView.setText(this.trackInfoAlbum);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (sectionTextView != null)
                        sectionTextView.setVisibility(View.GONE);
                }
                view = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                sectionTextView = (TextView)infoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (sectionTextView != null) {
                        sectionTextView.setText(this.trackInfoYear);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (sectionTextView != null)
                        sectionTextView.setVisibility(View.GONE);
                }
                view = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                sectionTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (sectionTextView != null) {
                        sectionTextView.setText(this.trackInfoShoutcast);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (sectionTextView != null)
                        sectionTextView.setVisibility(View.GONE);
                }
                view = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                sectionTextView = (TextView)infoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (sectionTextView != null) {
                        sectionTextView.setText(this.trackInfoDescription);
                        sectionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)infoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (sectionTextView != null)
                        sectionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 triggers the fetch: each show starts one task, chosen by the kind
            // of item. A null item posts the error task instead.
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams use StreamMetadataTask, unless the uri equals lastBadHtml. In
                    // that case, empty metadata is shown at once through showTrackInfo.
                    if (isDifferentHtml(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        TrackInfoListener streamListener = new Audio320418MetadataListener(this, audioItem);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamListener);
                        this.trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.gettingTrackItem = audioItem;
                    TrackInfoListener fileListener = new Audio320418TrackInfoListener(this, audioItem);
                    // Assets are read through an AssetFileDescriptor. When the playlist's folder
                    // is non-empty, the path is the uri under that folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3". A null or empty folder leaves just "a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException iOException) {
                            // If the asset cannot be opened, the task is dropped and
                            // Audio320418ShowTrackInfoTask is posted with the item.
                            iOException.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null)
                                this.handler.post(new Audio320418ShowTrackInfoTask(this, audioItem));
                        }
                    } else {
                        // Any other item is read from its uri by StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(fileListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                if (this.handler != null)
                    this.handler.post(new Audio320418TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle preference. Any mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int i;
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    i = R.id.shuffle_mode_off;
                } else {
                    i = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(i);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default checked entry, used for OFF and for any mode not listed in
                // the switch.
                int i = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(i);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 are the context-menu groups passed by requestWriteStorageAndSet, and
        // code 3 resumes as alarm type 4. An empty result array, as from an interrupted request,
        // counts as refusal.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed to super, so a
        // later permission result does not resume an old action.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on restart. A stored EXPANDED status asks for a new
        // expansion, SAVED reloads with a 24-hour maximum age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio320418_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks a retained configuration instance. onPause sets the flag back to false.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must stay identical to those onCreate reads. gettingTrackItem is written only
        // when non-null, and onCreate treats its absence as no fetch in progress.
        if (this.gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // TrackInfoScrollY is not written, and onCreate's default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressOnActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with BIND_AUTO_CREATE once per start. serviceBindRequested
     * stops a second bind while the first connection is still pending; onStop clears both flags
     * after unbinding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
                this, AudioService.class);
            // PLAYER_TYPE 0 matches the value the play button sends.
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The bind result itself becomes the flag. A failed bind leaves it false, and onStop
            // then skips the unbind.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if the previous stop cleared it. The player
        // receiver listens for state, text, position, track and error broadcasts. The ringtone
        // receiver listens for SetRingtoneService's result and error. The playlist receiver
        // listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                registerReceiver(this.playlistReceiver, intentFilter);
        }
        // Called last, so a service that is already connected refreshes the controls immediately.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved through the manager only for expandable lists, and only when the
        // manager is not already saving or expanding.
        if (this.playlistExpandable &&
                !Audio320418_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToService();
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // unbindService is called even for a bind that has not connected yet. Both flags are
        // cleared so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so later lookups find the current ones. The spinner is
        // stopped and progressOnActionReady is cleared.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * swatchColor is the toolbar colour. -1 means none and leaves the controls' background alone.
     * accent is passed on to applyThemeColors, and -1 there falls back to the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accent) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Audio".toLowerCase()).append("_event");
        return stringBuilder.toString();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M, WRITE_SETTINGS is granted at install, so only newer
        // versions ask Settings.System.canWrite.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Entry point for setting a sound once WRITE_SETTINGS is settled. group is the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and is also the runtime-permission
     * request code, so onRequestPermissionsResult knows which action to resume. Group 3 becomes
     * ringtone type 4 when the action runs; that is the only group whose number differs from its
     * type.
     */
    private void requestWriteStorageAndSet(int group, final int trackIndex) {
        // The pair is recorded first because the rationale dialog's button requests the permission
        // with permissionRequestCode, and onRequestPermissionsResult reads pendingTrackIndex.
        this.permissionRequestCode = group;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means the storage permission is still needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user's
            // OK. Cancel or dismissal drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio320418.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
            } else {
                // With no rationale needed, the permission is requested directly, with the group
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
            }
        } else {
            // When the permission is already granted, the action runs now with group 3 mapped to
            // type 4, and the pending pair is cleared at once.
            switch (group) {
                case 3:
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;
                case 1:
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsAndSet(final int group, final int trackIndex) {
        this.permissionRequestCode = group;
        this.pendingTrackIndex = trackIndex;
        // Asks before opening the system screen. OK opens it for this package with request 50 and
        // leaves the pending pair set for onActivityResult; cancel and dismissal clear the pair.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), clickListener).setNegativeButton(getString(android.R.string.cancel), clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no phone; every other phone type allows ringtones.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private SharedPreferences getPrefs() {
        // The shuffle and repeat preferences live in this named file. savePosition and refreshList
        // use the activity-private file from getPreferences instead.
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleModePref() {
        // Reads the stored name, defaulting to SEQUENTIAL when the key is absent. valueOf throws
        // on a name that is not a ShuffleMode. The fallback to the playlist's or the service's
        // mode is reached only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatModePref() {
        // Same scheme as the shuffle preference, with OFF as the default for a missing key. An
        // unknown stored name makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffling the local list reorders it at once. The service's list is shuffled separately,
        // and only when there is no local list or hasSameOrder reports that the two orders differ.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the preference is stored before the toast shows and
        // before any later read.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service's mode is set through its setter, and the local list's mode through its
        // field.
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        // SHUFFLE keeps the current drawable and applies the accent tint. Any other mode restores
        // the shuffle icon with the secondary tint.
        if (imageButton != null)
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            switch (mode) {
                // ONE_TRACK swaps in the repeat-one icon, so both other branches must restore the
                // plain repeat icon. The accent tint marks the on states, and the secondary tint
                // marks OFF.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private void startPlaylistExpansion() {
        // Builds the expansion request. The shell playlist carries the id, source, modes and class
        // name, while the intent carries the four resource ids, the file name and
        // SAVE_AFTER_EXPANDING, which asks for the result to be saved.
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320418_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio320418/playlist_800052_703316_320418";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleModePref();
        playlistExpander.repeatMode = getRepeatModePref();
        playlistExpander.className = getClass().getName();
        Playlist playlist = playlistExpander.build();
        // The shell is stored in the manager's static slot before the service starts. The receiver
        // reads the finished list back with getCurrentPlaylist.
        Audio320418_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320418_track_files);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320418_track_titles);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320418_track_descriptions);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320418_track_types);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320418_playlist.json");
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING error or onStop
        // stops it.
        startRefreshAnimation();
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the manager. The answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.action.LOAD",
                null, this, Audio320418_PlaylistManager.class);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320418_playlist.json");
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToService() {
        Intent intent = new Intent(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.action.SAVE",
                null, this, Audio320418_PlaylistManager.class);
        intent.putExtra(
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
                "Audio320418_playlist.json");
        // The list travels through the manager's static slot rather than the intent; only the file
        // name is sent.
        Audio320418_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()));
    }

    private void savePosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The method writes listIndex
            // and, when there is a playlist, the playback state name and the current index into
            // the activity-private preferences.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Without the menu item, the request is remembered, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressOnActionReady = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressOnActionReady = false;
    }

    private void refreshList() {
        if (this.recyclerView == null)
            return;
        // The adapter is created once. Later calls only swap in the current playlist, so the
        // RecyclerView keeps its adapter.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320418);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(this.playlist);
        }
        // Scrolls back to the row savePosition stored, or to the top when none was stored.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int i = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(i);
        }
        if (this.refreshPending &&
                this.playlist != null && this.audioService != null) {
            boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different list. A service that is playing, or paused on this list, is left
            // alone.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList))
                playTrack(0);
            this.refreshPending = false;
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // True when a file exists at the path the cache service gives for the uri. A null or empty
        // uri and an unbound service count as not available.
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getPath(uri)).exists();
    }

    private boolean isDifferentHtml(String uri) {
        // A null uri counts as not different, so no stream metadata is fetched for it.
        return (uri != null && !uri.equals(this.lastBadHtml));
    }

    private void refreshSeekBar() {
        // Looked up again on every call, because onStop clears the field.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only when the service holds this list; otherwise the seek bar
            // is disabled.
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The seek bar's range is the track duration, and progress and labels use the
                    // service's position in the same unit. A position or duration of -1 shows
                    // "0:00". For example, position -1 with duration 185000 gives progress 0, the
                    // label "0:00", and TimeFormatter.format(185000) as the total.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null)
                        setTitleText(this.audioService.getNowPlayingText());
                    int i = this.audioService.getPosition();
                    String format;
                    if (i != -1) {
                        this.seekBar.setProgress(i);
                        format = TimeFormatter.format(i);
                    } else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    setCurrentTimeText(format);
                    int j = this.audioService.getDuration();
                    setTotalTimeText(j != -1 ? TimeFormatter.format(j) : "0:00");
                    // While the service is playing, progressUpdater is scheduled for one second
                    // later and then keeps itself going.
                    if (this.audioService.isPlaying())
                        this.seekBar
                            .postDelayed(this.progressUpdater, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this list. The
                // current-time label follows the thumb for any user drag while the service is
                // connected.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {}

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {}
                    });
                // Pause is shown only while the service reports that it is playing.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback of another list shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

    }

    private Runnable progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Updates progress and time every 1000 ms while the service plays. It stops
                // rescheduling on the first run that finds the service not playing, and
                // refreshSeekBar starts it again.
                if (audioService != null && seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };

    // Toggles the current-time label while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int j;
                    TextView textView = currentTimeView;
                    // INVISIBLE keeps the label's space, so the controls do not shift while it
                    // blinks.
                    if (blinkOn) {
                        j = View.VISIBLE;
                    } else {
                        j = View.INVISIBLE;
                    }
                    textView.setVisibility(j);
                    // Flipping after each run makes the label alternate between visible and
                    // invisible.
                    blinkOn = !blinkOn;
                }
            }
        });

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this list, so these controls
            // only mirror this screen's own playlist.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The state extra is converted with valueOf, so it must be a PlaybackState name; a
                // missing or unknown name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button at 0:00. Stopped
                    // resets progress and blanks the title unless it is no_track. Playing
                    // refreshes the seek bar, which restarts the progress updates. Paused shows
                    // the play button and starts blinking, while the other three states stop it.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString( R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so their play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Seeks reported by the service move the bar and the time label here.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is anything other than no_track, matching the Stopped
                // branch above.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
                return;
            }
            // Together the two tests reduce to the action being ERROR. The message, when present,
            // replaces the title.
            if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the manager's results. Loaded and expanded lists both come from the
            // manager's static slot and are accepted only when non-null.
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced. The new list goes to the service
                // only if the service exists and holds either nothing or a list matching the old
                // one. So handToService being true also means audioService is not null at the hand-over
                // below.
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService
                        .getPlaylist().matches(playlist)) {
                    handToService = false;
                }
                // The preferences are read before the swap, so the saved modes, not those stored
                // with the list, apply to the new list.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio320418_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list over. The handToService step
                    // below repeats the hand-over only under the condition decided before the
                    // swap.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // A loaded list is written back through the manager right away.
                    savePlaylistToService();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // A paused track of this list restarts the blinking label after the seek bar
                    // is refreshed.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When nothing could be loaded, the list is expanded instead.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
                return;
            }
            // Follows the same steps as PLAYLIST_LOADED except the save and the seek-bar refresh,
            // then stops the spinner whether or not a list arrived.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService
                        .getPlaylist().matches(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio320418_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Together the two tests reduce to the action being ERROR. Only ERROR_EXPANDING has an
            // effect, stopping the spinner. Saving and loading errors do nothing, and an unknown
            // status name makes valueOf throw.
            if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.Audio320418.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache entries' state in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * once, from the background thread.
         */
        Audio320418 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly. It returns true
         * when any cache entry changed, which tells onPostExecute to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            AudioCacheService cache = this.activity.cacheService;
            AudioService player = this.activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                // Both network checks are taken once for the whole pass.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean connected = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean isCurrentPlaylist = currentPlaylist.matches(player.getPlaylist());
                    // While another list is playing, the empty item is used for comparison. The
                    // state updates below also require isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() :
                        AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, for example by onStop, and
                    // returns what it had changed so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // The saved flag is cleared when the cache is available and the
                                // file is gone.
                                if (cacheItem.saved && cacheAvailable && !this.activity.isCachedFileAvailable(uri)) {
                                    cache.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading only while downloads are
                                // allowed and the item is cacheable and not a live stream. An
                                // entry marked PLAYING or STREAMING that is not the player's
                                // current item of this list is set to STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        cache.download(audioItem.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, such as
                            // stopped, the entry is left as it is and nothing counts as changed.
                            // This step runs whether or not the item already had a cache entry.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved flags are checked.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cache.containsItem(uri) && cache.getItem(uri).saved
                                    && cacheAvailable && !this.activity.isCachedFileAvailable(uri)) {
                                cache.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            // Boxed so the untyped AsyncTask can return it as its result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the main thread. The list is redrawn only for a pass that
            // completed without cancellation and changed something.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
