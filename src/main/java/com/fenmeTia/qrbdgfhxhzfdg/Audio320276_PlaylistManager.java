package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles queued intents one at a time on a worker thread. onStartCommand runs on the main thread
 * first, so ACTION_CANCEL can set flags while an earlier LOAD or EXPAND is still running.
 */
public class Audio320276_PlaylistManager extends IntentService {
	
	/**
	 * Each change is also persisted by setStatus, so readStatus and the is... helpers can query it
	 * without a service instance.
	 */
	private volatile PlaylistStatus      status       = PlaylistStatus.UNKNOWN;  // Current status of this service (updated internally).
	private volatile boolean             cancelled;                              // Set to true on ACTION_CANCEL to interrupt load/expand.
	private volatile PlaylistLoader      loader;                                 // Used to load and save the playlist file.
	private volatile PlaylistExpander    expander;                               // Used to expand the playlist from resource string-arrays.
	/**
	 * Static so it outlives this service, which stops once its queue is empty. Other components
	 * read and replace it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static   Playlist            currentPlaylist;                        // Playlist currently held in memory.
	
//	
//	ACTIONS
//	

	// Load a playlist from a file into memory.
	protected final static String ACTION_LOAD   = "com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.action.LOAD";
	
	// Expand the playlist in memory using resource string-arrays.
	protected final static String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.action.EXPAND";
	
	// Save the playlist currently in memory into a file.
	protected final static String ACTION_SAVE   = "com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.action.SAVE";
	
	// Cancel any pending operation.
	protected final static String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.action.CANCEL";
	
//	
//	EXTRAS
//	

	// Key for a string extra specifying a filename.
	protected final static String EXTRA_FILENAME               = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

	// Key for a string extra specifying the ID of a playlist.
	protected final static String EXTRA_PLAYLIST_ID            = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

	// Key for an integer extra specifying res ID for a string-array containing filenames to build the playlist from.
	protected final static String EXTRA_FILES_RES_ID           = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";

	// Key for an integer extra specifying res ID for a string-array containing titles to build the playlist from.
	protected final static String EXTRA_TITLES_RES_ID          = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";

	// Key for an integer extra specifying res ID for a string-array containing descriptions to build the playlist from.
	protected final static String EXTRA_DESCRIPTIONS_RES_ID    = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Key for an integer extra specifying res ID for a string-array containing track types to build the playlist from.
	protected final static String EXTRA_TRACK_TYPES_RES_ID     = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Key for the status that is broadcast along with BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED.
	protected final static String EXTRA_STATUS                 = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

	// Key for a long extra specifying the age in milliseconds after which a saved playlist counts as stale.
	protected final static String EXTRA_MAX_AGE_MILLISECS      = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Key for a boolean extra to set true when calling ACTION_EXPAND to save the expanded playlist immediately.
	protected final static String EXTRA_SAVE_AFTER_EXPANDING   = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

//	
//	BROADCAST STATUS
//	
	
	// The playlist was successfully loaded.
	protected final static String BROADCAST_PLAYLIST_LOADED   = "com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Failed to load playlist (any reason).
	protected final static String BROADCAST_PLAYLIST_NOT_LOADED   = "com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// The playlist was successfully expanded.
	protected final static String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// The playlist was saved.
	protected final static String BROADCAST_PLAYLIST_SAVED    = "com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Something went wrong. Check EXTRA_STATUS.
	protected final static String BROADCAST_ERROR             = "com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.ERROR";

	
//	
//	Methods
//	
	
	public Audio320276_PlaylistManager() {
		
		// Names the worker thread.
		super("Audio320276_PlaylistManager");
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// The system can pass a null intent when it restarts the service; there is nothing to do
		// then.
		if (null == intent) {
			
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Default max playlist age: 24 hrs in millisecs.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// A missing or empty filename fails at once with ERROR_LOADING; the error broadcast
			// then has no filename extra if it was null.
			if (null == filename || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			
			// Returns a playlist only when the file is fresh; status is left as FRESH, STALE,
			// NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel.
			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			final boolean notDone   = null == loader || !loader.isCancelled();
			final boolean notUsable = null == expander || !expander.isCancelled();
			
			if (cancelled || !notDone || !notUsable) {
				
				// A cancelled load is reported through BROADCAST_ERROR, not
				// BROADCAST_PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			
			if (null != playlist) {
				
				if (playlist != null) {
					
					final Intent successIntent = new Intent();
					
					successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before sending so receivers of the broadcast already see the new
					// playlist. Failed loads leave the previous playlist in memory.
					currentPlaylist = playlist;
					
					successIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(successIntent);
				}
				
				return;
			}
			
			// EXTRA_STATUS below carries whichever failure status loadPlaylist left behind.
			final Intent failureIntent = new Intent();
			
			failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			
			failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Failed to load.
			failureIntent.putExtra(EXTRA_STATUS, status.name());
			
			failureIntent.putExtra(EXTRA_FILENAME, filename);
			
			sendBroadcast(failureIntent);
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read the static once, so this run works on one playlist even if setCurrentPlaylist
			// is called meanwhile.
			final Playlist source = currentPlaylist;
			
			final String playlistId;
			
			Playlist playlist = null;
			
			if (null != source) {
				
				playlistId = source.id;
				
			} else {
				
				// Expanding needs a playlist already in memory, from ACTION_LOAD or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				
				return;
			}
			
			final int  filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int  descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int  titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int  trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			final boolean isFilenameGiven    = !"".equals(filename);
			
			final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					  
			final boolean shouldSaveAfterExpanding = isFilenameGiven && saveAfterExpanding;
			
			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistId);
				
				return;
				
			} else if (null != source) {
				
				final Resources resources = getResources();
				
				if (null != resources) {
					
					// Stored in the field so ACTION_CANCEL and onDestroy can cancel this run.
					expander = new PlaylistExpander(source.id, source.sourceUrl);
					
					if (null != expander) {
						
						try {
							final String[] filenames     = resources.getStringArray(filesResId);
							final String[] titles        = resources.getStringArray(titlesResId);
							final String[] descriptions  = resources.getStringArray(descriptionsResId);
							final String[] trackTypes    = resources.getStringArray(trackTypesResId);
						
							// The expanded playlist keeps the source's creation time, name, description
							// and version.
							expander.created = source.created;
							expander.name = source.name;
							expander.description = source.description;
							expander.version = source.version;

							playlist = expander.expand(filenames,
													   titles,
													   descriptions,
													   trackTypes).build();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}				
				}
			}
			
			// Checked after expanding so a cancel that arrives mid-expansion discards the result
			// instead of replacing currentPlaylist.
			if (null != expander && expander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistId);
				
				return;
				
			} else if (null != playlist) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				if (playlist != null) {
					
					final Intent successIntent = new Intent();
					
					successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaced before the broadcast so receivers can fetch it with
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					
					successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					sendBroadcast(successIntent);
				}
				
				// Saving follows the EXPANDED broadcast, so status moves on to SAVING, then SAVED
				// or ERROR_SAVING.
				if (shouldSaveAfterExpanding) {
					
					savePlaylist(playlist, filename);
				}
				
				return;
			}
			
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			
			broadcastError(null, playlistId);
			
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Saves whatever is in memory; a null playlist or missing filename yields
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			
			// Cancellation is handled in onStartCommand().
		}
	}


	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		
		// While SAVING the loader is left alone, so a write in progress is not marked cancelled.
		if (null != status && status != PlaylistStatus.SAVING) {
			
			if (null != loader && (loader.isRunning() || loader.isPending())) {
				
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			
			expander.cancel();
		}
		
	    super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (null != intent) {
			
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				// Volatile, so the worker thread sees it.
				cancelled = true;
				
				// Clean up on cancellation.
				
				if (null != loader) {
					
					loader.state = LoaderState.CANCELLED;
				}
				
				if (null != expander) {
					
					expander.cancel();
				}
				
				// Stops the service; intents still queued behind the current one are not handled.
				stopSelf();
			}
		}
		
		// The intent is still queued, ACTION_CANCEL included, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads the file only if it is fresh. maxAge of 0 or less turns off the age check. A timestamp
	 * in the future counts as stale. E.g. maxAge 86400000 and a file saved 25 h ago: age 90000000
	 * > maxAge, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (null != loader) {
			
			try {
				
				// Taken before opening, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				// Returns null here; a cancel leaves status LOADING, a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					
					return playlist;
				}
				
				long age = now - loader.timestamp;
				
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					
					// Stale playlist file.
					
					setStatus(PlaylistStatus.STALE);
					
				} else {
					
					// Fresh playlist file.
					playlist = loader.read(this);
					
					setStatus(PlaylistStatus.FRESH);
				}

			} catch (FileNotFoundException e) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. setStatus writes this key with an enum
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context
			.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager", MODE_PRIVATE);
		
		if (null != prefs && prefs.contains("STATUS")) {
			
			status = PlaylistStatus
				.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {

		
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader from a previous load or save.
		loader = new PlaylistLoader(playlist);
		
		if (null == loader) {
			
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns. The
	 * preferences name must match readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager", MODE_PRIVATE);
		
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is taken from the current status, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_ERROR);
		
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename) {
			
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (null != playlistId) {
			
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(errorIntent);
	}

	
	/**
	 * Each of these reads the persisted status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		
		return null != status && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		
		return null != status && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		
		return null != status && status == PlaylistStatus.EXPANDING;
	}
}
