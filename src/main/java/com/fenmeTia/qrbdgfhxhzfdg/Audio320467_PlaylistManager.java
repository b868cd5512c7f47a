/*
 * Loads, expands and saves a playlist kept in a static field, and reports every outcome by
 * broadcast. LOAD reads a saved file only if it is young enough. EXPAND rebuilds the current list
 * from four resource arrays and may save the result, and SAVE writes the current list. CANCEL is
 * acted on in onStartCommand, on the main thread, by marking the running loader or expander;
 * onHandleIntent checks those marks after each step, so even a finished result becomes a CANCELLED
 * status. Every status change is written both to a field and to shared preferences.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step's status is also written to shared preferences so the static query methods can read it
 * without a service instance.
 */
public class Audio320467_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast strings carry the Audio320467 prefix, while the extra keys use one
	 * shared PlaylistManager prefix. The activity in this document writes those same literal extra
	 * keys into its intents, so both sides must change together.
	 */
	public static final String
		BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.ERROR",
		
		BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		
		BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_LOADED",
		
		BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		
		BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.broadcast.PLAYLIST_SAVED",
	
	
		ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.action.CANCEL",
		ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.action.EXPAND",
		ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager.action.SAVE",
		
		
		EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Static so it outlives each service instance. It is replaced only by a successful load or
	 * expand, or by setCurrentPlaylist, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Held only so that a cancel can reach the expander while expand() runs; it stays set after
	 * the request ends.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last stored status. broadcastError and the NOT_LOADED broadcast read
	 * it, while static callers read the preferences copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save, so a cancel always targets the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	

	public Audio320467_PlaylistManager() 
	{
		// The string passed to IntentService names its worker thread.
		super("Audio320467_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		// Null until a load, an expand or setCurrentPlaylist stores a list.
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the playlist is cancelled, failed, stale, missing or unreadable. A
	 * cancelled loader returns without changing the status; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// The loader is stored in the field before open runs, so a CANCEL handled in
		// onStartCommand can mark it while the file is being read.
		loader = new Playlist.PlaylistLoader();
		long expiryMillisecs;
		
		if (loader != null)
		{
			try
			{
				// The start time is taken before loading, so the age is the start time minus the
				// file timestamp. For example, 1,000,000 - 400,000 gives an age of 600,000 ms,
				// which is fresh under a one-day limit.
				expiryMillisecs = System.currentTimeMillis();
				
				this.loader.open(this, playlistFilename);
				
				if (loader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}
				// Both checks come before the age test, so a cancelled or failed loader never
				// reaches read and null is returned.
				if (loader.isCancelled() || loader.hasFailed()) {return playlist;}
				
				expiryMillisecs -= loader.timestamp;
				
				// A maxAge of zero or less turns the age check off. A timestamp in the future
				// gives a negative age and counts as stale.
				if (maxAgeMillisecs > 0 && (expiryMillisecs < 0 || expiryMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Only this branch reads the contents. A stale file is opened just for its
					// timestamp, and null comes back with STALE.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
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
	 * Returns UNKNOWN if no status was ever stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match the ones setStatus writes.
		final SharedPreferences sharedPreferences = ctx.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		// No status is written here; the next SAVE or EXPAND simply reads this list.
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or an empty filename reports ERROR_SAVING without touching any file. An
	 * IOException falls through to the same error report.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			// The error broadcast carries the filename when one was given, so a receiver can tell
			// which save failed.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Written before the save starts, so isSaving in any component reads true for the whole
		// save.
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so that a CANCEL in onStartCommand can reach it. onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			
			// SAVED is stored before the broadcast is sent, so a receiver that calls getStatus
			// already sees it.
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);

			sendBroadcast(intent);
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The in-memory field feeds broadcastError. commit() writes synchronously, so getStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus playlistStatus)
	{
		this.status = playlistStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320467.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null)
			{
				// The enum name is what getStatus later passes to valueOf, so renaming a
				// PlaylistStatus constant breaks values that are already stored.
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is never null here: it starts as UNKNOWN, and setStatus is only called with enum
		// constants.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		// Null arguments leave their extras out, so receivers get null from getStringExtra.
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		// Reads the stored status, so the answer holds across service instances.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// an unfinished load is cancelled, an ongoing save is left alone
		if (this.status != PlaylistStatus.SAVING) 
		{
			if (this.loader != null)
			{
				// A loader that has finished or already failed is left as it is.
				if (this.loader.isRunning() || loader.isPending())
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
			
		}
		
		// The expander is cancelled whatever the status, unlike the loader above.
		if (this.expander != null)
		{
			if (this.expander.isRunning() || this.expander.isPending())
			{
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{		
		// onHandleIntent may be given a null intent, which has no action to run.
		if (intent == null) return;
	
		final String action = intent.getAction();
		String extraFilename;
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is checked, so isLoading is true for the whole
			// request, including the error path.
			setStatus(PlaylistStatus.LOADING);
			extraFilename = intent.getStringExtra(EXTRA_FILENAME);
			
			final long extraMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
			Playlist loadedPlaylist;
			
			if (extraFilename == null || "".equals(extraFilename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(extraFilename, null);
				
			}
			else
			{
				loadedPlaylist = loadPlaylist(extraFilename, extraMaxAgeMillisecs);
				
				// Checked after the load finishes, and cancellation wins: a playlist that did load
				// is discarded.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(extraFilename, null);
					
				}
				else if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						// No new status is written on success, so the FRESH left by loadPlaylist
						// stays as the stored value.
						final Intent notificationIntent = new Intent();
						notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = loadedPlaylist;
						
						notificationIntent.putExtra(EXTRA_FILENAME, extraFilename);
						sendBroadcast(notificationIntent);
					}
				}
				else 
				{
					final Intent notificationIntent = new Intent();
					notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers the reason, such as STALE versus NOT_FOUND.
					notificationIntent.putExtra(EXTRA_STATUS, this.status.name());
					notificationIntent.putExtra(EXTRA_FILENAME, extraFilename);
					
					sendBroadcast(notificationIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Stored first, so isExpanding, isLoading and isSaving all read true while the expand
			// runs.
			setStatus(PlaylistStatus.EXPANDING);
			// Expands the playlist from the last load or expand. With none present,
			// ERROR_EXPANDING is reported without a playlist id.
			final Playlist flatPlaylist = currentPlaylist;
			
			if (flatPlaylist != null)
			{
				Playlist newPlaylist = null;
				final String origPlaylistID = flatPlaylist.id;
				// A missing extra gives 0, which names no resource. getStringArray then throws
				// NotFoundException, newPlaylist stays null and ERROR_EXPANDING is reported.
				final int extraFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int extraTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int extraDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int extraTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String extraFilename_ = intent.getStringExtra(EXTRA_FILENAME);
			
				// Saves only when asked to and the filename is not empty. A null filename passes
				// this check, and savePlaylist then reports ERROR_SAVING.
				final boolean extraSaveAfterExpanding = (!"".equals(extraFilename_) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// A CANCEL that arrived before this point stops the request before any resource is
				// read; the status still goes from EXPANDING to CANCELLED_EXPANDING.
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, flatPlaylist.id);
					return;
				}
				else if (flatPlaylist != null)
				{
					final Resources res = getResources();
					
					if (res != null)
					{
						String[] filenames;
						String[] descriptions;
						String[] titles;
						String[] trackTypes;
						
						// Kept in the field so that a cancel from onStartCommand or onDestroy can
						// stop it during expand().
						this.expander = new Playlist.PlaylistExpander(flatPlaylist.id, flatPlaylist.name);
						if (expander != null)
						{
							try
							{
								filenames = res.getStringArray(extraFilesResID);
								titles = res.getStringArray(extraTitlesResID);
								descriptions = res.getStringArray(extraDescriptionsResID);
								trackTypes = res.getStringArray(extraTrackTypesResID);
							
								// The expanded playlist keeps the source playlist's metadata. Only the
								// track arrays come from resources.
								this.expander.author = flatPlaylist.author;
								this.expander.version = flatPlaylist.version;
								this.expander.description = flatPlaylist.description;
								this.expander.created = flatPlaylist.created;
													
								// expand receives the arrays in the order files, titles,
								// descriptions, types, and build returns the new Playlist. A
								// NotFoundException here leaves newPlaylist null.
								newPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
							catch (Resources.NotFoundException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				
				// Cancellation overrides any result that expand() produced.
				if (expander != null && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistID); 
					
				}
				else if (newPlaylist != null)
				{
					// EXPANDED is stored and the playlist replaced before the broadcast, so
					// receivers that read either one see the new state.
					setStatus(PlaylistStatus.EXPANDED);
					
					if (newPlaylist != null)
					{
						final Intent notificationIntent = new Intent();
						notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded list replaces the source, so the next EXPAND or SAVE works
						// on it.
						currentPlaylist = newPlaylist;
						
						// The success broadcast carries the new list's id; the error paths send
						// origPlaylistID, captured before expanding.
						notificationIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(notificationIntent);
					}
					
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (extraSaveAfterExpanding)
					{
						savePlaylist(newPlaylist, extraFilename_);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistID); 
				}
			}
			else
			{
				// No current playlist exists yet, so the error carries neither a filename nor an
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null); 
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// SAVING is stored here and again inside savePlaylist. A null current playlist or
			// filename turns it into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			extraFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, extraFilename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread when the intent arrives, so CANCEL takes
			// effect while an earlier intent is still running. The cancelled flag is never reset
			// for this instance.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				
				// Stopping the service triggers onDestroy, which also cancels any expander that is
				// pending or running.
				stopSelf();
			}
		}
		// CANCEL still goes to super, which queues it for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
