package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on a worker thread. It records
 * progress as a PlaylistStatus in shared preferences and reports results by broadcast. CANCEL is
 * acted on in onStartCommand, ahead of the queue.
 */
public class Audio320348_PlaylistManager extends IntentService
{
	// Broadcast Actions
	private static final String ACTION_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".Audio320348.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".Audio320348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".Audio320348.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".Audio320348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".Audio320348.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Preferences
	private static final String APP_PREFERENCES = "com.fenmeTia.qrbdgfhxhzfdg.Audio320348.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	// Default value: 24 hours
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	// Actions that can be sent to this IntentService
	private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".Audio320348.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".Audio320348.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".Audio320348.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg"
			+ ".Audio320348.PlaylistManager.action.CANCEL";

	/**
	 * Static, so the playlist outlives a single service instance within the process. EXPAND and
	 * SAVE both work on whatever LOAD or EXPAND last stored here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the current Playlist.
	 * 
	 * @return Current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Loads a Playlist from disk.
	 * 
	 * @param filename
	 *            Name of the file to load from
	 * @param maxAgeMillisecs
	 *            Maximum age of a playlist in milliseconds. If the playlist
	 *            file is older than this, a STALE status is set. If the value
	 *            is 0 or negative, this check is not performed.
	 * @return Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the header is read, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled header leaves the status as the caller set it, a failed header sets
				// ERROR_LOADING, and both return null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Check if the playlist is too old
					long age = now - loader.timestamp;
					// A future timestamp (negative age) also counts as stale. With the 24-hour
					// default, a header 25 hours old gives age 90,000,000 > 86,400,000 ms.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						// The body is not read, so a stale file yields null.
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must stay first
				// to map it to NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read current status from Preferences.
	 * 
	 * @param context
	 * @return Status, or UNKNOWN if it cannot be read
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		// Status is read from preferences rather than the field, so any component with a context
		// can query it without a service reference.
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFERENCES, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			// The contains check means the default is never used. A stored string that is not a
			// PlaylistStatus name makes valueOf throw IllegalArgumentException, so renaming an
			// enum constant breaks older stored values.
			savedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	/**
	 * Sets the current Playlist.
	 * 
	 * @param playlist
	 *            Current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a Playlist to disk.
	 * 
	 * @param playlist
	 *            Playlist to save.
	 * @param filename
	 *            Name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				// Status is committed before the SAVED broadcast so receivers calling readStatus
				// see SAVED.
				updateStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				saved = true;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!saved)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the value of the status in Preferences.
	 * 
	 * @param aStatus
	 *            New PlaylistStatus.
	 */
	private void updateStatus(PlaylistStatus aStatus)
	{
		// The field copy feeds broadcastError and the NOT_LOADED extra.
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, ContextWrapper.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, aStatus.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast.
	 * 
	 * @param filename
	 *            File name to include as an extra, if it is not null.
	 * @param playlistID
	 *            ID of playlist to include as an extra, if it is not null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this carries the failure reason.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(i);
	}

	/**
	 * Checks if the Playlist Manager is currently expanding a playlist.
	 * 
	 * @param context
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the Playlist Manager is currently loading or expanding a
	 * playlist.
	 * 
	 * @param context
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the Playlist Manager is currently saving or expanding a
	 * playlist.
	 * 
	 * @param context
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates the IntentService with a named worker thread.
	 */
	public Audio320348_PlaylistManager()
	{
		super("Audio320348_PlaylistManager");
	}

	/*
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A loader is left uncancelled while a save is in progress.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles a LOAD, EXPAND, SAVE or CANCEL request on the worker thread.
	 * 
	 * @param intent
	 *            Intent describing the work to be done
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist = null;
			final String action = intent.getAction();

			// LOAD an existing Playlist
			if (ACTION_LOAD.equals(action))
			{
				// Set first so isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);

				String filename;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel source counts: the CANCEL flag, or a cancelled loader or
					// expander.
					if (!cancelled
							&& ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Inform the app that the playlist has been
								// loaded
								Intent j = new Intent();
								j.setAction(ACTION_PLAYLIST_LOADED);
								j.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers can fetch it with
								// getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								j.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(j);
							}
						}
						else
						{
							// Inform the app that the playlist could not be
							// loaded
							Intent j = new Intent();
							j.setAction(ACTION_PLAYLIST_NOT_LOADED);
							j.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							j.putExtra(EXTRA_STATUS, status.name());
							j.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(j);
						}
					}
					else
					{
						// Operation was cancelled
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Invalid or null filename
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// EXPAND an existing Playlist
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the static playlist, so it needs a prior LOAD or EXPAND. With
				// none it ends in ERROR_EXPANDING.
				Playlist playlistToExpand = getCurrentPlaylist();
				playlist = null;
				if (playlistToExpand != null)
				{
					String id = playlistToExpand.id;
					// Each of the four ids must name a string array resource. A missing extra
					// leaves 0, which getStringArray cannot resolve; its Resources.NotFoundException
					// ends in ERROR_EXPANDING.
					int tracksReference = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesReference = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsReference = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesReference = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Get tracks, titles, and descriptions from array resources
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						// Expand the playlist from the reference arrays
						if (playlistToExpand != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expander = new PlaylistExpander(playlistToExpand.id,
										playlistToExpand.name);
								if (expander != null)
								{
									try
									{
										String[] tracks = res.getStringArray(tracksReference);
										String[] titles = res.getStringArray(titlesReference);
										String[] descriptions = res.getStringArray(descriptionsReference);
										String[] trackTypes = res.getStringArray(trackTypesReference);
										expander.author = playlistToExpand.author;
										expander.description = playlistToExpand.description;
										expander.created = playlistToExpand.created;
										playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
									}
									catch (Resources.NotFoundException e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}

					// Checked after build, so a cancel during expansion is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							// Inform the app that the playlist has been
							// expanded
							Intent j = new Intent();
							j.setAction(ACTION_PLAYLIST_EXPANDED);
							j.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, as in LOAD.
							setCurrentPlaylist(playlist);
							j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(j);
						}

						// Save the playlist if requested
						if (saveAfterExpanding)
						{
							// After the EXPANDED broadcast has gone out, savePlaylist replaces
							// EXPANDED with SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// SAVE an existing Playlist
			else if (ACTION_SAVE.equals(action))
			{
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}

			// CANCEL processing of a playlist
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled by onStartCommand().
			}
		}
	}

	/*
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts
			// at once instead of waiting behind the running request.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() with no start id stops the service regardless of other pending
				// starts.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
