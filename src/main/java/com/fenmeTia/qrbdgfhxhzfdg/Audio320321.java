/*
 * Runs a playlist screen for an audio player. It builds or loads the track list, binds to
 * AudioService for playback and to AudioCacheService for downloads, and keeps the seek bar,
 * play/pause buttons, shuffle and repeat indicators and title line in step with the services'
 * broadcasts. The list comes either straight from resource arrays or from
 * Audio320321_PlaylistManager, which loads, expands and saves it and reports back through
 * PlaylistManagerReceiver. Track info is fetched behind progress dialog 3 by background tasks
 * whose results reach showTrackInfo, which fills the shared trackInfo fields and opens dialog 2.
 * Services and receivers are attached in onStart and released in onStop, so their callbacks arrive
 * only between those two calls.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the transport buttons and indicators, and the
 * adapter's row-click and context-menu listener. Taps on rows and on buttons therefore all end in
 * playTrack, onClick or onContextItemSelected here.
 */
public class Audio320321 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Vertical scroll of the track-info dialog's content. It is saved in onSaveInstanceState,
    * reapplied by onPrepareDialog(2) after layout, and reset to 0 by showTrackInfo for each new
    * result.
    */
   int trackInfoScrollY;
   /**
    * True while dialog 2 should be on screen. It is set by showTrackInfo and the listener tasks
    * and cleared by the dialog's OK button or a cancel. onCreate reads it to choose a max age of 0
    * for loadPlaylist while the dialog is up.
    */
   boolean showingTrackInfo;

   private static boolean initialized = true;
   /**
    * Static and shared by all instances. isParentReachable asks it whether the parent screen can
    * be reached.
    */
   private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

   /**
    * When true, the next refreshAdapter or service connection starts playback at track 0 and
    * clears it. onCreate always sets it to false.
    */
   private boolean pendingRefresh;
   private boolean progressRunning;
   /**
    * Decides in onCreateOptionsMenu whether the refresh action stays in the menu. It is set true
    * for lists the playlist manager expands.
    */
   private boolean needRefresh;
   /**
    * True when the resource arrays describe a list that the playlist manager must expand. It
    * governs saving in onStop and reloading in onRestart, and it is kept across recreation as
    * PlaylistIsExpandable.
    */
   private boolean playlistExpandable;
   private boolean retainedConfig;

   /**
    * Last toolbar swatch color from onToolbarSwatchReady, used as the music controls' background.
    */
   private int toolbarColor;
   private Playlist playlist;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private boolean blinkVisible = false;
   private MenuItem refreshItem;
   /**
    * Background lookup that currently feeds dialog 3. onDestroy and a cancel of the progress
    * dialog cancel it, and showTrackInfo clears it once a result is in.
    */
   TrackInfoTask pendingTask;
   /**
    * isNewErrorHtml compares a live stream's uri against this value. An equal uri makes dialog 3
    * show empty metadata instead of fetching again. It is saved and restored under the
    * LastBad7Html key.
    */
   volatile String lastErrorHtml;
   private CacheObserver lookupTask;
   /**
    * Values that dialog 2 shows. Every writer sets all six before showDialog(2), and
    * onPrepareDialog hides the heading, rule and text of each section whose value is null or
    * empty.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Inflated each time dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
    * reads its scroll offset.
    */
   private View trackInfoView;
   private String statusText;
   /**
    * Set in playerConnection.onServiceConnected and nulled only in onDestroy, so it outlives
    * onStop. Almost every control path checks it for null first.
    */
   private AudioService audioService;
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   /**
    * cacheBound takes bindService's return value in onStart and is set again on connect. It can be
    * true before cacheService is assigned, so code that calls the service also checks
    * cacheService.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   /**
    * A new task is started on each cache-service connect, and onStop cancels it before unbinding.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Each receiver is non-null exactly while it is registered. onStart creates and registers them,
    * and onStop unregisters and nulls them.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private Toast toast = null;

   /**
    * Item whose info dialog 3 is fetching. It is saved as GettingTrackInfo, so a recreated
    * activity prepares dialog 3 with it and repeats the lookup.
    */
   AudioItem pendingItem;
   /**
    * Resource id of the app name, resolved on the first onCreate. It is the last fallback text
    * when sharing.
    */
   int stationId = -1;
   private int pendingRequestCode = -1;
   private int pendingRequestType = -1;
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Overwritten by applyThemeColors at the end of onCreate. normalColor tints the transport
    * controls and the time and title text. accentColor tints the shuffle and repeat indicators in
    * their off state.
    */
   private int normalColor = -536870913;
   private int accentColor = -536870913;

   /**
    * Gate the ringtone, notification, alarm and share entries in the context menu and their
    * handlers. showShareAction decides whether the toolbar keeps its share item.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = false;
   private boolean showShareAction = false;
   private int displayRotation = -1;

   /**
    * Example: "Audio" lower-cased and suffixed gives "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * The stored preference wins over everything else. valueOf throws for a stored name that is not
    * a ShuffleMode, and it cannot return null, so the fallbacks below apply only when getPrefs()
    * returns null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Applies the mode to both the shown list and the service's list, redraws the indicator, and
    * stores the choice under PLAYLIST_MODE, which getShuffleMode reads first. The toast is shown
    * only for a non-empty message, so menu callers pass null to stay silent.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;

         // Only the switch to SHUFFLE reorders the list. SEQUENTIAL just sets the mode field here.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;

      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;

         // The service list is reshuffled only when its order differs from the order just given to
         // playlist, so a list already in that order is not shuffled a second time.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the stored mode is in place before any later
            // getShuffleMode call, such as the one in onPrepareOptionsMenu.
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * Same priority as getShuffleMode: stored preference first, then the playlist, then the
    * service, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Unlike shuffle, the service is told through its own setRepeatMode rather than by writing its
    * list's field. The mode is stored under REPEAT_MODE, which getRepeatMode reads before any
    * other source.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * Sequential mode is drawn in the accent color and shuffle in the normal color, so an active
    * mode stands out.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      int color;

      if (shuffle != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = accentColor;
               break;
            case SHUFFLE:
               color = normalColor;
               break;
            // Any other shuffle value gets the sequential look and returns early, skipping the
            // shared filter call below.
            default:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Repeat-one swaps in the single-track icon. Both active modes use the normal color, and OFF
    * uses the accent color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
      int color;

      if (repeat != null) {
         switch (repeatMode) {
            case OFF:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = accentColor;
               break;
            case ONE_TRACK:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = normalColor;
               break;
            case ALL_TRACKS:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = normalColor;
               break;
            // Any other repeat value falls back to the OFF look and returns before the shared
            // filter call.
            default:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Checks run in order: external storage mounted, playlist present, valid index, not a live
    * stream, and telephony for the ringtone type. Each failure shows its own toast and starts
    * nothing.
    */
   private void startRingtoneService(int itemIndex, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(itemIndex)) {
               audioItem = playlist.getItem(itemIndex);
            }

            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  // Live streams are refused with a message that names the requested kind through
                  // getRingtoneTypeLabel, so the type must be one of the three RingtoneManager
                  // values.
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  // Everything the service needs travels as extras: the item itself, the
                  // playlist's folder and the RingtoneManager type. The result comes back as
                  // RINGTONE_SET or ERROR to SetRingtoneReceiver.
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                  ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                  ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                  startService(ringtoneIntent);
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * requestType is the playlist track index, not a ringtone type. requestCode picks the sound
    * kind: 1 for ringtone, 2 for notification, 3 for alarm. Both are held in pendingRequestCode
    * and pendingRequestType, so the permission result or the dialog buttons can finish the job.
    * They are reset to -1 once the job is done or refused.
    */
   private void requestStoragePermission(int requestCode, int requestType) {
      pendingRequestCode = requestCode;
      pendingRequestType = requestType;

      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // Shows the explanation dialog first when the system asks for it. The positive button
         // re-requests the permission using the stored code, and the negative button or a cancel
         // clears the pending pair.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio320321.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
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
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                     }
                  });
         }

         else {
            // The system answers in onRequestPermissionsResult with this same requestCode, where
            // 1, 2 and 3 map back to the three sound kinds.
            ActivityCompat.requestPermissions(this, new String[] {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }

      else {
         // Permission is already held, so the ringtone job starts at once and the pending pair is
         // cleared.
         switch (requestCode) {
            case 1:
               startRingtoneService(requestType, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               startRingtoneService(requestType, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               startRingtoneService(requestType, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestCode = -1;
         pendingRequestType = -1;
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by its which argument. A back press
    * or an outside tap goes to cancelListener instead, so callers clear their pending state in
    * both.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), listener).setNegativeButton(getString(android.R.string.cancel), listener).setOnCancelListener(cancelListener).create().show();
   }

   private boolean canWriteSystemSettings() {
      boolean canWrite = true;

      // Before API 23 there is no runtime check for system settings, so write access is treated as
      // granted.
      if (Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * Runs before the storage step when the app cannot write system settings. The positive button
    * opens the system write-settings screen for this package with request code 50, and
    * onActivityResult continues from there.
    */
   private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
      pendingRequestCode = requestCode;
      pendingRequestType = ringtoneType;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI opens the write-settings page for this app directly
                        // rather than the general list.
                        writeSettings.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(writeSettings, 50);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRequestType = -1;
               }
            });
   }

   /**
    * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE counts as no
    * phone.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Accepts only the three RingtoneManager types. Any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      int id;

      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE :
            id = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(id);
   }

   /**
    * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
    * per-activity file that savePlaybackState and refreshAdapter use.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Stores the first fully visible row, or 0 when none is, in the activity-scoped preferences,
    * apart from the shuffle and repeat file. With a playlist present, it also stores the playback
    * state and current track.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
               editor.putInt("listIndex", firstVisibleItem);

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
    * Gate used by the receivers, the seek bar and the prev/next buttons. It is false when either
    * side is missing, and otherwise whatever Playlist.matches decides against the service's list.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * If the menu item does not exist yet, progressRunning is set instead, and onCreateOptionsMenu
    * starts the spinner once the item is created. The flag is also kept across recreation as
    * StartProgressWhenActionReady.
    */
   private void showRefreshAction() {
      boolean startWhenReady;

      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startWhenReady = false;
      }
      else {
         startWhenReady = true;
      }

      progressRunning = startWhenReady;
   }

   /**
    * Also clears progressRunning, so a menu rebuilt later does not start the spinner again.
    */
   private void hideRefreshAction() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      progressRunning = false;
   }

   /**
    * Makes the service adopt newPlaylist while keeping its place in it. If the service is on some
    * other list that is neither the shown list nor the same as newPlaylist, it returns early and
    * the service keeps its own list. Otherwise the service's current track is found in newPlaylist
    * and made current there, and the service's playback state is copied across. The handover also
    * resets errorCount to 0.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            Playlist.prepare();

            if (servicePlaylist.matches(playlist) || servicePlaylist.matches(newPlaylist)) {
               int index = servicePlaylist.getCurrentIndex();

               // Find the service's current track in the new playlist
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  // The item is searched first with indexOf, then by uri, so a reloaded list whose
                  // item objects differ can still find the track. If both fail the index stays -1,
                  // isValidIndex rejects it, and newPlaylist keeps its own current index. Example:
                  // the service index is 4, but slot 4 no longer holds the service's current item,
                  // so the search runs.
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

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            else {
               return;
            }

            // The service's playback state is copied even when no matching index was found.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         // Also reached when the service had no list at all. The new list is then adopted without
         // any index or state sync.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Runs before each display of the options menu. The checked shuffle and repeat entries
    * therefore always match the stored modes, even after a toolbar indicator changed them.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

      if (shuffleItem != null) {
         SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

         if (shuffleSubMenu != null) {
            // Any mode other than SEQUENTIAL checks the "on" entry.
            int shuffleMenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            MenuItem shuffleMenuItem = shuffleSubMenu.findItem(shuffleMenuItemId);

            if (shuffleMenuItem != null) {
               shuffleMenuItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

      if (repeatItem != null) {
         SubMenu repeatSubMenu = repeatItem.getSubMenu();

         if (repeatSubMenu != null) {
            int repeatMenuItemId;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
               case OFF:
               default:
                  repeatMenuItemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  repeatMenuItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatMenuItemId = R.id.repeat_mode_all;
                  break;
            }

            MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatMenuItemId);

            if (repeatMenuItem != null) {
               repeatMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;
      // The context menu stores the track index as the item id and the action as the group id (see
      // onCreateItemContextMenu).
      int trackIndex = item.getItemId();

      // RecyclerView.NO_POSITION is -1. An item whose id is not a track index goes to the base
      // class unchanged.
      if (trackIndex != RecyclerView.NO_POSITION) {
         int group = item.getGroupId();
         AudioItem audioItem;
         Intent shareIntent;
         String shareText;
         String nowPlaying;
         boolean isPlaying;

         // Group ids are the action numbers set in onCreateContextMenu: 1 ringtone, 2
         // notification, 3 alarm, 4 share, 6 track info, 12 download, 13 cancel download and 19
         // delete download. The remaining groups act on the chosen track in the same way.
         switch (group) {
            case 1:
               // Each ringtone kind first needs system-settings write access, then storage
               // permission, and only then starts SetRingtoneService.
               if (ringtoneAllowed) {
                  if (canWriteSystemSettings()) {
                     requestStoragePermission(1, trackIndex);
                  }
                  else {
                     requestWriteSettingsPermission(1, trackIndex);
                  }
               }
               break;
            case 2:
               if (notificationAllowed) {
                  if (canWriteSystemSettings()) {
                     requestStoragePermission(2, trackIndex);
                  }
                  else {
                     requestWriteSettingsPermission(2, trackIndex);
                  }
               }
               break;
            case 3:
               if (alarmAllowed) {
                  if (canWriteSystemSettings()) {
                     requestStoragePermission(3, trackIndex);
                  }
                  else {
                     requestWriteSettingsPermission(3, trackIndex);
                  }
               }
               break;
            case 4:
               if (shareAllowed) {
                  shareIntent = null;

                  if (playlist != null) {
                     audioItem = playlist.getItem(trackIndex);

                     if (audioItem != null) {
                        nowPlaying = buildNowPlayingText(audioItem);

                        if (nowPlaying.length() == 0) {
                           String stationName = ResourceUtils.getAppName(this, stationId);

                           shareText = getString(R.string.listening_to, stationName);
                        }

                        else {
                           shareText = nowPlaying;
                        }

                        // ACTION_SEND with text/plain offers every app that accepts shared text.
                        // This intent is started without a chooser.
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;
            case 6:
               if (playlist != null) {
                  audioItem = playlist.getItem(trackIndex);

                  if (audioItem != null) {
                     audioItem.type.isLiveStream();
                     // The item is parked in pendingItem so that onPrepareDialog(3) can start the
                     // metadata lookup behind the progress dialog.
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            case 11:
               if (playlist != null) {
                  audioItem = playlist.getItem(trackIndex);

                  // Live streams and items that are not downloadable are never queued. If the
                  // cache service is not bound yet, the request is sent as a DOWNLOAD intent
                  // instead.
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        // The last flag is true here and false in the plain download case,
                        // matching the AUTOPLAY extra that the intent fallback sends when the
                        // service is not bound yet.
                        cacheService.download(audioItem.uri, false, true);
                     }
                     else {
                        Intent queueIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);

                        queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                        startService(queueIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            case 12:
               if (playlist != null) {
                  audioItem = playlist.getItem(trackIndex);

                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, false);
                     }
                     else {
                        Intent queueIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);

                        queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                        startService(queueIntent);
                     }
                  }
               }
               break;
            case 13:
               if (playlist != null) {
                  if (cacheService != null) {
                     audioItem = playlist.getItem(trackIndex);

                     if (audioItem != null) {
                        // Cancelling needs the bound service. There is no intent fallback as there
                        // is for download and delete.
                        cacheService.cancelDownload(audioItem.uri);
                     }
                  }
               }
               break;
            case 14:
            case 15:
               // Both groups play the chosen row, with the same analytics calls as a plain row
               // tap.
               playTrack(trackIndex);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            case 16:
               // Pause and stop act only when the chosen row is the current track of the list the
               // service is playing. A different row is ignored.
               if (audioService != null && playlist != null &&
                   playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // The action string comes from the service and the intent targets its runtime
                  // class, so the command reaches the same running service that is bound here.
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                  startService(pauseIntent);
               }
               break;
            case 17:
               if (audioService != null && playlist != null &&
                   playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                  startService(stopIntent);
               }
               break;
            case 18:
               if (audioService != null && playlist != null) {
                  boolean updated = false;

                  isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                  // Restarting from zero seeks the service only when this row is playing now.
                  // Otherwise only the stored cache position is reset, and that needs a bound
                  // cache service.
                  if (isPlaying) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                     }

                     updated = true;
                  }
                  else if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(trackIndex), 0);
                     updated = true;
                  }

                  if (updated) {
                     // Every row is redrawn so that the reset track shows its new position.
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               if (playlist != null) {
                  if (cacheService != null) {
                     audioItem = playlist.getItem(trackIndex);

                     if (audioItem != null) {
                        // Deletion goes through the bound service when there is one. Otherwise a
                        // DELETE intent carries the uri, so deletion also works before the cache
                        // service connects.
                        cacheService.deleteCachedFile(audioItem.uri);
                     }
                  }
                  else {
                     audioItem = playlist.getItem(trackIndex);

                     if (audioItem != null) {
                        Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            default:
               handled = super.onContextItemSelected(item);
               break;
         }
      }
      else {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions, such as NO_POSITION, are ignored.
      if (position < 0) {
         return;
      }

      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the per-track menu with the track index as every item's id and the action number as
    * its group, which onContextItemSelected reads back. With no playlist or an invalid index
    * nothing is added.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
      if (playlist != null) {
         if (playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
               menu.setHeaderTitle(item.title);
               // Track info is offered only when the item exists. A null item gets the generic
               // header and no info entry.
               menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }

            else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony. Notification and alarm sounds do not.
            if (ringtoneAllowed && hasTelephony()) {
               menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
               menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
               menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
               menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // The cache entry's state picks exactly one action: cancel while downloading, delete
            // once saved, otherwise download. This needs a cacheable, non-live item and a
            // connected cache service.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
               CacheItem cacheItem = cacheService.getItem(item.uri);

               if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                  menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
               }
               else if (cacheItem.saved) {
                  menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
               }
               else {
                  menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
               }
            }
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio320321_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Sets up the controls and the list, restores track-info and spinner state, then either builds
    * the list at once or leaves it to the playlist manager. Colors are applied last, once every
    * tinted view exists.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio320321_activity_title);

      // Always show the media control UI.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with the id from its own layout instead of an override.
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

      ImageButton prev = (ImageButton)findViewById(R.id.prev);

      if (prev != null) {
         prev.setOnClickListener(this);
      }

      ImageButton next = (ImageButton)findViewById(R.id.next);

      if (next != null) {
         next.setOnClickListener(this);
      }

      ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }

      ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);

      if (repeat != null) {
         repeat.setOnClickListener(this);
      }

      // audio_main must contain the recycler. It is used without a null check here and in later
      // methods such as playTrack and the receivers.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Row changes do not change the recycler's own size, so it can skip a full re-layout when
      // the adapter updates.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 means not yet resolved for this instance.
      if (stationId == -1) {
         stationId = ResourceUtils.getAppNameResId(this);
      }

      boolean gettingTrackInfo = false;

      // A non-null pendingItem means a track-info lookup was in flight when the activity was
      // destroyed. The lookup is restarted when dialog 3 is prepared again.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         gettingTrackInfo = pendingItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null) {
            // The restored status text is shown at once, before any service broadcast arrives.
            setTrackTitleText(statusText);
         }

         // These flags restore the menu and spinner state that onCreateOptionsMenu reads.
         progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      pendingRefresh = false;


      // While the playlist manager is already loading or expanding, no second load is started.
      // Only the refresh flag and the spinner are set up, and the manager's broadcast delivers the
      // list later.
      if (!Audio320321_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio320321_track_types,
            R.array.Audio320321_track_files);

         if (playlistExpandable) {
            // When a track-info dialog is open or being fetched, loadPlaylist gets a max age of 0.
            // Otherwise it gets 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms, the same value
            // onRestart passes.
            boolean restoreNow = !showingTrackInfo && !gettingTrackInfo;
            long maxAgeMillis = restoreNow ? 24L * 60L * 60L * 1000L : 0L;

            needRefresh = true;
            loadPlaylist(maxAgeMillis);
         }

         else {
            // A list that cannot be expanded is built here straight from the resource arrays, with
            // the stored modes, without going through the manager.
            Playlist.PlaylistExpander viewPlaylistBuilder = new Playlist.PlaylistExpander(this);

            // Uses the same playlistId as expandPlaylist, so a list built here and one expanded by
            // the manager carry the same id.
            viewPlaylistBuilder.playlistId = "Audio320321/playlist_800052_703316_320321";
            viewPlaylistBuilder = viewPlaylistBuilder.fromResources(this, R.array.Audio320321_track_files,
               R.array.Audio320321_track_titles, R.array.Audio320321_track_descriptions,
               R.array.Audio320321_track_types);

            viewPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            // The stored modes are applied before build, so the list starts with the user's
            // shuffle and repeat choice.
            viewPlaylistBuilder.shuffleMode = getShuffleMode();
            viewPlaylistBuilder.repeatMode = getRepeatMode();
            viewPlaylistBuilder.className = this.getClass().getName();

            playlist = viewPlaylistBuilder.build();

            refreshAdapter();
         }
      }
      else {
         // Only a fresh start computes expandability here. After recreation the saved
         // PlaylistIsExpandable value is kept.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320321_track_types,
               R.array.Audio320321_track_files);
            needRefresh = playlistExpandable;
         }

         if (Audio320321_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Allow volume to be controlled using the physical buttons on the device.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

      // Loads an ad into the content layout. onDelayedAdLoad repeats this for the same layout.
      AdManager.loadContentAd(this, layout);

      WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();

      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 tells applyThemeColors that there is no swatch yet, so colors come from the toolbar
      // theme until onToolbarSwatchReady supplies one.
      applyThemeColors(-1);
   }

   /**
    * Asks the playlist manager to read the saved JSON list. The outcome comes back as
    * PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which starts
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.action.LOAD", null,
         this, Audio320321_PlaylistManager.class);

      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320321_playlist.json");
      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(serviceIntent);
   }

   /**
    * The playlist is passed through the manager's static slot before the service starts, so the
    * SAVE intent carries only the file name.
    */
   private void savePlaylist() {
      // The SAVE outcome arrives as PLAYLIST_SAVED, which the receiver ignores, or as ERROR with
      // an ERROR_SAVING status.
      Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.action.SAVE", null,
         this, Audio320321_PlaylistManager.class);

      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320321_playlist.json");
      Audio320321_PlaylistManager.setPlaylist(playlist);

      startService(serviceIntent);
   }

   /**
    * Seeds the manager with an empty list that already holds the stored modes and cache key, then
    * asks it to fill the list from the resource arrays and save it afterwards. The spinner runs
    * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
    */
   private void expandPlaylist() {
      Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio320321_PlaylistManager.class);

      Playlist.PlaylistExpander viewPlaylistBuilder = new Playlist.PlaylistExpander(this);

      viewPlaylistBuilder.playlistId = "Audio320321/playlist_800052_703316_320321";
      viewPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      viewPlaylistBuilder.shuffleMode = getShuffleMode();
      viewPlaylistBuilder.repeatMode = getRepeatMode();
      viewPlaylistBuilder.className = this.getClass().getName();

      // The seeded list goes through the same static slot that savePlaylist and the
      // PLAYLIST_LOADED handler use.
      Audio320321_PlaylistManager.setPlaylist(viewPlaylistBuilder.build());

      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320321_track_files);
      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320321_track_titles);
      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320321_track_descriptions);
      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320321_track_types);
      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320321_playlist.json");
      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(serviceIntent);
      showRefreshAction();
   }

   /**
    * Connects the current playlist to the list view, scrolls back to the stored row and, if a
    * refresh is pending and the service is bound, may start playback at track 0. A missing
    * recycler makes it a no-op.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }

      // The adapter is created once. Later refreshes only swap the playlist in.
      if (recyclerView.getAdapter() == null) {
         // The activity is passed three times, as context, click listener and context-menu
         // listener.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio320321));
      }

      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Restores the row saved by savePlaybackState, or 0 when none was saved.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
         int firstVisibleItem = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(firstVisibleItem);
         }
      }

      // The flag is cleared only when both playlist and service exist, so the check repeats on the
      // next refresh until they do.
      if (pendingRefresh) {
         if (playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            boolean stopped = audioService.isStopped();

            // Reads as stopped || (paused && !samePlaylist). A paused service on this same list is
            // left paused.
            if (stopped || audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }

            pendingRefresh = false;
         }
      }
   }

   /**
    * Pause is shown only when the service is playing this activity's list. In every other case
    * play is shown.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean ready = isPlaying && isPlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null) {
         if (ready) {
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
         if (ready) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * The index is set on the playlist before the adapter item is read. Nothing plays while the
    * adapter has no item there or the service is not bound.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      AudioItem selectedItem;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

      if (selectedItem != null) {
         if (audioService != null) {
            // The service always adopts this list before the play request, so a row tap switches
            // it away from any other screen's list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());

            // The index travels in the intent so the service plays that exact row. The playlist's
            // current index was already set above to match.
            playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes the next setupSeekBar re-read the now-playing text from the
            // service, because that lookup only runs while titleView is null.
            titleView = null;

            // The first play also binds the service. Once it is bound, playerConnection sets up
            // the seek bar. When it is already bound, the seek bar is refreshed here.
            if (!serviceBound) {
               serviceStarting = true;

               bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               setupSeekBar();
            }
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The player type is read fresh from preferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // serviceStarting stops a second bind while the first is still connecting. onStop clears
      // both flags after unbinding.
      if (!serviceBound && !serviceStarting) {
         serviceStarting = true;

         Intent playIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
               AudioService.class);

         playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
         bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered once per start and unregistered in onStop. The null checks
      // keep a repeated onStart from registering twice.
      if (audioReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");

         audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null) {
            registerReceiver(audioReceiver, audioFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");

         ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_LOADED");

         playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, playlistFilter);
         }
      }

      // audioService survives onStop, so after a restart the seek bar is set up from the old
      // reference before the new connection replaces it.
      setupSeekBar();
   }

   /**
    * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled and
    * filled only when the service plays this list. Otherwise it is just disabled and left without
    * a listener.
    */
   private void setupSeekBar() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
               // Max and progress use the same units the service reports, so the thumb position is
               // position divided by duration.
               seekBar.setMax(audioService.getDuration());

               if (titleView == null) {
                  setTrackTitleText(audioService.getNowPlayingText());
               }

               String currentTime;
               int progress = audioService.getPosition();

               // The service reports -1 for an unknown position or duration. That is shown as 0
               // and "0:00".
               if (progress != -1) {
                  seekBar.setProgress(progress);
                  currentTime = TimeFormatter.format(progress);
               }
               else {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }

               setCurrentTimeText(currentTime);
               currentTime = "0:00";
               int audioDuration = audioService.getDuration();

               if (audioDuration != -1) {
                  currentTime = TimeFormatter.format(audioDuration);
               }

               setTotalTimeText(currentTime);

               // Starts the one-second refresh loop. seekUpdater reposts itself only while the
               // service is playing, so the loop ends on pause or stop.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(seekUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each call, so repeated setup does not
            // stack listeners.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               public void onProgressChanged(SeekBar seekBar, int progress,
                   boolean fromUser) {
                  // Only drags by the user seek. Progress set from broadcasts or from seekUpdater
                  // arrives with fromUser false, so it does not seek back into the service.
                  if (fromUser && audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }

                     // The time label follows the drag even if the service switched lists
                     // meanwhile. Only the seek is skipped then.
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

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
    * The view is looked up lazily and cached. If the view is missing, the call does nothing.
    * setCurrentTimeText below works the same way.
    */
   private void setTotalTimeText(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   private void setCurrentTimeText(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The list position and playback state are stored on every pause, because onStop is the last
      // place they could be.
      savePlaybackState();
      retainedConfig = false;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Back from the background: an EXPANDED status re-runs the expansion, and a SAVED status
      // reloads the stored list with a one-day max age.
      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Audio320321_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED) {
            // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. Any status other than EXPANDED or
            // SAVED does nothing here.
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change. onPause clears it
      // again.
      retainedConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Saves everything onCreate reads back: the pending lookup item, the error text, dialog 2's
      // contents and scroll, the spinner and refresh flags, and the status line. The pending item
      // is stored only when present, and onCreate treats its absence as no lookup in flight.
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read only while the info dialog is open. The trackInfoScrollY value
      // from before is written again otherwise.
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
      outState.putBoolean("StartProgressWhenActionReady", progressRunning);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1 to 3 come from requestStoragePermission and pick the sound kind. The track index
      // comes from pendingRequestType, so it must still hold the value stored when the request was
      // made.
      switch (requestCode) {
         case 1:
            // grantResults can be empty when the permission request is interrupted, so its length
            // is checked before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startRingtoneService(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startRingtoneService(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startRingtoneService(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared on every path, including other request codes passed to super, so a later result
      // cannot reuse a stale track index.
      pendingRequestCode = -1;
      pendingRequestType = -1;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected void onUserLeaveHint() {
   }

   /**
    * A menuColor of -1 means the swatch gave no toolbar color, so the music control background is
    * left unchanged.
    */
   protected void onToolbarSwatchReady(int menuColor, int windowColor) {
      // Example: a swatch of -1 skips the background and passes windowColor through alone.
      if (menuColor != -1) {
         toolbarColor = menuColor;

         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(windowColor);
   }

   /**
    * A windowColor of -1 means no swatch, so the normal color comes from the toolbar theme's
    * primary text color. The accent color is the theme's secondary text color, with normalColor
    * passed as its default. If the toolbar theme attribute is 0, both colors keep what they had
    * before.
    */
   private void applyThemeColors(int windowColor) {
      if (windowColor == -1) {
         int toolbarThemeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

         if (toolbarThemeAttribute != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarThemeAttribute);

            normalColor = ThemeUtils.getPrimaryColor(context);
         }
      }

      else {
         normalColor = windowColor;
      }

      accentColor = normalColor;

      int toolbarThemeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (toolbarThemeAttribute != 0) {
         Context context = ThemeUtils.getThemedContext(this, toolbarThemeAttribute);

         int primaryColor = ThemeUtils.getInactiveColor(context, normalColor);

         accentColor = primaryColor;
      }

      ImageView play = (ImageView)findViewById(R.id.play);

      if (play != null) {
         play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView)findViewById(R.id.pause);

      if (pause != null) {
         pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView)findViewById(R.id.track_title);

      if (title != null) {
         title.setTextColor(normalColor);
      }

      TextView currentTime = (TextView)findViewById(R.id.time_current);

      if (currentTime != null) {
         currentTime.setTextColor(normalColor);
      }

      ImageView prev = (ImageView)findViewById(R.id.prev);

      if (prev != null) {
         prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = (ImageView)findViewById(R.id.next);

      if (next != null) {
         next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

      if (shuffle != null) {
         shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeat != null) {
         repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView)findViewById(R.id.time_total);

      if (totalTime != null) {
         totalTime.setTextColor(normalColor);
      }
   }

   /**
    * Routes the transport buttons and indicators by view id. A null view is ignored.
    */
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               // Play hands the service this list first, so it resumes this screen's list even if
               // another screen had loaded a different one.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                   audioService.getClass());

               // Resumes at the list's current index. Without a playlist it starts at 0.
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

               playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
               startService(playIntent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               // Pause and stop are sent whatever list the service is playing. Prev and next, by
               // contrast, check isPlayingThisPlaylist first.
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());

               startService(pauseIntent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());

               startService(stopIntent);
            }
         }
         else if (id == R.id.prev) {
            // When the service is not playing this list, prev and next only move the list's
            // current index and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
               Intent playIntent = new Intent(audioService.getPrevAction(), null, this,
                  audioService.getClass());

               startService(playIntent);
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
            if (isPlayingThisPlaylist()) {
               Intent playIntent = new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());

               startService(playIntent);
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
            String newShuffleString;
            Playlist.ShuffleMode newShuffleMode;

            // Anything other than SEQUENTIAL counts as on, so a tap always lands on the opposite
            // of the stored mode and saves it.
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
            if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
               newShuffleString = getString(R.string.audio_shuffle_is_on);
            }
            else {
               newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               newShuffleString = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(newShuffleMode, newShuffleString);
         }
         else if (id == R.id.indicator_repeat) {
            String message = null;
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            Playlist.RepeatMode newRepeatMode;

            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new
            // mode.
            switch (oldRepeatMode) {
               case OFF:
                  newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                  message = getString(R.string.repeating_current_song);
                  break;
               case ONE_TRACK:
                  newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  message = getString(R.string.repeating_all_songs);
                  break;
               case ALL_TRACKS:
                  newRepeatMode = Playlist.RepeatMode.OFF;
                  message = getString(R.string.repeat_is_off);
                  break;
               default:
                  // An unknown mode leaves the setting and the icon unchanged.
                  newRepeatMode = null;
                  break;
            }

            if (newRepeatMode != null) {
               setRepeatMode(newRepeatMode, message);
            }
         }
      }
   }

   @Override
   protected void onStop() {
      super.onStop();

      // The list is saved on stop only when it is expandable and the manager is not already saving
      // or expanding, so no second write starts.
      if (playlistExpandable && !Audio320321_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         // Cancelled before the cache service is unbound, because doInBackground reads
         // cacheService and audioService straight from the activity.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || serviceStarting) {
         // Unbinding also runs while only starting, because bindService was already issued and the
         // connection must be released.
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

      // playerConnection starts the blink again when it connects to a paused player.
      if (progressBlinker != null && currentTimeView != null) {
         progressBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }

      // Cleared so that the views are looked up again after a restart.
      titleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isParentReachable() {
      return helper.isReachable(this, "material");
   }

   public String[] getParentClassNamesArray() {
      Resources res = getResources();

      return res.getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the one requestWriteSettingsPermission used. Every result, including 50,
    * is also passed to the base class.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Return from the write-settings screen. If the permission is now granted, the storage step
      // is resumed with the saved code and track. If it is still denied, the pending pair is
      // dropped.
      if (requestCode == 50) {
         if (canWriteSystemSettings()) {
            if (pendingRequestCode != -1 && pendingRequestType != -1) {
               requestStoragePermission(pendingRequestCode, pendingRequestType);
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
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // With the share action shown, the toolbar item is forced visible with its icon. Otherwise
      // the item is removed from the menu.
      if (showShareAction) {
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

      // The refresh action is kept only for lists that need refreshing. Otherwise it is removed
      // and refreshItem is nulled, so the spinner calls do nothing.
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);

         if (progressRunning) {
            showRefreshAction();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;

      switch (item.getItemId()) {
         case R.id.refresh:
            // Refresh menu item clicked
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.goto_current_track:
            // This entry only shows a message and does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());

               startService(stopIntent);
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               // Repeat entries need a playlist. Without one they fall through to the base class.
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
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
               handled = false;
            }
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Reported as unhandled, so after the mode is set the item still goes to
            // super.onOptionsItemSelected.
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.share:
            String nowPlaying = "";

            // Share text comes from the service's now-playing text, skipping the no-track
            // placeholder, with the stream URL appended for URL items. Without a prepared service
            // it comes from the list's current item. The station name is used as the last
            // fallback.
            if (audioService != null && audioService.isPrepared()) {
               String trackTitle = audioService.getNowPlayingText();

               if (trackTitle != null && trackTitle.length() > 0 &&
                   !trackTitle.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, trackTitle);
               }

               AudioItem currentItem = audioService.getCurrentItem();

               if (currentItem != null && currentItem.isShareable()) {
                  if (nowPlaying.length() > 0) {
                     nowPlaying += " ";
                  }

                  nowPlaying += currentItem.uri;
               }
            }

            else if (playlist != null) {
               if (playlist.getCurrentIndex() != -1) {
                  // The list's current item is used only when an index is set. -1 leaves the text
                  // empty for the station-name fallback.
                  nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
               }
            }

            if (nowPlaying.length() == 0) {
               String stationName = ResourceUtils.getAppName(this, stationId);

               nowPlaying = getString(R.string.listening_to, stationName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            break;
         default:
            handled = false;
            break;
      }

      // Unhandled items go to the base class. Its false is returned as is, and anything else
      // reports true.
      if (!handled) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Example: title "Song", album "LP", artist "Band", year "1999" give "Song (LP, Band, 1999)".
    * With only a year it gives "Song (1999)", and URL items add " " plus the uri. Without a title
    * the uri is used. The result always goes through the listening_to format.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlaying = "";

      if (item != null) {
         boolean artistOK;
         boolean albumOK;
         boolean yearOK;

         if (item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            albumOK = album != null && album.length() > 0;
            artistOK = artist != null && artist.length() > 0;
            yearOK = year != null && year.length() > 0;

            if (albumOK || artistOK || yearOK) {
               if (albumOK) {
                  nowPlaying = title + " (" + album;

                  if (artistOK) {
                     nowPlaying += ", " + artist;
                  }

                  if (yearOK) {
                     nowPlaying += ", " + year;
                  }

                  nowPlaying += ")";
               }
               else if (artistOK) {
                  nowPlaying = title + " (" + artist;

                  if (year != null && year.length() > 0) {
                     nowPlaying += ", " + year;
                  }

                  nowPlaying += ")";
               }
               else {
                  nowPlaying = title + " (" + year + ")";
               }
            }
            else {
               nowPlaying = title;
            }

            if (item.isShareable()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }

               nowPlaying += item.uri;
            }
         }
         else if (item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
         }
      }

      return getString(R.string.listening_to, nowPlaying);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // Cancels a metadata lookup that is still running, so its listener does not post into a
      // destroyed activity.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      // audioService is dropped only here, so onStop and a restart can still use the old
      // reference.
      pendingItem = null;
      audioService = null;
   }

   /**
    * Creates dialog 2, an AlertDialog around a freshly inflated trackInfoView, and dialog 3, an
    * indeterminate progress dialog. Managed dialogs are created once and reused until removeDialog
    * discards them. That is why callers remove dialog 3 before each lookup result.
    */
   protected Dialog onCreateDialog(int dialogId) {
      Dialog dialog;

      switch (dialogId) {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            setTrackInfoDialogDetails(builder);
            dialog = builder.create();
            break;
         case 3:
            ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog stops the lookup and drops the managed dialog.
                  // Without a pending task, nothing is done here.
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = progress;
            break;
         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }

      return dialog;
   }

   /**
    * Returns false for a null uri or one equal to lastErrorHtml.
    */
   private boolean isNewErrorHtml(String contentUrl) {
      boolean isNew;

      if (contentUrl != null && !contentUrl.equals(lastErrorHtml)) {
         isNew = true;
      }
      else {
         isNew = false;
      }

      return isNew;
   }

   /**
    * Both ways of closing dialog 2 clear showingTrackInfo, so a later recreation does not reopen
    * it or block the one-day playlist max age.
    */
   private void setTrackInfoDialogDetails(android.support.v7.app.AlertDialog.Builder builder) {
      builder.setTitle(R.string.track_info_dialog_title);

      builder.setView(trackInfoView);

      builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
         }
      });

      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
         }
      });
   }

   /**
    * Runs before every show of a managed dialog. For dialog 2 it copies the track-info fields into
    * the view and shows each section only when its value is non-empty. For dialog 3 it starts the
    * lookup that matches the pending item.
    */
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);

      if (dialogId == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
               // An empty title shows the track_has_no_title text instead of hiding the row,
               // unlike the other sections.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleView.setText(trackInfoTitle);
               }
               else {
                  titleView.setText(getString(R.string.track_has_no_title));
               }
            }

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

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null) {
                     // Posted so the scroll runs after the dialog has laid out its content.
                     // Scrolling earlier would clamp to zero. The restore only runs when a
                     // description is shown.
                     scrollView.post(new Runnable() {
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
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
      }

      else if (dialogId == 3) {
         // Live streams are fetched only when isNewErrorHtml accepts the uri. A null uri, or one
         // equal to lastErrorHtml, goes straight to an empty result.
         final AudioItem item = pendingItem;

         if (item != null) {
            if (item.type.isLiveStream()) {
               if (isNewErrorHtml(item.uri)) {
                  pendingItem = item;

                  // Live streams are queried through StreamMetadataTask with the stream uri as its
                  // only argument.
                  TrackInfoListener listener = new Audio320321MetadataListener(this, item);

                  StreamMetadataTask task = new StreamMetadataTask(listener);

                  // The task is stored before execute, so a cancel of dialog 3 can reach it at
                  // once.
                  pendingTask = task;
                  task.execute(new String[] { item.uri });
               }
               else {
                  // The TrackMetadata.empty() sentinel makes showTrackInfo fill only the title and
                  // description and leave the stream section empty.
                  showTrackInfo(item, TrackMetadata.empty());
               }
            }
            else {
               pendingItem = item;

               TrackInfoListener listener = new Audio320321TrackInfoListener(this, item);

               if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);

                  pendingTask = task;

                  try {
                     // Asset paths are relative to the playlist's audioFolder when it is set, e.g.
                     // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                     String actualFile = item.uri;
                     String audioFolder = playlist != null ? playlist.folder : null;

                     if (audioFolder != null && !"".equals(audioFolder)) {
                        actualFile = audioFolder + "/" + actualFile;
                     }

                     // openFd can throw IOException, which is handled below without leaving the
                     // progress dialog up.
                     task.execute(new AssetFileDescriptor[] { getAssets().openFd(actualFile) });
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     // On failure the lookup state is cleared, and a task for this item is posted
                     // to the main handler instead, so the dialog flow still ends.
                     pendingTask = null;
                     pendingItem = null;

                     if (mainHandler != null) {
                        mainHandler.post(new Audio320321ShowTrackInfoTask(this, item));
                     }
                  }
               }
               else {
                  // Items that are not assets are read through StreamInfoTask with their uri.
                  StreamInfoTask task = new StreamInfoTask(listener);

                  pendingTask = task;
                  task.execute(new String[] { item.uri });
               }
            }
         }

         else {
            // Nothing is pending, for example when the dialog comes back without a saved item, so
            // the progress dialog is removed on the next main-loop turn.
            if (mainHandler != null) {
               mainHandler.post(new Audio320321TrackInfoErrorTask(this));
            }
         }
      }
   }

   /**
    * Called from task listeners as well as from the main thread. The UI work is posted to
    * mainHandler, and it removes the progress dialog before showing dialog 2. pendingTask and
    * pendingItem are cleared at once, so onDestroy and the progress cancel listener have nothing
    * left to cancel.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata info) {
      pendingTask = null;
      pendingItem = null;

      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            public void run() {
               removeDialog(3);

               String shoutcast;

               // Stream status lines are joined with the platform line separator.
               String lineSep = System.getProperty("line.separator");

               // Metadata that is null or is TrackMetadata.empty() produces just the item title
               // and an empty stream section.
               if (info != null && info != TrackMetadata.empty()) {
                  String infoText = "";

                  if (info.getSongTitle().length() > 0) {
                     // Example: title "Radio One" and stream title "Live Set" give "Radio One", a
                     // blank line, then "Live Set".
                     infoText = item.title + lineSep + lineSep + info.getSongTitle();
                  }
                  else {
                     infoText = item.title;
                  }

                  trackInfoTitle = infoText;

                  // online is an int flag. Any non-zero value counts as online. The status line is
                  // followed by current and unique listeners, peak, maximum and bitrate, one per
                  // line.
                  shoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                      R.string.metadata_status_offline);
                  shoutcast += lineSep +
                     getString(R.string.metadata_current_listeners, info.currentListeners,
                     info.uniqueListeners);
                  shoutcast += lineSep +
                     getString(R.string.metadata_peak_listeners, info.peakListeners);
                  shoutcast += lineSep +
                     getString(R.string.metadata_max_listeners, info.maxListeners);
                  shoutcast += lineSep +
                     getString(R.string.metadata_bitrate, info.bitrate);
               }

               else {
                  trackInfoTitle = item.title;
                  shoutcast = "";
               }

               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoShoutcast = shoutcast;
               trackInfoDescription = item.description;
               // A new result always starts at the top of the description.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);
               isNewErrorHtml(item.uri);
            }
         });
      }
   }

   /**
    * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
    * it.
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
    * The text is kept in statusText so it survives recreation and can be compared with the
    * no-track string.
    */
   private void setTrackTitleText(String status) {
      statusText = status;

      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(status);
      }
   }

   /**
    * Background reconciliation of cache entries against the playlist, started each time the cache
    * service connects. The activity field is set before execute and then read on the worker
    * thread.
    */
   final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
      Audio320321 activity;

      protected final void onCancelled() {
      }

      protected final void onPostExecute(Boolean result) {
         // result is never null here, because doInBackground always returns a Boolean object.
         boolean saveStateChanged = result.booleanValue();

         // A cancelled task must not touch the list, because the activity may already be stopped.
         if (!this.isCancelled()) {
            if (saveStateChanged) {
               if (activity.recyclerView != null) {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }

      /**
       * Runs off the main thread and reconciles each playlist track with its cache entry. A saved
       * entry whose file is gone is marked unsaved. A QUEUED entry is downloaded if downloads are
       * allowed. A stale PLAYING or STREAMING mark is reset to STOPPED. The service's current
       * track is then marked PLAYING, STREAMING or PAUSED. The result tells onPostExecute whether
       * the list needs redrawing.
       */
      protected final Boolean doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         AudioCacheService cache = activity.cacheService;
         AudioService player = activity.audioService;
         boolean saveStateChanged = false;
         int i;
         int count;
         CacheItem.CacheState cacheState;

         if (playlist != null && cache != null) {
            // Both network checks are read once, before the loop, so every track is judged under
            // the same conditions.
            boolean canDeleteMedia = NetworkUtils.isCacheAvailable();
            boolean canDownload = NetworkUtils.isDownloadAllowed();

            if (player != null) {
               boolean serviceIsPlayingThisPlaylist = playlist.matches(
                     player.getPlaylist());
               // When the service plays a different list, AudioItem.empty() is compared against
               // each track in place of a real item, so itemIsCachedTrack is expected to be false
               // for every row.
               AudioItem serviceItem = serviceIsPlayingThisPlaylist ?
                     player.getCurrentItem() : AudioItem.empty();

               count = playlist.size();

               for (i = 0; i < count; i++) {
                  // Checked on every iteration so that cancel(true) from onStop ends the loop
                  // between tracks.
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem thisItem = playlist.getItem(i);

                  if (thisItem != null) {
                     String trackPath = thisItem.uri;
                     boolean itemIsCachedTrack = thisItem.matches(serviceItem);

                     if (cache.containsItem(trackPath)) {
                        CacheItem cacheItem = cache.getItem(trackPath);

                        if (cacheItem.saved) {
                           File diskItem = null;
                           boolean mediaFileFound = false;

                           // When canDeleteMedia is false the file is never checked,
                           // mediaFileFound stays false, and every saved entry is marked unsaved.
                           if (canDeleteMedia) {
                              if ((cache != null) &&
                                    (trackPath != null) && (trackPath.length() > 0)) {
                                 diskItem = new File(cache.getPath(trackPath));

                                 if (diskItem.exists()) {
                                    mediaFileFound = true;
                                 }
                              }
                           }

                           if (!mediaFileFound) {
                              cache.setSaved(trackPath, false);
                              saveStateChanged = true;
                           }
                        }

                        cacheState = cacheItem.state;

                        if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if (thisItem.isCacheable()) {
                              if (!thisItem.type.isLiveStream()) {
                                 cache.download(thisItem.uri, false, false);
                              }
                           }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING ||
                              cacheState == CacheItem.CacheState.STREAMING) {
                           // Only the track the service is actually playing from this list may
                           // keep a PLAYING or STREAMING mark. Every other such mark goes back to
                           // STOPPED.
                           if (!serviceIsPlayingThisPlaylist || !itemIsCachedTrack) {
                              cache.setStatus(trackPath,
                                 CacheItem.CacheState.STOPPED);
                              saveStateChanged = true;
                           }
                        }
                     }

                     // Applies to the current track whether or not it has a cache entry. A track
                     // that is neither playing nor paused is left as it is.
                     if (serviceIsPlayingThisPlaylist && itemIsCachedTrack) {
                        if (player.isPlaying()) {
                           if (player.isStreaming()) {
                              cache.setStatus(trackPath,
                                 CacheItem.CacheState.STREAMING);
                           }
                           else {
                              cache.setStatus(trackPath,
                                 CacheItem.CacheState.PLAYING);
                           }

                           saveStateChanged = true;
                        }
                        else if (player.isPaused()) {
                           cache.setStatus(trackPath,
                              CacheItem.CacheState.PAUSED);
                           saveStateChanged = true;
                        }
                     }
                  }
               }
            }

            else {
               // Without a player only the saved-file check runs, and no playback marks are
               // changed.
               count = playlist.size();

               for (i = 0; i < count; i++) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem thisItem = playlist.getItem(i);

                  if (thisItem != null) {
                     String trackPath = thisItem.uri;

                     if (cache.containsItem(trackPath)) {
                        CacheItem cacheItem = cache.getItem(trackPath);

                        if (cacheItem.saved) {
                           File diskItem = null;
                           boolean mediaFileFound = false;

                           if (canDeleteMedia) {
                              if ((cache != null) &&
                                    (trackPath != null) && (trackPath.length() > 0)) {
                                 diskItem = new File(cache.getPath(trackPath));

                                 if (diskItem.exists()) {
                                    mediaFileFound = true;
                                 }
                              }
                           }

                           if (!mediaFileFound) {
                              cache.setSaved(trackPath, false);
                              saveStateChanged = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }

         return new Boolean(saveStateChanged);
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }

         else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Reacts to the playlist manager's results. LOADED and EXPANDED install the new list,
    * NOT_LOADED starts an expansion, SAVED is ignored, and ERROR stops the spinner only for
    * expansion failures.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // restartServicePlayback must be computed before playlist is replaced below, because
            // it compares the service's list against the old playlist. It is true when the service
            // has no list, or when it was playing the list being replaced.
            boolean restartServicePlayback = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            // The manager hands the list over through its static slot, not through the intent.
            Playlist newPlaylist = Audio320321_PlaylistManager.getPlaylist();

            if (newPlaylist != null) {
               playlist = newPlaylist;
               // The modes stored in preferences override whatever modes the loaded playlist
               // carried, so a reload never changes the user's shuffle or repeat choice.
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // Writes the freshly loaded list back through the playlist manager.
               savePlaylist();

               // A service that had no list, or that held the list just replaced, is set onto the
               // new list directly.
               if (restartServicePlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               setupSeekBar();

               // A paused service playing this list starts the blinking time display again after
               // the swap.
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if (progressBlinker != null) {
                        progressBlinker.start();
                     }
                  }
               }
            }
         }

         else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding the list from the resource arrays.
            expandPlaylist();
         }

         else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as PLAYLIST_LOADED, but the list is not saved again here, because
            // expandPlaylist already asked for SAVE_AFTER_EXPANDING, and the seek bar is not set
            // up again.
            boolean restartServicePlayback = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio320321_PlaylistManager.getPlaylist();

            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (restartServicePlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Called on every PLAYLIST_EXPANDED, even when getCurrentPlaylist() returns null, so
            // the refresh spinner always stops once expansion ends.
            hideRefreshAction();
         }

         else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.ERROR".equals(action)) {
               String statusString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");

               if (statusString != null) {
                  // PlaylistStatus.valueOf throws IllegalArgumentException when the status extra
                  // is not a constant name. A missing extra is skipped by the null check above.
                  PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                  switch (status) {
                     case ERROR_LOADING:
                        break;
                     case ERROR_SAVING:
                        break;
                     case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                     default:
                        break;
                  }
               }
            }
         }
      }
   }

   /**
    * Mirrors the service's broadcasts onto the controls. State changes drive the buttons, blinker
    * and seek bar, position updates move the bar, and text changes and errors set the title line.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Every service broadcast is ignored unless the service is playing this activity's list,
         // so another screen's playback never changes these controls.
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
            intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            // valueOf throws when the state extra is missing or is not a PlaybackState name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

            switch (state) {
               case Playing:
                  // setupSeekBar also starts the one-second seekUpdater loop, because the service
                  // now reports playing.
                  setupSeekBar();
                  updatePlayPauseButtons(true);

                  if (progressBlinker != null) {
                     if (currentTimeView != null) {
                        // The blinker is stopped and the time made visible again, because stopping
                        // mid-blink could otherwise leave it hidden.
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }

                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);

                  if (progressBlinker != null) {
                     if (currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }

                  // The title is blanked on stop unless it already shows the no-track text.
                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitleText("");
                  }

                  break;
               case Paused:
                  // Paused keeps the bar where it is and blinks the time instead.
                  updatePlayPauseButtons(false);

                  if (progressBlinker != null) {
                     progressBlinker.start();
                  }

                  break;
               case Preparing:
                  if (audioService != null) {
                     setTrackTitleText(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);

                  if (progressBlinker != null) {
                     if (currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");

                  break;
               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               // Update icons next to playing track
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position uses the same units as the service's getPosition. A missing extra
               // reads as 0.
               int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
            String msgText = "";

            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               msgText = nowPlayingText;

               if (audioService != null) {
                  // While stopped, a non-empty now-playing text is shown as empty unless the title
                  // already shows the no-track text. Empty or missing text shows the no-track
                  // string.
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                     if (statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                        msgText = "";
                     }
                  }
               }
            }

            else {
               msgText = getString(R.string.no_track);
            }

            setTrackTitleText(msgText);
         }
         else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
            // A missing message leaves the title unchanged.
            String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

            if (errorMessage != null) {
               setTrackTitleText(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Completes the bind started by onStart or playTrack. audioService was null or stale before
    * this, so the seek bar is set up again at once.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      // When the service already plays a list that isSame as ours, its object replaces ours and is
      // handed to the adapter, so the UI and the service share one list. A service with no list or
      // an empty list is given ours instead.
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder)service;

         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;
         setupSeekBar();

         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
               progressBlinker.start();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null && playingPlaylist.size() != 0) {
               if (playlist.matches(playingPlaylist)) {
                  playlist = playingPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.setPlaylist(playingPlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // A refresh that was waiting for the service starts playback at track 0 once the
            // service is bound, then the flag is cleared.
            if (pendingRefresh) {
               playTrack(0);
               pendingRefresh = false;
            }
         }

         // The indicators are redrawn after the list swap, so they show the stored modes.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      // Only the flag is cleared here. audioService keeps its reference until onDestroy.
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * On connect, the cache service is pointed at this screen's cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder)service;

         cacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         cacheService.queueFile("Audio320321_cache.dat");
         // A fresh sync task runs on every connect. onStop cancels the current one before
         // unbinding.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio320321.this;
         cacheSyncTask.execute();
      }

      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         lookupTask = null;
      }
   };

   /**
    * Each run flips the current-time view between shown and hidden. It is started on Paused and
    * stopped on Playing, Stopped and Preparing.
    */
   private Blinker progressBlinker = new Blinker(new Runnable() {
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            // The flag is toggled after each run. blinkVisible starts false, so the view goes
            // INVISIBLE, then VISIBLE, and so on.
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Created during construction on the main thread, so its posts from lookup callbacks run on the
    * UI thread.
    */
   private final Handler mainHandler = new Handler();

   /**
    * Refreshes the position once a second. It stops when the service or seek bar is gone, or when
    * playback is no longer running.
    */
   private Runnable seekUpdater = new Runnable() {
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position;
               String currentTime;

               position = audioService.getPosition();

               if (position != -1) {
                  seekBar.setProgress(position);
                  currentTime = TimeFormatter.format(position);
               }
               else {
                  seekBar.setProgress(position);
                  currentTime = "0:00";
               }

               setCurrentTimeText(currentTime);

               if (audioService.isPlaying()) {
                  // Each run schedules the next one a second later through the seek bar, so the
                  // loop lives only as long as that view is attached and playback continues.
                  seekBar.postDelayed(seekUpdater, 1000);
               }
            }
         }
      }
   };
}
