package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to manage Audio Playlists on a background thread
 *
 * This service handles loading and saving playlists, along with expanding a
 * playlist with a set of tracks from resource arrays.
 *
 * Each supported operation is executed as an Intent action.
 */
public class Audio319013_PlaylistManager extends IntentService
{
	/**
	 * Constructor
	 */
	public Audio319013_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread; intents are handled one at a
		// time on it, in arrival order.
		super("Audio319013_PlaylistManager");
	}
	
	/**
	 * @return the current loaded playlist or null
	 */
    static Playlist getCurrentPlaylist()
    {
    	// Static, so it outlives any one service instance and is read from other threads without
    	// synchronization.
    	return currentPlaylist;
    }
    
    /**
     * @param theContext a Context for the caller
     * @return the current status of the PlaylistManger as a PlaylistStatus
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper theContext)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Status lives in private preferences so callers can read it without a bound service, even
		// after this instance is destroyed. Must match the file name used in setStatus.
		SharedPreferences prefs = theContext.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager", Context.MODE_PRIVATE);

		// A missing key yields UNKNOWN. setStatus only ever stores enum names, so valueOf finds a
		// match.
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

    	return status;
    }
    
	/**
	 * Set the currently loaded playlist
	 * 
	 * @param thePlaylist The playlist to set as the currently loaded playlist
	 */
    static void setCurrentPlaylist(Playlist thePlaylist)
    {
    	currentPlaylist = thePlaylist;
    }
	
    /**
     * @param theContext a Context for the caller
     * @return true if the expansion is in progress, false otherwise
     */
    static boolean isExpanding(ContextWrapper theContext)
    {
    	return getStatus(theContext) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param theContext a Context for the caller
     * @return true if the PlaylistManager is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper theContext)
    {
    	PlaylistStatus status = getStatus(theContext);

    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param theContext a Context for the caller
     * @return true if the PlaylistManager is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper theContext)
    {
    	PlaylistStatus status = getStatus(theContext);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
	public void onCreate()
	{
		super.onCreate();
	}
    
	@Override
	public void onDestroy()
	{
		// A load in progress is cancelled, but a save is left to finish, because loader is reused
		// for saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
    
    /**
	 * The core of this service. Handles the requests to load, save and expand
	 * Playlists on the service's background thread.
     */
    @Override
    protected void onHandleIntent(Intent theIntent)
	{
		if (theIntent != null)
		{
			final String action = theIntent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = theIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// Default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms (24 hours). Zero or
				// less disables the age check.
				final long maxAgeMillis = theIntent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60l * 60l * 24l);

				Playlist lastLoaded = null;

				// A null or empty file name fails at once with ERROR_LOADING, and the error
				// broadcast carries no file name.
				if (fileName != null && !"".equals(fileName))
				{
					lastLoaded = loadPlaylist(fileName, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, null);
					
					return;
				}

				// Cancellation wins over a result. A playlist that loaded fully is dropped and the
				// current playlist is kept.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(fileName, null);

					return;
				}
				else if (lastLoaded != null)
				{
					if (lastLoaded != null)
					{
						setCurrentPlaylist(lastLoaded);

						final Intent broadcast = new Intent();

						broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);

						sendBroadcast(broadcast);
					}
				}
				else
				{
					// The status extra says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					final Intent broadcast = new Intent();

					broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);

					sendBroadcast(broadcast);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist thisPlaylist = getCurrentPlaylist();

				if (thisPlaylist != null)
				{
					final String playlistId = thisPlaylist.id;
					Playlist expandedPlaylist = null;

					final int idsId;
					final int titlesId;
					final int descsId;
					final int typesId;
					final String saveFile;

					boolean saveExpandedPlaylist = false;

					// Each id must name a string-array resource. The default 0 is passed to
					// getStringArray unchanged, and its NotFoundException ends in ERROR_EXPANDING.
					idsId = theIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = theIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					descsId = theIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesId = theIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFile = theIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");

					// A null saveFile passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(saveFile) && theIntent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveExpandedPlaylist = true;
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, thisPlaylist.id);

						return;
					}
					else if (thisPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The expander is stored in the field before entries are added, so
							// onStartCommand or onDestroy can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name);

							if (expander != null)
							{
								try
								{
									String[] ids = resources.getStringArray(idsId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descs = resources.getStringArray(descsId);
									String[] types = resources.getStringArray(typesId);

									// Copies metadata so the expanded playlist keeps the original's
									// creation time, source and extras. The id and name come from the
									// constructor.
									expander.created = thisPlaylist.created;
									expander.sourceUrl = thisPlaylist.sourceUrl;
									expander.description = thisPlaylist.description;
									expander.options = thisPlaylist.options;

									expandedPlaylist = expander.expand(ids, titles, descs, types).build();
								}
								catch (Resources.NotFoundException e)
								{
									e.printStackTrace();
								}
							}
						}
					}

					// A cancelled expander overrides any built playlist; the current playlist is
					// not replaced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// EXPANDED is set before saving. A save then moves status on to
							// SAVING, then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null)
							{
								setCurrentPlaylist(expandedPlaylist);

								final Intent broadcast = new Intent();

								broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

								sendBroadcast(broadcast);
							}

							if (saveExpandedPlaylist)
							{
								savePlaylist(expandedPlaylist, saveFile);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. With none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), theIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Load a playlist from the specified file
	 * 
	 * @param theFileName the name of the saved playlist file
	 * @param theMaxAgeMillis the maximum age in milliseconds of a saved file, no limit if 0 or less
	 * @return an instance of Playlist or null if cancelled, stale or on error
	 */
	private Playlist loadPlaylist(String theFileName, long theMaxAgeMillis)
	{
		Playlist lastLoaded = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before prepare, so the time prepare takes does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				loader.open(this, theFileName);

				if (loader.isCancelled() || loader.hasFailed())
				{
					// A failed load is ERROR_LOADING; a cancelled one keeps LOADING.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return lastLoaded;
				}
				else
				{
					final long age = now - loader.timestamp;

					// A cache time in the future (age below zero) is treated as stale. Example:
					// max 86,400,000 ms, cached 25 h ago gives age 90,000,000 ms, so STALE.
					if (theMaxAgeMillis > 0 && (age < 0 || age > theMaxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);

						return null;
					}
					else
					{
						lastLoaded = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return lastLoaded;
	}
    
	/**
	 * Save the specified playlist to the specified file
	 * 
	 * @param thePlaylist the Playlist to save
	 * @param theFileName the name of the file to save the playlist as
	 */
	private void savePlaylist(Playlist thePlaylist, String theFileName)
	{
		boolean savePlaylistErr = false;

		if (thePlaylist != null && theFileName != null && !"".equals(theFileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field, so a CANCEL during a save marks this loader cancelled.
			loader = new Playlist.PlaylistLoader(thePlaylist);
			
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, theFileName);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();

					broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", theFileName);

					sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					savePlaylistErr = true;
					e.printStackTrace();
				}
			}
		}
		else
		{
			savePlaylistErr = true;
		}
		
		if (savePlaylistErr)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(theFileName, null);
		}
	}
	
	/**
	 * Set the PlaylistManager's current status
	 * 
	 * Internal use to update the PlaylistManager's status. Normal user operation should use the
	 * getStatus() method to get the current PlaylistManager status.
	 * 
	 * @param theStatus An enumerated status from the PlaylistStatus enum
	 * @see PlaylistStatus
	 */
	private void setStatus(PlaylistStatus theStatus)
    {
    	// Field first, for this instance's broadcasts. commit writes synchronously, so getStatus
    	// sees the new value before any broadcast goes out.
    	status = theStatus;

		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;

		if (prefs != null)
		{
			editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", theStatus.name());
				editor.commit();
			}
		}
    }
	
	/**
	 * Publish an Error broadcast with the current status
	 * 
	 * @param theFileName The name of the file that had the error, if any
	 * @param thePlaylistId The id of the playlist that had the error, if any
	 */
    private void broadcastError(String theFileName, String thePlaylistId)
    {
		final Intent broadcast = new Intent();

		broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Status comes from the field, so callers must call setStatus before broadcastError.
		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		
		if (theFileName != null)
		{
			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", theFileName);
		}
		
		if (thePlaylistId != null)
		{
			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", thePlaylistId);
		}

		sendBroadcast(broadcast);
    }
	
	@Override
	public int onStartCommand(Intent theIntent, int theFlags, int theStartId)
	{
		if (theIntent != null)
		{
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.action.CANCEL".equals(theIntent.getAction()))
			{
				// Runs on the main thread before the intent is queued, so it reaches work already
				// running on the worker thread.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(theIntent, theFlags, theStartId);
	}
	
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while the
     * worker thread reads them.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    
    private static Playlist currentPlaylist;
}
