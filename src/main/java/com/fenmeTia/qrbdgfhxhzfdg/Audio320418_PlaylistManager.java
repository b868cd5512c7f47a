/*
 * Runs playlist work on the IntentService worker thread and reports each outcome by broadcast: it
 * loads a saved playlist from a file, expands the current playlist from string-array resources,
 * and saves the current playlist. The shared playlist lives in a static field. A successful load
 * or expansion replaces it, and EXPAND and SAVE read it, so they need a current playlist from an
 * earlier load, expansion or setCurrentPlaylist call. Each step's status is kept in memory and
 * also written to private shared preferences, which the static readStatus helpers read so other
 * components can check progress through a Context. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the service and cancels whichever loader or expander is running.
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

/**
 * Intents reach onHandleIntent one at a time, in arrival order, on a single worker thread, so a
 * LOAD, EXPAND or SAVE queued behind another waits for it; only CANCEL acts at once, through
 * onStartCommand.
 */
public class Audio320418_PlaylistManager extends IntentService
{
	/**
	 * ACTION_CANCEL is acted on in onStartCommand; the other three actions are handled in
	 * onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager.broadcast.ERROR"; // extra for STATUS is REQUIRED (FILENAME or PLAYLIST_ID is
			// recommended)
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // extra for PLAYLIST_ID is REQUIRED
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager.broadcast.PLAYLIST_LOADED"; // extra for FILENAME is REQUIRED
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // extra for FILENAME is REQUIRED
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager.broadcast.PLAYLIST_SAVED"; // only sent if status is SAVED (extra for FILENAME is
	// REQUIRED)
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg."
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // resource ID for descriptions found in res/values/...
	public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra"
			+ ".FILES_RES_ID"; // resource ID for file_array found in res/values/...
	public static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 86400000L; // one day
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra"
			+ ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra"
			+ ".PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager"
			+ ".extra.SAVE_AFTER_EXPANDING"; // true # tells EXPAND handler to save the created Playlist
	public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra"
			+ ".TITLES_RES_ID"; // resource ID for titles found in res/values/...
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID"; // resource ID for track_types found in res/values/...
	
	/**
	 * Name of the private preference file that holds the status under PREF_STATUS; the service
	 * writes it and the static readers read it.
	 */
	public static final String PLAYLIST_MANAGER_PREFS = "com.fenmeTia.qrbdgfhxhzfdg.Audio320418."
			+ "PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance in the process and is what
	 * getCurrentPlaylist hands to other classes.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set by CANCEL on the main thread and read by the worker thread; volatile makes that write
	 * visible across the two. Nothing here resets it, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * These references are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy to cancel them, hence volatile. The loader field serves both
	 * reading and saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status passed to updateStatus; broadcastError and the NOT_LOADED
	 * broadcast report its name, so callers must update it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio320418_PlaylistManager()
	{
		super("Audio320418_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the in-memory field, so they reflect the last
	 * updateStatus call of any instance, even one since destroyed.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the preference file or key is absent, for example before the service
	 * has ever run. updateStatus stores a constant's name(), which valueOf maps back to that
	 * constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * The STATUS extra is the current in-memory status, so each caller sets the error status
	 * first; a null filename or playlist id is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel
	 * the status stays LOADING. A maxAgeMillis of zero or less
	 * skips the age check. Example: with the one-day default, a file saved 25 h ago has age
	 * 90000000 > 86400000, so it is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before open, so age is measured from that moment rather than
				// after the file is opened.
				final long timeline = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long age = timeline - playlistLoader.timestamp;
					
					// a timestamp in the future counts as stale
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = playlistLoader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					} else
						updateStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			} catch (final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for a missing file to map to NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// When destroyed, a save in progress is left to finish while a load is cancelled; the
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) // save operations are precious
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // kill load/save
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel(); // kill expansion
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				Playlist loadedPlaylist = null;
				// LOADING is persisted before any check, so isLoadingOrExpanding reports the work
				// from the start.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Without this extra, a file older than one day counts as stale; a value of zero
				// or less turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						EXTRA_MAX_AGE_MILLISECS_DEFAULT);
				
				if ((filename == null) || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked through more than one source: the service flag covers a
				// CANCEL that arrived before the loader existed, and the loader's state covers one
				// during reading.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return; // nothing else left to do (cancelled)
				} else
				{
					if (loadedPlaylist != null)
					{
						/* Broadcast was successful Intent if not cancelled */
						if (loadedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is stored before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the new one; the status stays FRESH from
							// loadPlaylist.
							Audio320418_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else
					{
						/* Broadcast failed Intent if not cancelled */
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status can be STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on the playlist left by an earlier load or expansion; without
				// one it goes straight to ERROR_EXPANDING with no playlist id.
				final Playlist restingPlaylist = Audio320418_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				
				if (restingPlaylist != null)
				{
					playlistId = restingPlaylist.id;
					// A missing id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it, which ends in ERROR_EXPANDING.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving needs the flag set and a filename other than the empty string. A
					// missing filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A CANCEL that arrived before this point stops the work before the expander
					// is created.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, restingPlaylist.id);
						return;
					} else if (restingPlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							// The expander is put in the field before expansion starts, so a
							// CANCEL on the main thread can reach it.
							playlistExpander = new Playlist.PlaylistExpander(restingPlaylist.id,
									restingPlaylist.name);
							
							if (playlistExpander != null)
							{
								try
								{
									// The caught NotFoundException leaves expandedPlaylist null,
									// which leads to ERROR_EXPANDING below.
									final String[] fileArray = resources.getStringArray(fileResId);
									final String[] titlesArray = resources.getStringArray(titlesResId);
									final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									final String[] typesArray = resources.getStringArray(typesResId);
									final Playlist.PlaylistExpander expanderBuilder = playlistExpander;
									
									expanderBuilder.name = restingPlaylist.name;
									expanderBuilder.author = restingPlaylist.author;
									expanderBuilder.description = restingPlaylist.description;
									expanderBuilder.category = restingPlaylist.category;
									final Playlist.PlaylistExpander playlistExpanderBuilder = expanderBuilder.expand(fileArray,
											titlesArray, descriptionsArray, typesArray);
									expandedPlaylist = playlistExpanderBuilder.build();
								} catch (final Resources.NotFoundException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					
					// This is checked before the result, so a cancel during expansion wins even if
					// build still returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						// task was cancelled and already killed
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return; // nothing else left to do
					}
					
					if (expandedPlaylist != null)
					{
						// task was completed successfully
						updateStatus(PlaylistStatus.EXPANDED);
						
						/* Broadcast was successful Intent */
						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// As with LOAD, the current playlist is replaced before the broadcast
							// goes out.
							Audio320418_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// A save here moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING, with its own broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					return;
				} else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return; // nothing else left to do
				}
			} else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever getCurrentPlaylist holds; with none, savePlaylist ends in
				// ERROR_SAVING.
				savePlaylist(Audio320418_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread as soon as the intent is delivered. onHandleIntent would
		// only see CANCEL after the queued work ahead of it, so the cancelling must happen here.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistLoader != null)
			{
				// Unlike onDestroy, this cancels the loader even while a save is in progress.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // kill load/save
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel(); // kill expansion
			}
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Writes the playlist through a loader built around it and sends PLAYLIST_SAVED on success. A
	 * null playlist, a null or empty filename, or an IOException each fall through to ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy and CANCEL reach this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
				return;
			
			try
			{
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				
				/* Broadcast was successful Intent */
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				
				// The early return keeps a successful save from reaching the error path below.
				return; // nothing else left to do
			} catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void updateStatus(final PlaylistStatus newStatus)
	{
		// The in-memory field is set first, then the name is persisted with commit, which writes
		// synchronously, so readStatus in another component sees the new value once this returns.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
}
