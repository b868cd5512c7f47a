package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class has 3 functions: 
 * 	1) Load a playlist from a file
 * 	2) Expand a loaded playlist
 * 	3) Save a playlist to a file
 * The loaded playlist is stored by this class and is available using the
 * static method <code>getLoadedPlaylist</code>
 * 
 * The static method <code>getStatus</code> returns the
 * current status of this class.
 * 
 * This is an IntentService, so some short-lived background work
 * can be done how ever no UI work can be performed.
 * However, when an operation is completed, an
 * Intent which specifies a broadcast action is fired to notify the activity
 * of the success or failure of the requested operation.
 */
public class Audio320470_PlaylistManager extends IntentService {
	
	// INIT_ACTION
	public final static String ACTION_
		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320470.PlaylistManager.action.";
	
	/**
	 * The action and extra names below are matched with equals in onHandleIntent and
	 * onStartCommand, so senders must use these constants.
	 */
	public final static String ACTION_EXPAND = ACTION_ + "EXPAND";
	public final static String ACTION_LOAD = ACTION_ + "LOAD";
	public final static String ACTION_SAVE = ACTION_ + "SAVE";
	public final static String ACTION_CANCEL = ACTION_ + "CANCEL";
	// END_ACTION
	
	// INIT_EXTRA
	public final static String EXTRA_
		= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.";
	
	public final static String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
	
	public final static String EXTRA_FILENAME = EXTRA_ + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_ + "STATUS";
	
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
	// END_EXTRA
	
	// INIT_BROADCAST
	public final static String BROADCAST_
		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320470.PlaylistManager.broadcast.";
	
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
	
	public final static String BROADCAST_ERROR = BROADCAST_ + "ERROR";
	// END_BROADCAST
	
	public final static String APP_PREF_SUFFIX = "com.fenmeTia.qrbdgfhxhzfdg.Audio320470.PlaylistManager";
	
	/**
	 * Status is kept in SharedPreferences under this key as the enum name, so other components can
	 * read it through getStatus.
	 */
	public static final String APP_PREF_STATUS = "STATUS";
	
	// playlist loaded or expanded by this class
	private static Playlist loadedPlaylist;
	// current status of this class
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because each operation replaces these on the worker thread, while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader; // does the loading, saving, etc
	private volatile Playlist.PlaylistExpander expander; // expands the loaded playlist
	
	// set when a cancel action is received
	private volatile boolean cancelled;
	
	/**
	 * Creates the IntentService.
	 */
	public Audio320470_PlaylistManager() {
		// the name argument is used to name the worker thread
		super("Audio320470_PlaylistManager");
	}
	
	/**
	 * Loads a playlist from a file using a {@link Playlist.PlaylistLoader}.
	 * @param filename file containing the playlist definition
	 * @param maxAgeMillis the maximum age of the stored playlist
	 * @return the playlist defined by the file or <code>null</code> if
	 * not loaded from the file or too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				// If open leaves the loader cancelled, null is returned and the status stays as the
				// caller set it; if open leaves it failed, null is returned with ERROR_LOADING.
				if (loader.isCancelled()) { return playlist; }
				if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return playlist; }
				// Age of the stored playlist, e.g. now 90,000,000 minus timestamp 1,000 gives
				// 89,999,000 ms, more than one day (86,400,000), so STALE.
				long loadTime = (currentTime - loader.timestamp);
				// A maxAgeMillis of zero or less turns off the age check; a timestamp later than
				// now also counts as stale.
				if ((maxAgeMillis > 0) && ((loadTime < 0) || (loadTime > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// This must be caught before IOException, which it extends, or NOT_FOUND would
				// never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Provided for use by other classes instead of requiring them
	 * to access the status from this class' SharedPreferences directly.
	 * @param contextWrapper context to use to get the Shared Preferences
	 * @return this class' current <code>PlaylistStatus</code>
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs
			= contextWrapper.getSharedPreferences(Audio320470_PlaylistManager.APP_PREF_SUFFIX
				, MODE_PRIVATE);
		// A missing key gives UNKNOWN; valueOf throws if the stored string is not the name of a
		// PlaylistStatus constant.
		if ((prefs != null) && prefs.contains(APP_PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(APP_PREF_STATUS
				, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * Returns the playlist loaded or expanded by this class.
	 * @return the loaded playlist
	 */
    static Playlist getLoadedPlaylist() {
        // May be null until a load or expand succeeds or setLoadedPlaylist is called.
        return loadedPlaylist;
    }
	
	/**
	 * Provided as a convenience method.
	 * Returns whether the intent service class is currently expanding a playlist.
	 * @param contextWrapper context to use to get the Shared Preferences
	 * @return whether this class is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (Audio320470_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Provided as a convenience method.
	 * Returns whether the intent service class is currently loading
	 * or expanding a playlist.
	 * @param contextWrapper context to use to get the Shared Preferences
	 * @return whether this class is currently loading a playlist
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Audio320470_PlaylistManager.getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING)
			|| (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Provided as a convenience method.
	 * Returns whether the intent service class is currently saving a playlist
	 * or expanding a playlist.
	 * @param contextWrapper context to use to get the Shared Preferences
	 * @return whether this class is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Audio320470_PlaylistManager.getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING)
			|| (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Sets an object that contains an already loaded playlist.
	 * @param playList the playlist
	 */
	static void setLoadedPlaylist(Playlist playList) {
		Audio320470_PlaylistManager.loadedPlaylist = playList;
	}
	
	/**
	 * Saves a playlist to a file using a {@link Playlist.PlaylistLoader}.
	 * @param playlist the playlist to save
	 * @param filename file to which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends up as ERROR_SAVING with an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// send broadcast to indicate save completed successfully
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the error status and broadcast below, which are reached
				// only on bad input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is kept alongside the stored value because broadcastError and onDestroy read
		// it directly.
		status = playlistStatus;
		SharedPreferences prefs
			= getSharedPreferences(Audio320470_PlaylistManager.APP_PREF_SUFFIX
				, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(APP_PREF_STATUS, playlistStatus.name());
				// commit writes synchronously, so getStatus in other components sees the new
				// status before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current status as an error.
	 * @param filename file involved, or <code>null</code>
	 * @param playlistId id of the playlist involved, or <code>null</code>
	 */
	private void broadcastError(String filename, String playlistId) {
		// send broadcast to indicate error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field as it is now, so callers must set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only loading is cancelled when the service is
		// destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
			&& (loader.isPending() || loader.isRunning())) {
			// cancel unless saving
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			// cancel an unfinished expansion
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
			
			if (ACTION_LOAD.equals(action)) {
				// load the playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
					, (24 * 60 * 60 * 1000)); // default to 1 day
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// cancelled is set on the main thread by onStartCommand; the check comes after
				// loading, so a cancel during loading is still reported.
				if (cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// send broadcast to notify that a playlist has been loaded
						Intent intentBR = new Intent();
						intentBR.setAction(BROADCAST_PLAYLIST_LOADED);
						intentBR.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers calling
						// getLoadedPlaylist get this playlist.
						Audio320470_PlaylistManager.setLoadedPlaylist(playlist);
						intentBR.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentBR);
					}
				} else { // didn't get a playlist
					// send broadcast to notify playlist not loaded
					Intent intentBR = new Intent();
					intentBR.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentBR.addCategory(Intent.CATEGORY_DEFAULT);
					intentBR.putExtra(EXTRA_STATUS, status.name());
					intentBR.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentBR);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// use the playlist loaded
				Playlist playlist = null;
				Playlist loadedPlaylist = Audio320470_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// first expand the playlist
					String playlistId = loadedPlaylist.id;
					// string array resource of filenames
					final int filesResourceId
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// string array resource of titles
					final int titlesResourceId
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					// string array resource of descriptions
					final int descriptionsResourceId
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					// string array resource of track types
					final int trackTypesResourceId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// file to which to save the expanded playlist
					final String filename
						= intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename turns off saving; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding
						= (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						// cancelled before started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						// Only the local is cleared, to skip expansion; the static loaded playlist
						// is kept.
						loadedPlaylist = null;
						return;
					}
					if (loadedPlaylist != null) {
						// expand the playlist
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								// A missing resource id extra defaults to 0, and getStringArray
								// throws Resources.NotFoundException for it, so all four ids must
								// be sent.
								try {
									final String[] trackFiles = resources.getStringArray(filesResourceId);
									final String[] trackTitles = resources.getStringArray(titlesResourceId);
									final String[] trackDescriptions
										= resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes
										= resources.getStringArray(trackTypesResourceId);
									// Playlist details not held in the resource arrays are copied from
									// the loaded playlist.
									expander.description = loadedPlaylist.description;
									expander.category = loadedPlaylist.category;
									expander.author = loadedPlaylist.author;
									expander.image = loadedPlaylist.image;
									// expand into a new playlist object
									playlist = expander.expand(trackFiles, trackTitles
										, trackDescriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// send broadcast to notify that a playlist has been expanded
							Intent intentBR = new Intent();
							intentBR.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBR.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later save, or a
							// getLoadedPlaylist call, uses it.
							Audio320470_PlaylistManager.setLoadedPlaylist(playlist);
							intentBR.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(intentBR);
						}
						// Saving comes after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else { // didn't get a playlist
						// send broadcast to indicate error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // no playlist to expand
					// send broadcast to indicate error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is held now, loaded or expanded; a null one gives
				// ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent runs one intent at a
		// time, so a queued cancel would wait for the work it should stop.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which also cancels an unfinished expansion.
			stopSelf();
		}
		// Every intent, cancel included, is still handed to the worker queue; onHandleIntent does
		// nothing for cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
