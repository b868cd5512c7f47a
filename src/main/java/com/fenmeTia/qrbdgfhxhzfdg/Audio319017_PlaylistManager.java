/*
 * Loads, expands and saves a single playlist in the background, one request at a time on the
 * IntentService worker thread, and reports each outcome as a broadcast. Progress is written as a
 * status name into private SharedPreferences, so other components can query it through the static
 * helpers without binding. The loaded or expanded playlist is held in a static field that the rest
 * of the package shares. A CANCEL request is handled in onStartCommand on the main thread, so it
 * reaches the running job through the cancelled flag and the loader and expander fields instead of
 * waiting in the queue.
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

public class Audio319017_PlaylistManager extends IntentService {
	
	
	/**
	 * Shared by every instance and by package callers for the life of the process. A successful
	 * LOAD or EXPAND sets it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status passed to setStatus. Broadcasts read it for their STATUS
	 * extra. It is volatile because onDestroy reads it on the main thread while the worker writes
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request on the main thread; nothing in this class resets it, so it
	 * holds for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander of the job in progress, kept in fields so the main thread can mark
	 * them cancelled while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	
	/**
	 * Constructor
	 */
	public Audio319017_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio319017_PlaylistManager");
	}
	
	
	
	/**
	 * Returns the current playlist, if any.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	/**
	 * Set the current playlist.
	 * 
	 * @param currentPlaylist a Playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio319017_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	
	/**
	 * @param context Context
	 * @return TRUE, if a playlist is currently loading or expanding,
	 * FALSE otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading here, and isSavingOrExpanding counts it as saving too.
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	/**
	 * @param context Context
	 * @return TRUE, if a playlist is currently saving or expanding,
	 * FALSE otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	/**
	 * @param context Context
	 * @return TRUE, if a playlist is currently expanding,
	 * FALSE otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	
	/**
	 * @param context Context
	 * @return current PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has been stored yet. Enum valueOf throws
		// IllegalArgumentException if the stored text is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name must match the one used in setStatus, or readers and the writer
		// see different data.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	
	
	/**
	 * @param newStatus A PlaylistStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the preference is written, so a broadcast sent next carries the
		// new name. commit() writes synchronously, so getStatus sees the value as soon as this
		// returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	
	/*---------------------------------------------------------------------------*
	 |                                                                           |
	 |   Load a playlist from file                                               |
	 |                                                                           |
	 *---------------------------------------------------------------------------*/
	
	/**
	 * Attempts to load the playlist from a file.
	 * 
     * @param filename  String; full path to the file.
     * @param expireMillis long; maximum age in milliseconds;
     *        an older playlist is considered stale.
     *        A negative or zero value results in no
     *        time limit.
	 * @return the loaded Playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long expireMillis) {
		
		Playlist playlist                   = null;
		PlaylistStatus errorStatus          = null;
        // Stored in the field rather than a local so onStartCommand can mark this load CANCELLED
        // while open or read is running.
        loader                              = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening the file is not added
				// to the age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed load without an exception leaves the playlist null and sets
				// the status to ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = (now - loader.timestamp);
					// Example: with the default limit of 86400000 ms and a timestamp 90000000 ms
					// before now, age exceeds the limit and the playlist is stale. A timestamp
					// later than now gives a negative age and is also treated as stale; a limit of
					// zero or less skips the check.
					if (expireMillis > 0 && (age < 0 || age > expireMillis)) {
						// playlist is stale
						setStatus(PlaylistStatus.STALE);
						// Returns before the error handling below, so the caller gets null with
						// status STALE and sends PLAYLIST_NOT_LOADED rather than an error
						// broadcast.
						return null;
					}
					// A cancel can arrive during read; onHandleIntent checks the loader's
					// cancelled state after this returns.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to get
				// NOT_FOUND instead of ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return playlist;
	}
	
	
	
	/*---------------------------------------------------------------------------*
	 |                                                                           |
	 |   Save a playlist to file                                                 |
	 |                                                                           |
	 *---------------------------------------------------------------------------*/
	
	/**
	 * Saves the playlist to a file.
	 * 
	 * @param playlist  Playlist; the playlist to save. 
     * @param filename  String; full path to the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty name falls through to ERROR_SAVING below without touching the loader.
		if (   (playlist != null)
			&& (filename != null)
			&& (! "".equals(filename)) )
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load. onDestroy does not cancel it while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				// Returns early so a successful save skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid arguments or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	/*---------------------------------------------------------------------------*
	 |                                                                           |
	 |   IntentService overrides                                                 |
	 |                                                                           |
	 *---------------------------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once while the worker is busy. The intent is still passed on to super, and
		// onHandleIntent ignores it later.
		if (   intent != null
			&& "com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Asks the service to stop, which leads to onDestroy below.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left running; only a load that is running or pending is
		// marked CANCELLED.
		if (   status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isRunning() || loader.isPending()) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (   expander != null
			&& (expander.isRunning() || expander.isPending()) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD reads the file name and a maximum age, which defaults to 86400000 ms, that is
			// 24 hours.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				final long expires = intent.getLongExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				if (   filename == null
					|| "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets its own status. The checks below test for cancellation
					// first, so a cancel wins even when a playlist was read.
					final Playlist playlist = loadPlaylist(filename, expires);
					if (cancelled || (loader != null && loader.isCancelled() ) ||
							(expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra carries whatever loadPlaylist left, such as STALE or
						// NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				String savePath = null;
				boolean toSave = false;
				// Works on a snapshot of the static playlist, which is replaced only if expansion
				// succeeds.
				final Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					playlistId = toExpand.id;
					// All four ids must name existing string arrays; 0 is the value when an extra
					// is absent, and ends in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descripResId = intent.getIntExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					savePath = intent.getStringExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// An empty path disables saving. A null path leaves it to the flag, and
					// savePlaylist then reports ERROR_SAVING.
					toSave = (! "".equals(savePath))
						&& intent.getBooleanExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before the work starts ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// Held in the field so a CANCEL on the main thread can reach it during
							// expand.
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null) {
								try {
									// getStringArray throws NotFoundException for a missing id
									// such as 0. It is caught, leaving the playlist null, which
									// ends in ERROR_EXPANDING below.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descripResId);
									final String[] types = res.getStringArray(typesResId);
									final Playlist.PlaylistExpander exp = expander;
									// Author, description and image come from the existing
									// playlist; the track lists come from the four resource
									// arrays.
									exp.author = toExpand.author;
									exp.description = toExpand.description;
									exp.image = toExpand.image;
									playlist = exp.expand(files, titles, descriptions, types).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} else {
					// current playlist is null, cannot expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Cancellation is checked before success, so a cancelled expansion is never
				// published even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the status moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (toSave) {
						savePlaylist(playlist, savePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the shared playlist. When none is set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	
	
	/*---------------------------------------------------------------------------*
	 |                                                                           |
	 |   Broadcasting                                                            |
	 |                                                                           |
	 *---------------------------------------------------------------------------*/
	
	private void broadcastError(String filename, String playlistId) {
		// STATUS comes from the status field, so callers set the error status before calling this.
		// FILENAME and PLAYLIST_ID are added only when they are not null.
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
