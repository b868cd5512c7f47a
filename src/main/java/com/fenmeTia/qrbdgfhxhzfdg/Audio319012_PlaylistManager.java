package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists asynchronously:
 * - Loading
 * - Expansion
 * - Saving
 * 
 * Results and errors are broadcast for the main activity
 * to read; the current status is kept in shared preferences.
 */
public class Audio319012_PlaylistManager extends IntentService {	

	//---------------------------------------------------------------
	// Fields
	
	/**
	 * Playlist expanded or loaded from disk 
	 * (NB not necessarily saved to disk)
	 */
	private static Playlist cachedPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last known status of the Playlist manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * User has cancelled an operation
	 */
	private volatile boolean cancelled;
	
	//---------------------------------------------------------------
	// Constants
	static final String broadcast = "com.fenmeTia.qrbdgfhxhzfdg.Audio319012.PlaylistManager.broadcast";
	static final String extra = 
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra";
	static final String svcBroadcastError = broadcast + ".ERROR";
	static final String svcBroadcastPlaylistLoaded = broadcast + ".PLAYLIST_LOADED";
	static final String svcBroadcastPlaylistExpanded = broadcast + ".PLAYLIST_EXPANDED";
	static final String svcBroadcastPlaylistSaved = broadcast + ".PLAYLIST_SAVED";
	static final String svcBroadcastPlaylistNotLoaded = broadcast + ".PLAYLIST_NOT_LOADED";
	static final String svcExtraPlaylistId = extra + ".PLAYLIST_ID";
	static final String svcExtraPlaylistStatus = extra + ".STATUS";	
	/**
	 * This is the same key string as svcExtraFilename, so both names read the same extra.
	 */
	static final String svcExtraPlaylistFilename = extra + ".FILENAME";
	// Service
	private final static String serviceName = 
		"com.fenmeTia.qrbdgfhxhzfdg.Audio319012.PlaylistManager";
	private final static String serviceAction = serviceName + ".action";
	static final String svcActLoadExistingUserData = serviceAction + ".LOAD";
	static final String svcActCancel = serviceAction + ".CANCEL";
	static final String svcActSave = serviceAction + ".SAVE";
	/**
	 * Filename and maximum age in milliseconds after which the saved playlist is stale
	 */
	static final String svcExtraFilename = extra + ".FILENAME";
	static final String svcExtraMaxAgeMilliSec = extra + ".MAX_AGE_MILLISECS";
	/**
	 * Default maximum age: one day
	 */
	private static final long defaultMaxAgeMilliSec = 86400000L;
	private static final String svcActExpand = serviceAction + ".EXPAND";
	/**
	 * Whether to save the playlist after expanding it
	 */
	static final String svcExtraExpandSaveAfterDir = extra + ".SAVE_AFTER_EXPANDING";
	/**
	 * These are string-array resource IDs read during expansion. Missing extras default to 0.
	 */
	static final String svcExtraResFilesId = extra + ".FILES_RES_ID";
	static final String svcExtraResTitlesId = extra + ".TITLES_RES_ID";
	static final String svcExtraResDescriptionsId = extra + ".DESCRIPTIONS_RES_ID";
	static final String svcExtraResTrackTypesId = extra + ".TRACK_TYPES_RES_ID";
	
	//----------------------------------------------------------------
	// Getters and setters
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	//----------------------------------------------------------------
	// Ctors/init/cleanup
	
	public Audio319012_PlaylistManager() {
		super("Audio319012_PlaylistManager");
	}
	
	//----------------------------------------------------------------
	// Methods - status
	
	/**
	 * @param context The context with which to work 
	 * @return The current status (defaults to UNKNOWN if no prefs found)
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.
			getSharedPreferences(serviceName, Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", ret.name()));
		}
		return ret;
	}
	/**
	 * @param newStatus The new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus; // In case prefs fail!
		SharedPreferences prefs = getSharedPreferences(
				serviceName, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus sees the new value once this returns.
				edit.commit();
			}
		}
	}
	/**
	 * @return True if the saved status is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * @return True if the saved status is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * @return True if the saved status is saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, since an expansion can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Broadcast an error
	 * @param filename Optional playlist filename involved in error
	 * @param playlistId Optional playlist ID involved in error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(svcBroadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				svcExtraPlaylistStatus,
				status.name());
		if (filename != null) {
			intent.putExtra(svcExtraPlaylistFilename, filename);
		}
		if (playlistId != null) {
			intent.putExtra(svcExtraPlaylistId, playlistId);
		}
		sendBroadcast(intent);
	}
	
	//-------------------------------------------------------------
	// Methods - load/expand/save playlist
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading unless saving; always cancel expanding
		if (status != PlaylistStatus.SAVING
				&& loader != null 
				&& 
			(loader.isPending() || loader.isRunning())) {
			// Setting the state marks the loader cancelled. A save in progress is left running.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Playlist playlist = null;
		String filename = null;
		long maxAge = defaultMaxAgeMilliSec;
		boolean saveAfterExpanding = false;
		if (svcActLoadExistingUserData.equals(action)) {
			// Load playlist
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(svcExtraFilename);
			maxAge = intent.getLongExtra(svcExtraMaxAgeMilliSec, defaultMaxAgeMilliSec);
			// A null or empty filename fails before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAge);
			// Return if cancelled
			if (cancelled	|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				// Cancellation takes priority over the load result. Any playlist read is dropped
				// and not cached.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Broadcast				
			if (playlist == null) {
				// Not loaded covers stale, not found and I/O errors, and the status extra tells
				// which one.
				Intent newIntent = new Intent();
				newIntent.setAction(svcBroadcastPlaylistNotLoaded);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(svcExtraPlaylistStatus, status.name());
				newIntent.putExtra(svcExtraPlaylistFilename, filename);
				sendBroadcast(newIntent);
			}
			else {
				Intent newIntent = new Intent();
				newIntent.setAction(svcBroadcastPlaylistLoaded);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Only a successfully loaded playlist replaces the cache.
				cachedPlaylist = playlist;
				newIntent.putExtra(svcExtraPlaylistFilename, filename);
				sendBroadcast(newIntent);
			}
		}
		else if (svcActExpand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Use the cached playlist as the playlist
			// to query
			Playlist source = cachedPlaylist;
			// Expansion needs a playlist cached by an earlier load or expand.
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = source.id;
			int filesResId = intent.getIntExtra(svcExtraResFilesId, 0);
			int titlesResId = intent.getIntExtra(svcExtraResTitlesId, 0);
			int descriptionsResId = intent.getIntExtra(svcExtraResDescriptionsId, 0);
			int trackTypesResId = intent.getIntExtra(svcExtraResTrackTypesId, 0);
			filename = intent.getStringExtra(svcExtraFilename);
			// An empty filename turns saving off. A null one does not, and savePlaylist then
			// reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && 
			intent.getBooleanExtra(svcExtraExpandSaveAfterDir, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			}
			else if (source != null) {
				Resources res = getResources();
				if (res != null) {
				    String[] files = null;
				    String[] titles = null;
				    String[] descriptions = null;
				    String[] trackTypes = null;
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {
						// A resource ID of 0 from a missing extra makes getStringArray throw
						// Resources.NotFoundException, which ends the expansion in ERROR_EXPANDING.
						try {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander current = expander;
							// The source's metadata is copied onto the expander so the expanded
							// playlist carries it.
							current.description = source.description;
							current.category = source.category;
							current.author = source.author;
							current.image = source.image;
							playlist = current.expand(files, titles, descriptions, trackTypes).build();
						}
						catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Return if cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Broadcast				
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				Intent newIntent = new Intent();
				newIntent.setAction(svcBroadcastPlaylistExpanded);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				cachedPlaylist = playlist;
				newIntent.putExtra(svcExtraPlaylistId, playlist.id);
				sendBroadcast(newIntent);
				// Saving runs after the expanded broadcast, so listeners see EXPANDED before
				// SAVING and SAVED.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);				
				}
			}
		}
		else if (svcActSave.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is cached. A null cache reports ERROR_SAVING.
			savePlaylist(cachedPlaylist, intent.getStringExtra(svcExtraFilename));
		}
		else if (svcActCancel.equals(action)) {
			// Cancelling is done in onStartCommand, so the queued cancel intent does nothing here.
			return;
		}
	}
	
	/**
	 * @param filename The file to load the playlist from
	 * @param maxAge Maximum age in milliseconds (not checked if not positive)
	 * @return The playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return ret;
		}
		// Query playlist
		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled header leaves the status as LOADING and returns null; a failed one sets
			// ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// savedTime comes from the header. A negative age counts as stale unless maxAge <=
				// 0. For example, maxAge 86400000 with age 90000000 gives STALE.
				long age = now - loader.timestamp;
				// Ensure not too old (unless maxage value invalid)
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					// Load it
					ret = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					// Too old
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException ex) {
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// Cancel any running operation
		if (intent != null) {
			final String action = intent.getAction();
			if (svcActCancel.equals(action)) {
				// This runs on the main thread before the intent is queued, so it reaches a load
				// or expand already running on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start ID stops the service at once, and onDestroy repeats the
				// cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}
	
	/**
	 * @param playlist The playlist to save
	 * @param filename The file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
		}
		// Saving replaces the loader field, so a later cancel targets the writer.
		loader = new Playlist.PlaylistLoader(playlist);
		// NB loader shouldn't be null 
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);			
			setStatus(PlaylistStatus.SAVED);
			Intent newIntent = new Intent();
			newIntent.setAction(svcBroadcastPlaylistSaved);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(svcExtraFilename, filename);
			sendBroadcast(newIntent);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
