/*
 * Loads, expands and saves a single playlist on the service's worker thread and reports each
 * outcome through a broadcast. Each request intent carries one of the action strings, and
 * onHandleIntent sends it to loadPlaylist, to the expand branch or to savePlaylist. The result
 * lives in the static currentPlaylist, so an expand or a save works on whatever the last load or
 * expand left there. Status changes go only through setStatus, which also commits the status to
 * shared preferences so that readStatus and the is… helpers can report progress to other
 * components. A cancel intent is caught in onStartCommand on the calling thread, so it can reach a
 * loader or expander that is still running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320380_PlaylistManager extends IntentService
{
	/**
	 * Actions of the outgoing broadcasts. PLAYLIST_NOT_LOADED and ERROR carry the current status
	 * name in EXTRA_STATUS so receivers can tell why the request failed.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR					= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * ACTION_CANCEL is acted on in onStartCommand. It is still queued afterwards, but no branch of
	 * onHandleIntent matches it.
	 */
	private static final String ACTION_LOAD		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME				= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS				= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID			= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS		= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID			= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file and key that hold the persisted status name read back by readStatus.
	 */
	private static final String PREFS_NAME		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager";
	private static final String PREF_STATUS		= "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status			= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and not cleared again within this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, from either a load or a save, so that cancel and onDestroy can
	 * reach it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives any single service instance in the process and carries a loaded
	 * playlist over to later expand or save requests.
	 */
	private static Playlist currentPlaylist;
	
	public Audio320380_PlaylistManager()
	{
		super("Audio320380_PlaylistManager");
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
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
			||	status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
			||	status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Avoid interrupting a disk write
		if(this.status != PlaylistStatus.SAVING
		&& (this.playlistLoader != null)
		&& (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
		{
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Unlike the loader, a running expander is cancelled no matter what the status is.
		if((this.playlistExpander != null)
		&& (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before the intent is queued, so a cancel reaches work that is already running
		// on the worker thread instead of waiting behind it.
		if(intent != null
		&&	ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if(this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);
			// Parameters (maximum age defaults to 24 hours)
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A maxAge of zero or less turns off the staleness check in loadPlaylist.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;
			// A null or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if(filename != null && !"".equals(filename))
			{
				playlist = loadPlaylist(filename, maxAge);
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			// Cancellation wins over the result, so even a successfully read playlist is dropped.
			// The check includes any expander left over from an earlier expand request.
			if(this.cancelled
			|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
			|| (this.playlistExpander != null && this.playlistExpander.isCancelled()))
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and that status goes
			// out in EXTRA_STATUS.
			if(playlist == null)
			{
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			if(playlist != null)
			{
				// The status is already FRESH from loadPlaylist. The broadcast carries only the
				// filename, and receivers read the playlist through getCurrentPlaylist.
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			// Parameters
			final Playlist tempPlaylist = currentPlaylist;
			if(tempPlaylist == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			// The id is captured up front so that every error broadcast below can name the
			// playlist.
			final String playlistId = tempPlaylist.id;
			// Each id defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException; the expand then ends in ERROR_EXPANDING.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check. With the flag set, savePlaylist then rejects
			// it and ends in ERROR_SAVING.
			final boolean saveAfterExpanding =
				!"".equals(filename)
			&&	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if(this.cancelled)
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			else if(tempPlaylist != null) {
			final Resources resources = getResources();
			if(resources != null) {
			// A new expander replaces any earlier one and takes over the current playlist's id,
			// name and metadata.
			this.playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
			if(this.playlistExpander != null) {
			try
			{
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titleResId);
				final String[] descriptions = resources.getStringArray(descriptionResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);
					this.playlistExpander.description = tempPlaylist.description;
					this.playlistExpander.author = tempPlaylist.author;
					this.playlistExpander.category = tempPlaylist.category;
					this.playlistExpander.image = tempPlaylist.image;
					expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			}
			catch(Resources.NotFoundException e)
			{
				e.printStackTrace();
			}
			}
			}
			}
			// Cancellation during expand() is checked before the result, so a cancelled run
			// reports CANCELLED_EXPANDING even if it built a playlist.
			if(this.playlistExpander != null && this.playlistExpander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			// On success the expanded playlist replaces currentPlaylist before the broadcast is
			// sent, so receivers fetching it see the new version.
			if(expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				if(expandedPlaylist != null)
				{
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				sendBroadcast(broadcast);
				}
				if(saveAfterExpanding)
				{
					// The save runs synchronously on the same worker thread, moving the status
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					this.savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds. A null playlist or filename leads to
			// ERROR_SAVING.
			this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}
	
	/**
	 * Opens the file with a fresh loader, rejects it if it is too old, and only then reads it. The
	 * time is taken before open, so a slow open does not make the file look older. Example: with
	 * maxAge 86400000 and a timestamp 90000000 ms before now, diff exceeds maxAge, the status
	 * becomes STALE and null is returned. A timestamp in the future gives a negative diff and is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if(this.playlistLoader == null)
		{
			return playlist;
		}
		try
		{
			final long now = System.currentTimeMillis();
			this.playlistLoader.open(this, filename);
			// open can leave the loader cancelled or failed without throwing. In that case null is
			// returned and the status is set to ERROR_LOADING.
			if(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			final long diff = now - this.playlistLoader.timestamp;
			if(maxAge > 0 && (diff < 0 || diff > maxAge))
			{
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// FRESH is set only after read returns without throwing.
			playlist = this.playlistLoader.read(this);
			this.setStatus(PlaylistStatus.FRESH);
		}
		catch(FileNotFoundException e)
		{
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Saves through a new loader wrapping the playlist. Because SAVING is set first, onDestroy
	 * will not cancel this loader in the middle of a write.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(this.playlistLoader == null)
		{
			return;
		}
		try
		{
			this.playlistLoader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * The in-memory status and the persisted copy are updated together. commit writes
	 * synchronously, so readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs != null ? prefs.edit() : null;
		if(prefEditor != null)
		{
			prefEditor.putString(PREF_STATUS, status.name());
			prefEditor.commit();
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
}
