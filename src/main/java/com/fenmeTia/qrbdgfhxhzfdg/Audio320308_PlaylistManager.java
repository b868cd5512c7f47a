package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The status
 * is also written to SharedPreferences, so the static is* queries can read it from any context.
 */
public class Audio320308_PlaylistManager extends IntentService {
	
	/** A valid action for this Intent service: load a saved Playlist. */
	public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.action.LOAD";
	/** A valid action for this Intent service: save a Playlist. */
	public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.action.SAVE";
	
	/** A valid action for this Intent service: expand a Playlist. */
	public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.action.EXPAND";
	
	/** A valid action for this Intent service: cancel loading of a Playlist. */
	public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.action.CANCEL";
	
	/** Audio320308_PlaylistManager specific extra for the filename of a saved Playlist. */
	public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	/** Audio320308_PlaylistManager specific extra for the resource ID of the string array of Track filenames to use for a Playlist. */
	public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	/** Audio320308_PlaylistManager specific extra for the resource ID of the string array of Track titles to use for a Playlist. */
	public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	/** Audio320308_PlaylistManager specific extra for the resource ID of the string array of Track descriptions to use for a Playlist. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Audio320308_PlaylistManager specific extra for the resource ID of the string array of Track types to use for a Playlist. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Audio320308_PlaylistManager specific extra for the maximum age of a saved Playlist, in 
	 * milliseconds, that it should be used before considering it to have expired.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Audio320308_PlaylistManager specific extra flag indicating if a Playlist should be saved after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Audio320308_PlaylistManager specific extra for the status of a Playlist. */
	public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	/** Audio320308_PlaylistManager specific extra for the id of a Playlist. */
	public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Broadcast action which notifies clients that a Playlist was successfully loaded. */
	public static final String ACTION_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action which notifies clients that a Playlist was not successfully loaded. */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action which notifies clients that expansion of a Playlist completed successfully. */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action which notifies clients that a Playlist was successfully saved. */
	public static final String ACTION_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast action which notifies clients that an error has occurred. */
	public static final String ACTION_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager.broadcast.ERROR";
	
	// shared preferences
	private static final String PREF_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320308.PlaylistManager";
	/**
	 * The status is stored by enum name and read back with valueOf, so renaming a PlaylistStatus
	 * constant makes a previously stored name throw in readStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// defaults
	// the default time to keep saved Playlists for is 24 hours
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/* 
	 * Static cache for the current Playlist, so it stays available 
	 * after loading or expanding has finished.
	 */
	private static Playlist currentPlaylist;
	// current PlaylistStatus, also cached in SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * them while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// track when clients have requested cancellation
	private volatile boolean cancelled;
	
	/** Returns the current Playlist (if any). */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or expired, or when the loader reports
	 * cancelled or failed. A failed load sets ERROR_LOADING; a cancelled one leaves the status
	 * as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Try to load the saved Playlist from its file.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			boolean expired = false;
			try {
				// Taken before reading, so time spent in open does not add to the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					// A maxAge of 0 or less turns expiry off, and a timestamp later than now
					// always counts as expired. For example, a Playlist saved 25 h ago against the
					// default of 86400000 ms (24 h) has an age of 90000000 ms, so it becomes
					// STALE.
					long age = now - loader.timestamp;
					
					// check if saved Playlist is expired already
					if ( (maxAge > 0) && ( (age < 0) || (age > maxAge) ) ) {
						expired = true;
						setStatus(PlaylistStatus.STALE);
					}
					
					// build the current Playlist from what was read
					if (!expired) {
						playlist = loader.read(this);
						
						// update status now that the Playlist has been loaded
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, without a stack trace, apart from other
				// read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/** Returns the current PlaylistStatus. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
			context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// With no stored value the result is UNKNOWN. A stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if ( (prefs != null) && prefs.contains(PREF_STATUS) ) {
			String name = prefs.getString( 
					PREF_STATUS, PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null Playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything. A successful write ends in SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist == null) || (filename == null) 
				|| "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// time to save the current Playlist to its file
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel targets this writer. onDestroy leaves
			// it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					loader.save(this, filename);
					
					// update the status now that the Playlist has been saved
					setStatus(PlaylistStatus.SAVED);
					
					// tell clients the Playlist has been saved
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/** 
	 * Updates the current PlaylistStatus and saves it in application 
	 * preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field must change first because broadcastError sends this.status, which is why
		// callers set the status before broadcasting.
		this.status = status;
		final SharedPreferences prefs = 
			getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( PREF_STATUS, status.name() );
				// commit writes synchronously, so a readStatus call made right after returns the
				// new value.
				editor.commit();
			}
		}
	}
	
	/** Broadcasts an error with the current PlaylistStatus and, if given, the filename and Playlist ID. */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_STATUS, status.name() );
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);
	}
	
	/** Returns true if the Audio320308_PlaylistManager service is currently expanding a Playlist. */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, which keeps its last value after the service stops, rather
		// than checking the worker directly.
		return ( readStatus(context) == PlaylistStatus.EXPANDING );
	}
	
	/** Returns true if the Audio320308_PlaylistManager service is currently loading a Playlist. */
	static boolean isLoading(ContextWrapper context) {
		// IS the status LOADING *or* EXPANDING?
    	final PlaylistStatus status = readStatus(context);
    	return ( (status == PlaylistStatus.LOADING) 
    			|| (status == PlaylistStatus.EXPANDING) );
	}
	
	/** Returns true if the Audio320308_PlaylistManager service is currently saving a Playlist. */
	static boolean isSaving(ContextWrapper context) {
		// IS the status SAVING *or* EXPANDING?
    	final PlaylistStatus status = readStatus(context);
    	return ( (status == PlaylistStatus.SAVING) 
    			|| (status == PlaylistStatus.EXPANDING) );
	}

	/**
	 * IntentService takes the worker thread name here. The system needs this public no-argument
	 * constructor to create the service.
	 */
	public Audio320308_PlaylistManager() {
		super("Audio320308_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		/*
		 * Try cancelling ops when this Service is being destroyed for any
		 * reason -- even if the Service is being destroyed by the
		 * system for some reason other than that the user clicked
		 * the Cancel button.
		 */
		
		// cancel any running loader
		if ( (loader != null) && (status != PlaylistStatus.SAVING) 
				&& (loader.isPending() || loader.isRunning() ) ) {
			// A loader whose status is SAVING is not cancelled, so a save in progress is allowed
			// to finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancel any running expander
		if ( (expander != null) && ( expander.isPending() 
				|| expander.isRunning() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent may be null when the system restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so even a bad request passes
				// through LOADING before reaching ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means 24 hours, and 0 or a negative value accepts a saved
				// Playlist of any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				
				if ( (filename != null) && !"".equals(filename) ) {
					// read Playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// check if this thread has been cancelled
					if (cancelled 
							|| ( (loader != null) && loader.isCancelled() ) 
							|| ( (expander != null) && expander.isCancelled() ) ) {
						
						// update the status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation is checked after reading, so a Playlist read before the
						// cancel is dropped and currentPlaylist stays as it was.
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// tell interested clients like the UI that the Playlist was loaded
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Cached before the broadcast so that receivers calling
								// getCurrentPlaylist get the new Playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// tell interested clients like the UI that the Playlist was not loaded
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra( EXTRA_STATUS, status.name() );
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					// no filename to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// check if the Playlist needs to be expanded
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Captured now so the cancel and error broadcasts after expansion carry the id
					// of the Playlist being expanded.
					final String id = playlist.id;
					// All four array IDs must be sent. An absent extra gives 0, which
					// getStringArray rejects, and the expansion then ends in ERROR_EXPANDING.
					final int filesResID = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) : false;
					
					Playlist updatedPlaylist = null;
					// Was a cancellation requested?
					if (cancelled) {
						// update the status
						// this needs to happen before broadcasting the error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Load the arrays and expand the Playlist.
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before building, so an ACTION_CANCEL handled on
							// the main thread can cancel it.
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
							if (expander != null) {
								try {
									final String[] files = res.getStringArray(filesResID);
									final String[] titles = res.getStringArray(titlesResID);
									final String[] descriptions = res.getStringArray(descriptionsResID);
									final String[] types = res.getStringArray(trackTypesResID);
								
									// Pass along any other attributes of the current Playlist.
									expander.description = playlist.description;
									// The expander receives only the id and name through its
									// constructor, so these fields carry the rest of the current
									// Playlist over.
									expander.image = playlist.image;
									expander.sourceUrl = playlist.sourceUrl;
									updatedPlaylist = expander.expand(files, titles, descriptions, types).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					// Next check if the Playlist was expanded successfully.
					if ( (expander != null) && expander.isCancelled() ) {
						// update the status and broadcast that the expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (updatedPlaylist != null) {
						// update the status and broadcast that the Playlist expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
						
						if (updatedPlaylist != null) {
							// tell interested clients like the UI that the Playlist expanded
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as with loading, so receivers read
							// the expanded Playlist.
							currentPlaylist = updatedPlaylist;
							broadcast.putExtra( EXTRA_PLAYLIST_ID, updatedPlaylist.id );
							sendBroadcast(broadcast);
						}
						
						// save Playlist?
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast and moves the status on to SAVING,
							// then to SAVED or ERROR_SAVING.
							savePlaylist(updatedPlaylist, filename);
						}
					} else {
						// update the status and broadcast an error
						// this needs to happen before broadcasting the error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// update the status and broadcast an error
					// this needs to happen before broadcasting the error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No Playlist has been loaded yet, so there is nothing to expand.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever Playlist is cached. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the work in progress instead of waiting behind it. The queued CANCEL intent
			// itself does nothing.
			if (ACTION_CANCEL.equals(action)) {
				// Tell the thread that the user clicked Cancel.
				cancelled = true;
				// cancel any running loader
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// cancel any running expander
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service also quits the worker's looper, so requests still queued
				// are not handled.
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
