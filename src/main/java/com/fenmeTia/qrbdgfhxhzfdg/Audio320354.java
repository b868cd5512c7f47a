/*
 * Drives a music screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a second bound AudioCacheService tracks downloaded copies of tracks.
 * The playlist is either built straight from resource arrays or, when it is expandable, obtained
 * from a PlaylistManager service that loads, expands and saves it and answers through broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the receivers, and
 * onStop undoes all of that; the player connection callback reconciles the activity's playlist
 * with the one the service holds. Playback commands go to the service as intents, and
 * AudioServiceReceiver updates the seek bar, time labels, title and play/pause buttons from the
 * service's broadcasts. Shuffle and repeat modes are stored in a shared preferences file and
 * mirrored onto both playlists, and a per-row context menu offers track info, sound setting,
 * sharing and download actions.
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
import android.media.AudioManager;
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
 * The class is the click listener for its own control buttons and the item-click and context-menu
 * listener for the PlaylistAdapter that refreshList installs, so all three kinds of user input
 * arrive in methods of this class.
 */
public class Audio320354 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Root of the track info dialog layout. It is inflated in onCreateDialog and read back in
    * onPrepareDialog and onSaveInstanceState, and it stays null until that dialog is first
    * created.
    */
   private View trackInfoView;
   /**
    * Set only in the player connection callback and cleared in onDestroy. Binding is asynchronous,
    * so nearly every playback path checks it for null before use.
    */
   private AudioService audioService;
   /**
    * The playlist shown in the list. It can be replaced by the service's own instance when the two
    * match, or by the playlist PlaylistManager reports as loaded or expanded.
    */
   private Playlist playlist;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Item whose track info is being fetched. It is set before the progress dialog is shown,
    * cleared by showTrackInfo or by cancelling that dialog, and written to the instance state so a
    * restart resumes the fetch.
    */
   AudioItem pendingItem;
   /**
    * Kept so the refresh action view can be expanded or collapsed later; null whenever the refresh
    * item has been removed from the menu.
    */
   private MenuItem refreshMenuItem;
   /**
    * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
    * no-track string to decide whether a stop blanks the title.
    */
   private String statusText;

   /**
    * -1 means not yet resolved; onCreate fills it with the app name resource id that the fallback
    * share text uses.
    */
   int shareTextResId = -1;
   private boolean playlistExpandable;
   /**
    * True when a refresh animation was asked for before the menu item existed, so
    * onCreateOptionsMenu replays it once the item is inflated.
    */
   private boolean refreshAnimating;
   private boolean refreshEnabled;
   /**
    * Asks for track 0 to start once both the service and the list are ready. The player connection
    * callback or refreshList consumes it and sets it back to false.
    */
   private boolean startPlaybackPending;
   /**
    * Set while the activity hands its state over across a configuration change and reset in
    * onPause.
    */
   private boolean retainedForConfigChange;

   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   // Cache refresh task
   private PlaylistCacheTask cacheTask;

   // Toast
   private Toast toast = null;

   // Private constants
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
    */
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String LAST_BAD_7_HTML = "LastBad7Html";
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
   private static final String START_PROGRESS = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATUS_TEXT = "StatusText";
   /**
    * Keys in the mode preferences file; each holds the name() of a Playlist.ShuffleMode or
    * Playlist.RepeatMode constant.
    */
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE = "REPEAT_MODE";

   // Track info
   String trackInfoTitle;
   /**
    * Texts shown in the track info dialog. populateTrackInfo fills them and the instance state
    * carries them over, so an open dialog is rebuilt after a restart.
    */
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied in
    * onPrepareDialog.
    */
   int trackInfoScrollY;
   boolean showingTrackInfo;
   /**
    * The fetch that is running, held so cancelling the progress dialog or destroying the activity
    * can cancel it.
    */
   TrackInfoTask trackInfoAsyncTask;
   /**
    * Compared with a live stream's uri by isNewBadHtml; a stream metadata fetch starts only when
    * the uri differs from it. Declared volatile so a write from another thread is seen by the main
    * thread.
    */
   volatile String lastBadHtml;

   // Stored colors
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * Background color of the control bar, taken from the toolbar swatch.
    */
   private int barColor;

   // Browsing utilities
   private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

   // Receivers
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * serviceStarting is true from the bindService call until onStop. Together with serviceBound it
    * prevents a second bind and tells onStop whether a binding must be undone.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   // Context menu flags
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = false;
   private boolean shareMenuShown = false;

   private static boolean sFirstRun = true;

   // Progress blinker
   private boolean blinkVisible = false;
   /**
    * Each run shows or hides the current time label and flips blinkVisible, so successive runs
    * make the time flash. startBlinking runs it while playback is paused; stopBlinking stops it
    * and leaves the label visible.
    */
   private Blinker progressBlinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Built on the thread that creates the activity, the main thread, so work posted from fetch
    * listeners runs where views may be touched.
    */
   private final Handler handler = new Handler();

   @Override
   public String[] getParentClassNamesArray() {
      // Names of the screens that count as parents of this one, read from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * -1 until onCreate reads the default display's rotation.
    */
   private int displayRotation = -1;

   // Cache service connection
   private AudioCacheService audioCacheService;
   /**
    * Set from bindService's return value in onStart and again when the connection arrives; onStop
    * unbinds only while it is true.
    */
   private boolean isCacheBound;
   private CacheObserver cacheListener;

   /**
    * Reconciles the activity with the player service whenever the binding completes, which happens
    * after onStart binds or after playTrackAt binds.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is expected to be a ServiceBinder holding a reference to the service
         // instance.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         updateSeekUi();
         // A service already paused when the screen connects makes the time label flash right
         // away.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }
         // If the service holds a non-empty playlist that matches ours, the activity adopts the
         // service's instance so both share one object and one current index. If the service holds
         // no playlist or an empty one, it is given ours. A non-empty service playlist that does
         // not match is left alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // Every handover in this class resets startIndex to 0 and turns autoplay off.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            // A start requested before the service connected happens now, at track 0.
            if (startPlaybackPending) {
               playTrackAt(0);
               startPlaybackPending = false;
            }
         }
         // The indicators are drawn from the stored modes, which the service connection may be the
         // first chance to show.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Once the cache service connects it queues this screen's cache data file, and a
         // PlaylistCacheTask is started to bring cache entries in line with the playlist and the
         // player.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         isCacheBound = true;
         audioCacheService.queueFile("Audio320354_cache.dat");
         cacheTask = new PlaylistCacheTask();
         cacheTask.activity = Audio320354.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         isCacheBound = false;
         cacheListener = null;
      }
   };

   /**
    * Sets seek bar and time label from the service's position and posts itself again after 1000 ms
    * while the service reports playing, so the loop ends by itself when playback pauses or stops.
    * A position of -1 means none is known and the label shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(Audio320354.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Background pass over the playlist that reconciles cache entries with the file system and the
    * player, returning whether any entry changed so onPostExecute can redraw the list. activity
    * must be set before execute, as the cache connection does; onStop cancels the task.
    */
   final class PlaylistCacheTask extends AsyncTask {
      Audio320354 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         AudioCacheService cache = this.activity.audioCacheService;
         AudioService player = this.activity.audioService;
         boolean refreshNeeded = false;
         if (currentPlaylist != null && cache != null) {
            // Only when this is true may the saved flag of an entry whose file is missing be
            // cleared.
            boolean storageCleanupAllowed = NetworkUtils.isCacheAvailable();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            if (player != null) {
               boolean playlistMatches = currentPlaylist.matches(player.getPlaylist());
               // When the player holds another playlist, AudioItem.empty() is used as its current
               // item; the marking below also requires playlistMatches, so no entry is then marked
               // as playing.
               AudioItem serviceCurrentItem = playlistMatches ? player.getCurrentItem() : AudioItem.empty();
               int listSize = currentPlaylist.size();
               // The loop checks isCancelled on each pass, so a cancel from onStop ends the scan
               // early.
               for(int i = 0; i < listSize && !this.isCancelled(); ++i) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean same = item.matches(serviceCurrentItem);
                     if(cache.containsItem(uri)) {
                        CacheItem cacheItem = cache.getItem(uri);
                        // The saved flag is cleared only when storage cleanup is allowed and the
                        // file is gone. For example, saved with cleanup not allowed is kept, and
                        // saved with cleanup allowed but the file gone is cleared.
                        if(cacheItem.saved && storageCleanupAllowed && !this.activity.cacheFileExists(uri)) {
                           cache.setSaved(uri, false);
                           refreshNeeded = true;
                        }

                        // A QUEUED entry starts downloading when downloads are allowed and the
                        // item is cacheable and not a live stream. Otherwise an entry marked
                        // PLAYING or STREAMING that is not the player's current track is reset to
                        // STOPPED; for example, track 2 still marked PLAYING while the player is
                        // on track 5 becomes STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if(item.isCacheable() && !item.type.isLiveStream()) {
                              cache.download(item.uri, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!playlistMatches || !same)) {
                           cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                           refreshNeeded = true;
                        }
                     }

                     // The player's current track is marked STREAMING or PLAYING while playing and
                     // PAUSED while paused; this runs whether or not the cache already contains
                     // that uri.
                     if(playlistMatches && same) {
                        if(player.isPlaying()) {
                           if(player.isStreaming()) {
                              cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }

                           refreshNeeded = true;
                        } else if(player.isPaused()) {
                           cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                           refreshNeeded = true;
                        }
                     }
                  }
               }
            } else {
               // With no player connected, only the cleanup of saved flags for missing files runs.
               int listSize = currentPlaylist.size();
               for(int i = 0; i < listSize && !this.isCancelled(); ++i) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(cache.containsItem(uri)
                             && cache.getItem(uri).saved
                             && storageCleanupAllowed && !this.activity.cacheFileExists(uri)) {
                        cache.setSaved(uri, false);
                        refreshNeeded = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService service = this.activity.audioCacheService;
         }

         return new Boolean(refreshNeeded);
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Object result) {
         Boolean refreshNeeded = (Boolean)result;
         // A cancelled task or an unchanged cache leaves the list as it is; otherwise every row is
         // redrawn, because the pass does not record which rows changed.
         if(!this.isCancelled() && refreshNeeded && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * The share item stays, as an always-visible icon, only when shareMenuShown is set. The refresh
    * item stays only when refreshEnabled is set, and a refresh animation requested earlier is
    * started now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      MenuItem shareMenuItem;
      if(shareMenuShown) {
         shareMenuItem = menu.findItem(R.id.share);
         if(shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(refreshEnabled) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(refreshAnimating) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      // A false handled hands the item to the base class at the end. Shuffle choices are applied
      // and still handed on, as are repeat choices when there is no playlist.
      boolean handled = true;
      String message;
      int resId;
      switch(item.getItemId()) {
         case R.id.refresh:
            // The scroll position is saved before PlaylistManager is asked to rebuild the
            // playlist, so refreshList can return to it when the rebuilt list arrives.
            this.savePlaylistState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(shuffleMode, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.setShuffleMode(shuffleMode, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if(this.playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(repeatMode, null);
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_single:
            if(this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(repeatMode, null);
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_all:
            if(this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(repeatMode, null);
               break;
            }

            handled = false;
            break;
         case R.id.goto_current_track:
            // This entry always answers with the no-current-track message.
            resId = R.string.no_current_track;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            break;
         case R.id.stop:
            Intent intent;
            if(this.audioService != null) {
               // Stop is sent as an intent carrying the service's own stop action, addressed to
               // the service's class.
               intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         case R.id.share:
            // The share text is chosen in order: the service's now-playing text followed by the
            // current item's uri when that item is shareable; else a label for the playlist's
            // current item; else a line naming the app. For example, now playing "Song A" with a
            // shareable item gives the listening_to text for "Song A", a space, then the item's
            // uri.
            message = "";
            if(this.audioService != null && this.audioService.isPrepared()) {
               String title = this.audioService.getNowPlayingText();
               if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                  message = this.getString(R.string.listening_to, title);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if(currentItem != null && currentItem.isShareable()) {
                  if(message.length() > 0) {
                     message = message + " ";
                  }

                  message = message + currentItem.uri;
               }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               message = this.buildTrackLabel(this.playlist.getCurrentItem());
            }

            if(message.length() == 0) {
               message = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.shareTextResId));
            }

            // The literal strings are the platform's ACTION_SEND and EXTRA_TEXT values, so any app
            // accepting plain text can receive the message.
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", message);
            this.startActivity(sendIntent);
            break;
         default:
            handled = false;
      }

      if(!handled) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Ticks the submenu entries that match the modes returned by getSavedShuffleMode and
      // getSavedRepeatMode, which read the preferences file first, so the menu shows the last
      // stored choice.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      SubMenu subMenu;
      if(shuffleItem != null) {
         subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
            // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
            int modeId = R.id.repeat_mode_off;
            switch(repeatMode) {
               case ONE_TRACK:
                  modeId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  modeId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem modeItem = subMenu.findItem(modeId);
            if(modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Chooses icon and tint per mode: OFF uses the plain icon with the inactive tint, ONE_TRACK the
    * repeat-one icon with the active tint, and ALL_TRACKS the plain icon with the active tint. The
    * filter set after the switch applies the chosen tint with SRC_IN; the default branch sets its
    * own and returns.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeated = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeated != null) {
         int semiTransparentColor;
         switch(repeatMode) {
            case OFF:
               repeated.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               semiTransparentColor = this.inactiveColor;
               break;
            case ONE_TRACK:
               repeated.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               semiTransparentColor = this.activeColor;
               break;
            case ALL_TRACKS:
               repeated.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeated.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               semiTransparentColor = this.activeColor;
               break;
            default:
               repeated.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeated.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         repeated.setColorFilter(semiTransparentColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the service and our playlist, redraws the indicator, and commits the name
    * to the mode preferences so getSavedRepeatMode returns it later; commit writes synchronously.
    * A null or empty message shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getModePreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio320354_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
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
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 is the one requestWriteSettingsPermission uses to open the system
      // write-settings screen. If the permission is now granted, a waiting sound request continues
      // with the storage permission step; if not, the waiting request is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
               this.requestRingtonePermission(this.pendingRequestCode, this.pendingItemIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Reuses one Toast instance, created on first use, and sets its text for each message; null or
    * empty text shows nothing.
    */
   private void showToast(String msg) {
      if(msg != null && msg.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
         }
      }

   }

   /**
    * Wires the controls and the list, restores track info and refresh state from a previous
    * instance, and then decides how the playlist is obtained.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio320354_activity_title);
      // Inflates the music controls into the stub; a stub missing from the layout leaves the
      // screen without controls, and every later lookup of a control checks for null.
      final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
      if (viewStub != null)
      {
         viewStub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID lets the inflated root keep the id set in its own layout.
         viewStub.setInflatedId(View.NO_ID);
         View inflated = viewStub.inflate();
         if (inflated == null)
            viewStub.setVisibility(View.GONE);
      }
      // Buttons are looked up only when not already cached, and each found button sends its clicks
      // to onClick.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The list view is assumed to exist in the layout, as it is used without a null check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Resolved once per instance; the value is reused for the fallback share text.
      if(this.shareTextResId == -1) {
         this.shareTextResId = ResourceUtils.getAppNameResId(this);
      }

      // true when track info was being shown or fetched before the restart
      boolean restoringTrackInfo;
      // Restores whether the dialog was open, the last uri checked by isNewBadHtml, a fetch in
      // progress, the dialog texts and scroll, the status line and the refresh flags.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         // A saved pending item means a fetch was under way, which also counts as restoring track
         // info and affects the load age chosen below.
         if(this.pendingItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
         this.statusText = savedInstanceState.getString(STATUS_TEXT);
         // The saved status line goes back into the title view at once, before any service
         // broadcast arrives.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS);
         this.refreshEnabled = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      } else {
         restoringTrackInfo = false;
      }

      this.startPlaybackPending = false;
      // If PlaylistManager is already loading, no new load starts; on a fresh start the expandable
      // flags are worked out, and the refresh animation resumes when the manager is expanding.
      if(Audio320354_PlaylistManager.isLoading(this)) {
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320354_track_types, R.array.Audio320354_track_files);
            this.refreshEnabled = this.playlistExpandable;
         }

         if(Audio320354_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      } else {
         // When nothing is loading, an expandable playlist is requested from PlaylistManager,
         // while a fixed one is built from the resource arrays here and shown at once.
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320354_track_types, R.array.Audio320354_track_files);
         if(this.playlistExpandable) {
            this.refreshEnabled = true;
            // 86400000 ms is 24 hours, the age passed on a normal start; a restart that was
            // showing or fetching track info passes 0 instead.
            long maxPlaylistAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
            this.startPlaylistLoad(maxPlaylistAge);
         } else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // The same id is built in expandPlaylist, so both paths produce playlists that carry
            // the same identity.
            builder.playlistId = "Audio320354" + "/" + "playlist_" + "800052" + "_" + "703316" + "_" + "320354";
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio320354_track_files, R.array.Audio320354_track_titles, R.array.Audio320354_track_descriptions, R.array.Audio320354_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getSavedShuffleMode();
            resourceBuilder.repeatMode = this.getSavedRepeatMode();
            resourceBuilder.className = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshList();
         }
      }

      // The volume keys adjust media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);
      // "window" is the window service name; the rotation read here is kept in displayRotation.
      WindowManager wm = (WindowManager)this.getSystemService("window");
      Display display = wm.getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 tells applyThemeColors to take the active color from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Installs the adapter on the first call and afterwards swaps the playlist into the existing
    * adapter, then scrolls to the row that savePlaylistState stored. A pending start plays track 0
    * only when the service is stopped, or is paused on a different playlist; the request is
    * cleared either way.
    */
   private void refreshList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320354));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listPosition);
            }
         }

         if(this.startPlaybackPending && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }

            this.startPlaybackPending = false;
         }
      }

   }

   private void startPlaylistLoad(long maxAge) {
      // Asks PlaylistManager to load this screen's stored playlist file; the result comes back as
      // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
      Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.action.LOAD", null, this, Audio320354_PlaylistManager.class);
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320354_" + "playlist" + ".json");
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Builds the two managed dialogs. The track info dialog clears showingTrackInfo when closed
    * with OK or cancelled; the progress dialog's cancel stops the running fetch and forgets the
    * pending item.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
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
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(this.getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if(trackInfoAsyncTask != null) {
                     trackInfoAsyncTask.cancel(true);
                     trackInfoAsyncTask = null;
                     pendingItem = null;
                     // removeDialog discards the managed progress dialog, so the next showDialog
                     // creates a fresh one.
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }

               }
            });
            return progressDlg;
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Stops the blinker and any running fetch, and drops the service reference so no later callback
    * uses a destroyed activity's service.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      this.progressBlinker.stop();
      if(this.trackInfoAsyncTask != null) {
         this.trackInfoAsyncTask.cancel(true);
         this.trackInfoAsyncTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
   }

   @Override
   protected void onToolbarSwatchReady(int mainColor, int textColor) {
      // -1 means the swatch has no main color, and the control bar keeps its background. textColor
      // is passed on as applyThemeColors' argument, where -1 again falls back to the theme.
      if (mainColor != -1)
      {
         this.barColor = mainColor;
         LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(this.barColor);
      }
      this.applyThemeColors(textColor);
   }

   /**
    * Shows pause only when the caller reports playing and the service holds this screen's
    * playlist; a service playing another screen's list still leaves the play button here.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPauseButton = playing && this.isPlayingThisPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPauseButton) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPauseButton) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * With the menu item present, its action view is expanded now and nothing needs replaying;
    * without it, refreshAnimating records the request for onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      boolean startRefreshAnimation = true;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         startRefreshAnimation = false;
      }

      this.refreshAnimating = startRefreshAnimation;
   }

   /**
    * Collapses the action view when the item exists and clears any waiting request.
    */
   private void hideRefreshAction() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshAnimating = false;
   }

   /**
    * Type 1 gives the ringtone label, 2 the notification label and 4 the alarm label; 3 and every
    * other value throw IllegalArgumentException. The calls shown here pass only 1, 2 or 4.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      int resId;
      switch(ringtoneType) {
         case 1:
            resId = R.string.ringtone;
            break;
         case 2:
            resId = R.string.notification_sound;
            break;
         case 3:
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         case 4:
            resId = R.string.alarm_sound;
      }

      return this.getString(resId);
   }

   /**
    * Checks in order that external storage is mounted, that a playlist exists, that the index
    * gives an item, that the item is not a live stream and that a ringtone request runs on a
    * phone, showing a message and stopping at the first failure. Only then does SetRingtoneService
    * receive the item, the playlist folder and the type.
    */
   private void setAsSound(int index, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      // "mounted" is the value Environment reports for mounted, readable and writable storage.
      if("mounted".equals(state)) {
         if(this.playlist != null) {
            AudioItem ringtone = null;
            if(this.playlist.isValidIndex(index)) {
               ringtone = this.playlist.getItem(index);
            }

            if(ringtone != null) {
               if(ringtone.type.isLiveStream()) {
                  String message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.isCellPhone() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", ringtone);
               intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
            } else {
               int messageRes = R.string.error_could_not_get_selected_item;
               Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }

   }

   private boolean isCellPhone() {
      // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
      // without one.
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Request code (1, 2 or 3) and playlist index of a sound request waiting on a permission; -1 in
    * both means nothing is waiting.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;

   /**
    * Records the request, then checks the storage write permission. If granted, request codes 1, 2
    * and 3 go straight to setAsSound with types 1, 2 and 4 and the waiting state is cleared. If
    * not, the system request runs with the same code, after an explanation dialog when the
    * platform says one should be shown, and onRequestPermissionsResult completes it.
    */
   private void requestRingtonePermission(int requestCode, int index) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = index;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(R.string.file_save_permission_request);
            this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Any other choice also drops the pending request.
                  switch(which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio320354.this.pendingRequestCode = -1;
                        Audio320354.this.pendingItemIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code passed here comes back in onRequestPermissionsResult,
                        // where it picks the sound type.
                        ActivityCompat.requestPermissions(Audio320354.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio320354.this.pendingRequestCode);
                        break;
                     default:
                        Audio320354.this.pendingRequestCode = -1;
                        Audio320354.this.pendingItemIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  Audio320354.this.pendingRequestCode = -1;
                  Audio320354.this.pendingItemIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         switch(requestCode) {
            case 1:
               this.setAsSound(index, 1);
               break;
            case 2:
               this.setAsSound(index, 2);
               break;
            case 3:
               this.setAsSound(index, 4);
         }

         this.pendingRequestCode = -1;
         this.pendingItemIndex = -1;
      }

   }

   private boolean canWriteSettings() {
      // Settings.System.canWrite exists from API 23; before that, writing system settings needs no
      // runtime grant, so older devices report true.
      return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
   }

   /**
    * Asks the user whether to open the system screen that grants write-settings access. Confirming
    * opens it with request code 50 and onActivityResult continues; declining or cancelling drops
    * the waiting request.
    */
   private void requestWriteSettingsPermission(int requestCode, int index) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = index;
      String message = this.getString(R.string.write_settings_permission_request);
      this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch(which) {
               // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
               case -2:
                  Audio320354.this.pendingRequestCode = -1;
                  Audio320354.this.pendingItemIndex = -1;
                  break;
               case -1:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  // The data uri names this app's package so the settings screen opens on its
                  // entry.
                  intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                  startActivityForResult(intent, 50);
                  break;
               default:
                  Audio320354.this.pendingRequestCode = -1;
                  Audio320354.this.pendingItemIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            Audio320354.this.pendingRequestCode = -1;
            Audio320354.this.pendingItemIndex = -1;
         }
      });
   }

   /**
    * The same click listener serves both buttons; its which argument tells them apart.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder
              .setMessage(message)
              .setPositiveButton(getString(android.R.string.ok), listener)
              .setNegativeButton(getString(android.R.string.cancel), listener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   /**
    * Finishes a storage permission request with the index saved when it began, mapping codes 1, 2
    * and 3 to sound types 1, 2 and 4. A denial or an empty result does nothing, and the waiting
    * state is cleared in every case, including codes handed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingItemIndex, 1);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingItemIndex, 2);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingItemIndex, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * Called when a fetch ends, possibly off the main thread, so the dialog work is posted to the
    * handler. The task and pending item are cleared first, so a state save after this point does
    * not restart the fetch.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata track) {
      this.trackInfoAsyncTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed before the info dialog is shown, and the scroll is
               // reset so a new item opens at the top.
               Audio320354.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
               Audio320354.this.populateTrackInfo(item, track);
               Audio320354.this.trackInfoScrollY = 0;
               Audio320354.this.showingTrackInfo = true;
               Audio320354.this.showDialog(DIALOG_TRACK_INFO);
               Audio320354.this.isNewBadHtml(item.uri);
            }
         });
      }

   }

   /**
    * Metadata is treated as present only when it is not null and not the same object as
    * TrackMetadata.empty(). Then the title becomes the item title, a blank line and the song title
    * when there is one; for example "Radio" and "Hit" give "Radio", an empty line, then "Hit". The
    * stream statistics become lines for status, current and unique listeners, peak, maximum and
    * bitrate.
    */
   private void populateTrackInfo(AudioItem item, TrackMetadata track) {
      String shoutcastText;
      if(track != null && track != TrackMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if(track.getSongTitle().length() > 0) {
            this.trackInfoTitle = item.title + lineSeparator + lineSeparator + track.getSongTitle();
         } else {
            this.trackInfoTitle = item.title;
         }

         StringBuilder sb = new StringBuilder();
         String statusLabel = this.getString(track.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
         sb.append(statusLabel).append(lineSeparator);
         sb.append(this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners)})).append(lineSeparator);
         sb.append(this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(track.peakListeners)})).append(lineSeparator);
         sb.append(this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(track.maxListeners)})).append(lineSeparator);
         sb.append(this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(track.bitrate)}));
         shoutcastText = sb.toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      // Artist, album and year are always emptied, so onPrepareDialog hides those sections; the
      // description comes from the playlist item.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Reads the stored name, defaulting to OFF when none is stored; valueOf throws
    * IllegalArgumentException for a name that is not a constant. The fallbacks to the playlist,
    * then the service, then OFF run only when the preferences object is null.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode result = null;
      SharedPreferences prefs = this.getModePreferences();
      if(prefs != null) {
         result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }

      if(result == null) {
         if(this.playlist != null) {
            result = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            result = this.audioService.getRepeatMode();
         } else {
            result = Playlist.RepeatMode.OFF;
         }
      }

      return result;
   }

   /**
    * Same lookup as getSavedRepeatMode for shuffle: the stored name or SEQUENTIAL, with the
    * fallbacks used only when there are no preferences.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode result = null;
      SharedPreferences prefs = this.getModePreferences();
      if(prefs != null) {
         result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(result == null) {
         if(this.playlist != null) {
            result = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            result = this.audioService.getShuffleMode();
         } else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return result;
   }

   /**
    * Sets the mode on our playlist and shuffles it when the mode is SHUFFLE. The service's
    * playlist gets the mode too, but is shuffled separately only when it does not match ours. The
    * mode is then drawn, committed to preferences and optionally announced in a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            this.playlist.shuffle();
      }
      Playlist playerPlaylist = null;
      if (this.audioService != null)
         playerPlaylist = this.audioService.getPlaylist();

      if (playerPlaylist != null) {
         playerPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playerPlaylist.matches(this.playlist)))
            playerPlaylist.shuffle();
      }
      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = this.getModePreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Looks the view up on first use and caches it; a missing view makes the call do nothing.
    */
   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   private void setTotalTimeText(String totalTime) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(totalTime);
      }

   }

   /**
    * Puts the bar at 0 and the label at 0:00, looking the bar up first if onStop cleared it.
    */
   private void setSeekBarReset() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Records the text in statusText even when the view is missing, so it can still be saved and
    * compared later.
    */
   private void setTrackTitle(String trackTitle) {
      this.statusText = trackTitle;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(trackTitle);
      }

   }

   /**
    * True only for a non-null uri that differs from lastBadHtml.
    */
   private boolean isNewBadHtml(String badHtml) {
      return badHtml != null && !badHtml.equals(this.lastBadHtml);
   }

   /**
    * False when the cache service is not connected or the uri is null or empty; otherwise checks
    * whether a file exists at the path the cache service gives for that uri.
    */
   private boolean cacheFileExists(String uri) {
      return this.audioCacheService != null && uri != null && uri.length() > 0
              && new File(this.audioCacheService.getPath(uri)).exists();
   }

   /**
    * SEQUENTIAL sets the shuffle icon with the inactive tint and SHUFFLE keeps the current icon
    * with the active tint; both tints are applied with SRC_IN after the switch.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null) {
         int color;
         switch(shuffleMode) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.inactiveColor;
               break;
            case SHUFFLE:
               color = this.activeColor;
               break;
            default:
               shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Redraws both indicators from the stored modes.
    */
   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getSavedShuffleMode());
      this.updateRepeatIndicator(this.getSavedRepeatMode());
   }

   private void startBlinking() {
      if(this.progressBlinker != null) {
         this.progressBlinker.start();
      }
   }

   /**
    * Does nothing while the time label has not been looked up, since there is nothing to make
    * visible again.
    */
   private void stopBlinking() {
      if(this.progressBlinker != null && this.currentTimeView != null) {
         this.progressBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Enables the seek bar only while the service holds this screen's playlist. With a prepared
    * track it sets the maximum to the duration, shows position and total, and starts
    * progressUpdater when playing; a position or duration of -1 shows 0:00. Otherwise the bar is
    * reset or disabled.
    */
   private void updateSeekUi() {
      // Looked up on every call rather than cached, since onStop clears the field.
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is filled here only while no title view is cached; playTrackAt clears
               // the cached view so the new track's text is taken.
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               String currentTimeText = "0:00";
               int position = this.audioService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  currentTimeText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
               }

               this.setCurrentTimeText(currentTimeText);
               String totalTimeText = "0:00";
               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  totalTimeText = TimeFormatter.format(duration);
               }

               this.setTotalTimeText(totalTimeText);
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Seeks only for changes made by the user, and only when the service plays this
            // playlist; the time label follows the drag in both cases.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress,
                                             boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                     Audio320354.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {}

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * PlaylistManager receives the playlist through its static holder before the SAVE action
    * starts, so the holder must be set first.
    */
   private void savePlaylistToFile() {
      Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.action.SAVE", null, this, Audio320354_PlaylistManager.class);
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320354" + "_" + "playlist" + ".json");
      Audio320354_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
    * the playlist's playback state name and current index; refreshList later scrolls back to the
    * stored row.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Sets a playlist carrying this screen's id, source, stored modes and class name in
    * PlaylistManager's holder, then asks the manager to fill it from the four resource arrays and
    * save it afterwards. The result returns as a PLAYLIST_EXPANDED broadcast, which also collapses
    * the refresh animation started here.
    */
   private void expandPlaylist() {
      boolean saveAfterExpanding = true;
      // Uses the application context so the request does not hold on to this activity.
      Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320354_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.playlistId = "Audio320354" + "/" + "playlist_" + "800052" + "_" + "703316" + "_" + "320354";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getSavedShuffleMode();
      builder.repeatMode = this.getSavedRepeatMode();
      builder.className = this.getClass().getName();
      Audio320354_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320354_track_files);
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320354_track_titles);
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320354_track_descriptions);
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320354_track_types);
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320354" + "_" + "playlist" + ".json");
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Without a title the label is just the uri. With a title, any album, artist and year are added
    * in brackets in that order, separated by commas, and the uri is appended after a space when
    * the item is shareable. For example "Song" with artist "Band" and year "1999" gives "Song
    * (Band, 1999)". The result is wrapped in the listening_to text.
    */
   private String buildTrackLabel(AudioItem item) {
      StringBuilder label = new StringBuilder();
      if(item != null) {
         String title = item.title;
         if(title == null || title.length() <= 0) {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               label.append(item.uri);
            }
         } else {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            label.append(title);
            if(hasAlbum || hasArtist || hasYear) {
               label.append(" (");
               if(hasAlbum) {
                  label.append(album);
                  if(hasArtist) {
                     label.append(", ").append(artist);
                  }

                  if(hasYear) {
                     label.append(", ").append(year);
                  }
               } else if(hasArtist) {
                  label.append(artist);
                  if(hasYear) {
                     label.append(", ").append(year);
                  }
               } else if(hasYear) {
                  label.append(year);
               }

               label.append(')');
            }

            if(item.isShareable()) {
               if(title.length() > 0) {
                  label.append(" ");
               }

               label.append(item.uri);
            }
         }
      }

      String fullLabel = this.getString(R.string.listening_to, new Object[]{label.toString()});
      return fullLabel;
   }

   /**
    * Moves the playlist's index, then acts only if the adapter has an item at that position. The
    * playlist is handed to the service and a play intent carries the index; when not yet bound,
    * the same intent is also used to bind, and the connection callback finishes the setup. When
    * bound, the seek UI is refreshed at once.
    */
   private void playTrackAt(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem audioItem = adapter != null?adapter.getItem(trackIndex):null;
      if(audioItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // Cleared so the next updateSeekUi fills the title with the new track's text.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
         } else {
            this.updateSeekUi();
         }
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the scroll position whenever the screen leaves the foreground, so refreshList can
      // return to it.
      this.savePlaylistState();
      this.retainedForConfigChange = false;
   }

   /**
    * Fills the info dialog from the stored texts each time it is shown. Artist, album, year,
    * stream statistics and description each show heading, divider and text only when the text is
    * non-empty, and are hidden otherwise.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch(id) {
         case DIALOG_TRACK_INFO:
            // Nothing is filled when the dialog is not meant to be open or its view does not exist
            // yet.
            if(!this.showingTrackInfo || this.trackInfoView == null) {
               return;
            }

            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     final ScrollView finalScrollView = scrollView;
                     // The scroll is posted so it runs after the new text is laid out; set at once
                     // it would apply to the old content height.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           finalScrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO:
            // Chooses a fetch by item kind. Live streams use StreamMetadataTask, bundled assets use
            // AssetInfoTask on a file descriptor, and everything else uses StreamInfoTask. Every
            // path ends in showTrackInfo, which removes this progress dialog.
            final AudioItem finalItem = this.pendingItem;
            if(finalItem != null) {
               if(finalItem.type.isLiveStream()) {
                  // A live stream gets a metadata fetch only when isNewBadHtml holds for its uri;
                  // otherwise its info is shown at once with empty metadata.
                  if(this.isNewBadHtml(finalItem.uri)) {
                     this.pendingItem = finalItem;
                     StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Audio320354MetadataListener(this, finalItem));
                     this.trackInfoAsyncTask = shoutcastTask;
                     shoutcastTask.execute(new String[]{finalItem.uri});
                     return;
                  }

                  this.showTrackInfo(finalItem, TrackMetadata.empty());
                  return;
               }

               this.pendingItem = finalItem;
               TrackInfoListener listener = new Audio320354TrackInfoListener(this, finalItem);

               if(finalItem.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  this.trackInfoAsyncTask = assetTask;
                  try {
                     String assetPath = finalItem.uri;
                     String folderPath = this.playlist != null ? this.playlist.folder : null;
                     // Asset paths are joined to the playlist folder when there is one; for
                     // example folder "music" and uri "a.mp3" open "music/a.mp3".
                     String fullPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + assetPath : assetPath;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                     return;
                  } catch (IOException e) {
                     // When the asset cannot be opened, the fetch is abandoned and the info is
                     // shown through a posted task instead.
                     e.printStackTrace();
                     this.trackInfoAsyncTask = null;
                     this.pendingItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Audio320354ShowTrackInfoTask(this, finalItem));
                     }
                     return;
                  }
               }

               StreamInfoTask streamTask = new StreamInfoTask(listener);
               this.trackInfoAsyncTask = streamTask;
               streamTask.execute(new String[]{finalItem.uri});
               return;
            }

            // With no pending item there is nothing to fetch, so an error task is posted.
            if(this.handler != null) {
               this.handler.post(new Audio320354TrackInfoErrorTask(this));
            }
      }

   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed on restart: status EXPANDED starts a fresh
      // expansion and SAVED reloads the file with a 24-hour maximum age.
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus savedStatus = Audio320354_PlaylistManager.getStatus(this);
         if(savedStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(savedStatus == PlaylistStatus.SAVED) {
            long maxAge = 86400000L;
            this.startPlaylistLoad(maxAge);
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
    * Writes everything onCreate reads back: the pending fetch, the last uri checked, whether the
    * dialog is open and its scroll, the dialog texts, the refresh flags and the status line.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
      }

      outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scroller = this.trackInfoView.findViewById(R.id.scrollview);
         if(scroller != null) {
            // The scroll is read from the live view only while the dialog is open; otherwise the
            // stored value is not written.
            this.trackInfoScrollY = scroller.getScrollY();
            outState.putInt(TRACK_INFO_SCROLLY, this.trackInfoScrollY);
         }
      }

      outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
      outState.putBoolean(START_PROGRESS, this.refreshAnimating);
      outState.putBoolean(NEED_REFRESH_ACTION, this.refreshEnabled);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
      outState.putString(STATUS_TEXT, this.statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainedForConfigChange = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds the player service with its START action and player type 0 unless a binding exists or
    * is in progress, binds the cache service, and registers each receiver once. The null checks on
    * the receiver fields keep a second registration from happening before onStop clears them.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceStarting) {
         this.serviceStarting = true;
         Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
      }

      if(!this.isCacheBound) {
         this.isCacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter audioServiceFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
         audioServiceFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      this.updateSeekUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved when the screen stops, unless PlaylistManager is already
      // saving it.
      if(this.playlistExpandable && !Audio320354_PlaylistManager.isSaving(this)) {
         this.savePlaylistToFile();
      }

      // The cache task is cancelled before the cache service is unbound, since it reads the
      // service through this activity.
      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if(this.serviceBound || this.serviceStarting) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceStarting = false;
      }

      if(this.isCacheBound) {
         this.unbindService(this.cacheConnection);
         this.isCacheBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again; the refresh animation is
      // collapsed because the menu may be rebuilt.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   public void onItemClick(int position) {
      // Negative positions are ignored.
      if(position < 0) {
         return;
      }

      this.playTrackAt(position);
      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Routes control clicks. Play starts the playlist's current index, or 0 without a playlist.
    * Prev and next go through the service while it plays this playlist and otherwise move the
    * playlist index locally and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE,
    * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int viewId = view.getId();
         Intent intent;
         if(viewId == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // The intent also carries player type 0, the same value onStart binds with.
               intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(viewId == R.id.pause) {
            if(this.audioService != null) {
               intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(viewId == R.id.stop) {
            if(this.audioService != null) {
               intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else {
            String message;
            if(viewId == R.id.prev) {
               if(this.isPlayingThisPlaylist()) {
                  intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               } else if(this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  message = this.getString(R.string.error_no_playlist);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
            } else if(viewId == R.id.next) {
               if(this.isPlayingThisPlaylist()) {
                  intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               } else if(this.playlist != null) {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  message = this.getString(R.string.error_no_playlist);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
            } else if(viewId == R.id.indicator_shuffle) {
               if(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  message = this.getString(R.string.audio_shuffle_is_on);
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
               } else {
                  message = this.getString(R.string.audio_shuffle_is_off);
                  this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
               }
            } else if(viewId == R.id.indicator_repeat) {
               String nextMessage = null;
               Playlist.RepeatMode nextMode = this.getSavedRepeatMode();
               switch(nextMode) {
                  case OFF:
                     nextMessage = this.getString(R.string.repeating_current_song);
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, nextMessage);
                     break;
                  case ONE_TRACK:
                     nextMessage = this.getString(R.string.repeating_all_songs);
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, nextMessage);
                     break;
                  case ALL_TRACKS:
                     nextMessage = this.getString(R.string.repeat_is_off);
                     this.setRepeatMode(Playlist.RepeatMode.OFF, nextMessage);
                     break;
                  default:
                     break;
               }
            }
         }
      }

   }

   /**
    * Builds the row menu with the item id set to the playlist position and the group id set to the
    * action, so onContextItemSelected can read both. Sound and share entries follow their flags,
    * and the ringtone entry also needs a phone. The download entry depends on cache state: cancel
    * while downloading, delete when saved, download otherwise.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem contextItem = this.playlist.getItem(position);
         if(contextItem != null) {
            menu.setHeaderTitle(contextItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.isCellPhone()) {
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
         }

         if(contextItem != null && contextItem.isCacheable() && !contextItem.type.isLiveStream() && this.isCacheBound && this.audioCacheService != null) {
            CacheItem cacheItem = this.audioCacheService.getItem(contextItem.uri);
            if(cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
               menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if(cacheItem.saved) {
               menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
               menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id holds the playlist position; -1 goes to the base class.
      int index = item.getItemId();
      if(index == -1) {
         return super.onContextItemSelected(item);
      } else {
         Intent intent;
         AudioItem contextItem;
         switch(item.getGroupId()) {
            // Groups Menu.FIRST to Menu.FIRST + 2 (1 to 3) become request codes 1 to 3, going
            // through the write-settings step first when that access is missing.
            case Menu.FIRST:
               if(this.ringtoneEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(1, index);
                  } else {
                     this.requestWriteSettingsPermission(1, index);
                  }

                  return true;
               }
               break;
            case Menu.FIRST + 1:
               if(this.notificationEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(2, index);
                  } else {
                     this.requestWriteSettingsPermission(2, index);
                  }

                  return true;
               }
               break;
            case Menu.FIRST + 2:
               if(this.alarmEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(3, index);
                  } else {
                     this.requestWriteSettingsPermission(3, index);
                  }

                  return true;
               }
               break;
            case Menu.FIRST + 3:
               // Shares the label of the chosen row as plain text; with no playlist or no item, a
               // message is shown instead.
               if(this.shareEnabled) {
                  intent = null;
                  String message;
                  if(this.playlist != null) {
                     contextItem = this.playlist.getItem(index);
                     if(contextItem != null) {
                        message = this.buildTrackLabel(contextItem);
                        if(message.length() == 0) {
                           message = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.shareTextResId));
                        }

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", message);
                     } else {
                        message = this.getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     message = this.getString(R.string.error_no_playlist);
                     Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  }

                  if(intent != null) {
                     this.startActivity(intent);
                     return true;
                  }
               }
               break;
            // Stores the chosen item and shows the progress dialog, whose preparation starts the
            // fetch.
            case 6:
               if(this.playlist != null) {
                  contextItem = this.playlist.getItem(index);
                  if(contextItem != null) {
                     contextItem.type.isLiveStream();
                     this.pendingItem = contextItem;
                     this.showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            // Downloads with autoplay: directly through the connected cache service, or by
            // starting that service with a download intent when not connected.
            case 11:
               if(this.playlist != null) {
                  contextItem = this.playlist.getItem(index);
                  if(contextItem != null && contextItem.isCacheable() && !contextItem.type.isLiveStream()) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.download(contextItem.uri, false, true);
                     } else {
                        intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", contextItem.uri);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                        this.startService(intent);
                     }

                     getAnalyticsEventName();
                     this.getActivityTitleForAnalytics();
                     return true;
                  }
               }
               break;
            // Same download path as group 11 but without autoplay.
            case 12:
               if(this.playlist != null) {
                  contextItem = this.playlist.getItem(index);
                  if(contextItem != null && contextItem.isCacheable() && !contextItem.type.isLiveStream()) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.download(contextItem.uri, false, false);
                        return true;
                     }

                     intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", contextItem.uri);
                     intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                     this.startService(intent);
                     return true;
                  }
               }
               break;
            case 13:
               if(this.playlist != null && this.audioCacheService != null) {
                  contextItem = this.playlist.getItem(index);
                  if(contextItem != null) {
                     this.audioCacheService.cancelDownload(contextItem.uri);
                     return true;
                  }
               }
               break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
               this.playTrackAt(index);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               return true;
            // Pauses only when the service plays this playlist and the row is its current track.
            case 16:
               if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
                  return true;
               }
               break;
            // Stops under the same condition as pause.
            case 17:
               if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
                  return true;
               }
               break;
            // Resets a track's progress: the current track is also sought to 0 in the service, and
            // the cached progress for its uri is set to 0 when the cache service is connected. The
            // list is redrawn when anything changed.
            case 18:
               if(this.audioService != null && this.playlist != null) {
                  boolean restartCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                  boolean needRefresh = false;
                  if(restartCurrent) {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     this.audioService.seekTo(0);
                     if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                     }

                     needRefresh = true;
                  } else if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                     needRefresh = true;
                  }

                  if(needRefresh) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            // Deletes the cached copy, directly or through a delete intent when the cache service
            // is not connected.
            case 19:
               if(this.playlist != null) {
                  contextItem = this.playlist.getItem(index);
                  if(contextItem != null) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.deleteCachedFile(contextItem.uri);
                        return true;
                     }

                     intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", contextItem.uri);
                     this.startService(intent);
                     return true;
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }

         // Groups that fall out of the switch with break still report the item as handled.
         return true;
      }
   }

   /**
    * Picks the active color from the argument, or from the toolbar theme's primary color when it
    * is -1, and derives the inactive color from the theme. Play, pause, prev, next, title and time
    * take the active color; the shuffle and repeat indicators take the inactive one until their
    * update methods tint them.
    */
   private void applyThemeColors(int mainColor) {
      if(mainColor == -1) {
         int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0)
         {
            this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
         }
      } else {
         this.activeColor = mainColor;
      }

      this.inactiveColor = this.activeColor;
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
         this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
      }

      ImageView playButton = (ImageView)this.findViewById(R.id.play);
      if(playButton != null) {
         playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
      if(pauseButton != null) {
         pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
      if(trackTitleText != null) {
         trackTitleText.setTextColor(this.activeColor);
      }

      TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
      if(currentTimeText != null) {
         currentTimeText.setTextColor(this.activeColor);
      }

      ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = (ImageView)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
      if(totalTimeText != null) {
         totalTimeText.setTextColor(this.activeColor);
      }

   }

   // Keeps the loaded playlist in step with the one the audio service is playing
   private void syncWithServicePlaylist(Playlist loadedPlaylist) {
      // If the service holds no playlist, the loaded one is simply handed over with its own index.
      // If the service already holds the loaded playlist object itself, only the playback state
      // is copied. Otherwise the service's current track is carried into the loaded playlist. The
      // method returns early, leaving the service untouched, when the service plays a list
      // unrelated to the loaded one.
      if(this.audioService != null && loadedPlaylist != null) {
         Playlist oldPlaylist = this.audioService.getPlaylist();
         if(oldPlaylist != null) {
            // Runs once the service holds a playlist, before the loaded one is compared with it.
            Playlist.prepare();
            if(oldPlaylist != loadedPlaylist) {
               if(!oldPlaylist.matches(loadedPlaylist)) {
                  return;
               }

               int oldIndex = oldPlaylist.getCurrentIndex();
               // When the old index is -1 or no longer points at the service's current item, the
               // item is searched in the loaded list, first as an item and then by uri. For
               // example, a service on a track now at position 3 of the reloaded list ends with
               // index 3.
               if(oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     oldIndex = loadedPlaylist.indexOf(currentItem);
                     if(oldIndex == -1) {
                        oldIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     oldIndex = -1;
                  }
               }

               // An index not found in the loaded list leaves its current index unchanged.
               if(loadedPlaylist.isValidIndex(oldIndex)) {
                  loadedPlaylist.setCurrentIndex(oldIndex);
               }
            }

            // The loaded list takes the service's playback state so rows show the right state
            // after the swap.
            loadedPlaylist.playbackState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(loadedPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * A fixed file name, so every screen that opens this same file shares the stored shuffle and
    * repeat modes.
    */
   private SharedPreferences getModePreferences() {
      return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * True only when the service is connected, a playlist exists and the service's playlist matches
    * it.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public SetRingtoneReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         intent.getAction();
      }
   }

   /**
    * Updates the controls from service broadcasts, but only while the service plays this screen's
    * playlist; broadcasts about other playlists are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String intentAction = intent.getAction();
         if(Audio320354.this.isPlayingThisPlaylist()) {
            String label;
            if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(intentAction)) {
               label = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
               intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
               // Paused flashes the time; Playing refreshes the seek UI and shows pause; Preparing
               // takes the new title and resets the time to 0:00; Stopped resets bar and time and
               // blanks the title unless it shows the no-track text. The list is redrawn after
               // every state change.
               switch(AudioService.PlaybackState.valueOf(label)) {
                  case Paused:
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;
                  case Playing:
                     updateSeekUi();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;
                  case Preparing:
                     if (Audio320354.this.audioService != null)
                        Audio320354.this.setTrackTitle(Audio320354.this.audioService.getNowPlayingText());
                     updatePlayPauseButtons(true);
                     stopBlinking();

                     if(Audio320354.this.seekBar != null) {
                        Audio320354.this.seekBar.setProgress(0);
                     }

                     Audio320354.this.setCurrentTimeText("0:00");
                     break;
                  case Stopped:
                     Audio320354.this.setSeekBarReset();
                     updatePlayPauseButtons(false);
                     stopBlinking();

                     if(Audio320354.this.statusText != null && !Audio320354.this.statusText.equals(Audio320354.this.getString(R.string.no_track))) {
                        Audio320354.this.setTrackTitle("");
                     }
                     break;
                  default:
                     break;
               }

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(intentAction)) {
               if(Audio320354.this.seekBar != null) {
                  int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                  Audio320354.this.seekBar.setProgress(position);
                  Audio320354.this.setCurrentTimeText(TimeFormatter.format(position));
               }
            } else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
               // Empty or missing text becomes the no-track string. While the service is stopped,
               // a real title is blanked unless the status already shows the no-track text.
               label = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
               if(label != null && label.length() != 0) {
                  if(Audio320354.this.audioService != null && Audio320354.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio320354.this.statusText != null && !Audio320354.this.statusText.equals(Audio320354.this.getString(R.string.no_track))) {
                     label = "";
                  }
               } else {
                  label = getString(R.string.no_track);
               }

               Audio320354.this.setTrackTitle(label);
            } else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(intentAction)) {
               ;
            } else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(intentAction)) {
               label = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
               if(label != null) {
                  Audio320354.this.setTrackTitle(label);
               }
            }

         }
      }
   }

   /**
    * Receives PlaylistManager's results. A loaded or expanded playlist replaces ours, takes the
    * stored modes, is synced with the service and redrawn; a missing file triggers an expansion,
    * and an expansion error only stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: true when the service is connected and
            // either holds no playlist or holds one that matches the old one. For example, a
            // service playing another screen's list gives false, so the new playlist is not handed
            // over.
            boolean handToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
            Playlist loadedPlaylist = Audio320354_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;
               syncWithServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();
               // A freshly loaded playlist is written back to the file at once.
               savePlaylistToFile();
               if(handToService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekUi();
               if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean handToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
            Playlist expandedPlaylist = Audio320354_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;
               syncWithServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();
               if(handToService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The refresh animation stops whether or not the expanded playlist was available.
            hideRefreshAction();
         } else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            ;
         } else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
            if(statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch(status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public AudioCacheServiceReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
}
