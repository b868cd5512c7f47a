/*
 * Runs an audio playlist screen: the tracks appear in a RecyclerView, the transport, shuffle and
 * repeat controls are wired up, and playback commands go as intents to a bound AudioService while
 * a bound AudioCacheService tracks downloads. The playlist is either built from resource arrays in
 * onCreate or loaded, expanded and saved as JSON through Audio320393_PlaylistManager, whose
 * broadcasts replace the playlist field and resync the player. onStart binds both services and
 * registers three receivers; onStop saves, unbinds and unregisters, so every service call
 * tolerates a null service. Shuffle and repeat modes persist in shared preferences and are pushed
 * into both the local and the service's playlist.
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows, so the adapter created in refreshList gets `this`
 * for all three roles.
 */
@SuppressWarnings("unused")
public class Audio320393 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the deprecated managed-dialog API. DIALOG_TRACK_INFO is the result dialog;
     * onCreateDialog builds it once and onPrepareDialog fills it on each showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog. Its onPrepareDialog branch starts the lookup for pendingItem, so
     * showDialog with this id both shows the spinner and launches the task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The fields that make up the track info dialog's contents. setStreamTrackInfo writes them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * the bundle can restore it. The Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Root of the inflated track info layout, set in onCreateDialog. onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * True while the result dialog is up. OK and cancel clear it. A true value restored in
     * onCreate makes the playlist load use a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, so a
     * recreated activity knows a lookup was pending. showTrackInfo, the progress dialog's cancel
     * and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, held so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL that isNewHtml rejects. When a live stream's uri equals it, the metadata task is
     * skipped and empty info is shown. It is volatile, so a write from another thread is visible
     * to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it while the dialog
     * is showing, onPrepareDialog posts a scrollTo with it after layout, and showTrackInfo resets
     * it to 0 for a new item.
     */
    int trackInfoScrollY;

    /**
     * These request types also serve as the runtime-permission request codes passed by
     * handleSaveWithPermission. onRequestPermissionsResult switches on the REQUEST_SAVE_*
     * constants below, so each pair must keep the same value (1, 2, 3).
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult matches it to
     * resume the pending save.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Codes matched in onRequestPermissionsResult. Because requestPermissions was given
     * REQUEST_RINGTONE and the others as codes, these values must stay equal to them.
     */
    private static final int REQUEST_SAVE_RINGTONE_IN_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION_IN_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_SAVE_ALARM_IN_EXTERNAL_STORAGE = 3;

    /**
     * The action and row waiting on a permission dialog or on the settings screen; -1 means
     * nothing is pending. Every outcome (grant, deny, cancel) resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Builds the share text for an item. The title gets a parenthesised list of the non-empty
     * album, artist and year, separated by ", ". For example, title "Song", album "A", no artist
     * and year "2001" give "Song (A, 2001)". A shareable item then gets " " plus its uri. The
     * result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        // A null item leaves nowPlaying as "", so the caller receives listening_to formatted with
        // an empty value.
        if (item != null)
        {
            String title = item.title;

            // With an empty or null title, the metadata is skipped entirely and only the uri is
            // used (see the else branch below).
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title such as "Song" stays "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    // The nested branches put ", " only between parts that exist. Album and artist
                    // gives "(A, B)", artist alone gives "(B)", and year alone gives "(2001)".
                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        // There is no album here, so the artist starts the list with no leading
                        // separator.
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Shareable items also carry their uri, so the receiving app gets a link. The
                // space is added only when the title text is non-empty.
                if (item.isShareable())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    nowPlaying = title + item.uri;
                }
                else
                {
                    nowPlaying = title;
                }
            }
            else
            {
                // No title: the uri alone becomes the text, and it is used whether or not the item
                // is shareable. An empty or null uri leaves "".
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        // The listening_to resource is a format string, and nowPlaying fills its argument even
        // when it is empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the save chain after the write-settings check. It records the pending request
     * and then needs WRITE_EXTERNAL_STORAGE. If that is granted, startSetRingtone runs at once. If
     * not, it asks, optionally after a rationale dialog, and onRequestPermissionsResult finishes
     * the work using pendingItemIndex.
     */
    private void handleSaveWithPermission(final int requestType, final int itemIndex)
    {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can find the row
        // after this method returns.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        // WRITE_EXTERNAL_STORAGE is a dangerous permission, so unless we've been given permission already,
        // we need to request it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // This is true when the user has denied the permission before without choosing never
            // to be asked again, so an explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          // showConfirmDialog gives this same listener to both
                                          // buttons, so `which` tells them apart. Cancel and any
                                          // other value abandon the pending request.
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              {
                                                  pendingRequestType = -1;
                                                  pendingItemIndex = -1;
                                                  break;
                                              }

                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  // Uses the field rather than the parameter. Both
                                                  // hold the same value unless another request
                                                  // replaced it while the dialog was open.
                                                  ActivityCompat.requestPermissions(Audio320393.this,
                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingRequestType);
                                                  break;
                                              }

                                              default:
                                              {
                                                  pendingRequestType = -1;
                                                  pendingItemIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestType = -1;
                                          pendingItemIndex = -1;
                                      }
                                  } );
            }
            else
            {
                // The request code is the request type (1, 2 or 3), and onRequestPermissionsResult
                // maps it back through the matching REQUEST_SAVE_* constant.
                ActivityCompat.requestPermissions(this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      requestType);
            }
        }
        else
        {
            // Permission is already held. The type picks the RingtoneManager category, and an
            // unrecognised type does nothing but still clears the pending state below.
            switch (requestType)
            {
                case REQUEST_RINGTONE:
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_NOTIFICATION:
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ALARM:
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // A synchronous save finishes here, so nothing stays pending.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The localized activity title reported to the analytics layer of the base class.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320393_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Nullable
    private Playlist playlist;

    @Nullable
    private AudioService playerService;

    @Nullable
    private AudioServiceReceiver playerReceiver;

    @Nullable
    private AudioCacheService cacheService;

    @Nullable
    private SetRingtoneReceiver ringtoneReceiver;

    @Nullable
    private PlaylistManagerReceiver playlistReceiver;

    @Nullable
    private CacheSyncTask cacheLoadTask;

    @Nullable
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;

    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
     * NOT_LOADED falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // load playlist JSON file in service
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.action.LOAD", null, this, Audio320393_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist, so load, save and expand
        // all work on one JSON file.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320393_playlist.json");
        // maxAge is in milliseconds. onCreate and onRestart pass 86400000 (one day), and onCreate
        // passes 0 when a track info dialog is being restored.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Started rather than bound, so the load runs in the service even if the activity stops
        // before it finishes.
        startService(intent);
    }

    /**
     * Lower-cases "Audio" and appends "_event", returning "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Blinks the elapsed-time label while playback is paused. Each time the Blinker runs this
     * Runnable it flips blinkOn and sets the view visible or invisible. The state handlers call
     * stop() and then force the view visible, so it never stays hidden.
     */
    private final Blinker titleBlinker = new Blinker(
        new Runnable()
        {
            @Override
            public void run()
            {
                // The time view is looked up lazily by setCurrentTimeText, so the blinker does
                // nothing until that view has been found.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        } );

    /**
     * Phase of the blink; the first tick makes the view invisible.
     */
    private boolean blinkOn = false;

    /**
     * Placeholder tints, replaced by applyToolbarTheme at the end of onCreate and again when the
     * toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives.
     * onStop unbinds if either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the context-menu entries. onCreateContextMenu adds an entry and
     * onContextItemSelected acts on it only while the matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Whether the playlist comes from the manager service (load, expand and save as JSON) rather
     * than being built directly from resource arrays. It is saved in the bundle so a recreated
     * activity keeps the same mode.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareActionVisible = false;
    /**
     * When true, the next refreshList or player connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * Remembers that the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Null when the menu has not been created yet or the refresh item was removed. The refresh
     * animation methods check for that.
     */
    private MenuItem refreshMenuItem;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Nullable
    protected RecyclerView recyclerView;

    @Nullable
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity on the main thread, so posted Runnables (showTrackInfo, the info
     * error and show tasks) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A single Toast is reused, so quickly toggling shuffle or repeat replaces the message instead
     * of queueing several toasts.
     */
    @Nullable
    private Toast toast = null;

    /**
     * -1 until onCreate resolves it through ResourceUtils. The share paths use it for the app-name
     * fallback text.
     */
    int appNameResId = -1;

    /**
     * Tints the playback controls. A color of -1 means no swatch color, so the active color comes
     * from the primary color of the toolbar_theme attribute. The inactive color is derived from
     * the theme, and it equals the active color when the attribute does not resolve.
     */
    private void applyToolbarTheme(int color)
    {
        // If the theme attribute resolves to 0 here, activeColor keeps its previous value.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                Context themeColor = ThemeUtils.getThemedContext(this, themeResId);
                activeColor = ThemeUtils.getPrimaryColor(themeColor);
            }
        }
        else
        {
            activeColor = color;
        }

        // Default for the case where the theme cannot supply a dimmer shade; the indicators then
        // look the same in both states.
        inactiveColor = activeColor;

        // The theme is resolved again because the color may have come from the parameter, and the
        // inactive shade is always derived from the theme.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            Context themeColor = ThemeUtils.getThemedContext(this, themeResId);
            inactiveColor = ThemeUtils.getInactiveColor(themeColor, activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Finds the view lazily and caches it. The blinker and the state handlers share the cached
     * currentTimeView, and it is not cleared in onStop.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text even when the view is missing, so statusText always reflects the last
     * requested title for saving and for the Stopped checks.
     */
    private void setTrackTitle(String text)
    {
        // Set before the view lookup, so a missing view still updates the saved state.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored, which lets callers pass an optional message straight
     * through.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text and reused; setText then replaces the message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Rotation of the default display, recorded in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    /**
     * Row tap from the adapter. A negative index such as RecyclerView.NO_POSITION (-1) is ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        // Guards playTrackAt, whose item lookup would receive an invalid index.
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor to the row, then, if both the row's item and the service exist, gives
     * the service this playlist and sends a play intent carrying the index. It needs recyclerView,
     * which onCreate sets. Clearing titleView makes the next refreshPlayerState look the title up
     * again, because that method sets the title only while titleView is null.
     */
    private void playTrackAt(int index)
    {
        // The cursor moves even if the service is not bound, so the list shows the selection.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so a row whose adapter has no item does not start
        // playback.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (playlistAdapter != null)
        {
            item = playlistAdapter.getItem(index);
        }

        // Without a bound service nothing is started, although the cursor has already moved.
        if (item != null && playerService != null)
        {
            // The service gets this playlist object, its start index is reset and auto-play is
            // turned off before the explicit play request.
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);

            // The intent targets the service's own class and play action, with the track chosen by
            // the TRACK_INDEX extra.
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
    
            startService(intent);
    
            // look up the title view again
            titleView = null;
    
            // If the service is not bound yet, it is bound with the same intent; the connection
            // callback then refreshes the UI. Otherwise the UI is refreshed here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerState();
            }
        }
    }

    /**
     * Reports whether the device has a phone radio. Ringtones are refused when it does not. A
     * missing TelephonyManager counts as having a radio, so the ringtone option is not hidden by a
     * lookup failure.
     */
    @SuppressWarnings("RedundantIfStatement")
    private boolean hasPhoneRadio()
    {
        // TELEPHONY_SERVICE is the standard Context key for TelephonyManager.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // With no manager the answer defaults to true, which keeps the ringtone menu entry
        // available.
        if (manager == null)
        {
            return true;
        }

        // PHONE_TYPE_NONE is reported by devices with no cellular radio, such as Wi-Fi-only
        // tablets.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Maps a RingtoneManager type to its localized label for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }

            // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value
            // throws IllegalArgumentException.
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return name;
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service. Previous
     * and next go to the service only while it is playing this playlist; otherwise they move the
     * local cursor. Shuffle toggles its mode and repeat cycles through its modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play resumes from the playlist's current index, or 0 when there is no playlist, and
            // passes player type 0.
            if (id == R.id.play)
            {
                if (playerService != null)
                {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

                    // The fallback index 0 is used only when the playlist field is null.
                    int index = 0;

                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                    // Player type 0 matches the value onStart sends with the START action.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (playerService != null)
                {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {

                if (playerService != null)
                {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {

                // isPlayingThisPlaylist already checked that playerService is non-null, so the
                // dereference here is covered.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null)
                {
                    // The service is busy with another playlist or absent, so only the local
                    // cursor moves and the adapter redraws to show the new selection.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null)
                {
                    // MANUAL marks a user-driven advance, as opposed to the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle based on the stored preference rather than the playlist field, so the
                // indicator, the menu and the service all agree with what is persisted.
                Playlist.ShuffleMode mode = loadShuffleMode();
                String message = null;

                // toggle shuffle mode
                switch (mode)
                {
                    case SEQUENTIAL:
                    {
                        message = getString(R.string.audio_shuffle_is_on);
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    }

                    case SHUFFLE:
                    default:
                    {
                        message = getString(R.string.audio_shuffle_is_off);
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                    }
                }

                setShuffleMode(mode, message);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                String message = null;

                // advance repeat mode
                switch (repeatMode)
                {
                    case OFF:
                    {
                        message = getString(R.string.repeating_current_song);
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        message = getString(R.string.repeating_all_songs);
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        message = getString(R.string.repeat_is_off);
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                    }

                    // An unknown mode leaves everything unchanged, with no toast and no save.
                    default:
                    {
                        return;
                    }
                }

                setRepeatMode(repeatMode, message);
            }
        }
    }

    /**
     * Validates and then starts SetRingtoneService for a row. Checks run in this order: external
     * storage is mounted, the playlist exists, the index is valid, the item is not a live stream,
     * and for TYPE_RINGTONE the device has a phone radio. Each failure shows one long toast and
     * starts nothing.
     */
    private void startSetRingtone(int index, int ringtoneType)
    {
        String toastText = null;

        // MEDIA_MOUNTED means shared storage is present and writable; any other state is reported
        // with the type's label.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    // A live stream has no finite file to copy, so it cannot become a ringtone.
                    if (item.type.isLiveStream())
                    {
                        toastText = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A device without a phone radio cannot ring, so only the ringtone type is
                        // refused here; notification and alarm still proceed.
                        toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    else
                    {
                        // The item, the playlist folder and the type travel as extras, and the
                        // outcome comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    toastText = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else
            {
                toastText = getString(R.string.error_no_playlist);
            }
        }
        else
        {
            toastText = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
        }

        // Only the error branches set toastText, so the success path stays silent here.
        if (toastText != null)
        {
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    // broadcast receiver for the audio cache service

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Builds the UI, restores saved dialog and status state, then picks the playlist source. If
     * the manager is idle, an expandable playlist is loaded through it, while a fixed one is built
     * from resource arrays and shown at once. If the manager is already busy, only the flags and
     * the animation are restored. It ends by setting the volume stream, the ad, the rotation and
     * the tints.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320393_activity_title);

        // The music controls are a ViewStub that is inflated here with the music_controls layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id declared in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);

            // A null inflation result hides the stub, so no empty space is left.
            View view = musicControlsStub.inflate();

            if (view == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Cached in fields because updatePlayPauseButtons toggles these two views often; the other
        // buttons only need listeners.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // onCreate requires this view, since the next calls dereference it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused by both share paths.
        if (appNameResId == -1)
        {
            appNameResId = ResourceUtils.getAppNameResId(this);
        }

        // True when either dialog (the info dialog or the progress dialog) was up before
        // recreation. It chooses the zero max age below.
        boolean showingAsyncTrackInfo = false;

        // Restores only what onSaveInstanceState wrote; the keys on both sides must match exactly.
        if (savedInstanceState != null)
        {
            // restore track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingAsyncTrackInfo = showingTrackInfo;
            // The key string must equal the one written in onSaveInstanceState, character for
            // character.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null pending item means a lookup was in progress, so it also counts as an open
            // dialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                showingAsyncTrackInfo = true;
            }

            // restore track info dialog contents
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is pushed to the view immediately, so the status shows before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores a refresh animation that was requested before the menu existed.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play on refresh is never carried over from a previous instance.
        refreshPending = false;

        // When the manager is already loading, for example after a rotation, no second load is
        // started.
        if (!Audio320393_PlaylistManager.isLoading(this))
        {
            // Whether the track arrays need expansion decides between the manager path and the
            // direct build.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320393_track_types, R.array.Audio320393_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is one day. It is 0 when a track info dialog was open before
                // recreation.
                loadPlaylist(!showingTrackInfo && !showingAsyncTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Fixed playlist: built directly from the four resource arrays with the stored
                // modes, then shown at once by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320393/playlist_800052_703316_320393";
                expander = expander
                    .fromResources(this, R.array.Audio320393_track_files, R.array.Audio320393_track_titles, R.array.Audio320393_track_descriptions,
                           R.array.Audio320393_track_types);

                // The id, source, modes and class name set here are the same ones expandPlaylist
                // uses, so both paths produce playlists that identify alike.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                // Assigned before refreshList, which hands this object to the adapter.
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // The manager is busy. The flags are recomputed only for a fresh start; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320393_track_types,
                    R.array.Audio320393_track_files);
                needRefresh = playlistExpandable;
            }

            // Resumes the spinner for an expansion already running in the service.
            if (Audio320393_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded for displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme colors until onToolbarSwatchReady supplies a real color.
        applyToolbarTheme(-1);
    }

    /**
     * The parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reloads the content ad once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Persists the list scroll position, the playback state name and the current track index into
     * this activity's private preferences. refreshList reads "listIndex" back to restore the
     * scroll.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // This is the first fully visible row. NO_POSITION (nothing fully visible, for example
            // an empty list) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            // getPreferences is private to this activity. It is a different file from getPrefs,
            // which holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // Written only when a playlist exists; otherwise the earlier values stay.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the data is on disk before onPause returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. Any component opening the same
     * name shares these values.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
     * the service is playing this playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean pressPlay)
    {
        // Both conditions must hold; for example true from the caller with a different service
        // playlist still shows play.
        boolean isPlaying = pressPlay && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. The fallbacks to the playlist, then
     * the service, then SEQUENTIAL are reached only when prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // valueOf never yields null, so this branch runs only without a preferences object.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (playerService != null)
            {
                mode = playerService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. SEQUENTIAL resets the
     * drawable and applies the inactive tint. Any other value resets and tints inactive and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            // A null mode would throw NullPointerException on this switch; loadShuffleMode does
            // not return null.
            switch (mode)
            {
                // The single color filter after the switch applies the chosen tint for both named
                // cases.
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's copy, updates the indicator,
     * persists the mode and shows the optional message. After onServiceConnected the two can be
     * the same object, which the order check below accounts for.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, @Nullable String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reorders the tracks immediately; SEQUENTIAL only sets the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playlistFromService = null;

        if (playerService != null)
        {
            playlistFromService = playerService.getPlaylist();
        }

        // The service's playlist may be a separate copy or the same object as the local one.
        if (playlistFromService != null)
        {
            playlistFromService.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the local shuffle already reordered the same object, hasSameOrder is true and
                // it is not shuffled a second time. Only a copy with a different order is
                // shuffled.
                boolean playlistsMatch = false;

                if (playlist != null)
                {
                    playlistsMatch = playlistFromService.hasSameOrder(playlist);
                }

                if (!playlistsMatch)
                {
                    playlistFromService.shuffle();
                }
            }
        }

        // The indicator follows the requested mode whether or not either playlist exists.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                // Stored by enum name, which loadShuffleMode parses back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. As with shuffle, valueOf throws on an
     * unknown name, and the fallbacks run only when prefs is null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Stored names come from setRepeatMode, which writes RepeatMode.name().
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (playerService != null)
            {
                mode = playerService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Picks the icon and tint per mode. ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the
     * repeat drawable, both with the active color at the end. OFF uses the repeat drawable with
     * the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            switch (mode)
            {
                // Only this case swaps to the repeat-one icon; the others restore the plain repeat
                // icon.
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                // The color filter set after the switch replaces this one, so the final tint is
                // activeColor.
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, so both agree before the indicator
     * and preferences are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, @Nullable String message)
    {
        // Without a bound service only the local playlist and the preference change;
        // onServiceConnected reapplies the indicators later.
        if (playerService != null)
        {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * From API 23 (Marshmallow), changing system ringtone settings needs the WRITE_SETTINGS
     * special access, checked with Settings.System.canWrite. Earlier versions grant it at install,
     * so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        // VERSION_CODES.M is API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Shows a two-button confirmation. Both buttons share okListener, so the caller switches on
     * `which`; Back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String ask, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // AlertDialog comes from the support library, so the dialog is styled by the support
        // theme.
        new AlertDialog.Builder(this)
            .setMessage(ask)
            .setPositiveButton(getString(android.R.string.ok), okListener)
            .setNegativeButton(getString(android.R.string.cancel), okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * First step of the save chain when write-settings access is missing. It records the pending
     * request and, after confirmation, opens the system screen. onActivityResult with
     * REQUEST_WRITE_SETTINGS checks again and continues into handleSaveWithPermission.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex)
    {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        // Negative, cancel and any unexpected button all clear the pending request; only positive
        // leaves it for onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle for
                            // system-settings access.
                            Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the screen open for this app's own entry
                            // instead of the full list.
                            manageWriteSettings.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));

                            startActivityForResult(manageWriteSettings, REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        default:
                        {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
           }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        } );
    }

    /**
     * Handles the toolbar menu. Items that leave handled false go to the superclass. The shuffle
     * items apply their mode and then pass the item on, and the repeat items are consumed only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved first so that refreshList restores it after the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // This entry always shows the no_current_track toast and consumes the item.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (playerService != null)
                {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }

                handled = true;
                break;
            }

            // handled stays false, so after setting the mode the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Without a playlist the repeat items fall through to the superclass and change
            // nothing here.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            // Share text comes from the service when it is prepared. Otherwise it is built from
            // the local playlist's current item, and if still empty it falls back to "listening
            // to" with the app name. It is sent with ACTION_SEND as plain text.
            case R.id.share:
            {
                String nowPlaying = "";

                // A prepared service reflects the track actually loaded, which may differ from the
                // local cursor.
                if (playerService != null && playerService.isPrepared())
                {
                    String title = playerService.getNowPlayingText();
                    String uri;

                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = playerService.getCurrentItem();

                    // Only shareable items add their uri, separated by a space when text is
                    // already present.
                    if (currentItem != null && currentItem.isShareable())
                    {
                        uri = currentItem.uri;

                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying += uri;
                    }
                }
                else if (playlist != null)
                {
                    // An index of -1 means no current track, and nowPlaying stays empty for the
                    // fallback below.
                    int index = playlist.getCurrentIndex();

                    if (index != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }

                // Covers every path that produced no text, including an unprepared service with no
                // playlist.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameResId));
                }

                // An implicit ACTION_SEND with text/plain lets the user pick any app that accepts
                // text.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(share);

                handled = true;
                break;
            }
        }

        // Unhandled items reach the base class, which handles items such as navigation.
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Resumes the save chain after the write-settings screen. The user's choice is read again from
     * canWriteSettings instead of from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                // A grant continues into the storage permission step with the stored request. A
                // denial drops the pending request.
                if (canWriteSettings())
                {
                    // Both values must still be set; a cancelled or finished request has reset
                    // them to -1.
                    if (pendingRequestType != -1 && pendingItemIndex != -1)
                    {
                        handleSaveWithPermission(pendingRequestType, pendingItemIndex);
                    }
                }
                else
                {
                    // Access was not granted, so the request is abandoned.
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }

                break;
            }
        }

        // The base class still sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request. The code is the request type used in
     * requestPermissions (1 ringtone, 2 notification, 3 alarm). On a grant the matching
     * startSetRingtone runs for pendingItemIndex. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SAVE_RINGTONE_IN_EXTERNAL_STORAGE:
            {
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_SAVE_NOTIFICATION_IN_EXTERNAL_STORAGE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_SAVE_ALARM_IN_EXTERNAL_STORAGE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every code, including those passed to the superclass, so a stale request
        // never runs twice.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id
     * carries the row index, which is how onContextItemSelected decodes the choice. Entries appear
     * only for a valid index, and the download entries only when the cache service is bound.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info action.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without a phone radio, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && hasPhoneRadio())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Download entries apply only to cacheable, non-live items while the cache service is
            // bound.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null)
            {
                CacheItem cacheItem = cacheService.getItem(item.uri);

                // The cache state picks one entry: cancel while downloading, delete when saved,
                // otherwise download. This line assumes getItem returns an entry for the uri.
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved)
                {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice. The item id is the row index and the group id is the action,
     * the same encoding onCreateContextMenu uses. Each handled group returns true. Unknown groups
     * and an index of -1 go to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row index is carried in the item id.
        int index = item.getItemId();

        if (index != -1)
        {
            // Groups 1 to 3 save as ringtone, notification or alarm. 4 shares and 6 shows info. 11
            // and 12 download, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress
            // and 19 deletes the download.
            switch (item.getGroupId())
            {
                case 1:
                {
                    // The flag is checked again, so an entry is ignored if its feature was
                    // switched off after the menu was built.
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked first; the storage permission follows
                        // inside handleSaveWithPermission.
                        if(canWriteSettings())
                        {
                            handleSaveWithPermission(REQUEST_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            handleSaveWithPermission(REQUEST_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            handleSaveWithPermission(REQUEST_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_ALARM, index);
                        }
                    }

                    break;
                }

                case 4:
                {
                    // The share branch reports a missing playlist or item with a toast; otherwise
                    // it sends the built text.
                    String toastText = null;

                    if (shareEnabled)
                    {
                        Intent share = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null)
                            {
                                // Same text builder as the toolbar fallback, applied to the chosen
                                // row instead of the current track.
                                String nowPlaying = buildNowPlayingText(selectedItem);

                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameResId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                toastText = getString(R.string.error_could_not_get_selected_item);
                            }
                        }
                        else
                        {
                            toastText = getString(R.string.error_no_playlist);
                        }

                        if (toastText != null)
                        {
                            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        }

                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }

                    break;
                }

                // The item is stored and the progress dialog is shown; onPrepareDialog for that
                // dialog starts the lookup.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();

                            pendingItem = selectedItem;
                            // On first use onCreateDialog builds the spinner; onPrepareDialog runs
                            // on every call and is what launches the task.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                // Group 11 downloads and asks for auto-play; group 12 below is the same download
                // without auto-play.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                        {
                            String uri = selectedItem.uri;
                            boolean autoPlay = true;

                            // A bound cache service is called directly. Otherwise the request goes
                            // as a DOWNLOAD intent that starts the service.
                            if (cacheService != null)
                            {
                                cacheService.download(uri, false, autoPlay);
                            }
                            else
                            {
                                // The application context is used, so the intent does not hold
                                // this activity.
                                Intent download = new Intent(DOWNLOAD_ACTION, null, getApplicationContext(),
                                                             AudioCacheService.class);
                                download.putExtra(FROM_URI_EXTRA, uri);
                                download.putExtra(AUTOPLAY_EXTRA, autoPlay);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                        {
                            String uri = selectedItem.uri;
                            boolean autoPlay = false;

                            if (cacheService != null)
                            {
                                cacheService.download(uri, false, autoPlay);
                            }
                            else
                            {
                                Intent download = new Intent(DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra(FROM_URI_EXTRA, uri);
                                download.putExtra(AUTOPLAY_EXTRA, autoPlay);
                                startService(download);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs a bound cache service; there is no intent fallback for it.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                        {
                            String uri = selectedItem.uri;
                            cacheService.cancelDownload(uri);
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both start the row through playTrackAt.
                case 14:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause applies only if the row is the current track of the service's playlist.
                case 16:
                {
                    if (playerService != null && playlist != null)
                    {
                        // The playlists must match and the index must be the current one; a
                        // different row does nothing.
                        boolean isPlaying = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isPlaying)
                        {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case 17:
                {
                    if (playerService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrentTrack)
                        {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                // Resets a row's saved progress to 0. For the playing track the player also seeks
                // to 0. For another row only the cache progress changes, and only while the cache
                // service is bound. A change redraws the list.
                case 18:
                {
                    if (playerService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index);

                        int seekPosition = 0;
                        boolean reset = false;

                        if (isCurrentTrack)
                        {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            // seekTo(0) restarts the current track from the beginning.
                            playerService.seekTo(0);

                            if (cacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, seekPosition);
                            }

                            reset = true;
                        }
                        else if (cacheService != null)
                        {
                            // Another row: only its stored position in the cache is reset.
                            String uri = playlist.getUri(index);
                            cacheService.setProgress(uri, seekPosition);
                            reset = true;
                        }

                        // The redraw runs only when something was reset, so the rows show the new
                        // positions.
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deleting uses the bound cache service, or a DELETE intent to start it when it is
                // not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                        {
                            String uri = selectedItem.uri;

                            // The direct call and the intent carry the same uri.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(uri);
                            }
                            else
                            {
                                Intent delete = new Intent(DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra(FROM_URI_EXTRA, uri);

                                startService(delete);
                            }
                        }
                    }

                    break;
                }

                // Groups this activity does not define go to the superclass.
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        // An index of -1 is not a row action from this menu.
        return super.onContextItemSelected(item);
    }

    /**
     * Each time the menu opens, the shuffle and repeat submenu entries that match the stored modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleSubmenu != null)
        {
            SubMenu subMenu = shuffleSubmenu.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int checkedId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        // The repeat submenu is handled like the shuffle one, starting from the "off" entry as the
        // default.
        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);

        if (repeatSubmenu != null)
        {
            SubMenu subMenu = repeatSubmenu.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Defaults to the off entry, so an unlisted mode still checks something.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, then removes or promotes the share item and keeps the refresh item only
     * when needRefresh is set. A refresh animation requested earlier is replayed once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced onto the toolbar as an icon; otherwise the item is removed
        // from the menu.
        if (shareActionVisible)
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
        {
            menu.removeItem(R.id.share);
        }

        // Storing refreshMenuItem here is what lets start and stop refresh animation act on it.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays an animation that startRefreshAnimation requested before this menu existed.
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Cleared so the animation methods skip it when the refresh item is removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base overload receives the inflater with the menu; its third argument
        // is false.
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * When returning from the background, an expandable playlist is brought up to date. An
     * EXPANDED status triggers a fresh expansion. A SAVED status reloads the file with a one-day
     * max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Fixed playlists built from resources need no reload.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // The status is read from the manager's shared state for this activity.
            PlaylistStatus status = Audio320393_PlaylistManager.getStatus(this);

            // Returns after expanding so the SAVED branch does not also load.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            // 86400000 ms, the same one-day age used in onCreate.
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies the toolbar swatch to the controls. A background of -1 means none, so the controls
     * keep their color. The foreground always goes to applyToolbarTheme, where -1 falls back to
     * the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // The control bar is looked up by the stub's id, cast as a LinearLayout.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The tints are refreshed even without a background color.
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog, and its OK or cancel clears showingTrackInfo. The progress dialog's
     * cancel stops the running lookup.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The layout is inflated without a parent because the AlertDialog adopts it
                // through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cleared so a later save or recreation does not reopen the dialog.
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
                    })
                    .create();
            }

            // An indeterminate spinner, since the lookup reports no progress.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling with Back stops the task, drops the pending item and removes the
                // dialog, so the next showDialog builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If no task was started, cancelling only dismisses the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog discards the cached managed instance instead of just
                            // hiding it.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                } );

                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills the title and shows or hides the
     * artist, album, year, stream stats and description sections by whether each value is
     * non-empty. For the progress dialog it starts the lookup that suits the pending item.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Fields are filled only while the dialog should be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    String title = trackInfoTitle;

                    // A null or empty title shows the track_has_no_title text instead.
                    if (title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section is a heading, a separator line and a text view, all shown or hidden
                // together. Missing views are skipped individually.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The description is the only section that restores the saved scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Looked up only when there is a description to scroll.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted because the ScrollView has no content height until
                        // layout has run.
                        if (scrollview != null)
                        {
                            // restore the scroll position once the layout is done
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // A pending item must exist; if it does not, an error task is posted instead.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;

                // Live streams ask for server metadata unless their uri equals lastBadHtml, in
                // which case empty info is shown at once.
                if (item.type.isLiveStream())
                {
                    // isNewHtml also returns false for a null uri, so such a stream goes straight
                    // to the empty-info branch.
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        Audio320393MetadataListener listener = new Audio320393MetadataListener(this, item);

                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);

                        trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // showTrackInfo posts the display to the handler, so it runs after this
                        // prepare call finishes.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    Audio320393TrackInfoListener listener = new Audio320393TrackInfoListener(this, item);

                    // Bundled assets are read through an AssetFileDescriptor; any other item is
                    // read from its uri by a StreamInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty folder is prefixed; for example folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // On failure the task and pending item are dropped and the track info
                            // is shown through a posted task.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio320393ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Remote and file items use the stream reader with the item's uri.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Without a pending item nothing can be looked up, so the error task is posted to
                // run on the UI thread.
                if (handler != null)
                {
                    handler.post(new Audio320393TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Fills the dialog fields for an item. With real metadata, the title gets two line breaks and
     * the current song title when one exists, and the stream section lists status, current and
     * unique listeners, peak and maximum listeners, and bitrate, one per line. Artist, album and
     * year are emptied, which hides those sections.
     */
    private void setStreamTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;

        // Compared by reference, so only the instance returned by empty() counts as empty here.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            // The platform line separator is used for the breaks in the dialog text.
            String lineSeparator = System.getProperty("line.separator");

            // For example "Station" with song title "Tune" becomes "Station", a blank line, then
            // "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                : item.title;

            // A non-zero online value selects the online label.
            shoutcast = new StringBuilder()
                .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else
        {
            // Without metadata only the item title shows, and the stream section stays hidden.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Always blanked, so these sections do not keep values from an earlier item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes or is skipped. The task and pending item are cleared at once,
     * and the display steps are posted to the handler, so they run on the UI thread even when
     * called from a worker callback.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared before posting, so a recreation in between does not restart the finished lookup.
        trackInfoTask = null;
        pendingItem = null;

        // The handler is created with the activity on the main thread.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // is visible.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            } );
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the cache's file for it
     * exists on disk. CacheSyncTask calls this from its worker thread.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Extras and actions for starting AudioCacheService by intent when it is not bound. The
     * download and delete paths in onContextItemSelected use them.
     */
    private static final String FROM_URI_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY";
    private static final String DOWNLOAD_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD";
    private static final String DELETE_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE";

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and then save it. A
     * header playlist with this activity's id, source, modes and class name is handed over first.
     * The result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio320393_PlaylistManager.class);

        // Same id, source and modes as the fixed build in onCreate. The tracks themselves are not
        // loaded here; the array ids travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320393/playlist_800052_703316_320393";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Playlist thisPlaylist = expander.build();
        // Passed through the manager's static setter rather than inside the intent.
        Audio320393_PlaylistManager.setCurrentPlaylist(thisPlaylist);

        // Resource ids, not contents, are sent; the manager service reads the arrays itself.
        expandPlaylistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320393_track_files);
        expandPlaylistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320393_track_titles);
        expandPlaylistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320393_track_descriptions);
        expandPlaylistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320393_track_types);
        expandPlaylistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320393_playlist.json");
        // Asks the manager to write the JSON file once the expansion is done.
        expandPlaylistIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    /**
     * Final cleanup. The blinker stops touching views, a running info task is cancelled, and the
     * service reference is dropped; onStop has already released the binding.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stopping the blinker keeps its Runnable from reaching the destroyed views.
        titleBlinker.stop();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        pendingItem = null;
        // Dropping the reference makes any late callback see null.
        playerService = null;
    }

    /**
     * The scroll position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs before any possible process death, so refreshList can restore the scroll position
        // later.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, status and refresh state under the keys onCreate reads. The scroll offset
     * is captured only while the info dialog shows; otherwise no "TrackInfoScrollY" key is written
     * and onCreate reads its default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is in progress; onCreate reads a missing key as null.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key spelling must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll view's current offset is read live from the dialog.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All info fields are saved even when no dialog is open, so reopening after recreation
        // shows the same text.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Attaches or updates the adapter with the current playlist, scrolls to the saved "listIndex",
     * and, if a refresh asked for auto-play, starts track 0. That happens when the player is
     * stopped, or paused on a different playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // specify an adapter
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as its click, item and
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio320393));
        }
        else
        {
            // Later calls only swap the playlist, which keeps the scroll state.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // These are the activity-private preferences written by savePlaybackState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Needs the playlist and the service; otherwise the flag stays set for onServiceConnected.
        if (refreshPending && playlist != null && playerService != null)
        {
            boolean newPlaylist = !playlist.matches(playerService.getPlaylist());

            // A paused player is taken over only when it holds another playlist; a paused track of
            // this playlist is left as it is.
            if (playerService.isStopped() || (playerService.isPaused() && newPlaylist))
            {
                playTrackAt(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Starts the refresh spinner if the menu item exists. Otherwise progressPending remembers the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        progressPending = true;

        // progressPending stays true only while there is no item to animate.
        if (refreshMenuItem != null)
        {
            progressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view if present, and always clears the pending flag, so a later menu
     * creation does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Updates the seek bar and elapsed time from the service once a second. It reposts itself only
     * while the service reports playing, so a pause or stop ends the chain after one more tick.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (playerService != null)
            {
                String timeText;

                if (progressBar != null)
                {
                    int playPosition = playerService.getPosition();

                    // -1 means no position is known yet, and the label then shows "0:00".
                    if (playPosition != -1)
                    {
                        progressBar.setProgress(playPosition);
                        timeText = TimeFormatter.format(playPosition);
                    }
                    else
                    {
                        progressBar.setProgress(playPosition);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    // progressBar.postDelayed puts the Runnable on the UI thread's queue again in
                    // 1000 ms.
                    if (playerService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connects to everything the screen needs while visible. It binds the player with the START
     * action unless already bound or binding, binds the cache service, and registers the player,
     * ringtone and playlist receivers that onStop unregistered. It then refreshes the controls,
     * which stay disabled until the player connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read on every start, so a changed preference applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind still in flight is not issued twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Player type 0 is passed here, the same value the play button sends.
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are null after onStop, so each is registered again on every start.
        if (playerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new AudioServiceReceiver();

            if (playerReceiver != null)
            {
                registerReceiver(playerReceiver, filter);
            }
        }

        // Listens for the result broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers every outcome the playlist manager broadcasts: loaded, not loaded, saved,
        // expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the service connects; the connection callback runs it again with a
        // real service.
        refreshPlayerState();
    }

    /**
     * Syncs the seek bar, the time labels, the title and the play/pause buttons with the service.
     * They are live only while the service plays this playlist; otherwise the bar is disabled. It
     * also starts the once-a-second progress updates when playing.
     */
    private void refreshPlayerState()
    {
        // The seek bar is looked up again on every call because onStop clears it.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null)
        {
            // isPlayingThisPlaylist requires the service, the playlist and a matching playlist.
            if (playerService != null && isPlayingThisPlaylist())
            {
                progressBar.setEnabled(true);

                // Duration and position mean something only once the player is prepared; before
                // that the bar sits at 0.
                if (playerService.isPrepared())
                {
                    progressBar.setMax(playerService.getDuration());

                    // The title is pulled from the service only when titleView is null, which is
                    // why playTrackAt clears it.
                    if (titleView == null)
                    {
                        String text = playerService.getNowPlayingText();

                        setTrackTitle(text);
                    }

                    String timeText;
                    int playPosition = playerService.getPosition();

                    // A position of -1 is shown as 0 on both the bar and the label.
                    if (playPosition != -1)
                    {
                        progressBar.setProgress(playPosition);
                        timeText = TimeFormatter.format(playPosition);
                    }
                    else
                    {
                        playPosition = 0;
                        progressBar.setProgress(playPosition);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    // The variable is reused for the duration; -1 also shows "0:00".
                    playPosition = playerService.getDuration();

                    if (playPosition != -1)
                    {
                        timeText = TimeFormatter.format(playPosition);
                    }
                    else
                    {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // Starts the progress updater only while playing; it stops reposting itself
                    // once playback ends.
                    if (playerService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // An unprepared track shows zero progress.
                    int playPosition = 0;
                    progressBar.setProgress(playPosition);
                }

                // A new listener is set on each refresh; only user drags seek.
                progressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (playerService != null)
                                {
                                    // Seeks only when the service still plays this playlist, but
                                    // the label always follows the drag.
                                    if (isPlayingThisPlaylist())
                                    {
                                        playerService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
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
                    } );

                // The service's playing flag is passed in, and updatePlayPauseButtons adds the
                // playlist check.
                updatePlayPauseButtons(playerService.isPlaying());
            }
            else
            {
                // Playback of another playlist, or no service, leaves the bar inert.
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist matches
     * this one. The prev/next routing, the receivers and the seek handling depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = playerService != null && playlist != null && playlist.matches(playerService.getPlaylist());

        return result;
    }

    /**
     * Gives the service a newly loaded or expanded playlist. When the service holds a different
     * object that matches, the current track carries over into the new playlist, found by
     * position, by item, then by uri. If the service's playlist does not match, the method returns
     * early and the service keeps its own. The playback state is copied across.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (playerService != null && newPlaylist != null)
        {
            // A null service playlist skips the carry-over but still hands over newPlaylist below.
            Playlist playbackPlaylist = playerService.getPlaylist();

            if (playbackPlaylist != null)
            {
                // Static preparation step on Playlist, run before comparing the two playlists.
                Playlist.prepare();

                // The callers assign newPlaylist to the playlist field before calling, so the
                // service's instance is compared with newPlaylist itself; only a separate copy
                // needs its current track carried over.
                if (playbackPlaylist != newPlaylist)
                {
                    // Another playlist is playing, so the service keeps it untouched.
                    if (!playbackPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's index is trusted only if the item at that index is
                    // the item the service is actually playing.
                    int currentTrackIndex = playbackPlaylist.getCurrentIndex();

                    // For example, index 3 holding item X while the service plays X keeps 3. If it
                    // plays Y instead, Y is searched for in newPlaylist.
                    if (currentTrackIndex == -1 ||
                        !AudioItem.areSame(playbackPlaylist.getItem(currentTrackIndex), playerService.getCurrentItem()))
                    {
                        AudioItem currentItem = playerService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // The search is by item first, then by uri, which still finds a track
                            // whose other fields changed on reload.
                            currentTrackIndex = newPlaylist.indexOf(currentItem);

                            // indexOf returns -1 when the item is absent, which triggers the uri
                            // search.
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves newPlaylist's own cursor unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new playlist takes the service's playback state, so it reports playing or
                // paused correctly.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }

            // force service to use current playlist
            playerService.setPlaylist(newPlaylist);

            // reset service and player song index to sync with playlist
            playerService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to write the playlist to its JSON file. The intent carries only the file
     * name; the playlist itself goes through setCurrentPlaylist first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.action.SAVE", null, this, Audio320393_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320393_playlist.json");
        // Set before startService, so the playlist is in place before the service is started.
        Audio320393_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Releases everything onStart acquired. It saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * three receivers, drops cached views and stops the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A save while the manager is busy could overlap its own save or expansion, so it is
        // skipped then.
        if (playlistExpandable)
        {
            if (Audio320393_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }

        // The running sync is cancelled; its loop checks isCancelled and onPostExecute then skips
        // the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds a bind still in flight, since bindService was already called for it.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbinds only after a successful bind, because cacheBound holds bindService's result.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one.
        if (playerReceiver != null)
        {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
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

        // Cleared so the next start looks the views up again; refreshPlayerState then reloads the
        // title.
        titleView = null;
        progressBar = null;

        // Also clears progressPending, so the spinner is not replayed on the next menu.
        stopRefreshAnimation();
    }

    /**
     * Receives the player service. It refreshes the controls, starts blinking if paused, and
     * reconciles playlists: an empty service gets this playlist, and a matching one replaces the
     * local field, so both share one object. It then honors a pending auto-play and updates the
     * indicators from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder, and serviceRef.get() yields the AudioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            playerService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlayerState();

            // Dereferences playerService right after assignment; serviceRef.get() must return the
            // service here.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            if (playlist != null && playerService != null)
            {
                // try to keep separate copies of playlist in sync

                Playlist playlistFromService = playerService.getPlaylist();

                // A service with no or an empty playlist adopts this one without auto-playing.
                if (playlistFromService == null || playlistFromService.size() == 0)
                {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }
                else
                {
                    // A matching service playlist becomes the local one, so later changes such as
                    // shuffle and cursor moves affect one shared object.
                    if (playlist.matches(playlistFromService))
                    {
                        // The adapter is switched below to the same object, so the rows follow the
                        // service.
                        playlist = playlistFromService;
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(playlistFromService);
                        }
                    }
                }

                // The auto-play requested by a refresh runs once the service is available.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the stored modes, not the service's, since the preferences are
            // the reference.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; playerService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, queues this activity's cache file and starts a CacheSyncTask to
     * reconcile cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // start loading cache file as soon as service is ready
            cacheService.queueFile("Audio320393_cache.dat");
            // The activity field is set before execute, as the task requires.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320393.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag so onStop does not unbind a lost connection.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            if (cacheLoadTask != null)
            {
                cacheLoadTask = null;
            }
        }
    };

    /**
     * The activity field must be assigned before execute(), since the task has no constructor.
     * doInBackground reads the activity's playlist and both services once, on a worker thread.
     * Each loop checks isCancelled(), so onStop can end it between items. The result reports
     * whether any cache state changed, and only then is the list redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio320393 activity;

        /**
         * Runs on a worker thread. It reconciles cache entries with the playlist and the player,
         * and returns whether any entry changed.
         */
        @Override
        protected Boolean doInBackground(Object[] params)
        {
            // The activity's fields are read once at the start; changes after this point are not
            // seen by this run.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.playerService;
            boolean changesMade = false;

            if (playlist != null && cache != null)
            {
                // Both network checks are taken once per run and apply to every item.
                final boolean networkAvailable = NetworkUtils.isCacheAvailable();
                final boolean canDownload = NetworkUtils.isDownloadAllowed();

                // With a player, the full reconciliation runs; without one, only stale saved flags
                // are cleared (else branch).
                if (player != null)
                {
                    boolean isCurrentTrack = playlist.matches(player.getPlaylist());
                    // When the service plays another playlist, isCurrentTrack is false, so no row
                    // below is marked as playing.
                    AudioItem currentItem = isCurrentTrack ? player.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    // Checking isCancelled each pass lets onStop end the loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            // isSameItem tells whether this row is the service's current item.
                            boolean isSameItem = item.matches(currentItem);

                            // Only uris already known to the cache are examined here; the
                            // playing-state update below applies to any row.
                            if (cache.containsItem(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);

                                // unmark saved items whose cached file is missing from an available cache
                                if (cacheItem.saved && networkAvailable && !activity.isCachedFileAvailable(uri))
                                {
                                    cache.setSaved(uri, false);
                                    changesMade = true;
                                }

                                // The state is read from the entry fetched before setSaved, so it
                                // is the state at the start of this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only when downloads are allowed
                                // and the item is cacheable and not live.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is reset to STOPPED.
                                    if (!isCurrentTrack || !isSameItem)
                                    {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }

                            // The current track's state follows the player. Each pass while
                            // playing or paused counts as a change, so the list is redrawn.
                            if (isCurrentTrack && isSameItem)
                            {
                                if (player.isPlaying())
                                {
                                    // A streaming player marks the entry STREAMING; otherwise it
                                    // is PLAYING.
                                    if (player.isStreaming())
                                    {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changesMade = true;
                                }
                                else if (player.isPaused())
                                {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only the saved flags of items whose files are missing
                    // are cleared.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            // The same rule as the first branch: unmark only when the network
                            // check passes and the file is missing.
                            if (cache.containsItem(uri) && cache.getItem(uri).saved &&
                                networkAvailable && !activity.isCachedFileAvailable(uri))
                            {
                                cache.setSaved(uri, false);
                                changesMade = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed as a Boolean, which onPostExecute unboxes.
            return new Boolean(changesMade);
        }

        /**
         * Runs on the UI thread after doInBackground and redraws the rows only when the sync
         * changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            // result is unboxed here; doInBackground always returns a non-null Boolean.
            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapterWrapper = activity.recyclerView.getAdapter();

                    if (adapterWrapper != null)
                    {
                        adapterWrapper.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    @SuppressWarnings("WeakerAccess")
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both install the manager's
     * current playlist, with the stored modes applied, into the list and the service. NOT_LOADED
     * starts an expansion, and an expansion error stops the spinner.
     */
    @SuppressWarnings("WeakerAccess")
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action name chooses the branch; the receiver is registered only for the five
            // manager actions.
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares with the old
                // playlist. A service with no playlist counts as playing this one.
                boolean isPlayingThisPlaylist = playerService != null &&
                    (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The loaded playlist is handed over through the manager's static field, not the
                // intent.
                Playlist newPlaylist = Audio320393_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list redraws, so the carried-over cursor
                    // appears in the rows.
                    syncServicePlaylist(playlist);

                    refreshList();

                    shuffleMode = loadShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    repeatMode = loadRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // save playlist to JSON file in case submitted playlist was more up to date
                    savePlaylist();

                    // If the service was on the old playlist, it switches to the new object with
                    // its start index reset.
                    if (isPlayingThisPlaylist)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    // The controls are refreshed against the new playlist.
                    refreshPlayerState();

                    // If the service is paused on this playlist, the time label starts blinking.
                    if (playerService != null && isPlayingThisPlaylist() &&
                        playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file was usable, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // As in the LOADED branch, this is evaluated against the playlist before
                // replacement.
                boolean isPlayingThisPlaylist = playerService != null &&
                    (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio320393_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    shuffleMode = loadShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    repeatMode = loadRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // No save is issued here, because the expand intent already asked the manager
                    // to save after expanding.
                    if (isPlayingThisPlaylist)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // playlist was saved successfully; nothing left to do
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant.
                String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        // Only an expansion failure has a spinner to stop; save and load errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the player's broadcasts, but only while the service plays this playlist. It
     * handles state changes, position updates, now-playing text and errors.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored, so this screen's controls
            // stay idle.
            if (!isPlayingThisPlaylist())
            {
                // ignore this
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
            {
                // The state string is parsed with valueOf below; a missing or unknown name would
                // throw.
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // PlaybackState constants are named Preparing, Stopped, Playing and Paused.
                AudioService.PlaybackState stateObj = AudioService.PlaybackState.valueOf(state);

                switch (stateObj)
                {
                    // Preparing shows the new title and the pause button, stops blinking with the
                    // label visible, and resets the bar and the time to zero.
                    case Preparing:
                    {
                        if (playerService != null)
                        {
                            String text = playerService.getNowPlayingText();
                            setTrackTitle(text);
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null)
                        {
                            int playPosition = 0;

                            progressBar.setProgress(playPosition);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Stopped resets the progress, shows play and stops blinking. The title is
                    // blanked unless it is null or already the no_track text.
                    case Stopped:
                    {
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null)
                        {
                            int playPosition = 0;

                            progressBar.setProgress(playPosition);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Null or no_track titles are left as they are.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing runs a full refresh, which also restarts the once-a-second updater,
                    // then shows pause and stops blinking.
                    case Playing:
                    {
                        refreshPlayerState();

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }

                        break;
                    }
                }

                // After any state change the rows are redrawn so the playing marker is current.
                // recyclerView is assumed to be set by onCreate.
                RecyclerView.Adapter adapterWrapper = recyclerView.getAdapter();

                if (adapterWrapper != null)
                {
                    adapterWrapper.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
            {
                // No seek bar means the update is dropped; refreshPlayerState will catch up later.
                if (progressBar != null)
                {
                    // A missing extra defaults to position 0.
                    int playPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(playPosition);

                    setCurrentTimeText(TimeFormatter.format(playPosition));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. While the player is stopped, real text is replaced
                // by an empty title unless the status is null or no_track.
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // This check keeps a stopped player from putting a stale track name back on
                    // screen.
                    if (playerService != null &&
                        playerService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title; a null one changes nothing.
                String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
