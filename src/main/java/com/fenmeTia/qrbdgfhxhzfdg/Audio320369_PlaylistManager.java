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
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist playlists}. The outcome of each operation is sent
 * as a broadcast.
 * <p>
 * Helper methods are provided to query the status of the service,
 * which is kept in a SharedPreferences file.
 * </p>
 */
public class Audio320369_PlaylistManager extends IntentService {

	/**
	 * The currently loaded playlist. Other parts of the program that
	 * need the currently loaded playlist may consult this variable.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once a cancel request sets this flag, it is never cleared in this instance. Later load and
	 * expand requests handled by the same instance therefore end as cancelled, while save does not
	 * check the flag.
	 */
	private volatile boolean cancelled;
	
	/*
	 * The status is also written to a SharedPreferences file so that
	 * it can be queried with getStatus(ContextWrapper).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Creates a Playlist Manager, a service for loading and saving
	 * playlists.
	 */
	public Audio320369_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio320369_PlaylistManager");
	}

	
	/**
	 * Returns the currently loaded playlist.
	 */
	static Playlist getPlaylist()	{ 
		return Audio320369_PlaylistManager.currentPlaylist; 
	}

	
	/**
	 * Sets the currently loaded playlist to the given playlist.
	 */
	static void setPlaylist(Playlist playlist)	{
		// This is the source for ACTION_EXPAND and ACTION_SAVE, which carry no playlist in their
		// intents.
		currentPlaylist = playlist;
	}

	
	/**
	 * Returns the last status stored by the playlist manager, or
	 * {@code UNKNOWN} if no status has been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		
		// This file name must match the one in setStatus; otherwise this reads a different file
		// and always returns UNKNOWN.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320369.PlaylistManager", MODE_PRIVATE);
		
		if ( prefs != null ) {
			if ( prefs.contains("STATUS") ) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				
				// valueOf throws IllegalArgumentException for a name that matches no
				// PlaylistStatus constant, so only names written by setStatus may be stored under
				// "STATUS".
				savedStatus = PlaylistStatus.valueOf(name);
			}
		}
		
		return savedStatus;
	}
	
	
	/**
	 * Returns true if the playlist status is {@code EXPANDING}.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		if ( status == PlaylistStatus.EXPANDING )	{
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Returns true if the playlist status is either {@code LOADING}
	 * or {@code EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		if ( status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING )	{
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Returns true if the playlist status is either {@code SAVING}
	 * or {@code EXPANDING}.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		if ( status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING )	{
			return true;
		}
		else {
			return false;
		}
	}
	
	
	@Override
	public void onCreate()	{
		super.onCreate();
	}

	
	/**
	 * Cleans up the playlist manager when it is terminated.
	 */
	@Override
	public void onDestroy()	{
		/*
		 * Cancel a running load unless a save is in progress, and
		 * cancel a running expansion.
		 */
		if ( status != PlaylistStatus.SAVING && this.playlistLoader != null ) {
			// The SAVING check above matters because savePlaylist reuses playlistLoader as the
			// writer, so cancelling it here would target the write in progress.
			if ( this.playlistLoader.isPending() ||  this.playlistLoader.isRunning() ) {
				this.playlistLoader.state
					= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ( this.playlistExpander != null ) {
			if ( this.playlistExpander.isPending() || this.playlistExpander.isRunning() ) {
				this.playlistExpander.cancel();
			}
		}
		
		
		// Called after the cancellations so the loader and expander are marked before
		// IntentService shuts down its worker looper.
		super.onDestroy();
	}
	
	
	/**
	 * Handles the load, expand and save actions. The cancel action is
	 * handled in {@link #onStartCommand(Intent, int, int)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();

			if (Audio320369_PlaylistManager.ACTION_LOAD.equals(action)) {
				final PlaylistStatus startingStatus = PlaylistStatus.LOADING;
				final String name = intent.getStringExtra(Audio320369_PlaylistManager.EXTRA_FILENAME);
				// The default of 86,400,000 ms is 24 hours. A value of 0 or less turns off the
				// staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra(Audio320369_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// The status is written before any work, so isLoadingOrExpanding reports LOADING
				// while the file is read.
				setStatus(startingStatus);

				// A null or empty filename skips reading and ends as ERROR_LOADING.
				if (name != null && !"".equals(name)) {
					// Do the heavy lifting to actually open, read, and parse
					// the playlist source file
					playlist = loadPlaylist(name, maxAge);

					// Cancellation is checked after loading and wins even when a playlist was
					// read, so a cancelled load never replaces currentPlaylist.
					if (cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// The status must be set before broadcastError, which copies this.status
						// into the broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(name, null);
					}
					else if (playlist != null)	{
						if (playlist != null) {
							// Let other components know that the playlist was loaded
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(Audio320369_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Hold a reference to the just-loaded playlist to facilitate intra-service expanding
							Audio320369_PlaylistManager.currentPlaylist = playlist;
							
							loadedIntent.putExtra(Audio320369_PlaylistManager.EXTRA_FILENAME, name);
							
							sendBroadcast(loadedIntent);
						}
					} 
					else {
						/*
						 * Null playlist returned: the file was stale, missing
						 * or could not be read. Let other components know,
						 * together with the status.
						 */
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Audio320369_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
						// Here this.status is whatever loadPlaylist last set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(Audio320369_PlaylistManager.EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(Audio320369_PlaylistManager.EXTRA_FILENAME, name);
							
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(name, null);
				}
			}
			else if (Audio320369_PlaylistManager.ACTION_EXPAND.equals(action)) {
				final PlaylistStatus startingStatus = PlaylistStatus.EXPANDING;
				PlaylistStatus endingStatus = PlaylistStatus.EXPANDED;

				setStatus(startingStatus);

				// Expand the playlist that is currently loaded
				playlist = Audio320369_PlaylistManager.currentPlaylist;

				if (playlist != null) {
					// The id is kept because playlist may become null below, and the error
					// broadcasts still need it.
					final String playlistToBeUnlinked = playlist
							.id;
					// An absent extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException; the expand then ends in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(Audio320369_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio320369_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio320369_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio320369_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio320369_PlaylistManager.EXTRA_FILENAME);
					// Only an explicitly empty filename turns saving off here. A null filename
					// still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio320369_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point skips expandPlaylist entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}

					// Expander cancellation is checked after expand returns, so a cancelled
					// expansion is reported as CANCELLED_EXPANDING and currentPlaylist keeps the
					// unexpanded playlist.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistToBeUnlinked);
					} else if (playlist != null) {
						endingStatus = PlaylistStatus.EXPANDED;
						setStatus(endingStatus);
						
						if (playlist != null) {
							// Let other components know that the playlist was expanded
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(Audio320369_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Hold a reference to the just-expanded playlist to facilitate intra-service saving
							Audio320369_PlaylistManager.currentPlaylist = playlist;
							
							expandedIntent.putExtra(Audio320369_PlaylistManager.EXTRA_PLAYLIST_ID,
										playlist.id);
							
							sendBroadcast(expandedIntent);
						}
						
						// Save the expanded playlist if requested
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
							// SAVING and SAVED.
							savePlaylist(playlist, filename);
						}
					} else {
						endingStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(endingStatus);

						broadcastError(null, playlistToBeUnlinked);
					}
				} else {
					// No playlist is loaded, so the error broadcast carries neither a filename nor
					// an id.
					endingStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(endingStatus);

					broadcastError(null, null);
				}
			} else if (Audio320369_PlaylistManager.ACTION_SAVE.equals(action)) {
				final PlaylistStatus startingStatus = PlaylistStatus.SAVING;

				setStatus(startingStatus);

				// Saves whatever currentPlaylist holds at this moment; a null value ends as
				// ERROR_SAVING in savePlaylist.
				final Playlist playlistToSave = Audio320369_PlaylistManager.currentPlaylist;

				final String name = intent
						.getStringExtra(Audio320369_PlaylistManager.EXTRA_FILENAME);

				// Do the heavy lifting to actually save the playlist
				savePlaylist(playlistToSave, name);

			} else if (Audio320369_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	
	/*
	 * Handles the cancel action as soon as it arrives, instead of
	 * queueing it behind the running request.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)	{
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is acted on here because onStartCommand runs on the main thread at once,
			// whereas onHandleIntent would see it only after the running request finishes.
			if (Audio320369_PlaylistManager.ACTION_CANCEL.equals(action)) {
				/*
				 * Set the flag and cancel the running load or expansion
				 * so that the current run stops.
				 */
				this.cancelled = true;
			
				if ( this.playlistLoader != null ) {
					this.playlistLoader.state  
						= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			
				if ( this.playlistExpander != null ) {
					this.playlistExpander.cancel();
				}
			
				// Stops the service even if other intents are still queued. onDestroy then cancels
				// any loader or expander still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent still goes to super, so it is also queued and later reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Reads a playlist file without expanding it. Sets the status to
	 * FRESH on success, to STALE if the file is older than the maximum
	 * age (when that is positive), to NOT_FOUND if the file does not
	 * exist and to ERROR_LOADING on other read errors. Returns null
	 * unless a fresh playlist was read.
	 */
	private Playlist loadPlaylist(final String name, final long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// This is "now", against which the file's age is measured. For example, a
				// timestamp of 1,000 and a now of 86,402,000 give an age of 86,401,000, just over
				// the 86,400,000 default, so the file is STALE.
				final long lastModified = System.currentTimeMillis();
				
				playlistLoader.open(this, name);
				
				// If the loading was cancelled or failed, return null.
				if (playlistLoader.isCancelled() 
						|| playlistLoader.hasFailed()) {
					playlist = null;
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				// If the file is too old or its timestamp lies in the future,
				//		change the status to STALE and return null.
				else {
					final long fileAge = lastModified - playlistLoader.timestamp;

					// A timestamp later than now gives a negative age and is also STALE. A maxAge
					// of 0 or less accepts any age.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						playlist = null;

						setStatus(PlaylistStatus.STALE);
					}
					// If everything checks out, return the Playlist and set the status to FRESH.
					else {
						playlist = playlistLoader.read(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first.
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
	 * Expands the given playlist with the files, titles, descriptions
	 * and track types from the given string array resources. Returns
	 * null if the resources are not available.
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int filesId
			, final int titlesId, final int descriptionsId
			, final int trackTypesId) {
		Playlist expandedPlaylist;
		final Resources res = this.getResources();
		
		if ( res != null ) {
			this.playlistExpander 
				= new Playlist.PlaylistExpander(playlist.id
						, playlist.name);
		
			if ( this.playlistExpander != null ) {
				try {
					final String[] filenames = res.getStringArray(filesId);
					final String[] titles = res.getStringArray(titlesId);
					final String[] descriptions = res.getStringArray(descriptionsId);
					final String[] trackTypes = res.getStringArray(trackTypesId);
			
					// The expander is built from the id and title only, so the remaining metadata is
					// copied over before expand.
					this.playlistExpander.description 
						= playlist.description;
			
					this.playlistExpander.author 
						= playlist.author;
			
					this.playlistExpander.category 
						= playlist.category;
			
					this.playlistExpander.image 
						= playlist.image;
			
					expandedPlaylist = this.playlistExpander.expand(filenames, titles
							, descriptions, trackTypes).build();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					expandedPlaylist = null;
				}
			}
			else {
				expandedPlaylist = null;
			}
		}
		else {
			expandedPlaylist = null;
		}

		return expandedPlaylist;
	}
	

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlist, final String name)	{
		// A null playlist, or a null or empty name, fails at once with ERROR_SAVING and nothing is
		// written.
		if ( playlist == null || name == null || "".equals(name) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(name, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// This replaces playlistLoader with a writer; while the status is SAVING, onDestroy leaves
		// it uncancelled.
		playlistLoader = new Playlist.PlaylistLoader(
				playlist);

		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, name);
				// SAVED is set only when write returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				
				// Let other components know that the playlist was saved
				final Intent savedIntent = new Intent();
				savedIntent.setAction(Audio320369_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				savedIntent.putExtra(Audio320369_PlaylistManager.EXTRA_FILENAME, name);
				
				sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(name, null);
			}
		}
	}
	

	/**
	 * Sets the new status of this PlaylistManager service and
	 * commits it to its SharedPreferences file.
	 */
	private void setStatus(final PlaylistStatus status)	{
		this.status = status;
		
		final SharedPreferences prefs = this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320369.PlaylistManager", Context.MODE_PRIVATE);
		
		if ( prefs != null ) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if ( prefsEditor != null ) {
				prefsEditor.putString("STATUS", status.name());
				
				// commit writes synchronously, so getStatus from another component sees the new
				// value as soon as this returns. It is called only from the worker thread, so the
				// blocking write does not stall the main thread.
				prefsEditor.commit();
			}
		}
	}
	

	/**
	 * Broadcasts an error together with the current status. The
	 * filename and playlist id are only added if they are non-null.
	 * 
	 * @param filename the name of the playlist file
	 * @param playlistId the playlist's id
	 */
	private void broadcastError (final String filename, final String playlistId) {
		final Intent brIntent = new Intent();
		brIntent.setAction(Audio320369_PlaylistManager.BROADCAST_ERROR);
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reads this.status, so callers must set the status before calling this.
		brIntent.putExtra(Audio320369_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		if ( filename != null ) {
			brIntent.putExtra(Audio320369_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if ( playlistId != null ) {
			brIntent.putExtra(Audio320369_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(brIntent);
	}
	
	
	// *******************************
	
	/**
	 * The action sent to the PlaylistManager to load a playlist file.
	 */
	public static final String ACTION_LOAD 
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "Audio320369.PlaylistManager.action.LOAD";
	
	/**
	 * The action sent to the PlaylistManager to expand the currently
	 * loaded playlist.
	 */
	public static final String ACTION_EXPAND 
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "Audio320369.PlaylistManager.action.EXPAND";

	/**
	 * The action sent to the PlaylistManager to cancel a playlist load
	 * or expansion in progress.
	 */
	public static final String ACTION_CANCEL 
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "Audio320369.PlaylistManager.action.CANCEL";

	/**
	 * The action sent to the PlaylistManager to save the currently
	 * loaded playlist to a file.
	 */
	public static final String ACTION_SAVE 
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "Audio320369.PlaylistManager.action.SAVE";

	
	/**
	 * The maximum age of a playlist file in milliseconds, used by the
	 * {@link #ACTION_LOAD} action to decide whether a playlist file is
	 * too old to load.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";

	
	/**
	 * Used with {@link #ACTION_EXPAND}. If set to true, the expanded
	 * playlist is saved to the file named by {@link #EXTRA_FILENAME}.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	/**
	 * The name of the playlist file.
	 */
	public static final String EXTRA_FILENAME
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "PlaylistManager.extra.FILENAME";

	
	/**
	 * Resource IDs of the string arrays holding the files, titles,
	 * descriptions and track types used to expand a playlist.
	 */
	public static final String EXTRA_FILES_RES_ID
		= "com.fenmeTia.qrbdgfhxhzfdg"
				+ ".PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID
		= "com.fenmeTia.qrbdgfhxhzfdg"
				+ ".PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.fenmeTia.qrbdgfhxhzfdg"
				+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.fenmeTia.qrbdgfhxhzfdg"
				+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * The playlist's id.
	 */
	public static final String EXTRA_PLAYLIST_ID
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * The playlist manager's status name.
	 */
	public static final String EXTRA_STATUS
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "PlaylistManager.extra.STATUS";


	/**
	 * Broadcast sent when a fresh playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "Audio320369.PlaylistManager.broadcast.PLAYLIST_LOADED";


	/**
	 * Broadcast sent when a playlist file was stale, missing or could
	 * not be read. Carries the status and the filename.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "Audio320369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


	/**
	 * Broadcast sent when a playlist has been expanded. Carries the
	 * playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "Audio320369.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


	/**
	 * Broadcast sent when a playlist has been saved. Carries the
	 * filename.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "Audio320369.PlaylistManager.broadcast.PLAYLIST_SAVED";

	
	/**
	 * Broadcast sent when loading, expanding or saving a playlist
	 * failed or was cancelled.
	 */
	public static final String BROADCAST_ERROR
		= "com.fenmeTia.qrbdgfhxhzfdg."
			+ "Audio320369.PlaylistManager.broadcast.ERROR";

}
