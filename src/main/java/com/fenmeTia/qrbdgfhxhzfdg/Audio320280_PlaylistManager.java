/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, reporting each
 * outcome by broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions; a
 * successful LOAD or EXPAND replaces the static currentPlaylist, and EXPAND can go on into
 * savePlaylist. Every status change goes through setStatus, which writes both the volatile field
 * and a private SharedPreferences entry, so other components can poll it through readStatus and
 * its helpers. CANCEL is handled in onStartCommand on the main thread, where it can flag the
 * running loader or expander while the worker is busy.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320280_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus; volatile because onDestroy and onStartCommand read
	 * it on the main thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset, so any LOAD or EXPAND handled later by the same
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Keep the latest loader and expander reachable from the main thread so onStartCommand and
	 * onDestroy can cancel them mid-run.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Shared by the whole process and written on the worker thread; LOAD and EXPAND replace it,
	 * and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio320280_PlaylistManager() {
		super("Audio320280_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. On cancel the
	 * status is left as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader == null)
			return playlist;
		
		PlaylistStatus newStatus = null;
		
		try
		{
			// The clock is read before open, so the age is measured from when loading began and
			// does not include the time open takes.
			long currentTimeMillisecs = System.currentTimeMillis();
			
			loader.open(this, filename);
			
			// Sets ERROR_LOADING at once, because the return just below skips the setStatus at the
			// end of the method.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			
			// A max age of zero or less turns the staleness check off.
			if (maxAgeMillisecs > 0)
			{
				// Example: a file stamped 10:00 and read at 10:30 the next day has an age of
				// 88,200,000 ms, above the 86,400,000 ms default, so it is STALE; a timestamp in
				// the future gives a negative age and is STALE as well.
				long ageMillisecs = currentTimeMillisecs - loader.timestamp;
				
				if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			
			playlist = loader.read(this);
			
			newStatus = PlaylistStatus.FRESH;
		}
		catch (FileNotFoundException fnfe)
		{
			// This catch must stay before the IOException one, since FileNotFoundException is a
			// subclass and would otherwise be reported as ERROR_LOADING.
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		// Every path that reaches this line has assigned newStatus: FRESH on success, or NOT_FOUND
		// or ERROR_LOADING from the catches.
		setStatus(newStatus);
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or an empty or null filename gives ERROR_SAVING; the error broadcast
		// leaves out the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any loading loader with one that saves; onDestroy leaves this loader alone
		// while the status is SAVING.
		loader = new PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
        try {
			loader.save(this, filename);
			
        	// SAVED is committed before the broadcast, so a receiver that calls readStatus sees
        	// SAVED.
        	setStatus(PlaylistStatus.SAVED);
        	
        	Intent intent = new Intent();
        	intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_SAVED");
       		intent.addCategory(Intent.CATEGORY_DEFAULT);
       		
       		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        	
            sendBroadcast(intent);
		}
        catch (IOException ioe) {
			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// The preferences file name must match the one in readStatus, or the status written here
		// is never read back.
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if (editor == null)
			return;

		// Stores the enum constant's name so that readStatus can rebuild it with valueOf.
		editor.putString("STATUS", newStatus.name());
		// commit writes synchronously, so the stored status is already in place when the broadcast
		// that follows is delivered.
		editor.commit();
	}
	
	private void broadcastError(String filename, String playlistID)
	{
    	Intent intent = new Intent();
    	intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.ERROR");
   		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		// Carries the status set just before the call, which tells receivers which operation
   		// failed or was cancelled.
   		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
   		
   		if (filename != null)
   			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
   		
   		if (playlistID != null)
   			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistID);
   		
        sendBroadcast(intent);
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager", Context.MODE_PRIVATE);
		
		// Returns UNKNOWN when no status has been stored yet; a stored string that is not a
		// constant name makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
			newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return newStatus;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Only a loader that is not saving is marked CANCELLED, so a save already underway is left
		// to run.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = LoaderState.CANCELLED;
			
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		// This runs on the main thread before the intent is queued, so it can reach a loader or
		// expander while onHandleIntent is still working on an earlier intent.
		if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// CANCEL intents are still passed on here, so they are queued and reach onHandleIntent,
		// where they do nothing.
		return super.onStartCommand(intent, flags, startID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
    	if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.action.LOAD".equals(action))
    	{
    		// LOADING is set before the filename is checked, so the status always passes through
    		// LOADING before the outcome.
    		setStatus(PlaylistStatus.LOADING);
    		
    		String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
    		// Defaults to 24 hours
    		long maxAgeMillisecs = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    		
    		if (filename == null || "".equals(filename))
    		{
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

    		// Cancellation is checked after loading, so a cancel that arrives during the load
    		// discards any playlist that was returned.
    		if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
    		{
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    		}
    		else if (playlist != null)
    		{
    			if (playlist != null)
    			{
    	        	Intent broadcast = new Intent();
    	        	broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	       		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	       		
    	   			// currentPlaylist is replaced before the broadcast is sent, so a receiver that
    	   			// calls getCurrentPlaylist gets the new playlist.
    	   			currentPlaylist = playlist;
    	   			
    	       		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
    	        	
    	            sendBroadcast(broadcast);
    			}
    		}
    		else
    		{
            	Intent broadcast = new Intent();
            	broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
           		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
           		
           		// Status here is STALE, NOT_FOUND or ERROR_LOADING.
           		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
           		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
            	
                sendBroadcast(broadcast);
    		}
    	}
    	else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.action.EXPAND".equals(action))
    	{
    		setStatus(PlaylistStatus.EXPANDING);
    		
			// This local copy shadows the static field, so the rest of this branch works on the
			// playlist as it was when expanding began.
			Playlist currentPlaylist = Audio320280_PlaylistManager.currentPlaylist;
			
			if (currentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String currentPlaylistID = currentPlaylist.id;

			Playlist playlist = null;
    		
    		// Resource ids default to 0, which makes getStringArray throw NotFoundException; that
    		// is caught below and leaves playlist null, giving ERROR_EXPANDING.
    		int filesID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
    		int titlesID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
    		int descriptionsID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		int trackTypesID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		
    		String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
    		
    		// A null filename passes the empty check, so with the save flag set, savePlaylist is
    		// still called and reports ERROR_SAVING.
    		boolean shouldSave = (!("".equals(filename)) && (intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
    		
    		// A cancel flagged before this point ends the expand before any resources are read.
    		if (cancelled)
    		{
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			
    			broadcastError(null, currentPlaylist.id);
    			return;
    		}
    		else if (currentPlaylist != null)
    		{
    			Resources resources = getResources();
    			
    			if (resources != null)
    			{
    				expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
    				
    				if (expander != null)
    				{
        				try
        				{
	        				String[] files = resources.getStringArray(filesID);
	        				String[] titles = resources.getStringArray(titlesID);
	        				String[] descriptions = resources.getStringArray(descriptionsID);
	        				String[] trackTypes = resources.getStringArray(trackTypesID);
        				
	        				// Copies the metadata of the current playlist so the expanded playlist
	        				// keeps its source, image, description and category.
	        				expander.source = currentPlaylist.source;
	        				expander.image = currentPlaylist.image;
	        				expander.description = currentPlaylist.description;
	        				expander.category = currentPlaylist.category;
        				
	        				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        				}
        				catch (Resources.NotFoundException e)
        				{
        					e.printStackTrace();
        				}
    				}
    			}
    		}

    		// Checked before the result, so a cancelled expander reports CANCELLED_EXPANDING even
    		// when build returned a playlist.
    		if (expander != null && expander.isCancelled())
    		{
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, currentPlaylistID);
    			return;
    		}
    		
    		if (playlist != null)
    		{
    			setStatus(PlaylistStatus.EXPANDED);
    			
    			if (playlist != null)
    			{
	            	Intent broadcast = new Intent();
	            	broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	           		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	           		
	           		Audio320280_PlaylistManager.currentPlaylist = playlist;
	           		
	           		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            	
	                sendBroadcast(broadcast);
    			}
    			
    			// The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and
    			// then SAVED or an error.
    			if (shouldSave)
    			{
    				savePlaylist(playlist, filename);
    			}
    		}
    		else
    		{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, currentPlaylistID);
    		}
    	}
    	else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.action.SAVE".equals(action))
    	{
    		// SAVING is set even when the input is invalid; savePlaylist then replaces it with
    		// ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
    		
			// The static field is read when this intent is handled, and intents are handled one at
			// a time, so a SAVE queued after an EXPAND saves the expanded playlist.
			Playlist playlistToUse = currentPlaylist;
			
    		String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
    		
    		savePlaylist(playlistToUse, filename);
    	}
    	else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.action.CANCEL".equals(action))
    	{
			// Cancellation is handled in onStartCommand
		}
	}
}
