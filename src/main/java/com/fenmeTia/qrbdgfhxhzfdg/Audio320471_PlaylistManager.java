package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This service runs as a background thread and is responsible for
 * loading, saving, and expanding playlists.
 */

public class Audio320471_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	static private Playlist currentPlaylist; // current playlist (if any)
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile. Nothing here ever clears it, so it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelRequested; // whether cancellation was requested
	private volatile Playlist.PlaylistLoader loader; // loads and saves playlists
	private volatile Playlist.PlaylistExpander expander; // expands playlists
	/**
	 * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
	 * broadcast send this field, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // last known status
	
	public Audio320471_PlaylistManager() {
		super("Audio320471_PlaylistManager");
	}
	
	/**
	 * Load a playlist from the given file
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		// create playlist loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured from when loading
				// started.
				long currentTime = System.currentTimeMillis();
				
				// load the playlist from the file
				loader.open(this, filename);
				
				// only use the loaded data if the loader is neither cancelled nor failed
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					// verify that the playlist is fresh, if applicable
					long dataAge = currentTime - loader.timestamp;
					// A maxAge of zero or less turns the freshness check off. A negative age,
					// meaning a timestamp in the future, counts as stale. Example: with maxAge
					// 86400000 (one day), data 90000000 ms old is STALE.
					if (maxAge > 0 && (dataAge < 0 || dataAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else {
						// build the playlist
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isCancelled() == false) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		
		// If the loader reports cancelled, null is returned and no status is set here, so
		// the status stays whatever the caller set last. A failed loader sets ERROR_LOADING.
		return result;
	}
	
	/**
	 * Save the current playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is rejected before the status ever becomes SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// update state
		setStatus(PlaylistStatus.SAVING);
		
		// create playlist loader
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			// save playlist to file
			loader.save(this, filename);
			
			// update state
			setStatus(PlaylistStatus.SAVED);
			
			// broadcast that we saved the playlist
			Intent announce = new Intent();
			announce.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			announce.addCategory(Intent.CATEGORY_DEFAULT);
			// Extra keys use a different prefix from the action strings, so receivers must match
			// each key exactly.
			announce.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(announce);
		}
		catch (IOException e) {
			// update state and broadcast an error
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Expand the given playlist
	 */
	private Playlist expandPlaylist(Playlist playlist, Resources resources, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist result = null;
		
		// Cancellation is checked once here, before any resources are read. The playlist id is
		// sent only when a playlist exists.
		if (cancelRequested == true) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist != null? playlist.id : null);
		}
		
		else if (playlist != null) {
			// verify that resources are available
			
			if (resources != null) {
				// create the playlist expander
				
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					// retrieve the resources
					
					try {
						String[] filesResult = resources.getStringArray(filesResId);
						String[] titlesResult = resources.getStringArray(titlesResId);
						String[] descriptionsResult = resources.getStringArray(descriptionsResId);
						String[] trackTypesResult = resources.getStringArray(trackTypesResId);
					
						// expand the playlist
						expander.created = playlist.created;
						expander.version = playlist.version;
						expander.source = playlist.source;
						expander.options = playlist.options;
						result = expander.expand(filesResult, titlesResult,
								descriptionsResult, trackTypesResult).build();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Null when cancelled, when the playlist or resources are null, or when no expander was
		// created.
		return result;
	}
	
	/**
	 * Return the most recently stored status of the playlist manager, which is
	 * kept in preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper app) {
		// default result
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// read the status
		SharedPreferences preferences = app.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager",
				Context.MODE_PRIVATE);
		// The stored value is written by setStatus with name(), so it converts back with valueOf.
		// Renaming an enum constant would make valueOf throw on an older stored value.
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Get the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the playlist to be the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// set the current playlist
		currentPlaylist = playlist;
	}
	
	/**
	 * Set and save the status of the playlist manager
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// set the status
		status = newStatus;
		
		// store the playlist status
		SharedPreferences preferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Check if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper app) {
		// Reads the persisted status, so callers need only a context, not this service instance.
		return (getStatus(app) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// cancel the loader unless a playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader is left running so the write is not abandoned. The expander
			// is cancelled in either case.
			if (loader != null && (loader.isRunning() == true || loader.isPending() == true)) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// end the expansion
		if (expander != null && (expander.isRunning() == true || expander.isPending() == true)) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Without an intent there is no action to dispatch.
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		// load the playlist
		if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.action.LOAD".equals(action) == true) {
			// get details of the playlist to load
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours.
			long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			// LOADING is already stored at this point, so a request with a bad filename goes from
			// LOADING straight to ERROR_LOADING.
			if (filename == null || "".equals(filename) == true) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// load the playlist and store it in the current playlist variable
			Playlist nextPlaylist = loadPlaylist(filename, maxAge);
			
			// don't process the new playlist if cancellation was requested
			if (cancelRequested == true
					|| (loader != null && loader.isCancelled() == true)
					|| (expander != null && expander.isCancelled() == true)) {
				// Three things count as cancellation here: the flag, a cancelled loader, or an
				// expander left cancelled by an earlier expand.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (nextPlaylist == null) {
				// broadcast that the playlist could not be loaded
				Intent announce = new Intent();
				announce.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				announce.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is STALE, NOT_FOUND or ERROR_LOADING. It is ERROR_LOADING when the
				// loader reported failure.
				announce.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
				announce.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(announce);
				return;
			}
			
			// store the playlist
			if (nextPlaylist != null) {
				Intent announce = new Intent();
				announce.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.PLAYLIST_LOADED");
				announce.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before the broadcast goes out, so receivers
				// already see the new one. The status stays FRESH.
				setCurrentPlaylist(nextPlaylist);
				announce.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(announce);
			}
		}
		
		// expand the playlist
		else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.action.EXPAND".equals(action) == true) {
			// set state to expanding
			setStatus(PlaylistStatus.EXPANDING);
			
			// get details of the playlist to resolve
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured first, so error broadcasts can name the playlist even when
			// expansion returns null.
			String playlistId = playlist.id;
			
			Playlist nextPlaylist = null;
			int filesResId = intent.getIntExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			// An empty filename disables the save. A null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) == false
					&& intent.getBooleanExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// get the application resources
			Resources resources = getResources();
			
			// expand the playlist in the background
			nextPlaylist = expandPlaylist(playlist, resources,
					filesResId, titlesResId, descriptionsResId, trackTypesResId);
			
			// a cancel before expanding started was already reported by expandPlaylist
			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
				return;
			}
			
			// don't process the new playlist if cancellation was requested
			if (expander != null && expander.isCancelled() == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// store the newly expanded playlist
			if (nextPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (nextPlaylist != null) {
					Intent announce = new Intent();
					announce.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					announce.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast, so receivers see the
					// expanded one.
					setCurrentPlaylist(nextPlaylist);
					announce.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID",
							nextPlaylist.id);
					sendBroadcast(announce);
				}
				
				// save the next playlist
				if (saveAfterExpanding == true) {
					// The save runs after the EXPANDED broadcast. A failed save replaces EXPANDED
					// with ERROR_SAVING.
					savePlaylist(nextPlaylist, filename);
				}
			}
			else {
				// update state and broadcast an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		
		// save the playlist
		else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.action.SAVE".equals(action) == true) {
			// update state
			setStatus(PlaylistStatus.SAVING);
			// store the playlist
			savePlaylist(currentPlaylist,
					intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
		}
		
		// cancellation is handled in onStartCommand
		else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.action.CANCEL".equals(action) == true) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel playlist loading and expansion
		if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This runs on the main thread, so work already in progress on the worker thread sees
			// the cancellation at once.
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// ensure that service is stopped
			stopSelf();
		}
		// The CANCEL intent is still queued, and it reaches the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Broadcast an error related to playlist processing
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent announce = new Intent();
		announce.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320471.PlaylistManager.broadcast.ERROR");
		announce.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set most recently before this call.
		announce.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			announce.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			announce.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(announce);
	}
}
