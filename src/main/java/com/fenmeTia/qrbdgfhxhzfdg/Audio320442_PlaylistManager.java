/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, keeps the result in a
 * static currentPlaylist shared with the rest of the app, and reports each outcome by broadcast.
 * onHandleIntent dispatches on the action. LOAD reads a saved file and accepts it only if it is
 * young enough. EXPAND builds a new playlist from the current one plus four string-array resources
 * and can save it afterwards. SAVE writes the current playlist. Each status change goes to the
 * status field and to SharedPreferences through setStatus, so the static getStatus helpers can
 * query it from any Context; CANCEL acts in onStartCommand through flags the worker checks.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320442_PlaylistManager extends IntentService
{
	public Audio320442_PlaylistManager()
	{
		super("Audio320442_PlaylistManager");
	}
	
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND set it only on success,
	 * setCurrentPlaylist sets it directly, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * UNKNOWN is only the in-memory start value; it is never written to preferences, so getStatus
	 * reports the last status stored by any instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once CANCEL sets this flag, nothing in this class clears it, so later LOAD and EXPAND
	 * intents handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled or fails, the file is missing, the data is stale or
	 * an IOException occurs; the status tells these apart. With maxAgeMillis 86400000, a file
	 * saved 3600000 ms before start has age 3600000, so it is read as FRESH; one saved two days
	 * earlier is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startMillis = System.currentTimeMillis();
				loader.open(this, fileName);
				// A cancel during open returns null without a new status, so LOADING stays until
				// onHandleIntent replaces it with CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// A saved time later than startMillis gives a negative age, which counts as STALE unless
				// maxAgeMillis is non-positive.
				long ageMillis = startMillis - loader.timestamp;
				// a non-positive maximum age accepts a saved playlist of any age
				if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis)))
				{
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Otherwise
	 * the status is SAVING, the playlist is written through a new loader, and then SAVED and a
	 * PLAYLIST_SAVED broadcast with the file name follow.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field means onDestroy now sees this save loader, and it
			// skips cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes on the calling worker thread and returns only when done, instead
				// of queueing the write as apply would.
				prefsEditor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an EXPAND may
		// save its result afterwards.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure occurred; the file name
	 * and playlist ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
		if (playlistID != null)
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so an unfinished write is not cut short. Other
		// loaders are stopped by setting their state field directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName != null) && (!"".equals(fileName)))
				{
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was loaded. The expander check also catches a cancel from an
					// earlier EXPAND in this instance.
					if ((cancelled) || 
						((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled())))
					{
						final PlaylistStatus newStatus = PlaylistStatus.CANCELLED_LOADING;
						setStatus(newStatus);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The STATUS extra holds the reason set by loadPlaylist: NOT_FOUND,
							// STALE or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null)
				{
					// The ID is kept before any work so the later error broadcasts can name the
					// base playlist.
					final String basePlaylistID = basePlaylist.id;
					// Each ID defaults to 0. getStringArray throws Resources.NotFoundException for
					// an invalid ID, so all four extras must be supplied; a missing one ends in
					// ERROR_EXPANDING.
					int filesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0),
						titlesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0),
						descriptionsResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
						trackTypesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// A null name passes the empty-string test, so saveAfter can be true, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = ((!"".equals(fileName)) && (intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						final PlaylistStatus newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander takes the base ID and name, copies the base metadata
							// and builds tracks from the four parallel resource arrays.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null)
							{
								try
								{
									String[] files = res.getStringArray(filesResID), titles = res.getStringArray(titlesResID),
											 descriptions = res.getStringArray(descriptionsResID),
											 tracktypes = res.getStringArray(trackTypesResID);
									expander.description = basePlaylist.description;
									expander.author = basePlaylist.author;
									expander.category = basePlaylist.category;
									expander.image = basePlaylist.image;
									expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									// With the exception caught, expandedPlaylist stays null and
									// the branch below ends in ERROR_EXPANDING.
									e.printStackTrace();
								}
							}
						}
					}
					if ((expander != null) && expander.isCancelled())
					{
						final PlaylistStatus newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, basePlaylistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, as in LOAD.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(expandedPlaylist, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistID);
					}
				}
				else
				{
					// There was no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it can flag work already running
		// on the worker. The intent is still passed to super, which queues it for onHandleIntent,
		// where it is ignored.
		if ((intent != null) && ("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320442.PlaylistManager", Context.MODE_PRIVATE);
		// UNKNOWN when the preferences or the STATUS key are absent. valueOf throws
		// IllegalArgumentException for a string that names no constant, but setStatus stores only
		// name() values.
		return (prefs != null) ? (prefs.contains("STATUS") ? (PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))) : defaultStatus) : defaultStatus;
	}
	
	/**
	 * Lets other code install the playlist that later SAVE and EXPAND intents use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
