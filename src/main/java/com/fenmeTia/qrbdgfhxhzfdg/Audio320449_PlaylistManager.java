/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. The current playlist sits in a static field that
 * outlives any one service instance: LOAD and EXPAND replace it on success, and SAVE and EXPAND
 * with saving write it to a file. Every status change is committed to private SharedPreferences,
 * so static helpers such as isLoading can read it from any context without a running instance.
 * CANCEL is handled in onStartCommand on the main thread, which sets volatile flags and cancels
 * the active loader or expander so the job running on the worker thread can see it.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320449_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance in the process; written by LOAD and EXPAND, read by SAVE and
	 * EXPAND, and by callers through getPlaylist.
	 */
	private static Playlist							playlist;

	/**
	 * The last status set by this instance, matching the persisted STATUS value; broadcastError
	 * and the not-loaded broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus					status;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean						cancelled;
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;


	public Audio320449_PlaylistManager()
	{
		super("Audio320449_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}



	static Playlist getPlaylist()
	{
		return Audio320449_PlaylistManager.playlist;
	}



	/**
	 * Opens the file, then checks the stored timestamp's age against maxAgeMillis before reading
	 * it. For example, with maxAge 86,400,000 and a timestamp 25 hours old, the age is 90,000,000,
	 * so the result is STALE and null. A future timestamp gives a negative age and is also STALE.
	 * A maxAgeMillis of zero or less turns the check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		// Kept in the field so onStartCommand or onDestroy can cancel it while a load is running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before open, so the time spent opening does not count toward the age.
				final long currentTimeMillis = System.currentTimeMillis();

				loader.open(this, filename);

				// On cancellation no status is set here; onHandleIntent finds the cancel and
				// reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long ageMillis = currentTimeMillis - loader.timestamp;

					if (maxAgeMillis > 0				&&
						(ageMillis < 0 || ageMillis > maxAgeMillis)
					   )
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught ahead of IOException, of which it is a subclass, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}



	/**
	 * Returns UNKNOWN when the key is absent; a stored string that names no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager", MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (playlistStatus);
	}



	static void setPlaylist(final Playlist playlist)
	{
		Audio320449_PlaylistManager.playlist = playlist;
	}



	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null or empty filename fails before any loader is created, and the error broadcast
		// carries no filename when it is null.
		if (playlist == null || filename == null || filename.equals(""))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader in the field; onDestroy leaves it alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent playlistSavedBroadcastIntent = new Intent();
					playlistSavedBroadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedBroadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedBroadcastIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}



	/**
	 * commit writes synchronously, so the new STATUS is stored before the next broadcast goes out.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();

			if (preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", status.name());

				preferencesEditor.commit();
			}
		}
	}



	/**
	 * Sends the current status name along with whichever of filename and playlist id is non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			errorBroadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			errorBroadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}



	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		boolean isExpanding = false;

		PlaylistStatus playlistStatus = getStatus(contextWrapper);

		if (playlistStatus == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}

		return isExpanding;
	}



	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		boolean isLoading = false;

		PlaylistStatus playlistStatus = getStatus(contextWrapper);

		if (playlistStatus == PlaylistStatus.LOADING	||
			playlistStatus == PlaylistStatus.EXPANDING
		   )
		{
			isLoading = true;
		}

		return isLoading;
	}



	/**
	 * Also reports true while EXPANDING.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		boolean isSaving = false;

		PlaylistStatus playlistStatus = getStatus(contextWrapper);

		if (playlistStatus == PlaylistStatus.SAVING	||
			playlistStatus == PlaylistStatus.EXPANDING
		   )
		{
			isSaving = true;
		}

		return isSaving;
	}



	@Override
	public void onCreate()
	{
		super.onCreate();
	}



	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while SAVING, so a file write already in progress is allowed
		// to finish.
		if (status != PlaylistStatus.SAVING	&&
			loader != null					&&
			(loader.isRunning() || loader.isPending())
		   )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null			&&
			(expander.isRunning() || expander.isPending())
		   )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");

				// Defaults to 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
				final long maxAgeMillis = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				if (filename == null || filename.equals(""))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked before the null test, because a cancelled load also returns null and
					// would otherwise be reported as not loaded.
					if (cancelled									||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())
					   )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedBroadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedBroadcastIntent);
					}
					else if (playlist != null)
					{
						Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so a receiver that calls getPlaylist gets the new
						// playlist.
						Audio320449_PlaylistManager.playlist = playlist;
						loadedBroadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedBroadcastIntent);
					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Expands the playlist most recently loaded or expanded; when there is none, it
				// reports ERROR_EXPANDING with no id.
				Playlist playlistToExpand = playlist;

				if (playlistToExpand != null)
				{
					final String playlistToExpandId = playlistToExpand.id;

					// Ids default to 0, and getStringArray(0) throws NotFoundException. That
					// exception is caught below and leaves expandedPlaylist null, which leads to
					// ERROR_EXPANDING.
					final int 		filesResId			=	intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",			0);
					final int		titlesResId			=	intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",			0);
					final int		descriptionsResId	=	intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	0);
					final int		trackTypesResId		=	intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",	0);
					final String	filename						=	intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");

					// An empty filename turns saving off. A null filename with the flag set passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding			=	!"".equals(filename)	&&
																	intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before expansion started skips all resource work.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (expander != null)
							{
								try
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Copies the source metadata onto the expander so the built
									// playlist keeps it.
									final Playlist.PlaylistExpander playlistExpander = expander;
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.sourceUrl = playlistToExpand.sourceUrl;
									playlistExpander.category = playlistToExpand.category;
									playlistExpander.version = playlistToExpand.version;

									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									e.printStackTrace();
								}
							}
						}
					}

					// a cancelled expansion still reports the cancellation or failure below
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// cancelled before expanding started, already reported above
					}
					else if (
						expander != null &&
						expander.isCancelled()
					   )
					{
						// A cancel during expansion outranks a null result, so it is reported as
						// cancelled rather than as an error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							final Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// as in LOAD.
							Audio320449_PlaylistManager.playlist = expandedPlaylist;
							expandedBroadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedBroadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast and moves the status on to SAVING,
							// then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");

				// Saves the shared static playlist; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}



	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach a
	 * job already running. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}

				// Asks the service to stop; onDestroy then also cancels any loader or expander
				// that is still active.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
