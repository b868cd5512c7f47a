/*
 * Shows a list of audio tracks above a bar of playback controls, while playback runs in a bound
 * AudioService and downloads in a bound AudioCacheService. The playlist comes from resource
 * arrays, either built directly in onCreate or through Audio320403_PlaylistManager, whose load and
 * expand replies arrive as broadcasts; those handlers install the list and pass it to the player
 * through syncServicePlaylist. onStart binds both services and registers the receivers, and onStop
 * releases them, so service fields are checked before use. Controls and menus send intents to the
 * player, and player broadcasts drive the seek bar, labels and buttons.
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
 * Doubles as the click listener for every control button wired in onCreate and as the
 * PlaylistAdapter's row-click and context-menu listener, so the adapter reports taps and long
 * presses back here by row index. Instance initializer blocks near the end create the two
 * ServiceConnection objects, the blinker and the progress updater before any lifecycle method
 * runs, which is why onStart can bind at once.
 */
public class Audio320403 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

     private static boolean isFirstRun = true;
     /**
      * Shared by all instances of the screen; isParentReachable asks it whether the parent
      * activity can be reached.
      */
     private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
     /**
      * True while the track info dialog is meant to be visible; showTrackInfo sets it, the
      * dialog's OK and cancel handlers clear it, and onPrepareDialog fills the dialog only while
      * it is set. It is saved across recreation and, when restored as true, makes onCreate request
      * the playlist load with a maximum age of zero.
      */
     boolean showingTrackInfo;
     /**
      * Compared against a stream uri in hasNewStatus; a live stream whose uri equals it gets the
      * info dialog with empty metadata instead of a lookup. Saved and restored with the instance
      * state; volatile makes a read see the most recent write made on any thread.
      */
     volatile String lastBadHtml;
     /**
      * The playlist shown in the list. It is replaced when the playlist manager reports a load or
      * an expansion, and replaced by the player's own instance in onServiceConnected when the two
      * match, so the screen and the player can end up sharing one object.
      */
     private Playlist playlist;
     /**
      * Bound player; null until playerConnection's onServiceConnected runs and again after
      * onDestroy, so its uses are guarded or preceded by a check.
      */
     private AudioService audioService;
     /**
      * Bound download cache, set when cacheConnection connects. The download, delete and cancel
      * actions fall back to starting the service with an intent, or do nothing, when this is null.
      */
     private AudioCacheService audioCacheService;
     private AudioServiceReceiver audioServiceReceiver;
     private SetRingtoneReceiver setRingtoneReceiver;
     private PlaylistManagerReceiver playlistManagerReceiver;
     /**
      * Started on every cache-service connection and cancelled in onStop; its result only decides
      * whether the list is redrawn.
      */
     private CacheUpdateTask cacheUpdateTask;
     private CacheUpdateTask playlistTask;
     /**
      * Root of the inflated track info layout, kept so onPrepareDialog can fill its fields and
      * onSaveInstanceState can read the offset of its scroll view.
      */
     private View trackInfoView;
     /**
      * Scroll offset of the track info text, applied to the dialog's scroll view after layout and
      * reset to 0 each time showTrackInfo fills new content.
      */
     int trackInfoScrollY;
     /**
      * These six strings hold what the track info dialog displays. showTrackInfo fills them,
      * onPrepareDialog copies them into the views and hides every section whose string is null or
      * empty, and they travel through the saved instance state so the dialog can be rebuilt after
      * recreation.
      */
     String trackInfoTitle;
     String trackInfoAlbum;
     String trackInfoArtist;
     String trackInfoYear;
     String trackInfoShoutcast;
     String trackInfoDescription;
     /**
      * Track whose information is being fetched. The context menu sets it before showDialog,
      * showTrackInfo and the progress dialog's cancel handler clear it, and it is saved as a
      * parcelable under SIS_GETTING_TRACK_INFO.
      */
     AudioItem pendingItem;
     /**
      * Lookup task currently running for pendingItem, cancelled when the progress dialog is
      * cancelled or the activity is destroyed.
      */
     TrackInfoTask currentTask;
     protected RecyclerView recyclerView;
     protected LinearLayoutManager layoutManager;
     /**
      * Last text passed to setTrackTitle, kept even when the title view is not found so it can be
      * saved and shown again after recreation; the Stopped and now-playing handlers compare it
      * with the no-track string.
      */
     private String statusText;
     /**
      * Refresh menu entry, found in onCreateOptionsMenu only when needRefreshAction is set. While
      * it is null, startRefreshAnimation cannot expand it and records the request in
      * startProgressWhenReady instead.
      */
     private MenuItem refreshMenuItem;
     /**
      * When set, refreshList or onServiceConnected starts track 0 and clears it; onCreate sets it
      * false.
      */
     private boolean refreshPending;
     /**
      * True when the track resources describe a playlist that the playlist manager must expand. It
      * decides whether onRestart reloads and whether onStop saves the playlist, and it survives
      * recreation through the saved state.
      */
     private boolean playlistExpandable;
     /**
      * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
      * is false.
      */
     private boolean needRefreshAction;
     /**
      * True between onServiceConnected and a disconnect or onStop. playTrackAt binds with its play
      * intent when this is false.
      */
     private boolean serviceConnected = false;
     private PlayerType playerType = PlayerType.STREAM;
     /**
      * Holds bindService's result for the cache service and is also set by cacheConnection's
      * callbacks. onStop unbinds only while it is true, and the download entries of the context
      * menu require it.
      */
     private boolean cacheBound;
     /**
      * Set when an instance is being retained across a configuration change and cleared on every
      * onPause.
      */
     private boolean retainingConfig;
     /**
      * Background colour last applied to the music controls bar by onToolbarSwatchReady.
      */
     private int musicControlsColor;
     /**
      * Views of the controls bar, looked up lazily on first use. onStop nulls trackTitleView and
      * seekBar so they are found again after a restart, and playTrackAt nulls trackTitleView so
      * updateSeekBar writes the new title.
      */
     private ImageButton playButton;
     private ImageButton pauseButton;
     private TextView trackTitleView;
     private TextView currentTimeView;
     private TextView totalTimeView;
     private SeekBar seekBar;

     /**
      * Lowercases the type word and appends a suffix, giving "audio_event".
      */
     private static String getEventName()
     {
         return "Audio".toLowerCase() + "_event";
     }

     /**
      * Intent extra key for the player type; the intents built in this class put 0 under it.
      */
     static final String EXTRA_PLAYER_TYPE = "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE";

     /**
      * Ids for the two managed dialogs passed to showDialog and removeDialog; onCreateDialog and
      * onPrepareDialog switch on them.
      */
     private static final int DIALOG_TRACK_INFO = 2;
     private static final int DIALOG_GETTING_TRACK_INFO = 3;

     /**
      * Keys for onSaveInstanceState and onCreate. This one stores the pending AudioItem itself
      * rather than a flag; the others store the fields of matching names.
      */
     private static final String SIS_GETTING_TRACK_INFO = "GettingTrackInfo";
     private static final String SIS_NEED_REFRESH_ACTION = "NeedRefreshAction";
     private static final String SIS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
     private static final String SIS_LAST_BAD7_HTML = "LastBad7Html";
     private static final String SIS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
     private static final String SIS_TRACK_INFO_TITLE = "TrackInfoTitle";
     private static final String SIS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
     private static final String SIS_TRACK_INFO_ARTIST = "TrackInfoArtist";
     private static final String SIS_TRACK_INFO_YEAR = "TrackInfoYear";
     private static final String SIS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
     private static final String SIS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
     private static final String SIS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
     private static final String SIS_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
     private static final String SIS_STATUS_TEXT = "StatusText";

     /**
      * From API 23 the right to change system settings is granted by the user on a system screen,
      * so Settings.System.canWrite is asked; on older releases this returns true. The ringtone,
      * notification and alarm menu actions check it before asking for storage permission.
      */
     private boolean canWriteSettings() {
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
               return Settings.System.canWrite(this);
          } else {
               return true;
          }
     }

     /**
      * Carry a permission flow across its asynchronous steps: the request code (1 ringtone, 2
      * notification, 3 alarm) and, in the second field, the row index chosen in the context menu.
      * -1 in either means nothing is pending; each path that ends a flow resets both.
      */
     private int pendingPermissionRequest = -1;
     private int pendingPermissionType = -1;

     /**
      * Second step of setting a track as a sound: ensures WRITE_EXTERNAL_STORAGE, then calls
      * setAsSound. If the permission is missing, Android's rationale check decides between a
      * confirm dialog whose OK repeats the request and an immediate request; the answer then
      * arrives in onRequestPermissionsResult under requestCode. The argument called type carries
      * the row index, and it becomes setAsSound's first argument.
      */
     private void requestRingtonePermission(final int requestCode, final int type) {
          pendingPermissionRequest = requestCode;
          pendingPermissionType = type;
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                  != PackageManager.PERMISSION_GRANTED) {
               if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // OK asks the system for the permission under the stored request code; Cancel
                    // and any other button drop the pending flow.
                    DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
                         @Override
                         public final void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio320403.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest
                                        );
                                        break;
                                   case DialogInterface.BUTTON_NEGATIVE:
                                   default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                              }
                         }
                    };

                    // Dismissing the dialog without a button also drops the pending flow, so
                    // onActivityResult finds nothing to resume.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                         @Override
                         public final void onCancel(DialogInterface dialog) {
                              pendingPermissionRequest = -1;
                              pendingPermissionType = -1;
                         }
                    };

                    showConfirmDialog(
                            getString(R.string.file_save_permission_request),
                            continueListener,
                            cancelListener
                    );
               } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode
                    );
               }
          } else {
               // Permission already held, so the sound is set right away. Request codes map to
               // RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2), 3 to
               // TYPE_ALARM (4). For example, the alarm entry on row 5 arrives as requestCode 3
               // and type 5 and becomes setAsSound(5, 4). Any other code sets nothing.
               switch (requestCode) {
                    case 1:
                         this.setAsSound(type, 1);
                         break;
                    case 2:
                         this.setAsSound(type, 2);
                         break;
                    case 3:
                         this.setAsSound(type, 4);
                         break;
               }

               // The flow ended synchronously, so its pending state is cleared here.
               pendingPermissionRequest = -1;
               pendingPermissionType = -1;
          }
     }

     /**
      * Asks Audio320403_PlaylistManager, started as a service, to load the playlist stored in the
      * named JSON file, passing maxAgeMillis under the max-age extra. The reply arrives as a
      * broadcast: PLAYLIST_LOADED installs the playlist, PLAYLIST_NOT_LOADED falls back to
      * expandPlaylist.
      */
     private void startPlaylistLoad(long maxAgeMillis) {
          final Intent loadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.action.LOAD",
                  null, this, Audio320403_PlaylistManager.class
          );
          loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320403_playlist.json");
          loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
          this.startService(loadIntent);
     }

     /**
      * -1 until onCreate assigns it from ResourceUtils.getAppNameResId; the share actions pass it
      * to ResourceUtils.getAppName for their fallback text.
      */
     int accentColor = -1;

     /**
      * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the
      * activity-only preferences that savePlaybackState writes.
      */
     private SharedPreferences getAudioPreferences() {
          return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
     }

     /**
      * Returns the stored repeat mode, defaulting to OFF's name when nothing is stored.
      * Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant, so
      * repeatMode is left null only when no preferences object comes back; then the playlist's
      * mode, the player's mode and OFF are tried in that order.
      */
     private Playlist.RepeatMode getSavedRepeatMode() {
          Playlist.RepeatMode repeatMode = null;
          SharedPreferences preferences = this.getAudioPreferences();
          if (preferences != null) {
               String savedMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
               repeatMode = Playlist.RepeatMode.valueOf(savedMode);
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
      * Same lookup as getSavedRepeatMode for the shuffle setting stored under PLAYLIST_MODE, with
      * SEQUENTIAL as both the default and the last fallback.
      */
     private Playlist.ShuffleMode getSavedShuffleMode() {
          Playlist.ShuffleMode shuffleMode = null;
          SharedPreferences preferences = this.getAudioPreferences();
          if (preferences != null) {
               String savedMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
               shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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
      * Records where the user is so refreshList can scroll back later. Nothing is written before
      * onCreate has created the layout manager. commit writes synchronously, so the values are
      * stored before onPause or a refresh continues.
      */
     private void savePlaybackState() {
          if (this.layoutManager == null) {
               return;
          }

          int listIndex;
          // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
          // example with an empty list; that is stored as row 0.
          listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
          if (listIndex == -1) {
               listIndex = 0;
          }

          SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
          if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();
               if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Playback state and current index are written only when a playlist exists;
                    // the list index is written either way.
                    if (playlist != null) {
                         editor.putString("playerState", playlist.playbackState.name());
                         editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
               }
          }
     }

     @Override
     protected String getActivityTypeForAnalytics() {
          return "Audio";
     }

     @Override
     protected String getActivityTitleForAnalytics() {
          return this.getString(R.string.Audio320403_activity_title);
     }

     @Override
     public String[] getParentClassNamesArray() {
          return this.getResources().getStringArray(R.array.activity_000_classes);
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

     /**
      * Delegates to the static helper shared by all instances, passing the "material" label.
      */
     @Override
     protected boolean isParentReachable() {
          return activityHelper.isReachable(this, "material");
     }

     /**
      * True only when both the player and a playlist exist and the player's playlist matches this
      * one. Receivers, controls and the seek bar use it to ignore or redirect player activity that
      * belongs to another playlist.
      */
     private boolean isPlayingThisPlaylist() {
          if ((this.audioService != null)
                  && (this.playlist != null)
                  && (this.playlist.matches(this.audioService.getPlaylist()))) {
               return true;
          }

          return false;
     }

     @Override
     protected void setContentView() {
          this.setContentView(R.layout.audio_main);
     }

     /**
      * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a device
      * without a telephony radio, returns false. The ringtone menu entry is then hidden and
      * setAsSound refuses a ringtone.
      */
     private boolean hasPhoneService() {
          TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
          return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
     }

     /**
      * Enable the ringtone, notification, alarm and share entries of the row context menu and the
      * share action of the options menu. All start false; while a flag is false its entry is not
      * added and the matching onContextItemSelected case does nothing.
      */
     private boolean ringtoneEnabled = false;
     private boolean notificationEnabled = false;
     private boolean alarmEnabled = false;
     private boolean shareEnabled = false;
     private boolean shareMenuEnabled = false;

     /**
      * Called by the adapter with the tapped row; a negative index means no valid position and is
      * ignored.
      */
     @Override
     public final void onItemClick(int index) {
          if (index < 0) {
               return;
          }
          this.playTrackAt(index);
          getEventName();
          this.getActivityTitleForAnalytics();
     }

     /**
      * Builds the long-press menu for one row. Each entry's group id names the action and its item
      * id is the row index, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
      * notification, 3 alarm, 4 share, 12 download, 13 cancel download, 19 delete download. No
      * playlist or an invalid index leaves the menu empty.
      */
     @Override
     public final void onCreateContextMenu(ContextMenu menu, int index) {
          if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
               final AudioItem item = this.playlist.getItem(index);
               if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry is offered only for a row whose item could be read; otherwise
                    // a generic header is used.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
               } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
               }

               if ((ringtoneEnabled) && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
               }

               if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
               }

               if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
               }

               if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
               }

               // Download entries appear only for cacheable tracks that are not live streams,
               // while the cache service is bound. Exactly one is offered, chosen from the cache
               // record: a running download can be cancelled, a saved file can be deleted,
               // anything else can be downloaded.
               if ((item != null) && item.isCacheable() && !item.type.isLiveStream() && cacheBound && (audioCacheService != null)) {
                    final CacheItem cacheItem = audioCacheService.getItem(item.uri);
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                         menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheItem.saved) {
                         menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    } else {
                         menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
               }
          }
     }

     /**
      * Receives the player's broadcasts; registered in onStart and unregistered in onStop. Every
      * broadcast is dropped unless the player is playing this screen's playlist, so a different
      * playlist playing elsewhere leaves these controls untouched.
      */
     public class AudioServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
               final String action = intent.getAction();

               if (!isPlayingThisPlaylist()) {
                    return;
               }

               if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // The state name is converted back into the enum. Playing refreshes the bar,
                    // which schedules position updates, and stops the blinking time; Paused starts
                    // it; Preparing shows the now-playing text and resets the time to 0:00;
                    // Stopped resets bar and time and may clear the title.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                         case Playing:
                              Audio320403.this.updateSeekBar();
                              Audio320403.this.updatePlayPauseButtons(true);
                              // Blinking stops with the time label set visible, since the blinker
                              // may have hidden it mid-cycle.
                              if ((Audio320403.this.currentTimeView != null) && (Audio320403.this.blinkController != null)) {
                                   Audio320403.this.blinkController.stop();
                                   Audio320403.this.currentTimeView.setVisibility(View.VISIBLE);
                              }
                              break;

                         case Paused:
                              Audio320403.this.updatePlayPauseButtons(false);
                              if (Audio320403.this.blinkController != null) {
                                   Audio320403.this.blinkController.start();
                              }
                              break;

                         case Preparing:
                              if (Audio320403.this.audioService != null) {
                                   Audio320403.this.setTrackTitle(audioService.getNowPlayingText());
                              }
                              Audio320403.this.updatePlayPauseButtons(true);
                              if ((Audio320403.this.currentTimeView != null) && (Audio320403.this.blinkController != null)) {
                                   Audio320403.this.blinkController.stop();
                                   Audio320403.this.currentTimeView.setVisibility(View.VISIBLE);
                              }
                              if (Audio320403.this.seekBar != null) {
                                   Audio320403.this.seekBar.setProgress(0);
                              }
                              Audio320403.this.setTimeCurrent("0:00");
                              break;

                         // seekBar may have been nulled by onStop, so it is looked up again before
                         // being reset.
                         case Stopped:
                              if (Audio320403.this.seekBar == null) {
                                   Audio320403.this.seekBar = (SeekBar) Audio320403.this.findViewById(R.id.seekbar);
                              }
                              if (Audio320403.this.seekBar != null) {
                                   Audio320403.this.seekBar.setProgress(0);
                              }
                              Audio320403.this.setTimeCurrent("0:00");
                              Audio320403.this.updatePlayPauseButtons(false);
                              if ((Audio320403.this.currentTimeView != null) && (Audio320403.this.blinkController != null)) {
                                   Audio320403.this.blinkController.stop();
                                   Audio320403.this.currentTimeView.setVisibility(View.VISIBLE);
                              }
                              // The title is blanked only when it shows something other than the
                              // no-track text; a null status is left alone.
                              if ((Audio320403.this.statusText != null) && (!Audio320403.this.statusText.equals(getString(R.string.no_track)))) {
                                   Audio320403.this.setTrackTitle("");
                              }
                              break;
                    }

                    // Rows are re-bound after any state change so each row reflects the new
                    // playback state.
                    final RecyclerView.Adapter adapter = Audio320403.this.recyclerView.getAdapter();
                    if (adapter != null) {
                         adapter.notifyDataSetChanged();
                    }
                    return;
               }

               // Moves the bar and the elapsed label to the reported position, which uses the same
               // units as the duration the bar's maximum was set from. Ignored while no seek bar
               // is cached.
               if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio320403.this.seekBar != null) {
                         final int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                         Audio320403.this.seekBar.setProgress(position);
                         Audio320403.this.setTimeCurrent(TimeFormatter.format(position));
                    }
                    return;
               }

               // An empty or missing text becomes the no-track string. A real text is replaced by
               // an empty one while the player is stopped and the current title is anything but
               // the no-track string; for example, stopped with title "Song A" and new text "Song
               // B" shows an empty title.
               if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                    if ((message == null) || (message.length() == 0)) {
                         message = Audio320403.this.getString(R.string.no_track);
                    } else {
                         if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                              if ((Audio320403.this.statusText != null) && (!Audio320403.this.statusText.equals(Audio320403.this.getString(R.string.no_track)))) {
                                   message = "";
                              }
                         }
                    }

                    Audio320403.this.setTrackTitle(message);
                    return;
               }

               // Accepted by the filter but needs no work here; returns without touching the
               // views.
               if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
               }

               // Player errors are shown in the title line; a broadcast without a message changes
               // nothing.
               if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                         Audio320403.this.setTrackTitle(errorMessage);
                    }
                    return;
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
               final String action = intent.getAction();

               if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    return;
               }

               if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
                    return;
               }
          }
     }

     public class PlaylistManagerReceiver extends BroadcastReceiver {
          /**
           * Handles the playlist manager's replies. LOADED and EXPANDED both install the manager's
           * current playlist with the stored modes, sync it with the player and redraw; LOADED
           * also saves it back, EXPANDED also stops the refresh spinner. NOT_LOADED starts an
           * expansion, and ERROR stops the spinner only for a failed expansion.
           */
          @Override
          public void onReceive(Context context, Intent intent) {
               final String action = intent.getAction();
               boolean playerIndependent = true;
               Playlist loadPlaylist;

               if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Checked against the old playlist, before it is replaced below. The flag
                    // becomes false when there is no player, or when the player holds a non-null
                    // playlist that does not match; only while it stays true is the new playlist
                    // pushed to the player again further down, which also keeps a null player from
                    // being used.
                    if ((audioService == null)
                            || ((audioService.getPlaylist() != null)
                            && (!audioService.getPlaylist().matches(playlist)))) {
                         playerIndependent = false;
                    }

                    // The stored user choices are read now and override whatever modes the loaded
                    // playlist carries.
                    final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    // The manager hands over its result through a static holder; with nothing
                    // there, nothing changes.
                    loadPlaylist = Audio320403_PlaylistManager.getCurrentPlaylist();
                    if (loadPlaylist != null) {
                         playlist = loadPlaylist;
                    } else {
                         return;
                    }

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before the redraw lets the list show the current index and playback
                    // state copied from the player.
                    Audio320403.this.syncServicePlaylist(playlist);

                    Audio320403.this.refreshList();
                    Audio320403.this.updateShuffleIndicator(getSavedShuffleMode());
                    Audio320403.this.updateRepeatIndicator(getSavedRepeatMode());

                    // Hands the installed playlist back to the manager for saving.
                    Audio320403.this.savePlaylist();

                    if (playerIndependent) {
                         audioService.setPlaylist(playlist);
                         audioService.startIndex = 0;
                    }

                    Audio320403.this.updateSeekBar();

                    // A paused player on this playlist resumes the blinking time, which the redraw
                    // and seek bar update do not start.
                    if (Audio320403.this.audioService != null) {
                         if (Audio320403.this.isPlayingThisPlaylist()) {
                              if (Audio320403.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                   if (Audio320403.this.blinkController != null) {
                                        Audio320403.this.blinkController.start();
                                   }
                              }
                         }
                    }

                    return;
               }

               // No usable stored copy, so the playlist is rebuilt from resources instead.
               if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio320403.this.expandPlaylist();
                    return;
               }

               if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if ((audioService == null)
                            || ((audioService.getPlaylist() != null)
                            && (!audioService.getPlaylist().matches(playlist)))) {
                         playerIndependent = false;
                    }

                    final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    loadPlaylist = Audio320403_PlaylistManager.getCurrentPlaylist();
                    if (loadPlaylist != null) {
                         playlist = loadPlaylist;
                    } else {
                         Audio320403.this.stopRefreshAnimation();
                         return;
                    }

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No savePlaylist call in this branch; expandPlaylist already asked the
                    // manager to save after expanding.
                    Audio320403.this.syncServicePlaylist(playlist);

                    Audio320403.this.refreshList();
                    Audio320403.this.updateShuffleIndicator(getSavedShuffleMode());
                    Audio320403.this.updateRepeatIndicator(getSavedRepeatMode());

                    if (playerIndependent) {
                         audioService.setPlaylist(playlist);
                         audioService.startIndex = 0;
                    }

                    Audio320403.this.stopRefreshAnimation();
                    return;
               }

               if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
               }

               // Only a failed expansion has a spinner to stop; failed loads and saves are
               // ignored. PlaylistStatus.valueOf throws on a status name that is not a constant.
               if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                    if (status != null) {
                         final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                         switch (playlistStatus) {
                              case ERROR_SAVING:
                              case ERROR_LOADING:
                                   break;

                              case ERROR_EXPANDING:
                                   Audio320403.this.stopRefreshAnimation();
                                   break;
                         }
                    }
                    return;
               }

               return;
          }
     }

     // Hands the given playlist to the audio service, keeping the current track when the service plays a matching list.
     private void syncServicePlaylist(Playlist newPlaylist) {
          // Nothing happens without a bound player or a playlist to give it.
          if ((audioService == null) || (newPlaylist == null)) {
               return;
          }

          // When the player already holds a playlist, its current track and playback state are
          // carried over into the new object.
          final Playlist albumPlaylist = audioService.getPlaylist();
          if (albumPlaylist != null) {
               Playlist.prepare();
               // The same object needs no index transfer, but still gets the state copy below.
               if (albumPlaylist != newPlaylist) {
                    // A playlist that does not match is never handed over; the player keeps its
                    // own and nothing else changes.
                    if (!albumPlaylist.matches(newPlaylist)) {
                         return;
                    }

                    // The player's index is trusted only if the item at that index is still the
                    // player's current item. Otherwise the current item is searched in the new
                    // list, first by item, then by uri. Example: old index 3 holds another item
                    // and the current item sits at row 5 of the new list, so row 5 is used; if
                    // neither search finds it, -1 fails isValidIndex and the new list's index
                    // stays as it was.
                    int indexToSet = albumPlaylist.getCurrentIndex();
                    if ((indexToSet == -1) || (!AudioItem.areSame(albumPlaylist.getItem(indexToSet), audioService.getCurrentItem()))) {
                         final AudioItem tempItem = audioService.getCurrentItem();
                         if (tempItem != null) {
                              indexToSet = newPlaylist.indexOf(tempItem);
                              if (indexToSet == -1) {
                                   indexToSet = newPlaylist.indexOfUri(tempItem.uri);
                              }
                         } else {
                              indexToSet = -1;
                         }
                    }

                    if (newPlaylist.isValidIndex(indexToSet)) {
                         newPlaylist.setCurrentIndex(indexToSet);
                    }
               }

               // Copied so the list can mark the right row as playing or paused.
               newPlaylist.playbackState = audioService.getPlaybackState();
          }

          // Reached as well when the player had no playlist yet, which simply hands this one over.
          audioService.setPlaylist(newPlaylist);
          audioService.startIndex = 0;
     }

     /**
      * Builds the controls, the list and the playlist. With saved state it restores the track info
      * and refresh fields first, because the maximum age of the playlist load and the refresh menu
      * both depend on them. Then it either waits for a manager already at work, asks the manager
      * to load, or builds the playlist from resources itself.
      */
     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          this.setToolbarTitle(R.string.Audio320403_activity_title);

          // The controls bar is inflated from its stub. NO_ID leaves the inflated root with the id
          // its layout defines instead of giving it a new one.
          final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
          if (stub != null) {
               stub.setLayoutResource(R.layout.music_controls);
               stub.setInflatedId(View.NO_ID);
               final View inflated = stub.inflate();
               if (inflated == null) {
                    stub.setVisibility(View.GONE);
               }
          }

          // Play and pause are cached because updatePlayPauseButtons toggles them often; the other
          // four buttons only need their listener.
          if (playButton == null) {
               playButton = (ImageButton) this.findViewById(R.id.play);
          }
          if (playButton != null) {
               playButton.setOnClickListener(this);
          }

          if (pauseButton == null) {
               pauseButton = (ImageButton) this.findViewById(R.id.pause);
          }
          if (pauseButton != null) {
               pauseButton.setOnClickListener(this);
          }

          ImageButton button;
          button = (ImageButton) findViewById(R.id.prev);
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

          // The list layout is required; the recycler view is used without a null check here and
          // in the receivers.
          this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
          this.recyclerView.setHasFixedSize(true);

          layoutManager = new LinearLayoutManager(this);
          recyclerView.setLayoutManager(layoutManager);

          if (accentColor == -1) {
               accentColor = ResourceUtils.getAppNameResId(this);
          }

          // Becomes true when the dialog was showing or a lookup was in progress, which makes the
          // load below accept only a maximum age of zero.
          boolean isShowingTrackInfo = false;

          if (savedInstanceState != null) {
               isShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SIS_SHOWING_TRACK_INFO);
               lastBadHtml = savedInstanceState.getString(SIS_LAST_BAD7_HTML);

               // A saved pending item means a lookup was interrupted by recreation; it counts as
               // showing track info.
               pendingItem = (AudioItem) savedInstanceState.getParcelable(SIS_GETTING_TRACK_INFO);
               if (pendingItem != null) {
                    isShowingTrackInfo = true;
               }

               trackInfoTitle = savedInstanceState.getString(SIS_TRACK_INFO_TITLE);
               trackInfoAlbum = savedInstanceState.getString(SIS_TRACK_INFO_ALBUM);
               trackInfoArtist = savedInstanceState.getString(SIS_TRACK_INFO_ARTIST);
               trackInfoYear = savedInstanceState.getString(SIS_TRACK_INFO_YEAR);
               trackInfoShoutcast = savedInstanceState.getString(SIS_TRACK_INFO_SHOUTCAST);
               trackInfoDescription = savedInstanceState.getString(SIS_TRACK_INFO_DESCRIPTION);
               trackInfoScrollY = savedInstanceState.getInt(SIS_TRACK_INFO_SCROLL_Y, 0);

               // The saved title is shown at once, before the player reconnects and sends its own.
               statusText = savedInstanceState.getString(SIS_STATUS_TEXT);
               if (statusText != null) {
                    this.setTrackTitle(statusText);
               }

               startProgressWhenReady = savedInstanceState.getBoolean(SIS_START_PROGRESS_WHEN_ACTION_READY);
               needRefreshAction = savedInstanceState.getBoolean(SIS_NEED_REFRESH_ACTION);
               playlistExpandable = savedInstanceState.getBoolean(SIS_PLAYLIST_IS_EXPANDABLE);
          }

          refreshPending = false;

          // A manager already loading from an earlier instance is not asked again. On a fresh
          // start both refresh flags get the computed expandability so the refresh action appears;
          // after recreation they come from the bundle. If the manager is expanding, the spinner
          // is started, or deferred until the menu exists.
          if (Audio320403_PlaylistManager.isLoading(this)) {
               if (savedInstanceState == null) {
                    needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320403_track_types, R.array.Audio320403_track_files);
               }

               if (Audio320403_PlaylistManager.isExpanding(this)) {
                    this.startRefreshAnimation();
               }
          } else {
               // Expandable playlists are loaded through the manager with a maximum age of 0 when
               // track info is on screen and 86,400,000 ms (24 hours) otherwise. Playlists that
               // need no expansion are built here from the four resource arrays with the saved
               // modes, and no refresh action is offered.
               playlistExpandable = Playlist.isExpandable(this, R.array.Audio320403_track_types, R.array.Audio320403_track_files);
               if (playlistExpandable) {
                    needRefreshAction = true;
                    final long maxAge = showingTrackInfo || isShowingTrackInfo ? 0L : 86400000L;
                    this.startPlaylistLoad(maxAge);
               } else {
                    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                    // Uses the same playlist id string as expandPlaylist.
                    builder.playlistId = "Audio320403/playlist_800052_703316_320403";
                    final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                            this,
                            R.array.Audio320403_track_files,
                            R.array.Audio320403_track_titles,
                            R.array.Audio320403_track_descriptions,
                            R.array.Audio320403_track_types
                    );
                    resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                    resourceBuilder.shuffleMode = getSavedShuffleMode();
                    resourceBuilder.repeatMode = getSavedRepeatMode();
                    resourceBuilder.className = this.getClass().getName();

                    playlist = resourceBuilder.build();
                    this.refreshList();
               }
          }

          // Hardware volume keys adjust the music stream while this screen is in front.
          this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

          // Loads a content ad into the layout slot; onDelayedAdLoad repeats this.
          final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
          AdManager.loadContentAd(this, contentAdLayout);

          // The display's rotation at creation is recorded in displayRotation.
          final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
          final Display display = windowManager.getDefaultDisplay();
          if (display != null) {
               displayRotation = display.getRotation();
          }

          // -1 asks applyThemeColors to take the colour from the toolbar theme.
          applyThemeColors(-1);
     }

     /**
      * Handles the options menu. Cases that set handled return true; the rest go on to the
      * superclass and its answer is returned. The shuffle items leave handled false, so after
      * switching mode they also reach the superclass, and the repeat items set it only when a
      * playlist exists.
      */
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          boolean handled = false;

          switch (item.getItemId()) {
               case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;

               // The scroll position is saved before the rebuild so refreshList can return to it.
               case R.id.refresh:
                    savePlaybackState();
                    this.expandPlaylist();

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;

               // Builds the share text. With a prepared player: the listening-to text around the
               // now-playing title, skipped when it is the no-track string, then the uri of a
               // shareable current item after a space. Without one: buildTrackTitle of the
               // playlist's current item. Empty text falls back to listening-to around the app
               // name, and it goes out as a plain-text ACTION_SEND intent.
               case R.id.share:
                    String message = "";

                    if ((audioService != null) && (audioService.isPrepared())) {
                         final String trackName = audioService.getNowPlayingText();
                         if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(this.getString(R.string.no_track)))) {
                              message = this.getString(R.string.listening_to, trackName);
                         }

                         AudioItem track = audioService.getCurrentItem();
                         if ((track != null) && (track.isShareable())) {
                              if (message.length() > 0) {
                                   message += " ";
                              }
                              message += track.uri;
                         }
                    } else {
                         if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                              AudioItem track = playlist.getCurrentItem();
                              message = buildTrackTitle(track);
                         }
                    }

                    if (message.length() == 0) {
                         message = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
                    }
                    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    this.startActivity(shareIntent);
                    handled = true;
                    break;

               case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;

               case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

               case R.id.repeat_mode_all:
                    if (playlist != null) {
                         setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                         handled = true;
                    }
                    break;

               // Stop goes to the player as an intent; the item counts as handled even without a
               // player.
               case R.id.stop:
                    if (audioService != null) {
                         final Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                 this, audioService.getClass()
                         );
                         this.startService(serviceIntent);
                    }
                    handled = true;
                    break;
          }

          if (!handled) {
               if (!super.onOptionsItemSelected(item)) {
                    return false;
               }
          }

          return true;
     }

     /**
      * Checks the radio entries to match the stored modes each time the menu is about to show. Any
      * shuffle mode other than SEQUENTIAL checks "on"; a repeat mode other than ONE_TRACK or
      * ALL_TRACKS checks "off".
      */
     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
          int id;
          MenuItem item;
          SubMenu subMenu;

          item = menu.findItem(R.id.shuffle_mode);
          if (item != null) {
               subMenu = item.getSubMenu();
               if (subMenu != null) {
                    id = R.id.shuffle_mode_on;
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                         id = R.id.shuffle_mode_off;
                    }
                    item = subMenu.findItem(id);
                    if (item != null) {
                         item.setChecked(true);
                    }
               }
          }

          item = menu.findItem(R.id.repeat_mode);
          if (item != null) {
               subMenu = item.getSubMenu();
               if (subMenu != null) {
                    id = R.id.repeat_mode_off;
                    switch (getSavedRepeatMode()) {
                         case ONE_TRACK:
                              id = R.id.repeat_mode_single;
                              break;

                         case ALL_TRACKS:
                              id = R.id.repeat_mode_all;
                              break;
                    }
                    item = subMenu.findItem(id);
                    if (item != null) {
                         item.setChecked(true);
                    }
               }
          }

          return super.onPrepareOptionsMenu(menu);
     }

     /**
      * Inflates the options menu. The share item becomes an always-visible icon when
      * shareMenuEnabled, otherwise it is removed. The refresh item is kept only when
      * needRefreshAction, and its reference is stored for the spinner; a start requested earlier,
      * while the menu did not exist, is replayed here.
      */
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          final MenuInflater menuInflater = this.getMenuInflater();
          menuInflater.inflate(R.menu.audio_list_options_menu, menu);

          if (shareMenuEnabled) {
               MenuItem item = menu.findItem(R.id.share);
               if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
               }
          } else {
               menu.removeItem(R.id.share);
          }

          if (needRefreshAction) {
               refreshMenuItem = menu.findItem(R.id.refresh);
               if (startProgressWhenReady) {
                    startRefreshAnimation();
               }
          } else {
               refreshMenuItem = null;
               menu.removeItem(R.id.refresh);
          }

          return super.onCreateOptionsMenu(menuInflater, menu, false);
     }

     /**
      * Dispatches long-press menu choices by group id; the item id is the row index written by
      * onCreateContextMenu, and -1 goes to the superclass. Groups that match a case but find
      * nothing to do still return true at the end; unknown groups go to the superclass.
      */
     @Override
     public boolean onContextItemSelected(MenuItem item) {
          final int menuItemId = item.getItemId();

          if (menuItemId == -1) {
               return super.onContextItemSelected(item);
          }

          final int groupId = item.getGroupId();

          // Track info only records the item and shows the progress dialog; onPrepareDialog starts
          // the actual lookup.
          if (groupId == 6) {
               if (playlist != null) {
                    final AudioItem track = playlist.getItem(menuItemId);
                    if (track != null) {
                         track.type.isLiveStream();
                         pendingItem = track;
                         showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
               }
               return true;
          }

          boolean trackEvent = false;

          switch (groupId) {
               // Ringtone, notification and alarm share one flow: without the right to write
               // system settings the user is sent to that settings screen first and
               // onActivityResult resumes; with it, the storage permission step follows. The row
               // index travels as the second argument.
               case 1:
                    if (ringtoneEnabled) {
                         if (canWriteSettings()) {
                              requestRingtonePermission(1, menuItemId);
                         } else {
                              requestWriteSettingsPermission(1, menuItemId);
                         }
                         return true;
                    }
                    break;

               case 2:
                    if (notificationEnabled) {
                         if (this.canWriteSettings()) {
                              requestRingtonePermission(2, menuItemId);
                         } else {
                              requestWriteSettingsPermission(2, menuItemId);
                         }
                         return true;
                    }
                    break;

               case 3:
                    if (alarmEnabled) {
                         if (this.canWriteSettings()) {
                              requestRingtonePermission(3, menuItemId);
                         } else {
                              requestWriteSettingsPermission(3, menuItemId);
                         }
                         return true;
                    }
                    break;

               // Shares the chosen row as text built by buildTrackTitle, falling back to
               // listening-to around the app name when that is empty. A missing playlist or row
               // shows an error toast instead.
               case 4:
                    if (shareEnabled) {
                         String title = "";
                         Intent shareIntent = null;
                         int toastId = 0;

                         if (playlist != null) {
                              final AudioItem track = playlist.getItem(menuItemId);
                              if (track != null) {
                                   title = buildTrackTitle(track);

                                   if (title.length() == 0) {
                                        title = Audio320403.this.getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
                                   }

                                   shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                   shareIntent.setType("text/plain");
                                   shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                              } else {
                                   toastId = R.string.error_could_not_get_selected_item;
                              }
                         } else {
                              toastId = R.string.error_no_playlist;
                         }

                         if (toastId != 0) {
                              Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                         }

                         if (shareIntent != null) {
                              this.startActivity(shareIntent);
                              return true;
                         }
                    }
                    break;

               // Downloads the row with autoplay, either through the bound cache service or, when
               // not bound, by starting it with a download intent carrying the uri and the
               // autoplay flag. Only cacheable tracks that are not live streams qualify.
               case 11:
                    if (playlist != null) {
                         AudioItem track = playlist.getItem(menuItemId);
                         if ((track != null) && (track.isCacheable()) && (!track.type.isLiveStream())) {
                              if (audioCacheService != null) {
                                   audioCacheService.download(track.uri, false, true);
                              } else {
                                   final Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                           this.getApplicationContext(), AudioCacheService.class
                                   );
                                   cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                   cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                   this.startService(cacheIntent);
                              }
                              trackEvent = true;
                         }
                    }
                    break;

               // Same as group 11 with autoplay off.
               case 12:
                    if (playlist != null) {
                         final AudioItem track = playlist.getItem(menuItemId);
                         if ((track != null) && (track.isCacheable()) && (!track.type.isLiveStream())) {
                              if (audioCacheService != null) {
                                   audioCacheService.download(track.uri, false, false);
                              } else {
                                   final Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                                           this.getApplicationContext(), AudioCacheService.class
                                   );
                                   cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                   cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                   this.startService(cacheIntent);
                              }
                              return true;
                         }
                    }
                    break;

               // Cancelling needs the bound cache service; without it the case breaks out and
               // still returns true.
               case 13:
                    if ((playlist != null)
                            && (audioCacheService != null)) {
                         AudioItem track = playlist.getItem(menuItemId);
                         if ((track != null)) {
                              audioCacheService.cancelDownload(track.uri);
                              return true;
                         }
                    }
                    break;

               // Both groups play the chosen row.
               case 14:
               case 15:
                    this.playTrackAt(menuItemId);
                    trackEvent = true;
                    break;

               // Pauses only when the row is the current track of a playlist the player is
               // playing; startIndex and autoplay are reset before the intent is sent.
               case 16:
                    if (audioService != null) {
                         if (playlist != null) {
                              if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId))) {
                                   audioService.startIndex = 0;
                                   audioService.setAutoPlay(false);

                                   final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                   this.startService(serviceIntent);
                                   return true;
                              }
                         }
                    }
                    break;

               // Same as group 16 but sends the stop action.
               case 17:
                    if (audioService != null) {
                         if (playlist != null) {
                              if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId))) {
                                   audioService.startIndex = 0;
                                   audioService.setAutoPlay(false);

                                   final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                   this.startService(serviceIntent);
                                   return true;
                              }
                         }
                    }
                    break;

               // Restarts a row from the beginning. For the playing row the player seeks to 0 and
               // the cached progress is reset; for any other row only the cached progress is
               // reset, which needs the cache service. A redraw follows when either succeeded.
               case 18:
                    if (audioService != null) {
                         if (playlist != null) {
                              boolean success = false;

                              if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId))) {
                                   audioService.startIndex = 0;
                                   audioService.setAutoPlay(false);

                                   audioService.seekTo(0);
                                   success = true;
                                   if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                                   }
                              } else {
                                   if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                                        success = true;
                                   }
                              }

                              if (success) {
                                   final RecyclerView.Adapter adapter = Audio320403.this.recyclerView.getAdapter();
                                   if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                   }
                              }
                         }
                    }
                    break;

               // Deletes the downloaded copy through the bound cache service or, when not bound,
               // with a delete intent.
               case 19:
                    if (playlist != null) {
                         AudioItem track = playlist.getItem(menuItemId);
                         if ((track != null)) {
                              if (audioCacheService != null) {
                                   audioCacheService.deleteCachedFile(track.uri);
                              } else {
                                   final Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                                           this.getApplicationContext(), AudioCacheService.class
                                   );
                                   cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
                                   this.startService(cacheIntent);
                              }
                              return true;
                         }
                    }
                    break;

               default:
                    return super.onContextItemSelected(item);
          }

          if (trackEvent) {
               getEventName();
               this.getActivityTitleForAnalytics();
          }

          return true;
     }

     /**
      * Creates the two managed dialogs once; Android keeps them and calls onPrepareDialog before
      * each show. The track info dialog keeps its inflated view in trackInfoView, and both its OK
      * button and cancelling clear showingTrackInfo.
      */
     @Override
     protected Dialog onCreateDialog(int id) {
          switch (id) {
               case DIALOG_TRACK_INFO:
                    final LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                    trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

                    return new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int whichButton) {
                                      Audio320403.this.showingTrackInfo = false;
                                 }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                      Audio320403.this.showingTrackInfo = false;
                                 }
                            })
                            .create();

               // Indeterminate progress dialog shown while a lookup runs. Cancelling it cancels
               // the task and removes the dialog so the next showDialog builds it afresh; with no
               // task running, cancelling leaves that state as it is.
               case DIALOG_GETTING_TRACK_INFO:
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(this.getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public final void onCancel(DialogInterface dialog) {
                              if (currentTask != null) {
                                   currentTask.cancel(true);
                                   currentTask = null;
                                   pendingItem = null;
                                   Audio320403.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                              }
                         }
                    });
                    return progressDialog;

          }

          return super.onCreateDialog(id);
     }

     /**
      * Runs before each display of a managed dialog. For track info it copies the stored strings
      * into the views; for the progress dialog it starts the lookup, so every
      * showDialog(DIALOG_GETTING_TRACK_INFO) begins a new task.
      */
     @Override
     protected void onPrepareDialog(int id, Dialog dialog) {
          super.onPrepareDialog(id, dialog);

          switch (id) {
               case DIALOG_TRACK_INFO:
                    // Filled only while the dialog is meant to be showing and its view exists.
                    if ((this.showingTrackInfo) && (trackInfoView != null)) {
                         TextView textView;
                         View headingView;
                         View separatorView;

                         final String title;
                         textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                         if (textView != null) {
                              // An empty or null title shows the no-title string; the other
                              // sections are hidden instead.
                              if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                   title = trackInfoTitle;
                              } else {
                                   title = getString(R.string.track_has_no_title);
                              }
                              textView.setText(title);
                         }

                         headingView = trackInfoView.findViewById(R.id.artist_heading);
                         separatorView = trackInfoView.findViewById(R.id.artist_line);
                         textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                         // Each section has a heading, a separator line and a text; all three are
                         // shown when its string is non-empty and set to GONE otherwise. The same
                         // rule repeats for album, year, stream status and description.
                         if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                              if (headingView != null) {
                                   headingView.setVisibility(View.VISIBLE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.VISIBLE);
                              }

                              if (textView != null) {
                                   textView.setText(trackInfoArtist);
                                   textView.setVisibility(View.VISIBLE);
                              }
                         } else {
                              if (headingView != null) {
                                   headingView.setVisibility(View.GONE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.GONE);
                              }

                              if (textView != null) {
                                   textView.setVisibility(View.GONE);
                              }
                         }

                         headingView = trackInfoView.findViewById(R.id.album_heading);
                         separatorView = trackInfoView.findViewById(R.id.album_line);
                         textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                         if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                              if (headingView != null) {
                                   headingView.setVisibility(View.VISIBLE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.VISIBLE);
                              }

                              if (textView != null) {
                                   textView.setText(trackInfoAlbum);
                                   textView.setVisibility(View.VISIBLE);
                              }
                         } else {
                              if (headingView != null) {
                                   headingView.setVisibility(View.GONE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.GONE);
                              }

                              if (textView != null) {
                                   textView.setVisibility(View.GONE);
                              }
                         }

                         headingView = trackInfoView.findViewById(R.id.year_heading);
                         separatorView = trackInfoView.findViewById(R.id.year_line);
                         textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                         if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                              if (headingView != null) {
                                   headingView.setVisibility(View.VISIBLE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.VISIBLE);
                              }

                              if (textView != null) {
                                   textView.setText(trackInfoYear);
                                   textView.setVisibility(View.VISIBLE);
                              }
                         } else {
                              if (headingView != null) {
                                   headingView.setVisibility(View.GONE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.GONE);
                              }

                              if (textView != null) {
                                   textView.setVisibility(View.GONE);
                              }
                         }

                         headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                         separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                         textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                         if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                              if (headingView != null) {
                                   headingView.setVisibility(View.VISIBLE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.VISIBLE);
                              }

                              if (textView != null) {
                                   textView.setText(trackInfoShoutcast);
                                   textView.setVisibility(View.VISIBLE);
                              }
                         } else {
                              if (headingView != null) {
                                   headingView.setVisibility(View.GONE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.GONE);
                              }

                              if (textView != null) {
                                   textView.setVisibility(View.GONE);
                              }
                         }

                         headingView = trackInfoView.findViewById(R.id.description_heading);
                         separatorView = trackInfoView.findViewById(R.id.description_line);
                         textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                         if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                              if (headingView != null) {
                                   headingView.setVisibility(View.VISIBLE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.VISIBLE);
                              }

                              if (textView != null) {
                                   textView.setText(trackInfoDescription);
                                   textView.setVisibility(View.VISIBLE);

                                   // The saved scroll offset is applied through post, so it runs
                                   // after the current layout pass rather than before the text has
                                   // a height.
                                   final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                   if (scrollView != null) {
                                        scrollView.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                  scrollView.scrollTo(0, trackInfoScrollY);
                                             }
                                        });
                                   }
                              }
                         } else {
                              if (headingView != null) {
                                   headingView.setVisibility(View.GONE);
                              }

                              if (separatorView != null) {
                                   separatorView.setVisibility(View.GONE);
                              }

                              if (textView != null) {
                                   textView.setVisibility(View.GONE);
                              }
                         }
                    }
                    break;

               // Chooses the lookup for pendingItem. Live streams get a metadata task unless their
               // uri equals lastBadHtml, in which case the dialog shows with empty metadata.
               // Packaged assets are read through a file descriptor, and anything else gets a
               // stream info task on the uri. Each path returns after starting its task.
               case DIALOG_GETTING_TRACK_INFO: {
                    final AudioItem item = pendingItem;

                    if (item != null) {
                         if (item.type.isLiveStream()) {
                              if (hasNewStatus(item.uri)) {
                                   pendingItem = item;

                                   final TrackInfoListener listener = new Audio320403MetadataListener(this, item);
                                   final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                                   currentTask = streamMetadataTask;

                                   // The task receives the uri as its single parameter and reports
                                   // through the listener, which ends in showTrackInfo.
                                   final String[] params = {item.uri};
                                   streamMetadataTask.execute(params);
                                   return;
                              }
                              showTrackInfo(item, TrackMetadata.empty());
                              return;
                         }

                         pendingItem = item;
                         final TrackInfoListener infoListener = new Audio320403TrackInfoListener(this, item);

                         AssetFileDescriptor afd = null;
                         if (item.isAsset()) {
                              AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                              currentTask = assetInfoTask;
                              try {
                                   String filename = item.uri;
                                   // Asset paths are relative to the playlist's folder: folder
                                   // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                                   // folder leaves the uri unchanged.
                                   String folder = playlist != null ? playlist.folder : null;
                                   if (folder != null && !"".equals(folder)) {
                                        filename = folder + "/" + filename;
                                   }
                                   afd = Audio320403.this.getAssets().openFd(filename);
                                   AssetFileDescriptor[] params = {afd};
                                   assetInfoTask.execute(params);
                                   return;
                              } catch (IOException e) {
                                   e.printStackTrace();
                                   currentTask = null;
                                   pendingItem = null;
                                   if (handler != null) {
                                        handler.post(new Audio320403ShowTrackInfoTask(this, item));
                                   }
                                   return;
                              }
                         }

                         StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                         currentTask = streamInfoTask;
                         String[] params = {item.uri};
                         streamInfoTask.execute(params);
                         return;
                    }

                    // Without a pending item the error task is posted instead.
                    if (handler != null) {
                         handler.post(new Audio320403TrackInfoErrorTask(this));
                    }

                    break;
               }
          }
     }

     /**
      * Builds a one-line description of a track, wrapped in the listening-to string. A titled
      * track gives the title, then any of artist, album and year in parentheses separated by
      * commas, then the uri when shareable. Example: title "Blue", artist "Ann", no album, year
      * "1999" gives "Blue (Ann, 1999)". An untitled track uses its uri alone; a null track or
      * empty uri leaves the inner text empty.
      */
     private String buildTrackTitle(AudioItem track) {
          String message = "";

          if ((track != null) && (track.title != null) && (track.title.length() > 0)) {
               message = track.title;

               final String artist = track.artist;
               final String album = track.album;
               final String year = track.year;
               final boolean hasArtist = ((artist != null) && (artist.length() > 0));
               final boolean hasAlbum = ((album != null) && (album.length() > 0));
               final boolean hasYear = ((year != null) && (year.length() > 0));
               if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    message += " (";

                    // needComma records whether an earlier part was written, so a separator goes
                    // only between parts.
                    boolean needComma = false;
                    if (hasArtist) {
                         needComma = true;
                         message += artist;
                    }

                    if (hasAlbum) {
                         if (needComma) {
                              message += ", ";
                         }
                         needComma = true;
                         message += album;
                    }

                    if (hasYear) {
                         if (needComma) {
                              message += ", ";
                         }
                         message += year;
                    }

                    message += ")";
               }

               if (track.isShareable()) {
                    if (message.length() > 0) {
                         message += " ";
                    }
                    message += track.uri;
               }
          } else {
               if ((track != null) && (track.uri != null) && (track.uri.length() > 0)) {
                    message = track.uri;
               }
          }

          return this.getString(R.string.listening_to, message);
     }

     /**
      * Hands one track to SetRingtoneService for the given RingtoneManager type, together with the
      * playlist's folder. It needs mounted external storage, a playlist and a valid row; live
      * streams are refused, and so is a ringtone on a device without phone service. Each refusal
      * shows a toast and sends nothing.
      */
     private void setAsSound(final int index, final int type) {
          final String state = Environment.getExternalStorageState();
          if ((Environment.MEDIA_MOUNTED.equals(state))) {
               if (playlist != null) {
                    AudioItem track = null;
                    int toastId = 0;

                    if (playlist.isValidIndex(index)) {
                         track = playlist.getItem(index);
                    }

                    if (track != null) {
                         // A live stream cannot be stored as a sound, so the refusal names the
                         // requested sound type.
                         if (track.type.isLiveStream()) {
                              Toast.makeText(
                                      Audio320403.this,
                                      Audio320403.this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                      Toast.LENGTH_LONG
                              ).show();
                              return;
                         }
                    } else {
                         toastId = R.string.error_could_not_get_selected_item;
                    }

                    if (toastId != 0) {
                         Toast.makeText(Audio320403.this, toastId, Toast.LENGTH_LONG).show();
                         return;
                    }

                    if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                         Toast.makeText(
                                 Audio320403.this,
                                 R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG
                         ).show();
                         return;
                    }

                    final Intent serviceIntent = new Intent(Audio320403.this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", track);
                    serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
                    Audio320403.this.startService(serviceIntent);
               } else {
                    Toast.makeText(Audio320403.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
          } else {
               Toast.makeText(
                       Audio320403.this,
                       Audio320403.this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                       Toast.LENGTH_LONG
               ).show();
          }
     }

     /**
      * Maps a RingtoneManager type to its display name. Only TYPE_RINGTONE, TYPE_NOTIFICATION and
      * TYPE_ALARM are accepted; any other value throws IllegalArgumentException, and the paths in
      * this class pass only 1, 2 or 4.
      */
     private String getSoundTypeName(int type) {
          int resId = 0;
          switch (type) {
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
                    throw new IllegalArgumentException("Invalid type: " + type);
          }

          return this.getString(resId);
     }

     /**
      * Set when a spinner start was asked for before refreshMenuItem existed; onCreateOptionsMenu
      * replays the start, and the flag survives recreation.
      */
     private boolean startProgressWhenReady;

     /**
      * Expands the refresh item's action view when the menu exists, otherwise remembers the
      * request. Each call overwrites the flag, so a successful start also clears an earlier
      * deferred one.
      */
     private void startRefreshAnimation() {
          boolean retry = false;
          if (refreshMenuItem != null) {
               android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
          } else {
               retry = true;
          }

          startProgressWhenReady = retry;
     }

     /**
      * Collapses the refresh item's action view if present and always drops a deferred start.
      */
     private void stopRefreshAnimation() {
          if (refreshMenuItem != null) {
               android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
          }
          startProgressWhenReady = false;
     }

     /**
      * Rebuilds the playlist from the resource arrays in the playlist manager. A playlist with the
      * fixed id, source, saved modes and this class name goes into the manager's static holder
      * first, the holder the EXPANDED handler later reads from; the intent then names the four
      * resource arrays, the file and a request to save when done. The reply is PLAYLIST_EXPANDED
      * or ERROR, and the spinner runs until one arrives or onStop.
      */
     private void expandPlaylist() {
          final Intent expandIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.action.EXPAND", null,
                  this.getApplicationContext(), Audio320403_PlaylistManager.class
          );

          final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
          builder.playlistId = "Audio320403/playlist_800052_703316_320403";
          builder.source = Playlist.PlaylistSource.AUTOMATIC;
          builder.shuffleMode = getSavedShuffleMode();
          builder.repeatMode = getSavedRepeatMode();
          builder.className = this.getClass().getName();
          Audio320403_PlaylistManager.setCurrentPlaylist(builder.build());

          expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320403_track_files);
          expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320403_track_titles);
          expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320403_track_descriptions);
          expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320403_track_types);

          expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320403_playlist.json");
          expandIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

          this.startService(expandIntent);

          this.startRefreshAnimation();
     }

     /**
      * Shows the current playlist: the adapter is created on first use and later only given the
      * new playlist, then the list scrolls to the row saved by savePlaybackState. A pending
      * refresh starts track 0 when the player is stopped, or paused on a different playlist; it
      * stays pending until both a playlist and a player exist.
      */
     private void refreshList() {
          if (this.recyclerView == null) {
               return;
          }

          if (recyclerView.getAdapter() == null) {
               recyclerView.setAdapter(new PlaylistAdapter(
                               this,
                               this,
                               this,
                               playlist,
                               R.layout.audio_list_row_audio320403
                       )
               );
          } else {
               final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                    adapter.setPlaylist(playlist);
               }
          }

          final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
          if (preferences != null) {
               final int listIndex = preferences.getInt("listIndex", 0);

               if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
               }

          }

          if (refreshPending) {
               if ((playlist != null) && (audioService != null)) {
                    // Here the flag is true when the player's playlist matches this one.
                    boolean playerIndependent = playlist.matches(audioService.getPlaylist());

                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!playerIndependent))) {
                         this.playTrackAt(0);
                    }

                    refreshPending = false;
               }
          }
     }

     /**
      * Plays a row through the player. The playlist's current index moves even without a player;
      * the row is read through the adapter, and nothing else happens when it is missing or the
      * player is not bound. Otherwise the player gets this playlist and a play intent with the
      * index.
      */
     private void playTrackAt(int index) {
          if (playlist != null) {
               playlist.setCurrentIndex(index);
          }

          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          final AudioItem track = adapter != null ? adapter.getItem(index) : null;
          if (track != null) {
               if (audioService != null) {
                    final Intent playIntent;

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass()
                    );
                    playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                    this.startService(playIntent);
                    // Cleared so the next updateSeekBar sets the title from the player again.
                    trackTitleView = null;

                    // Without a live connection the play intent is also used to bind, and
                    // onServiceConnected updates the seek bar; when connected the bar is updated
                    // at once.
                    if (!serviceConnected) {
                         serviceBindRequested = true;
                         this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                    } else {
                         this.updateSeekBar();
                    }
               }
          }
     }

     /**
      * First step of setting a sound on API 23 and later: records the pending flow, explains, and
      * on OK opens the system screen where the user lets this package write settings. Request code
      * 50 routes the return to onActivityResult; Cancel or dismissing drops the flow.
      */
     private void requestWriteSettingsPermission(final int requestCode, final int type) {
          pendingPermissionRequest = requestCode;
          pendingPermissionType = type;

          DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                         case DialogInterface.BUTTON_POSITIVE:
                              final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                              intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                              Audio320403.this.startActivityForResult(intent, 50);
                              break;
                         case DialogInterface.BUTTON_NEGATIVE:
                         default:
                              pendingPermissionRequest = -1;
                              pendingPermissionType = -1;
                              break;
                    }
               }
          };

          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
               }
          };

          showConfirmDialog(
                  getString(R.string.write_settings_permission_request),
                  continueListener,
                  cancelListener
          );
     }

     /**
      * Back from the write-settings screen. resultCode is not consulted; canWriteSettings is asked
      * again, and a granted right with a pending flow continues to the storage permission step.
      * Otherwise the flow is dropped.
      */
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          switch (requestCode) {
               case 50:
                    if (canWriteSettings()) {
                         if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                              requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                         }
                    } else {
                         pendingPermissionRequest = -1;
                         pendingPermissionType = -1;
                    }
          }

          super.onActivityResult(requestCode, resultCode, data);
     }

     /**
      * Result of the storage permission request. Codes 1, 2 and 3 map to TYPE_RINGTONE,
      * TYPE_NOTIFICATION and TYPE_ALARM exactly as in requestRingtonePermission, with the stored
      * row index as the first argument; a denial or an empty result sets nothing. The pending pair
      * is cleared after every code, including those passed to the superclass.
      */
     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
          switch (requestCode) {
               case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                         this.setAsSound(pendingPermissionType, 1);
                    }
                    break;
               case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                         this.setAsSound(pendingPermissionType, 2);
                    }
                    break;
               case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                         this.setAsSound(pendingPermissionType, 4);
                    }
                    break;
               default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
          }

          pendingPermissionRequest = -1;
          pendingPermissionType = -1;
     }

     @Override
     public void onBackPressed() {
          super.onBackPressed();
     }

     /**
      * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
      * last status: EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour maximum
      * age, other statuses do nothing. Ads are refreshed in the same case.
      */
     @Override
     protected void onRestart() {
          super.onRestart();

          if (playlistExpandable) {
               AdManager.refresh();
               final PlaylistStatus status = Audio320403_PlaylistManager.readStatus(this);
               if (status == PlaylistStatus.EXPANDED) {
                    this.expandPlaylist();
                    return;
               }
               if (status == PlaylistStatus.SAVED) {
                    this.startPlaylistLoad(86400000L);
               }
          }
     }

     /**
      * Asks the playlist manager to write the current playlist to the JSON file; the playlist goes
      * into the manager's static holder before the service is started.
      */
     private void savePlaylist() {
          final Intent saveIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.action.SAVE", null,
                  this, Audio320403_PlaylistManager.class
          );
          saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320403_playlist.json");
          Audio320403_PlaylistManager.setCurrentPlaylist(playlist);
          this.startService(saveIntent);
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
      * Saves the pending item only while a lookup is running, and the dialog scroll offset only
      * while it is showing with an inflated view; all other fields are written every time, nulls
      * included.
      */
     @Override
     public void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);

          if (pendingItem != null) {
               outState.putParcelable(SIS_GETTING_TRACK_INFO, pendingItem);
          }

          outState.putString(SIS_LAST_BAD7_HTML, this.lastBadHtml);

          outState.putBoolean(SIS_SHOWING_TRACK_INFO, this.showingTrackInfo);
          if ((this.showingTrackInfo) && (trackInfoView != null)) {
               final View scrollView = trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SIS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
               }

          }

          outState.putString(SIS_TRACK_INFO_TITLE, trackInfoTitle);
          outState.putString(SIS_TRACK_INFO_ALBUM, trackInfoAlbum);
          outState.putString(SIS_TRACK_INFO_ARTIST, trackInfoArtist);
          outState.putString(SIS_TRACK_INFO_YEAR, trackInfoYear);
          outState.putString(SIS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
          outState.putString(SIS_TRACK_INFO_DESCRIPTION, trackInfoDescription);

          outState.putBoolean(SIS_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);

          outState.putBoolean(SIS_NEED_REFRESH_ACTION, needRefreshAction);
          outState.putBoolean(SIS_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

          outState.putString(SIS_STATUS_TEXT, statusText);
     }

     @Override
     protected void onUserLeaveHint() {

     }

     /**
      * Marks that a configuration change is retaining an instance; onPause clears it again.
      */
     @Override
     public Object onRetainCustomNonConfigurationInstance() {
          this.retainingConfig = true;
          return super.onRetainCustomNonConfigurationInstance();
     }

     /**
      * Saves the scroll position and playback state on every pause.
      */
     @Override
     protected void onPause() {
          super.onPause();

          this.savePlaybackState();
          this.retainingConfig = false;
     }

     /**
      * Stops the blinker, cancels any track info lookup and forgets the player; the bindings were
      * already released in onStop.
      */
     @Override
     protected void onDestroy() {
          super.onDestroy();
          blinkController.stop();

          if (this.currentTask != null) {
               this.currentTask.cancel(true);
               this.currentTask = null;
          }
          this.pendingItem = null;

          audioService = null;
     }

     /**
      * Refreshes the bar from the player. The bar is looked up each call and disabled unless the
      * player plays this playlist. When prepared, the maximum becomes the duration, progress and
      * elapsed label follow the position (-1 shows 0:00), the total label shows the duration, and
      * progressUpdater is scheduled one second later while playing. The title is refreshed when
      * its view was dropped.
      */
     private void updateSeekBar() {
          seekBar = (SeekBar) this.findViewById(R.id.seekbar);

          if (seekBar != null) {
               if ((audioService == null) || (!this.isPlayingThisPlaylist())) {
                    seekBar.setEnabled(false);
               } else {
                    seekBar.setEnabled(true);
                    if (audioService.isPrepared()) {
                         seekBar.setMax(audioService.getDuration());
                         if (trackTitleView == null) {
                              this.setTrackTitle(audioService.getNowPlayingText());
                         }

                         final int position = audioService.getPosition();

                         String currentText;
                         if (position != -1) {
                              seekBar.setProgress(position);
                              currentText = TimeFormatter.format(position);
                         } else {
                              seekBar.setProgress(0);
                              currentText = "0:00";
                         }
                         this.setTimeCurrent(currentText);

                         final int duration = audioService.getDuration();
                         currentText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                         this.setTimeTotal(currentText);
                         if (audioService.isPlaying()) {
                              seekBar.postDelayed(progressUpdater, 1000);
                         }
                    } else {
                         seekBar.setProgress(0);
                    }
                    // Reinstalled on each call. A drag by the user seeks the player only if this
                    // playlist is still playing at that moment; the elapsed label follows the drag
                    // either way.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                         @Override
                         public void onStopTrackingTouch(SeekBar seekBar) {
                         }

                         @Override
                         public void onStartTrackingTouch(SeekBar seekBar) {
                         }

                         @Override
                         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                              if (fromUser && (audioService != null)) {
                                   if (Audio320403.this.isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                   }
                                   Audio320403.this.setTimeCurrent(TimeFormatter.format(progress));
                              }
                         }
                    });

                    // Buttons are updated only in this branch; without a player or for another
                    // playlist they keep their state.
                    updatePlayPauseButtons(audioService.isPlaying());
               }
          }
     }

     /**
      * Shows pause and hides play only when playing is true and the player plays this playlist;
      * every other case shows play. Buttons are looked up on first use.
      */
     private void updatePlayPauseButtons(boolean playing) {
          boolean playingThisPlaylist = false;
          if (playing && (this.isPlayingThisPlaylist())) {
               playingThisPlaylist = true;
          }

          if (playButton == null) {
               playButton = (ImageButton) this.findViewById(R.id.play);
          }
          if (playButton != null) {
               if (playingThisPlaylist) {
                    playButton.setVisibility(View.GONE);
               } else {
                    playButton.setVisibility(View.VISIBLE);
               }
          }

          if (pauseButton == null) {
               pauseButton = (ImageButton) this.findViewById(R.id.pause);
          }
          if (pauseButton != null) {
               if (playingThisPlaylist) {
                    pauseButton.setVisibility(View.VISIBLE);
               } else {
                    pauseButton.setVisibility(View.GONE);
               }
          }
     }

     /**
      * Stores the text as statusText before looking up the view, so the saved state holds it even
      * when the view is missing.
      */
     private void setTrackTitle(String text) {
          statusText = text;
          if (trackTitleView == null) {
               trackTitleView = (TextView) findViewById(R.id.track_title);
          }

          if (trackTitleView != null) {
               trackTitleView.setText(text);
          }
     }

     private void setTimeTotal(String text) {
          if (totalTimeView == null) {
               totalTimeView = (TextView) findViewById(R.id.time_total);
          }

          if (totalTimeView != null) {
               totalTimeView.setText(text);
          }
     }

     private void setTimeCurrent(String text) {
          if (currentTimeView == null) {
               currentTimeView = (TextView) this.findViewById(R.id.time_current);
          }

          if (currentTimeView != null) {
               currentTimeView.setText(text);
          }
     }

     /**
      * Connects to the player and the cache and listens for broadcasts while the screen is
      * visible. The player is bound with a START intent, serviceBindRequested guarding against a
      * second request while the first is pending; the cache binding records bindService's result.
      * Each receiver is registered only if not already present.
      */
     @Override
     protected void onStart() {
          super.onStart();

          this.playerType = PodcastPreferences.getPlayerType(this);

          if (!this.serviceConnected) {
               if (!this.serviceBindRequested) {
                    serviceBindRequested = true;
                    final Intent playIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
                            this, AudioService.class
                    );
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
               }
          }
          if (!cacheBound) {
               cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
          }

          if (audioServiceReceiver == null) {
               final IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
               audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
               audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
               audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
               audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
               audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
               audioServiceReceiver = new AudioServiceReceiver();
               if (audioServiceReceiver != null) {
                    this.registerReceiver(audioServiceReceiver, audioFilter);
               }
          }

          if (setRingtoneReceiver == null) {
               final IntentFilter ringtonesFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
               ringtonesFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
               ringtonesFilter.addCategory(Intent.CATEGORY_DEFAULT);
               setRingtoneReceiver = new SetRingtoneReceiver();
               if (setRingtoneReceiver != null) {
                    this.registerReceiver(setRingtoneReceiver, ringtonesFilter);
               }
          }

          if (playlistManagerReceiver == null) {
               final IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_LOADED");
               playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_SAVED");
               playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.ERROR");
               playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
               playlistManagerReceiver = new PlaylistManagerReceiver();
               if (playlistManagerReceiver != null) {
                    this.registerReceiver(playlistManagerReceiver, playlistFilter);
               }
          }

          this.updateSeekBar();
     }

     /**
      * Undoes onStart. An expandable playlist is saved unless the manager is already saving, and
      * the cache task is cancelled. Cached title and seek bar views are dropped so the next start
      * looks them up, and the spinner is stopped, which also clears a deferred start.
      */
     @Override
     protected void onStop() {
          super.onStop();

          if (playlistExpandable) {
               if (!Audio320403_PlaylistManager.isSaving(this)) {
                    this.savePlaylist();
               }
          }

          if (cacheUpdateTask != null) {
               cacheUpdateTask.cancel(true);
               cacheUpdateTask = null;
          }

          // A bind still pending or dropped by a disconnect is unbound too, so the next onStart
          // binds again.
          if (serviceConnected || serviceBindRequested) {
               this.unbindService(playerConnection);
               serviceConnected = false;
               serviceBindRequested = false;
          }
          if (cacheBound) {
               this.unbindService(cacheConnection);
               cacheBound = false;
          }

          if (audioServiceReceiver != null) {
               this.unregisterReceiver(audioServiceReceiver);
               audioServiceReceiver = null;
          }

          if (setRingtoneReceiver != null) {
               this.unregisterReceiver(setRingtoneReceiver);
               setRingtoneReceiver = null;
          }

          if (playlistManagerReceiver != null) {
               this.unregisterReceiver(playlistManagerReceiver);
               playlistManagerReceiver = null;
          }

          trackTitleView = null;
          seekBar = null;

          this.stopRefreshAnimation();
     }

     /**
      * Colours the controls bar with the toolbar's background when one is given (-1 means none),
      * then recolours the controls with the foreground colour.
      */
     @Override
     protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
          if (backgroundColor != -1) {
               musicControlsColor = backgroundColor;
               final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
               if (musicControls != null) {
                    musicControls.setBackgroundColor(musicControlsColor);
               }
          }

          applyThemeColors(foregroundColor);
     }

     /**
      * Sets themeColor and controlTint and applies them. With -1, themeColor comes from the
      * primary colour of the toolbar theme and stays unchanged if that theme attribute cannot be
      * resolved. controlTint is the theme's inactive variant of themeColor. Play, pause, previous,
      * next and the labels use themeColor; the shuffle and repeat indicators start with
      * controlTint until their update methods recolour them.
      */
     private void applyThemeColors(int primaryColor) {
          int toolbarThemeRes;

          if (primaryColor == -1) {
               toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
               if (toolbarThemeRes != 0) {
                    primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                    themeColor = primaryColor;
               }
          } else {
               themeColor = primaryColor;
          }

          controlTint = themeColor;
          toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
          if (toolbarThemeRes != 0) {
               controlTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
          }

          ImageView imageView;
          TextView textView;

          imageView = (ImageView) findViewById(R.id.play);
          if (imageView != null) {
               imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }

          imageView = (ImageView) findViewById(R.id.pause);
          if (imageView != null) {
               imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }

          textView = (TextView) findViewById(R.id.track_title);
          if (textView != null) {
               textView.setTextColor(themeColor);
          }

          textView = (TextView) findViewById(R.id.time_current);
          if (textView != null) {
               textView.setTextColor(themeColor);
          }

          imageView = (ImageView) findViewById(R.id.prev);
          if (imageView != null) {
               imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }

          imageView = (ImageView) findViewById(R.id.next);
          if (imageView != null) {
               imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }

          imageView = (ImageView) findViewById(R.id.indicator_shuffle);
          if (imageView != null) {
               imageView.setColorFilter(controlTint, android.graphics.PorterDuff.Mode.SRC_IN);
          }

          imageView = (ImageView) findViewById(R.id.indicator_repeat);
          if (imageView != null) {
               imageView.setColorFilter(controlTint, android.graphics.PorterDuff.Mode.SRC_IN);
          }

          textView = (TextView) findViewById(R.id.time_total);
          if (textView != null) {
               textView.setTextColor(themeColor);
          }
     }

     @Override
     public void onDelayedAdLoad() {
          super.onDelayedAdLoad();

          final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
          AdManager.loadContentAd(this, contentAdLayout);
     }

     /**
      * Handles the control bar buttons by id. Play gives the player this playlist and plays its
      * current index, or 0 without a playlist. Pause and stop send their actions. Previous and
      * next go through the player when it plays this playlist; otherwise they only move this
      * playlist's cursor and redraw, starting nothing. Shuffle toggles, and repeat cycles OFF,
      * ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
      */
     @Override
     public void onClick(View v) {

          if (v != null) {
               int resId;
               resId = v.getId();

               if (resId == R.id.play) {
                    if (audioService != null) {
                         final Intent serviceIntent;

                         audioService.setPlaylist(playlist);
                         audioService.startIndex = 0;

                         serviceIntent = new Intent(audioService.getPlayAction(), null,
                                 this, audioService.getClass()
                         );
                         serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                         serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                         this.startService(serviceIntent);

                         getEventName();
                         this.getActivityTitleForAnalytics();
                    }
               } else {
                    if (resId == R.id.pause) {
                         if (audioService != null) {
                              final Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                      this, audioService.getClass()
                              );
                              this.startService(serviceIntent);
                         }
                    } else {
                         if (resId == R.id.stop) {
                              if (audioService != null) {
                                   final Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass()
                                   );
                                   this.startService(serviceIntent);
                              }
                         } else {
                              if (resId == R.id.prev) {
                                   if (this.isPlayingThisPlaylist()) {
                                        final Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
                                                this, audioService.getClass()
                                        );
                                        this.startService(serviceIntent);
                                   } else {
                                        if (playlist != null) {
                                             playlist.previous();

                                             final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                             if (adapter != null) {
                                                  adapter.notifyDataSetChanged();
                                             }
                                        } else {
                                             Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }
                                   }
                              } else {
                                   if (resId == R.id.next) {
                                        if (this.isPlayingThisPlaylist()) {
                                             final Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                                                     this, audioService.getClass()
                                             );
                                             this.startService(serviceIntent);
                                        } else {
                                             if (playlist != null) {
                                                  playlist.advance(Playlist.AdvanceReason.MANUAL);

                                                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                                  if (adapter != null) {
                                                       adapter.notifyDataSetChanged();
                                                  }
                                             } else {
                                                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                             }
                                        }
                                   } else {
                                        if (resId == R.id.indicator_shuffle) {
                                             if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                                          getString(R.string.audio_shuffle_is_on)
                                                  );
                                             } else {
                                                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                                          getString(R.string.audio_shuffle_is_off)
                                                  );
                                             }
                                        } else {
                                             if (resId == R.id.indicator_repeat) {
                                                  Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                                                  switch (repeatMode) {
                                                       case OFF:
                                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                                    getString(R.string.repeating_current_song)
                                                            );
                                                            break;

                                                       case ONE_TRACK:
                                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                                    getString(R.string.repeating_all_songs)
                                                            );
                                                            break;

                                                       case ALL_TRACKS:
                                                            setRepeatMode(Playlist.RepeatMode.OFF,
                                                                    getString(R.string.repeat_is_off)
                                                            );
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
     }

     // True when the cached copy of the given track exists on disk.
     private boolean isCachedFileAvailable(String uri) {
          // False without a cache service or uri; otherwise asks the cache service for the local
          // path and checks that the file is there.
          return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                  && new File(audioCacheService.getPath(uri)).exists();
     }

     /**
      * Toggles the elapsed-time label on and off while playback is paused; created in an
      * initializer below.
      */
     private Blinker blinkController;

     /**
      * Colours for active and inactive controls, replaced by applyThemeColors during onCreate.
      */
     private int themeColor = -536870913;
     private int controlTint = -536870913;

     private ServiceConnection cacheConnection;
     {
          // Instance initializers run before onCreate, so both connections exist when onStart
          // first binds.
          cacheConnection = new ServiceConnection() {
               // On connection, takes the service from the binder, marks the cache bound, passes
               // the cache data file name to queueFile and starts a CacheUpdateTask that
               // reconciles the list's download states.
               @Override
               public void onServiceConnected(ComponentName name, IBinder service) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

                    cacheBound = true;
                    audioCacheService.queueFile("Audio320403_cache.dat");
                    cacheUpdateTask = new CacheUpdateTask();
                    cacheUpdateTask.activity = Audio320403.this;
                    cacheUpdateTask.execute();
               }

               // Clears the bound flag on a disconnect; the service reference itself is kept.
               @Override
               public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    playlistTask = null;
               }
          };
     }

     private ServiceConnection playerConnection;
     private boolean serviceBindRequested = false;

     {
          playerConnection = new ServiceConnection() {
               // Stores the player, updates the bar and starts blinking if paused. If the player
               // holds a non-empty matching playlist, the screen adopts that object so both share
               // one list; if it holds none or an empty one, it receives this playlist; a
               // non-matching one is left alone. A pending refresh then plays track 0, and the
               // indicators show the stored modes.
               @Override
               public void onServiceConnected(ComponentName name, IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

                    serviceConnected = true;

                    updateSeekBar();

                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                         if (blinkController != null) {
                              blinkController.start();
                         }
                    }

                    if ((playlist != null) && (audioService != null)) {
                         final Playlist albumPlaylist = audioService.getPlaylist();
                         if ((albumPlaylist != null) && (albumPlaylist.size() != 0)) {
                              if (playlist.matches(albumPlaylist)) {
                                   playlist = albumPlaylist;
                                   audioService.startIndex = 0;
                                   audioService.setAutoPlay(false);
                                   final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                   if (adapter != null) {
                                        adapter.setPlaylist(albumPlaylist);
                                   }
                              }
                         } else {
                              audioService.setPlaylist(playlist);
                              audioService.startIndex = 0;
                              audioService.setAutoPlay(false);
                         }
                         if (refreshPending) {
                              playTrackAt(0);
                              refreshPending = false;
                         }
                    }

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
               }

               // Only the connected flag changes; serviceBindRequested stays set, so onStart does
               // not bind again until onStop resets it.
               @Override
               public void onServiceDisconnected(ComponentName name) {
                    serviceConnected = false;
               }
          };
     }

     /**
      * Visibility applied on the next blink; each run applies it and flips it.
      */
     private boolean blinkVisible = false;

     /**
      * Created with the activity, so it posts to the main thread's looper; lookup callbacks use it
      * to run dialog work there.
      */
     private final Handler handler = new Handler();

     {
          // Each run shows or hides the elapsed label, doing nothing once the view is gone.
          blinkController = new Blinker(
                  new Runnable() {
                       @Override
                       public void run() {
                            if (currentTimeView != null) {
                                 currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                 blinkVisible = !blinkVisible;
                            }
                       }
                  }
          );
     }

     private Runnable progressUpdater;

     {
          // Moves the bar and elapsed label to the player's position and reschedules itself a
          // second later while the player plays. It stops once playback stops, the player is gone
          // or onStop has dropped the seek bar.
          progressUpdater = new Runnable() {
               @Override
               public void run() {
                    if ((audioService == null) || (seekBar == null)) {
                         return;
                    }

                    final int position = audioService.getPosition();
                    String currentText;
                    if (position != -1) {
                         seekBar.setProgress(position);
                         currentText = TimeFormatter.format(position);
                    } else {
                         seekBar.setProgress(position);
                         currentText = "0:00";
                    }
                    setTimeCurrent(currentText);

                    if (audioService.isPlaying()) {
                         seekBar.postDelayed(progressUpdater, 1000);
                    }
               }
          };
     }

     private int displayRotation = -1;

     /**
      * Applies a shuffle mode to this playlist and to the player's, stores it and shows msg when
      * non-empty. Choosing SHUFFLE reshuffles this playlist; the player's is reshuffled only when
      * there is no playlist here or hasSameOrder reports a different order, so a player list whose
      * order already agrees with this one is left as is.
      */
     private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

          if (playlist != null) {
               playlist.shuffleMode = mode;
               if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
               }
          }

          Playlist albumPlaylist = null;
          if (audioService != null) {
               albumPlaylist = audioService.getPlaylist();
          }

          if (albumPlaylist != null) {
               albumPlaylist.shuffleMode = mode;

               if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if ((playlist == null) ||
                            (!albumPlaylist.hasSameOrder(playlist))) {
                         albumPlaylist.shuffle();
                    }
               }
          }

          updateShuffleIndicator(mode);

          SharedPreferences preferences = this.getAudioPreferences();
          if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();
               if (editor != null) {
                    editor.putString("PLAYLIST_MODE", mode.name());
                    editor.commit();
               }
          }

          if ((msg != null) && (msg.length() > 0)) {
               showToast(msg);
          }
     }

     /**
      * SHUFFLE keeps the current icon and tints it with themeColor; SEQUENTIAL, or any other mode,
      * resets the icon and tints it with controlTint.
      */
     private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
          ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
          if (indicator != null) {
               int tintColor;

               switch (shuffleMode) {
                    case SHUFFLE:
                         tintColor = themeColor;
                         break;

                    case SEQUENTIAL:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                         tintColor = controlTint;
                         break;

                    default:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                         indicator.setColorFilter(controlTint, android.graphics.PorterDuff.Mode.SRC_IN);
                         return;
               }

               indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }
     }

     /**
      * OFF shows the plain repeat icon with controlTint, ONE_TRACK the repeat-one icon with
      * themeColor, ALL_TRACKS the plain icon with themeColor; any other mode shows the plain icon
      * with controlTint.
      */
     private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
          int tintColor;

          ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
          if (indicator != null) {
               switch (repeatMode) {
                    case OFF:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         tintColor = controlTint;
                         break;

                    case ONE_TRACK:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                         tintColor = themeColor;
                         break;

                    case ALL_TRACKS:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                         indicator.setColorFilter(tintColor);
                         tintColor = themeColor;
                         break;

                    default:
                         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         indicator.setColorFilter(controlTint, android.graphics.PorterDuff.Mode.SRC_IN);
                         return;
               }

               indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }
     }

     /**
      * Sets the repeat mode on the player and on this playlist, shows it on the indicator, stores
      * it under REPEAT_MODE and shows msg when non-empty.
      */
     private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

          if (audioService != null) {
               audioService.setRepeatMode(mode);
          }


          if (playlist != null) {
               playlist.repeatMode = mode;
          }

          updateRepeatIndicator(mode);

          SharedPreferences preferences = this.getAudioPreferences();
          if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();
               if (editor != null) {
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
               }
          }

          if ((msg != null) && (msg.length() > 0)) {
               showToast(msg);
          }
     }

     /**
      * Shows a message with OK and Cancel; both buttons share one listener, which tells them apart
      * by the button constant it receives. The first parameter is the message text itself.
      */
     private void showConfirmDialog(String messageId,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
          new android.support.v7.app.AlertDialog.Builder(this)
                  .setMessage(messageId)
                  .setPositiveButton(getString(android.R.string.ok), listener)
                  .setNegativeButton(getString(android.R.string.cancel), listener)
                  .setOnCancelListener(cancelListener)
                  .create()
                  .show();
     }

     /**
      * Called by the lookup listeners with the result. The task and pending item are cleared at
      * once and the dialog work is posted through handler. With metadata other than the empty
      * instance, the title gains the stream's song title after a blank line, and a stream block
      * lists online status, listeners, peak, maximum and bitrate, one per line; otherwise only the
      * item title is used. Artist, album and year are blanked.
      */
     void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
          this.currentTask = null;
          this.pendingItem = null;
          if (handler != null) {
               handler.post(new Runnable() {
                    @Override
                    public final void run() {
                         Audio320403.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                         String shoutcastInfo = "";

                         // Compared by identity with the shared empty instance.
                         if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                              String lineSep = System.getProperty("line.separator");

                              if ((metadata.getSongTitle().length() > 0)) {
                                   trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                              } else {
                                   trackInfoTitle = item.title;
                              }

                              shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                              shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                              shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
                              shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                              shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);

                         } else {
                              trackInfoTitle = item.title;
                         }
                         trackInfoShoutcast = shoutcastInfo;
                         trackInfoArtist = "";
                         trackInfoAlbum = "";
                         trackInfoYear = "";
                         trackInfoDescription = item.description;
                         trackInfoScrollY = 0;
                         showingTrackInfo = true;
                         Audio320403.this.showDialog(DIALOG_TRACK_INFO);
                         hasNewStatus(item.uri);
                    }
               });
          }
     }

     /**
      * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, any non-null
      * uri qualifies.
      */
     private boolean hasNewStatus(String uri) {
          return ((uri != null) && (!uri.equals(lastBadHtml)));
     }

     /**
      * One Toast reused for every message, so a new mode message replaces the previous text
      * instead of queuing another toast.
      */
     private Toast toast = null;

     private void showToast(String msg) {
          if ((msg != null) && (msg.length() > 0)) {
               if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
               }
               if (toast != null) {
                    toast.setText(msg);
                    toast.show();
               }
          }
     }

     // Brings the cache states of the playlist's tracks in line with the player and the files on disk.
     final class CacheUpdateTask extends AsyncTask {
          /**
           * Must be set before execute; cacheConnection sets it. The task reads the activity's
           * fields from its background thread.
           */
          Audio320403 activity;

          /**
           * Compares each track's cache record with the player and the files on disk, and returns
           * whether any record changed. The loops check isCancelled between tracks, so the cancel
           * in onStop ends them early.
           */
          @Override
          protected final Object doInBackground(Object[] params) {
               Playlist currentPlaylist = activity.playlist;
               AudioCacheService cache = activity.audioCacheService;
               AudioService player = activity.audioService;
               boolean changed = false;
               if (currentPlaylist != null && cache != null) {
                    boolean cacheEnabled = NetworkUtils.isCacheAvailable();
                    boolean autoDownload = NetworkUtils.isDownloadAllowed();
                    if (player != null) {
                         boolean playingThisPlaylist = currentPlaylist.matches(player.getPlaylist());
                         // When the player is on another playlist, AudioItem.empty() is used for
                         // the comparison.
                         AudioItem currentItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                         int count = currentPlaylist.size();
                         for (int i = 0; i < count && !isCancelled(); i++) {
                              AudioItem track = currentPlaylist.getItem(i);
                              if (track != null) {
                                   String uri = track.uri;
                                   boolean isCurrent = track.matches(currentItem);
                                   if (cache.containsItem(uri)) {
                                        CacheItem cacheItem = cache.getItem(uri);
                                        // A downloaded flag is dropped when caching is on and the
                                        // cached file is missing.
                                        if (cacheItem.saved && cacheEnabled && !activity.isCachedFileAvailable(uri)) {
                                             cache.setSaved(uri, false);
                                             changed = true;
                                        }
                                        CacheItem.CacheState state = cacheItem.state;
                                        // A queued track starts downloading when automatic
                                        // downloads are allowed and it is cacheable and not live.
                                        // Otherwise a record still marked playing or streaming is
                                        // reset to STOPPED unless it belongs to the current track
                                        // of this playlist.
                                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                             if (track.isCacheable() && !track.type.isLiveStream()) {
                                                  cache.download(track.uri, false, false);
                                             }
                                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                                && (!playingThisPlaylist || !isCurrent)) {
                                             cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                             changed = true;
                                        }
                                   }
                                   // The current track takes its state from the player: STREAMING
                                   // or PLAYING while playing, depending on whether it streams,
                                   // PAUSED when paused; in any other player state the record is
                                   // left unchanged.
                                   if (playingThisPlaylist && isCurrent) {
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
                         // Without a player only saved flags whose files are gone are cleared,
                         // with the same checks as above.
                         int count = currentPlaylist.size();
                         for (int i = 0; i < count && !isCancelled(); i++) {
                              AudioItem track = currentPlaylist.getItem(i);
                              if (track != null) {
                                   String uri = track.uri;
                                   if (cache.containsItem(uri)
                                           && cache.getItem(uri).saved
                                           && cacheEnabled && !activity.isCachedFileAvailable(uri)) {
                                        cache.setSaved(uri, false);
                                        changed = true;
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
           * Redraws the list only when records changed and the task was not cancelled.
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
}
