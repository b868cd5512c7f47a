/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast. The static currentPlaylist is the shared hand-off
 * between steps: LOAD stores what it read, EXPAND reads it and replaces it with the expanded copy,
 * and SAVE writes it out, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist.
 * Every status change is written to private SharedPreferences, so other components can poll
 * progress through the static getStatus helpers. CANCEL is handled in onStartCommand on the main
 * thread, which flags the volatile loader and expander fields that the worker is using.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320453_PlaylistManager
		extends IntentService
{
	/**
	 * Serves both as the SharedPreferences file name and as the prefix of the action and broadcast
	 * names; the extra keys use a different prefix.
	 */
	protected static final String kLastTag = "com.fenmeTia.qrbdgfhxhzfdg.Audio320453.PlaylistManager";

	protected static final String kPrefTag_Status = "STATUS";

	public static final String kEXPAND = kLastTag +".action.EXPAND";
	public static final String kSAVE = kLastTag +".action.SAVE";
	public static final String kLOAD = kLastTag +".action.LOAD";
	public static final String kCANCEL = kLastTag +".action.CANCEL";

	public static final String kPLAYLIST_SAVED = kLastTag +".broadcast.PLAYLIST_SAVED";
	public static final String kPLAYLIST_EXPANDED = kLastTag +".broadcast.PLAYLIST_EXPANDED";
	public static final String kPLAYLIST_LOADED = kLastTag +".broadcast.PLAYLIST_LOADED";
	public static final String kPLAYLIST_NOT_LOADED = kLastTag +".broadcast.PLAYLIST_NOT_LOADED";
	public static final String kERROR = kLastTag +".broadcast.ERROR";

	public static final String kxPLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	public static final String kxFILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	public static final String kxFILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	public static final String kxTITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	public static final String kxDESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String kxTRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String kxSAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String kxMAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String kxSTATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives any one service instance; it stays null until a load, an expansion or
	 * setCurrentPlaylist stores a playlist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio320453_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio320453_PlaylistManager");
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
	 * Reads the persisted status rather than the instance field, so callers see progress without
	 * binding to the service. A missing key yields UNKNOWN; a stored value comes from setStatus,
	 * which writes status.name(), so valueOf gets a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(kLastTag, MODE_PRIVATE);
		if ((settings != null) && (settings.contains(kPrefTag_Status)))
			status = PlaylistStatus.valueOf(settings.getString(kPrefTag_Status, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader field holds the loader built by savePlaylist, so the SAVING
		// check keeps destruction from marking that save CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((expander != null) &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so CANCEL takes effect at once instead
		// of waiting behind the intent being handled; the intent is still passed to super and
		// later reaches the empty CANCEL branch.
		if ((intent != null) && (kCANCEL.equals(intent.getAction())))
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

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (kLOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(kxFILENAME);
				// With no extra the default limit is 86,400,000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(kxMAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename skips loading and ends as ERROR_LOADING;
				// broadcastError then adds no filename extra when it is null.
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// CANCEL can arrive while loadPlaylist is blocked in file I/O, so all three
					// cancellation sources are checked afterwards and any playlist that was read
					// is discarded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// broadcast the intent that the playlist was loaded
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(kPLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before sending, so receivers that call
								// getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(kxFILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// notify that the playlist could not be loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(kPLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the reason set by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(kxSTATUS, status.name());
							notLoadedIntent.putExtra(kxFILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (kEXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = null;
				Playlist expandedPlaylist = null;
				boolean save = false;
				if (currentPlaylist != null)
				{
					// resource identifiers for arrays of files, titles, descriptions, and track type strings
					int filesResID = intent.getIntExtra(kxFILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(kxTITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(kxDESCRIPTIONS_RES_ID, 0);
					int typesResID = intent.getIntExtra(kxTRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(kxFILENAME);
					// A null filename passes the emptiness test, but savePlaylist then rejects it
					// with ERROR_SAVING.
					save = (!"".equals(filename) &&
							intent.getBooleanExtra(kxSAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The expander is kept in a field so that onStartCommand or
								// onDestroy can cancel it while expand runs; it takes folder and
								// options from the current playlist.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null)
								{
									try
									{
										String[] filenames = res.getStringArray(filesResID);
										String[] titles = res.getStringArray(titlesResID);
										String[] descriptions = res.getStringArray(descriptionsResID);
										String[] types = res.getStringArray(typesResID);
										expander.folder = currentPlaylist.folder;
										expander.options = currentPlaylist.options;
										expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
									}
									catch (Resources.NotFoundException e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}

					if (currentPlaylist != null)
					{
						// A cancel that landed during expand is detected here and any built
						// playlist is dropped rather than published.
						if ((expander != null) && expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylist.id);
							return;
						}
					}
				}

				if (currentPlaylist != null)
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// broadcast the intent that the playlist was expanded
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(kPLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast. Saving
							// happens only after the EXPANDED broadcast, so pollers see EXPANDED,
							// then SAVING and SAVED or ERROR_SAVING.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(kxPLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}

						// if requested, also save the playlist
						if (save)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so both the filename and
					// playlist id extras are left out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (kSAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist checks its inputs again, so a null current playlist or filename
				// turns this into ERROR_SAVING plus an error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(kxFILENAME));
			}
			else if (kCANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file opens, is fresh enough and is read; otherwise it
	 * returns null and leaves the reason in status. Example: maxAge 86,400,000 and a file stamped
	 * 25 hours ago give an elapsed 90,000,000 ms, which is more than maxAge, so the result is
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try
		{
			// The time is taken before open, so the age is measured against when loading began.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled loader leaves status at LOADING; onHandleIntent then replaces it with
			// CANCELLED_LOADING.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			long elapsedMillisecs = now - loader.timestamp;
			// A maxAge of zero or less turns off the age check; a negative elapsed time, from a
			// timestamp later than now, also counts as stale.
			if ((maxAge > 0) && ((elapsedMillisecs < 0) || (elapsedMillisecs > maxAge)))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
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

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Saving reuses the loader field with a loader that wraps the playlist, which is why
		// onDestroy skips cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent savedIntent = new Intent();
			savedIntent.setAction(kPLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(kxFILENAME, filename);
			sendBroadcast(savedIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		// notify that an error occurred
		Intent errorIntent = new Intent();
		errorIntent.setAction(kERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed, since every failure path sends
		// this same action.
		errorIntent.putExtra(kxSTATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(kxFILENAME, filename);
		if (playlistID != null)
			errorIntent.putExtra(kxPLAYLIST_ID, playlistID);
		sendBroadcast(errorIntent);
	}

	/**
	 * The field is updated first and then persisted. commit writes synchronously on the worker
	 * thread, so getStatus from another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(kLastTag, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(kPrefTag_Status, status.name());
				prefsEditor.commit();
			}
		}
	}

}
