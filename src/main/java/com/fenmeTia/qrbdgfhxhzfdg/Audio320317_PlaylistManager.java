package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages a playlist. Loading and Expanding and Saving can be
 * lengthy operations and need to be performed in background threads.
 * 
 */
public class Audio320317_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives this service instance. It is the only handoff of a playlist
	 * between the LOAD, EXPAND and SAVE runs and to other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand, and read on the worker thread before and after each
	 * operation.
	 */
	private volatile boolean cancelled;

	/**
	 * Public constructor.
	 * Required for Android bootstrapping.
	 */
	public Audio320317_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio320317_PlaylistManager");
	}
	
	/**
	 * Gets the item for the currently loaded or expanded playlist.
	 * @return the currently loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist with the specified filename and
	 * that is no older than the specified maximum age.
	 * 
	 * @param filename the name of the file from which the playlist is loaded
	 * @param maxAgeMillisecs the maximum age of a playlist that will not be regenerated
	 *  
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException must be caught before IOException because it is a subclass.
			// The other order does not compile.
			try {
				// This is a synchronous, potentially lengthy operation
				long now = System.currentTimeMillis();
				loader.open(Audio320317_PlaylistManager.this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Age of the file. For example, now 10,000,000 and lastModified 9,000,000
						// give 1,000,000 ms.
						long lastModifiedMillisecs = now - loader.timestamp;
						// A max age of zero or less turns off the age check. A negative age,
						// meaning a modification time in the future, counts as stale.
						if (   (maxAgeMillisecs <= 0) ||
						       ((lastModifiedMillisecs >= 0) && 
								(lastModifiedMillisecs <= maxAgeMillisecs))) {
							playlist = loader.read(Audio320317_PlaylistManager.this);
							setStatus(PlaylistStatus.FRESH);

						} else {
							// Regeneration needed
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

				}
				
			} catch (FileNotFoundException e) {
				// Regeneration needed
				setStatus(PlaylistStatus.NOT_FOUND);
			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * Gets the readable status for the last operation that this manager performed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager", MODE_PRIVATE);
		if ((settings != null) &&
		    (settings.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches an enum
			// constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the current playlist.
	 *  
	 * @param playlist the last loaded or expanded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist with the specified filename.
	 * If this fails, broadcasts an error.
	 * 
	 * @param playlist the playlist to save to file
	 * @param filename the name of the file to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false for a null playlist, a null or empty filename, or an IOException. All three
		// end in ERROR_SAVING.
		boolean saved = false;
		if ((playlist != null) &&
		    (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) { 
				try {
					// This is a synchronous, potentially lengthy operation
					loader.save(Audio320317_PlaylistManager.this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/*
	 * Sets the readable status for the last operation that this manager performed.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the last recorded status, that is assumed to be an error status.
	 * 
	 * @param filename the name of the file transacted with, if any
	 * @param lastExpandedId the ID of the last playlist expanded, if any
	 */
	private void broadcastError(String filename, String lastExpandedId) {
		Intent intent = new Intent();
		intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must be called before this method.
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (lastExpandedId != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", lastExpandedId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Returns true if in the process of expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return ((status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so the file write is not cut short. A load is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
				                                           86400000L);
				if ((filename == null) ||
				    ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Check if loading was cancelled at user's request
				if (cancelled ||
				    ((loader != null) && loader.isCancelled()) ||
				    ((expander != null) && expander.isCancelled())) {
					// Cancellation wins even when a playlist was loaded. That playlist is then
					// discarded, not published.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Broadcast that the playlist was not loaded
					Intent message = new Intent();
					message.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					message.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing was loaded. It is STALE, NOT_FOUND or
					// ERROR_LOADING.
					message.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
					message.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(message);
					
				} else {
					// Broadcast
					if (playlist != null) {
						Intent message = new Intent();
						message.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.broadcast.PLAYLIST_LOADED");
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the currently loaded playlist for use by other activities
						setCurrentPlaylist(playlist);
						message.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						// Sent after setCurrentPlaylist, so receivers calling getCurrentPlaylist
						// get this playlist.
						sendBroadcast(message);
					}
					return;
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = getCurrentPlaylist();
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept before expansion so error broadcasts name the source playlist.
				String lastExpandedId = original.id;
				boolean save = false;
				// All four resource ids are needed. An id of 0 makes getStringArray throw
				// Resources.NotFoundException, which ends the expansion in ERROR_EXPANDING.
				int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
				if ((!"".equals(filename)) &&
				    intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					save = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							try {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The constructor takes only the id and name, so the remaining
								// attributes are copied here.
								expander.category = original.category;
								expander.folder = original.folder;
								expander.options = original.options;
								// Expand the playlist
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Check if expanding was cancelled at user's request
				if ((expander != null) &&
					expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lastExpandedId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Broadcast
					Intent message = new Intent();
					message.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					message.addCategory(Intent.CATEGORY_DEFAULT);
					// Set the currently loaded playlist for use by other activities
					setCurrentPlaylist(playlist);
					message.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					// Sent after setCurrentPlaylist so receivers see the expanded playlist.
					sendBroadcast(message);
					// The save runs after the EXPANDED broadcast. Status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, lastExpandedId);
				}
				return;
				
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.action.SAVE".equals(action)) {
				// Set here as well because savePlaylist sets SAVING only when the playlist and
				// filename are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
				
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes intents one at a
			// time. There a CANCEL would be seen only after the running job ends.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320317.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        // The super call queues every intent, CANCEL included, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
	}

}
