/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome with a broadcast whose extras carry the filename, the playlist id or the status
 * name. The last playlist that was loaded or expanded is kept in a static field that every caller
 * in the process shares. Expand and save work on that playlist, so a load or setCurrentPlaylist
 * must come first. Progress is kept in a status field that is also written to shared preferences,
 * so other components can query it through the static getters. A cancel request is handled on the
 * main thread before it is queued, and it flags the active loader and expander.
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

public class Audio320393_PlaylistManager extends IntentService
{
	public Audio320393_PlaylistManager()
	{
		super("Audio320393_PlaylistManager");
	}

	/**
	 * Name of the preferences file that holds the persisted status under the key "STATUS".
	 */
	static final String PREFERENCES_KEY = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager";

	static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.action.LOAD";
	static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.action.EXPAND";
	static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.action.SAVE";
	static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.ERROR";
	static final String ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320393.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms is 24 hours, so a LOAD without a max-age extra rejects files saved more than a
	 * day earlier.
	 */
	static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;


	/**
	 * Set only after a load or expand succeeds, or through setCurrentPlaylist, so a failed load
	 * leaves the previous playlist in place; being static, it outlives a single service instance.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}



	/**
	 * Volatile because onStartCommand and onDestroy change it on the main thread while
	 * onHandleIntent uses it on the worker thread; savePlaylist also replaces it, so it refers to
	 * whichever load or save ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Returns null on failure, cancellation or staleness, and the status says which of the first
	 * and last it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if(this.loader != null)
		{
			PlaylistStatus error = null;

			try
			{
				long beforeLoading = System.currentTimeMillis();
				this.loader.open(this,filename);

				if(this.loader.hasFailed() || this.loader.isCancelled())
				{
					// A cancelled open returns null and leaves the status at LOADING, so the
					// cancel check in onHandleIntent reports it instead.
					if(this.loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Age is measured from a time taken before opening, so the time spent opening does
				// not count toward it.
				long age = beforeLoading - this.loader.timestamp;


				// A maxAge of zero or less turns the check off, and a negative age means the
				// timestamp lies in the future and is also stale; with maxAge 86,400,000, a file
				// written 25 hours earlier has age 90,000,000 and yields STALE and null.
				if(maxAge > 0)
				{
					if(age < 0 || age > maxAge)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = this.loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before the IOException one, its superclass, so that a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				error = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}

			if(error != null)
			{
				setStatus(error);
			}

		}

		return playlist;
	}


	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Copy of the persisted value for this instance; each broadcast takes its STATUS extra from
	 * here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Once set it stays true for the life of this instance, and both LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Reads the persisted status so code outside the service can poll progress, and gives UNKNOWN
	 * when nothing is stored; valueOf throws IllegalArgumentException if the stored text names no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			final String key = "STATUS";

			String val = prefs.getString(key, PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(val);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here too, so an expand also reports true from isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}




	/**
	 * commit writes synchronously, so the stored value is current before any broadcast that
	 * follows, and a receiver calling getStatus sees the same value as the extra.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		if(prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null)
		{
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * Receivers tell the kind of failure apart by the STATUS extra, so setStatus must be called
	 * before each call to this method.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS,status.name());
		if(filename != null)
			intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME,filename);

		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID,playlistId);

		sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; any other running or pending loader and expander
		// are cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();

	}

	/**
	 * Runs on the main thread as each intent arrives, before it waits in the worker queue, so a
	 * CANCEL takes effect while an earlier request is still running; the CANCEL intent is still
	 * passed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_PLAYLIST_MANAGER_CANCEL.equals(action))
			{
				this.cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called on one worker thread for one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{

		if(intent == null)
			return;

		final String action = intent.getAction();

		if(ACTION_PLAYLIST_MANAGER_LOAD.equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

			if(filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename,maxAge);

				// Checked after the load so that a cancel arriving mid-load wins even if a
				// playlist was read; the expander is checked too because CANCEL cancels both.
				if(cancelled  || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}

				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME,filename);
						sendBroadcast(broadcast);
					}

				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers whether the cause was NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS,status.name());
					broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME,filename);
					sendBroadcast(broadcast);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
			}

		}
		else if(ACTION_PLAYLIST_MANAGER_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);

			// Copied to a local so the whole expand works on one snapshot even if
			// setCurrentPlaylist replaces the static field meanwhile.
			Playlist sourcePlaylist = currentPlaylist;

			if(sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}

			final String playlistId = sourcePlaylist.id;


			// An id of 0 for a missing resource makes getStringArray throw
			// Resources.NotFoundException, and the expand ends in ERROR_EXPANDING.
			final int filesRes = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID,0);
			final int titlesRes = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID,0);
			final int descriptionsRes = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID,0);
			final int trackTypesRes = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID,0);

			final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
			// An empty filename turns saving off; a null filename passes this test, and if the
			// flag is set, savePlaylist later rejects it with ERROR_SAVING.
			final boolean saveResults = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING,false);


			Playlist expandedPlaylist = null;

			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,sourcePlaylist.id);
				return;
			}
			else if(sourcePlaylist != null)
			{
				Resources resources = getResources();

				if(resources != null)
				{
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.name);
					if(expander != null)
					{
						try
						{
							String[] files = resources.getStringArray(filesRes);
							String[] titles = resources.getStringArray(titlesRes);
							String[] desc = resources.getStringArray(descriptionsRes);
							String[] types = resources.getStringArray(trackTypesRes);

							// The expanded playlist keeps the source's created and version values.
							expander.created = sourcePlaylist.created;
							expander.version = sourcePlaylist.version;

							expandedPlaylist = expander.expand(files, titles, desc, types).build();
						}
						catch(Resources.NotFoundException e)
						{
							e.printStackTrace();
						}
					}
				}

			}

			// Checked before the result, so an expansion cancelled midway is reported as cancelled
			// even if a playlist was built.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
				return;
			}

			if(expandedPlaylist != null)
			{
				this.setStatus(PlaylistStatus.EXPANDED);

				if(expandedPlaylist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID,expandedPlaylist.id);
					sendBroadcast(broadcast);
				}

				// The expanded broadcast goes out first; the status then moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING, with a second broadcast.
				if(saveResults)
					savePlaylist(expandedPlaylist,filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,playlistId);
			}
		}
		else if(ACTION_PLAYLIST_MANAGER_SAVE.equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds at this point; a null playlist or a missing
			// filename gives ERROR_SAVING.
			savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME));
		}
		else if(ACTION_PLAYLIST_MANAGER_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}

	}


	/**
	 * Wraps the playlist in a new loader that performs the write, and broadcasts PLAYLIST_SAVED
	 * with the filename on success.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// Kept in the field while the status is SAVING, which onDestroy checks so that it leaves
		// this write running.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if(loader == null)
		{
			return;
		}

		try
		{
			loader.save(this,filename);

			this.setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME,filename);
			sendBroadcast(intent);

		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
}
