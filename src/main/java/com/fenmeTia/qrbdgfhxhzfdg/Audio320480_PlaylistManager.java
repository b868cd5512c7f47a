package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService responsible for loading and saving and playlist and
 * expanding a playlist with one or more additional tracks.
 * To load a playlist, issue the Intent action
 * ACTION_LOAD. To expand a playlist, issue above the action ACTION_EXPAND.
 * To save a playlist to the application's private files folder,
 * issue above the action ACTION_SAVE.
 * To cancel all in-progress activities, issue above the action ACTION_CANCEL.
 */
public class Audio320480_PlaylistManager extends IntentService 
{
	/**
	 * Action for expanding a playlist.
	 * To expand the currently in-memory playlist,
	 * invoke the EXPAND Intent action passing the
	 * string[] resource ID extras.
	 */
	public static final String ACTION_EXPAND =
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.action.EXPAND";
	
	/**
	 * Action for stopping playlist expansion or loading
	 * that is in progress.
	 * To cancel an in-progress playlist expansion or loading,
	 * invoke above the CANCEL extra Intent action.
	 */
	public static final String ACTION_CANCEL =
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.action.CANCEL";

	/**
	 * Action for loading a playlist.
	 * To load a playlist,
	 * invoke above the LOAD Intent action passing above
	 * the EXTRA_FILENAME parameter.
	 */
	public static final String ACTION_LOAD = 
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.action.LOAD";

	/**
	 * Action for saving the currently in-memory playlist
	 * to the application's private files folder.
	 * To save a playlist, invoke the SAVE extra Intent action
	 * passing the EXTRA_FILENAME parameter.
	 */
	public static final String ACTION_SAVE =
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.action.SAVE";
	
	/** 
	 * Extra value parameter identifying a playlist file from
	 * which to load a playlist. 
	 */
	public static final String EXTRA_FILENAME = 
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	
	/** 
	 * Extra parameter value for loading a playlist. 
	 * Defines the maximum allowed age of a playlist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** 
	 * Extra argument for expanding a playlist 
	 * against another string[] resource. 
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";

	/** 
	 * Extra parameter for expanding a playlist 
	 * against another string[] resource. 
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	
	/** 
	 * Extra parameter for expanding a playlist 
	 * against another string[] resource. 
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** 
	 * Extra parameter for expanding a playlist 
	 * against a string[] resource of track types. 
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Boolean argument indicating whether to save the 
	 * playlist after it's been expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra parameter containing status message. */
	public static final String EXTRA_STATUS =
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra parameter containing the identifier
	 * of the playlist to which an expanded playlist
	 * is logically bound.
	 */
	public static final String EXTRA_PLAYLIST_ID = 
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Identifies the broadcast Intent message for 
	 * notifying listeners that a playlist 
	 * has been successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Identifies the broadcast Intent message for 
	 * notifying listeners that a playlist 
	 * could not be successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Identifies the broadcast Intent message for 
	 * notifying listeners that a playlist
	 * has been successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Identifies the broadcast Intent message for 
	 * notifying listeners that loading or
	 * expanding has resulted in an error.
	 */
	public static final String BROADCAST_ERROR =
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.ERROR";

	/**
	 * Identifies the broadcast Intent message for 
	 * notifying listeners that a playlist has been
	 * successfully stored to the application's
	 * private files folder.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager.broadcast.PLAYLIST_SAVED";

	
	/** Currently active playlist. */
	private static Playlist currentPlaylist = null;
	
	/** This thread's current playlist loader instance, if any. */
	private volatile Playlist.PlaylistLoader loader;

	/** This thread's current playlist expander instance, if any. */
	private volatile Playlist.PlaylistExpander expander;

	/** 
	 * The status of this manager's last operation, for
	 * internal use only.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;
	
	/**
	 * Indicates whether the current activity has been requested to stop.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns the instance of the currently in-memory playlist object.
	 */
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }
	
	/**
	 * Loads a playlist described by aFileName from the application's
	 * private data folder.
	 * If the loaded playlist is older than the maximum
	 * allowable time, or there is a problem loading
	 * the playlist, return null.
	 * @param aFileName the playlist to load
	 * @param aTTLMilliseconds the maximum amount of time the
	 * playlist may live without updating, in millisecs.
	 * If <= 0, playlist age is not relevant for loading 
	 * the playlist data.
	 * @return a Playlist instance or null
	 */
	private Playlist loadPlaylist(String aFileName, long aTTLMilliseconds)
	{
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can reach the loader from another
		// thread.
		this.loader = new Playlist.PlaylistLoader();		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.open(this, aFileName);

				// Check loader status to see if this thread itself 
				// has been requested to stop before reading off
				// the playlist data from disk.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// A positive TTL rejects playlists that are too old
					// or carry a timestamp from the future.
					long ageMilliseconds = now - this.loader.timestamp;
					// Example: with a TTL of 86,400,000 and a file stamped 90,000,000 ms ago, the
					// age exceeds the TTL and the load is refused. A timestamp 5,000 ms ahead
					// gives an age of -5,000, which is refused as well.
					if (aTTLMilliseconds > 0
						&& (ageMilliseconds < 0 || ageMilliseconds > aTTLMilliseconds)) {
						// The caller broadcasts PLAYLIST_NOT_LOADED, and its EXTRA_STATUS carries
						// the STALE set here.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// If the loader reports cancelled or failed after open, this block is skipped.
					// Null is returned; a cancel leaves the status set by the caller unchanged, and
					// a failure sets ERROR_LOADING below.
					playlist = this.loader.read(this);										
					setStatus(PlaylistStatus.FRESH);										
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns the current status of this PlaylistManager stored in
	 * application-private preferences data.
	 * @param aContext the context used to read the preferences
	 * @return one of the PlaylistStatus enumerations, 
	 * or PlaylistStatus.UNKNOWN
	 */
	@SuppressWarnings("deprecation")
	static PlaylistStatus readStatus(ContextWrapper aContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String appPrefrencesFileName =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager";
		SharedPreferences appPrefs = 
			aContext.getSharedPreferences(
				appPrefrencesFileName, Context.MODE_PRIVATE);
		if ((appPrefs != null) && appPrefs.contains("STATUS")) {
			String statusName = 
				appPrefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a constant name. Values written by
			// setStatus always round-trip, but renaming a constant breaks values already stored.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Stores the currently playing playlist to in-memory storage.
	 * @param aPlaylist the Playlist to store
	 */
	static void setCurrentPlaylist(Playlist aPlaylist)
	{ Audio320480_PlaylistManager.currentPlaylist = aPlaylist; }
	
	/**
	 * The name is used for the IntentService worker thread.
	 */
	public Audio320480_PlaylistManager() { super("Audio320480_PlaylistManager"); }
	
	/**
	 * Stores the playlist object in the private files folder
	 * of the application.
	 * @param aPlaylist the playlist to store
	 * @param aFileName the name of the file to store the playlist in
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName)
	{		
		if (aPlaylist == null || 
			aFileName == null || "".equals(aFileName)) {
			// A null or empty file name is rejected before any file access and reported as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader is held in the field during the save, so onDestroy can see it is saving.
			this.loader = new Playlist.PlaylistLoader(aPlaylist);
			if (this.loader != null) {
				try {
					this.loader.save(this, aFileName);
					setStatus(PlaylistStatus.SAVED);
																	
					// Broadcast a notification -
					// the playlist has been saved.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(
						Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, aFileName);
					this.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(aFileName, null);
				}
			}
		}			
	}

	/**
	 * Stores the manager's current status to the SharedPreferences file
	 * with private access.
	 */
	@SuppressWarnings("deprecation")
	private void setStatus(PlaylistStatus aStatus)
	{
		// The field is updated first because broadcastError and the load failure broadcast read it
		// for EXTRA_STATUS.
		this.status = aStatus;
		// This file name must match the one in readStatus, or the static status queries will
		// always see UNKNOWN.
		SharedPreferences appPrefs = getSharedPreferences(
			"com.fenmeTia.qrbdgfhxhzfdg.Audio320480.PlaylistManager",
			Context.MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", aStatus.name());
				// commit writes before returning, so the status is persisted before any broadcast
				// that follows.
				prefsEditor.commit();
			}
		}			
	}

	/**
	 * Broadcasts an Intent of the playlist error to be caught 
	 * by client code listening for such events.
	 * @param aFileName name of the file, or null
	 * @param aPlaylistTag identifier of the playlist, or null
	 */
	private void broadcastError(String aFileName, String aPlaylistTag)
	{
		Intent errorMsg = new Intent();
		errorMsg.setAction(BROADCAST_ERROR);
		errorMsg.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was stored last, so callers must call setStatus before
		// broadcastError.
		errorMsg.putExtra(EXTRA_STATUS, status.name());
		if (aFileName != null) {
			errorMsg.putExtra(EXTRA_FILENAME, aFileName);
		}
		if (aPlaylistTag != null) {
			errorMsg.putExtra(EXTRA_PLAYLIST_ID, aPlaylistTag);
		}
		sendBroadcast(errorMsg);
	}

	/**
	 * Returns true if the PlaylistManager status indicates
	 * that a playlist is presently being expanded.
	 */
	static boolean isExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status =
			readStatus(aContext);
		// The status comes from preferences, so a value written before the process died is still
		// returned afterwards.
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the PlaylistManager status indicates
	 * that a playlist is presently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status =
			readStatus(aContext);
		return 
			(status == PlaylistStatus.LOADING) || 
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the PlaylistManager status indicates
	 * that a playlist is presently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status =
			readStatus(aContext);
		return 
			(status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{ super.onCreate(); }
	
	@Override
	public void onDestroy()
	{
		// Shut down if this IntentService has been killed.
		if (status != PlaylistStatus.SAVING) {											
			// Clean up
			if ((this.loader != null) &&
				(this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
		}		
		
		// Terminate the expander as well.
		if ((this.expander != null) &&
			(this.expander.isRunning() || 
			 this.expander.isPending())) {
			this.expander.cancel();
		}		
		super.onDestroy();
	}
	
	/**
	 * Handles the various Intent actions dispatched by
	 * the presentation layer to this IntentService.
	 * 
	 * @param anIntent the Intent specifying the playlist operation
	 */
	@Override
	protected void onHandleIntent(Intent anIntent) 
	{
		// A null intent carries no action and is ignored.
		if (anIntent != null) {
			String action = anIntent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load the contents of the playlist
				String filename = 
					anIntent.getStringExtra(EXTRA_FILENAME);  			
				// With no extra, playlists older than one day (86,400,000 ms) are rejected.
				// Passing 0 or a negative value disables the age check.
				long maxAgeMilliseconds = 
					(long) anIntent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else  {
					Playlist playlist = 
						loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation from any of the three sources wins over a successful read: the
					// loaded playlist is dropped and currentPlaylist keeps its previous value.
					if ( this.cancelled || 
						 (this.loader != null && this.loader.isCancelled()) ||
						 (this.expander != null && this.expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast a notification -
								// the playlist is in memory, ready to be used.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
									BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers
								// calling getCurrentPlaylist see the new one. The field is static,
								// so it outlives this service instance.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
									EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcastIntent);
							}  // if
						} else {
							Intent errorMsg = new Intent();
							errorMsg.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
							errorMsg.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist.
							errorMsg.putExtra(EXTRA_STATUS, status.name());
							errorMsg.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(errorMsg);
						}  // if
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Determine the location of the playlist source files
				// and associated title and description info...
				// Assume all resource IDs resolve to 
				// valid string array resources.
				
				Playlist oldPlaylist = currentPlaylist;
				// Expansion needs a playlist already in memory, set by a prior LOAD or by
				// setCurrentPlaylist.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean saveAfterExpanding = false;
				// All four resource extras are required. A missing one defaults to 0, which is not
				// a valid resource ID, so the getStringArray calls below would throw.
				int filesResId =
					anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
					anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					anIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					anIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = 
					anIntent.getStringExtra(EXTRA_FILENAME);
				// A null file name still reads the flag. savePlaylist then reports ERROR_SAVING
				// for it.
				if (!"".equals(fileName)) {
					saveAfterExpanding =
						anIntent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				// Expand that playlist with new tracks
				Playlist newPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					if (oldPlaylist != null) {
						Resources logicalResources =
							getResources();
						if (logicalResources != null) {
							this.expander =
								new Playlist.PlaylistExpander(
									oldPlaylist.id, 
									oldPlaylist.name);
							if (this.expander != null) {
								try {
									String[] newTracks =
										logicalResources.getStringArray(
											filesResId);
									String[] newTitles =
										logicalResources.getStringArray(
											titlesResId);
									String[] newDescriptions =
										logicalResources.getStringArray(
											descriptionsResId);
									String[] newTypes =
										logicalResources.getStringArray(
											trackTypesResId);
									Playlist.PlaylistExpander newExpander =
										this.expander.expand(
											newTracks, newTitles, newDescriptions, 
											newTypes);
								
									newPlaylist =
										newExpander.build();								
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}					
				}
				// A cancel arriving during expand discards any built playlist and keeps the old
				// one current.
				if (this.expander != null) {
					if (this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
				}
				
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						// Broadcast a notification -
						// the playlist is in memory, ready to be used.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						// The playlist is published before broadcasting, as in the load path.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.sendBroadcast(broadcastIntent);					
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				}
			} else if (ACTION_SAVE.equals(action)){
				// If no playlist is in memory, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = 
					anIntent.getStringExtra(EXTRA_FILENAME);  			
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}            	
		return;
	}
	
	@Override
	public int onStartCommand(
		Intent anIntent, int startFlags, int startId)
	{
		if ((anIntent != null) && 
			ACTION_CANCEL.equals(anIntent.getAction())) {
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker
			// thread, so the flag is set here. A CANCEL queued like any other action would only be
			// seen after the current load or expansion finished. Once set, it stays true for the
			// rest of this service instance.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels the expander and any loader
			// that is not saving.
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(anIntent, startFlags, startId);
	}

}
