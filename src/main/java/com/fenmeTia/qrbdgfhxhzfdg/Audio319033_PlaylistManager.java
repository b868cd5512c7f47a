/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome with a broadcast. The static currentPlaylist links the actions: a successful LOAD or
 * EXPAND replaces it, EXPAND reads it as its input, and SAVE writes it to a file. Every status
 * change goes through setStatus, which also stores the status in SharedPreferences, so the static
 * isLoading/isExpanding/isSaving queries can read it from any context. A CANCEL intent is acted on
 * in onStartCommand on the main thread, where it flags the loader and expander; the worker checks
 * those flags after loading or expanding.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs the queued intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap within one instance.
 */
public class Audio319033_PlaylistManager extends IntentService
{
   /**
    * Static, so it outlives the service instance for as long as the process lives; it stays null
    * until a load or expand succeeds or setCurrentPlaylist is called.
    */
   private static Playlist currentPlaylist = null;
   
   /**
    * These fields are volatile because the worker thread writes them, while onStartCommand and
    * onDestroy read or change them on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   /**
    * Only onStartCommand sets this, and nothing clears it, so it stays true for the rest of this
    * instance.
    */
   private volatile boolean cancelled = false;
   
   public static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager";
   
   /**
    * Holds PlaylistStatus.name(), which loadStatus turns back into the enum.
    */
   public static final String STATUS_PREF = "STATUS";
   
   public static final String ACTION_LOAD_PLAYLIST = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND_PLAYLIST = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE_PLAYLIST = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.action.CANCEL";
   
   public static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio319033.PlaylistManager.broadcast.ERROR";
   
   public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   public Audio319033_PlaylistManager()
   {
      super("Audio319033_PlaylistManager");
   }

   /**
    * Returns whatever the last successful load, expand or setCurrentPlaylist stored; it may be
    * null.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   /**
    * Returns null on cancel, failure, stale data, a missing file or an IOException. Every case
    * except cancel sets a matching status, and the caller builds its broadcast from that status.
    */
   private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
      // this loader from the main thread.
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            long loadStartMillisecs = System.currentTimeMillis();
            loader.open(this, playlistFilename);
            // On cancel the status is left at LOADING; the caller then sees loader.isCancelled()
            // and sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
               if (loader.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
               return null;  // Cancelled or failed.
            }

            // Make sure the playlist is not too old.  maxAgeMillisecs of 0 means do not check timestamp.
            if (maxAgeMillisecs <= 0 || ((loadStartMillisecs - loader.timestamp) >= 0 && (loadStartMillisecs - loader.timestamp) <= maxAgeMillisecs))
            {
               playlist = loader.read(this);
               setStatus(PlaylistStatus.FRESH);
            }
            else
            {
               // Note: We do not log any sort of error in this case.
               setStatus(PlaylistStatus.STALE);
               playlist = null;
            }
         }
         catch (FileNotFoundException e)
         {
            // This catch must stay above the IOException catch, because FileNotFoundException is a
            // subclass and would otherwise be caught as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
         }
      }
      
      return playlist;
   }
   
   /**
    * Defaults to UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if
    * the stored string is not a PlaylistStatus name.
    */
   static PlaylistStatus loadStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (settings != null && settings.contains(STATUS_PREF))
         status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
      
      return status;
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
    * status goes SAVING, then SAVED with a broadcast carrying the filename, or ERROR_SAVING with
    * an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String playlistFilename)
   {
      if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(playlistFilename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      
      // Replaces the loader field, so later cancel checks see this save loader. onDestroy leaves
      // it alone while the status is SAVING, but onStartCommand's CANCEL still flags it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
         try
         {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            sendBroadcast(intent);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
         }
      }
   }
   
   /**
    * commit() writes synchronously, so a status query from another component right after this call
    * already sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(STATUS_PREF, status.name());
            editor.commit();
         }
      }
   }
   
   /**
    * EXTRA_STATUS comes from the status field, so callers set the failure status before calling
    * this. Null arguments leave the matching extra out.
    */
   private void broadcastError(String playlistFilename, String playlistId)
   {      
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (playlistFilename != null)
         intent.putExtra(EXTRA_FILENAME, playlistFilename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      sendBroadcast(intent);
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      return (loadStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   /**
    * EXPANDING counts as loading here and as saving in isSaving, so a running expand reports true
    * for both queries.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = loadStatus(context);
      
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = loadStatus(context);
      
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   @Override
   public void onDestroy()
   {
      // Do not cancel a save operation since it is shutting down gracefully.
      if (status != PlaylistStatus.SAVING)
      {
         // Cancel since we are shutting down.
         if (loader != null)
         {
            // The cancel is applied by assigning the loader state directly; only a pending or
            // running loader is changed.
            if (loader.isPending() || loader.isRunning())
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      
      if (expander != null)
      {
         if (expander.isPending() || expander.isRunning())
            expander.cancel();
      }
      
      super.onDestroy();
   }
   
   /**
    * Dispatches on the intent action. Each branch sets a starting status and ends by sending a
    * broadcast or calling savePlaylist. CANCEL reaches this method too, after onStartCommand, and
    * does nothing here.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
      
         if (ACTION_LOAD_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // 24*60*60*1000 = 86,400,000 ms. Passing 0 or a negative value turns the age check off
            // in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);  // Default to 1 day
            if (playlistFilename == null || "".equals(playlistFilename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFilename, null);
               return;
            }
            Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
            // Checked after loading returns, so a cancel that arrived during the load overrides
            // any playlist read and leaves currentPlaylist unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(playlistFilename, null);
               return;
            }

            // Broadcast playlist or error to caller
            if (playlist != null)
            {
               if (playlist != null)
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced only on success, so a failed or stale load keeps
                  // the previous playlist.
                  currentPlaylist = playlist;
                  if (playlistFilename != null)
                     broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                  sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Here the status tells the receiver why nothing loaded, typically STALE, NOT_FOUND
               // or ERROR_LOADING.
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               if (playlistFilename != null)
                  broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
               sendBroadcast(broadcastIntent);
            }
         }
         else if (ACTION_EXPAND_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlist;
            Playlist newExpandedPlaylist = null;
            String newExpandedPlaylistId = null;
            
            // Get the playlist to expand.
            playlist = currentPlaylist;
            if (playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            // The id is captured before expanding so the cancel and error broadcasts can name the
            // playlist even when no new playlist is built.
            newExpandedPlaylistId = playlist.id;
            
            // Get the resource ids of the playlist parts so we can create a playlist object.
            int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
            // Get destination playlist filename to save the expanded playlist.
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            
            // Whether or not to save the expanded playlist.
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // An empty filename turns the save off. A missing (null) filename leaves the flag as
            // it is, and savePlaylist then fails with ERROR_SAVING.
            if ("".equals(playlistFilename))
               saveAfterExpanding = false;

            if (cancelled == true)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            else if (playlist != null)
            {
               // Create an expander with the currently active playlist and expand.
               Resources resources = getResources();
               if (resources != null)
               {
                  // Assigned to the field before expand runs so a CANCEL handled on the main
                  // thread can call expander.cancel() partway through.
                  expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                  if (expander != null)
                  {
                     // All four array ids must be supplied. A missing extra stays 0, which
                     // getStringArray rejects with Resources.NotFoundException, ending in
                     // ERROR_EXPANDING.
                     try
                     {
                        String[] files = resources.getStringArray(filesArrayResId);
                        String[] titles = resources.getStringArray(titlesArrayResId);
                        String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                        String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                     
                        // Carry the timestamp and settings of the current playlist over to the expander.
                        expander.created = playlist.created;
                        // Only these four properties are copied from the current playlist; the id
                        // and name were already passed to the constructor.
                        expander.source = playlist.source;
                        expander.version = playlist.version;
                        expander.options = playlist.options;
                     
                        // The built playlist becomes the expand result; if the result is null, the
                        // ERROR_EXPANDING branch below handles it.
                        newExpandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                     catch (Resources.NotFoundException e)
                     {
                        e.printStackTrace();
                     }
                  }
               }
            }
            // A cancel wins even if expand produced a playlist; in that case currentPlaylist keeps
            // the unexpanded playlist.
            if (expander != null && expander.isCancelled() == true)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, newExpandedPlaylistId);
               return;
            }

            if (newExpandedPlaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               
               // Broadcast a successful expand
               if (newExpandedPlaylist != null)
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the input only after a successful, uncancelled
                  // expand.
                  currentPlaylist = newExpandedPlaylist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newExpandedPlaylist.id);
                  sendBroadcast(broadcastIntent);
               }
               
               // Save the expanded playlist if requested
               if (newExpandedPlaylist != null && saveAfterExpanding)
                  savePlaylist(newExpandedPlaylist, playlistFilename);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, newExpandedPlaylistId);
           }
         }
         else if (ACTION_SAVE_PLAYLIST.equals(action))
         {
            // savePlaylist sets SAVING again. With a null currentPlaylist it ends in ERROR_SAVING
            // plus an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Nothing to do
         }
      }
   }   

   /**
    * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    * worker is still busy with an earlier intent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // Set before flagging the loader and expander; onHandleIntent checks it after the load
            // and before expanding.
            cancelled = true;
            
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            
            // Stopping the service leads to onDestroy, which cancels again, except that it leaves
            // a loader alone while the status is SAVING.
            stopSelf();
         }
      }
      
      // The CANCEL intent is still passed on and queued, so it reaches onHandleIntent, where it is
      // ignored.
      return super.onStartCommand(intent, flags, startId);
   }
}
