/*
 * Runs playlist work (load from file, expand from string-array resources, save to file) as an
 * IntentService, so each LOAD, EXPAND or SAVE intent is handled one at a time on a worker thread.
 * A static current playlist is shared between actions: LOAD and EXPAND replace it, and EXPAND and
 * SAVE read it, so EXPAND needs a prior LOAD or setCurrentPlaylist. Every step records a status
 * both in a field and in SharedPreferences, so the static helpers can query it from other
 * components. Results go out as broadcasts. CANCEL is handled early in onStartCommand on the main
 * thread, where it flags and cancels the running loader or expander.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320478_PlaylistManager extends IntentService
{
	// cached current in-memory playlist
	private static Playlist currentPlaylist;
	
	// Load the given playlist file.
	private Playlist loadPlaylistFile(String childFileName, long maxAgeMillis)
	{
		// Stays null on cancel, load failure, staleness, a missing file or an IOException; only a
		// completed read returns a playlist.
		Playlist playlist = null;
		
		// Kept in the volatile field rather than a local so onStartCommand and onDestroy, on the
		// main thread, can mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		
		PlaylistStatus status = null;
		try
		{
			// Taken before open, so the age is measured from the moment the load started.
			long now = System.currentTimeMillis();
			
			loader.open(Audio320478_PlaylistManager.this, childFileName);
			// A cancel returns null without recording a status, so the status stays LOADING as the
			// caller set it. A failure records ERROR_LOADING.
			if (loader.hasFailed())
				updateStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			
			// Example: now 100,000,000 and timestamp 20,000,000 give age 80,000,000, under the
			// 86,400,000 default, so the file is read. A timestamp in the future gives a negative
			// age and counts as stale. A maxAgeMillis of 0 or less skips the check.
			long age = now - loader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				// stale
				updateStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.read(Audio320478_PlaylistManager.this);
			// FRESH is set only after read returns; if read throws, the catch blocks choose the
			// status instead.
			status = PlaylistStatus.FRESH;
		}
		catch (FileNotFoundException ex)
		{
			// not available
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		if (status != null)
			updateStatus(status);
		
		return playlist;
	}
	
	public Audio320478_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio320478_PlaylistManager");
	}
	
	// fetch the last status from shared prefs
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status was ever stored. valueOf relies on updateStatus
		// having stored an exact enum name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name in updateStatus, or the stored status is never seen.
		SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	// get the current playlist
	static Playlist getCurrentPlaylist()
	{
		// Static, so every instance of the service and any caller in the process share one
		// playlist.
		return currentPlaylist;
	}
	
	// set current playlist (use with care!)
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the playlist that a later EXPAND expands and a later SAVE writes.
		currentPlaylist = playlist;
	}
	
	// save the given playlist to file
	private void savePlaylistFile(Playlist playlist, String childFileName)
	{
		// we're already in the IntentService background thread...
		
		if (playlist == null || childFileName == null || "".equals(childFileName))
		{
			// No SAVING status is recorded on this path; a null filename leaves the FILENAME extra
			// off the error broadcast.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(childFileName, null);
			return;
		}
		
		PlaylistStatus status = null;
		// Set before writing so onDestroy sees SAVING and leaves the loader's state untouched.
		updateStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try
		{
			// SAVED and the PLAYLIST_SAVED broadcast follow only if save returns without throwing.
			loader.save(Audio320478_PlaylistManager.this, childFileName);
			
			status = PlaylistStatus.SAVED;
			updateStatus(status);
			
			Intent broadcast = new Intent();
			broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", childFileName);
			sendBroadcast(broadcast);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			status = PlaylistStatus.ERROR_SAVING;
			updateStatus(status);
			broadcastError(childFileName, null);
		}
	}
	
	// update the status
	private void updateStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError puts this.status into its STATUS extra, so
		// callers update the status before broadcasting.
		this.status = status;
		
		// save status in shared prefs
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status can be read by the static helpers
				// as soon as this returns.
				editor.commit();
			}
		}
	}
	
	// send error broadcast
	private void broadcastError(String childFileName, String playlistId)
	{
		// The STATUS extra reflects whatever updateStatus last set; the filename and playlist id
		// are added only when non-null.
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (childFileName != null)
			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", childFileName);
		if (playlistId != null)
			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	// static helpers
	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the persisted status, not an instance field, so they work without a
		// reference to the running service.
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy for both loading and saving.
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so the write in progress is not marked cancelled;
		// the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			// && binds tighter than ||, so this reads as (loader present and running) or (loader
			// present and pending).
			if (loader != null && loader.isRunning() || loader != null && loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && expander.isRunning() || expander != null && expander.isPending())
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			
			final String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is recorded before the filename is checked, so a bad request moves from
				// LOADING straight to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				
				final String childFileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// Default age limit: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (childFileName == null || "".equals(childFileName))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(childFileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylistFile(childFileName, maxAgeMillis);
				// Checked after the load returns, so a cancel that arrives during the read
				// overrides any result and reports CANCELLED_LOADING.
				if (cancelled
					|| loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(childFileName, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", childFileName);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the last status loadPlaylistFile recorded: STALE, NOT_FOUND,
					// ERROR_LOADING or FRESH.
					broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", childFileName);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.action.EXPAND".equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Resources res = null;
				
				// Taken once, so a later change to the shared playlist does not affect this run.
				final Playlist playlist = currentPlaylist;
				final String playlistId = playlist != null ? playlist.id : null;
				// A missing extra gives 0, and getStringArray throws Resources.NotFoundException
				// for it, which ends in ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String childFileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename with the flag set still
				// saves, and savePlaylistFile then records ERROR_SAVING.
				final boolean saveAfter = !"".equals(childFileName) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (playlist == null)
				{
					// no playlist loaded
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist expandedPlaylist = null;
				// A cancel that came before the expansion started ends it here, with nothing
				// built.
				if (cancelled)
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					res = getResources();
					if (res != null)
					{
						// Stored in the field so a CANCEL arriving mid-expansion can reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							try
							{
								// A missing array throws, which skips building, leaves
								// expandedPlaylist null and ends in ERROR_EXPANDING below.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
							
								// copy the boilerplate info from original to expanded playlist
								expander.sourceUrl = playlist.sourceUrl;
								expander.folder = playlist.folder;
								expander.options = playlist.options;
							
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							catch (Resources.NotFoundException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				
				// Checked before the null test so an expansion cut short by a cancel reports
				// CANCELLED_EXPANDING rather than an error.
				if (expander != null && expander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist == null)
				{
					// playlist expansion error
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// EXPANDED is recorded before any save, which then moves the status on to SAVING
				// and then SAVED or ERROR_SAVING.
				updateStatus(PlaylistStatus.EXPANDED);
				
				if (expandedPlaylist != null)
				{
					// expanded successfully, return to UI, will save if requested
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one, so a later SAVE writes the
					// expanded form.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					sendBroadcast(broadcast);
				}
				
				// Runs on the same worker thread after the PLAYLIST_EXPANDED broadcast, so
				// receivers hear of the expansion before the save result.
				if (saveAfter)
				{
					// save to file
					savePlaylistFile(expandedPlaylist, childFileName);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.action.SAVE".equals(action))
			{
				// A null shared playlist here still leads to ERROR_SAVING inside savePlaylistFile.
				updateStatus(PlaylistStatus.SAVING);
				final String childFileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				savePlaylistFile(currentPlaylist, childFileName);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.action.CANCEL".equals(action))
			{
				// do nothing here
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
		// effect while a LOAD or EXPAND is still running on the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320478.PlaylistManager.action.CANCEL".equals(action))
			{
				// Read by LOAD after its load and by EXPAND before it starts.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service triggers onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// -last status, initially unknown
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// -loader to read file
	private volatile Playlist.PlaylistLoader loader;
	
	// -expander to build the full playlist from resources
	private volatile Playlist.PlaylistExpander expander;
	
	// -cancelled flag
	private volatile boolean cancelled;
}
