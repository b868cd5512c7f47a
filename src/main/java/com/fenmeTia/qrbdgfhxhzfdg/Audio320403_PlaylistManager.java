package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * The Playlist Manager class manages a single, "global" Playlist for the
 * application. It provides services to load a Playlist from a file and to
 * save a Playlist to a file.
 * <p>
 * It also provides for the expansion of a "template" Playlist into a Playlist
 * containing tracks, using lists of track files, titles, descriptions and types
 * defined in String array resources.
 * <p>
 * This class provides three services to the application:
 * <ul>
 * <li>Load a Playlist from a file;</li>
 * <li>Expand a "template" Playlist;</li>
 * <li>Save a Playlist to a file.
 * </ul>
 * </p><p>
 * These services are implemented using an {@link IntentService}, so that they
 * run on a separate thread. The service persists its current status in its
 * preferences, and it supports a cancellation action, which cancels loading
 * or expanding the Playlist and stops the service.
 * <p>
 * The Playlist Manager must be started as a <strong>service</strong>, i.e.
 * using the {@link #startService(Intent)} method with the appropriate Intent.
 */
public class Audio320403_PlaylistManager extends IntentService {
	
	//---------------------------------------------------------------------------------
	// ACTION CONSTANTS
	//---------------------------------------------------------------------------------
	
	// These actions can be set on the Intent passed to #startService to indicate 
	// what this service should do
		
	/** 
	 * Action to be set on the Intent provided to the service to indicate that it
	 * should load a playlist from the file name provided with the
	 * {@link #EXTRA_KEY_FILENAME} extra key.
	 */
	public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.action.LOAD";
	
	/** 
	 * Action to be set on the Intent provided to the service to indicate that it
	 * should expand the current template playlist into a final playlist using lists of
	 * track files, track titles, track descriptions, and track types 
	 * that are defined in corresponding String array resources. The array's resource 
	 * IDs should be provided as extra values on the Intent using the constant 
	 * keys defined below (e.g. FILES_RES_ID).
	 */
	public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.action.EXPAND";
	
	/** 
	 * Action to be set on the Intent provided to the service to indicate that it
	 * should save the current playlist to the file name provided with the
	 * {@link #EXTRA_KEY_FILENAME} extra key.
	 */
	public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.action.SAVE";

	/** 
	 * Action to be set on the Intent provided to the service to indicate that it
	 * should cancel loading or expanding the current playlist and stop.
	 */
	public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.action.CANCEL";

	
	//---------------------------------------------------------------------------------
	// INTENT EXTRA KEYS
	//---------------------------------------------------------------------------------
	
	/** 
	 * An Intent extra key specifying the String file name to be loaded or saved.
	 * @see Audio320403_PlaylistManager#ACTION_LOAD
	 */
	public static final String EXTRA_KEY_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

	/**
	 * An Intent extra key specifying a String array resource ID containing
	 * a list of the file names for the tracks to be included in the
	 * final playlist during expansion.
	 * @see Audio320403_PlaylistManager#ACTION_EXPAND
	 */
	public static final String EXTRA_KEY_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * An Intent extra key specifying a String array resource ID containing
	 * a list of the titles for the tracks in a template playlist.
	 * @see Audio320403_PlaylistManager#ACTION_EXPAND
	 */
	public static final String EXTRA_KEY_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An Intent extra key specifying a String array resource ID containing
	 * a list of the description text for the tracks
	 * @see Audio320403_PlaylistManager#ACTION_EXPAND
	 */
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An Intent extra key specifying a String array resource ID containing
	 * a list of the type codes for the tracks
	 * @see Audio320403_PlaylistManager#ACTION_EXPAND
	 */
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An Intent extra key specifying a boolean value indicating whether the
	 * service should save the playlist after an expand operation completes.
	 * @see Audio320403_PlaylistManager#ACTION_EXPAND
	 */
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * An Intent extra key specifying a long value for the maximum allowed
	 * age of a loaded playlist; older playlists are rejected as stale.
	 * @see Audio320403_PlaylistManager#ACTION_LOAD
	 */
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** 
	 * An Intent extra key used when broadcasting a message to indicate the ID of a 
	 * Playlist, usually when the ID for an expanded Playlist is provided to the 
	 * receiving BroadcastReceiver.
	 */
	public static final String EXTRA_KEY_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	
	/** An Intent extra key used when broadcasting a message to indicate the status of the service, when either cancelling
	 * an operation or indicating an error. */
	public static final String EXTRA_KEY_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	
	
	//---------------------------------------------------------------------------------
	// BROADCAST ACTION CONSTANTS
	//---------------------------------------------------------------------------------

	// These actions are broadcast by this service on completion, or to indicate
	// an error (or that the process was cancelled).	
	
	/** 
	 * Action broadcasted by this service when it has finished loading a playlist. 
	 * Other components can register BroadcastReceivers for this action and can 
	 * get the loaded playlist from this class's static members.
	 * <p>
	 * An Intent with this action will include an extra value supplied with the
	 * {@link #EXTRA_KEY_FILENAME} key, indicating the filename of the loaded playlist.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** 
	 * Action broadcasted by this service when it could not load a playlist. 
	 * <p>
	 * An Intent with this action will include extra values supplied with the
	 * {@link #EXTRA_KEY_STATUS} and {@link #EXTRA_KEY_FILENAME} keys, indicating
	 * the service's status and the filename of the playlist that could not be loaded.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** 
	 * Action broadcasted by this service when it has finished expanding a template 
	 * playlist. Other components can register BroadcastReceivers for this action 
	 * and can get the expanded playlist from this class's static members.
	 * <p> 
	 * An Intent with this action will include an extra value supplied with the
	 * {@link #EXTRA_KEY_PLAYLIST_ID} key, indicating the ID of the expanded playlist.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** 
	 * Action broadcasted by this service when it has finished saving its current 
	 * playlist to a file. Other components can register BroadcastReceivers for 
	 * this action.
	 * <p>
	 * An Intent with this action will include an extra value supplied with the
	 * {@link #EXTRA_KEY_FILENAME} key, indicating the filename saved to.
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** 
	 * Action broadcasted when the service could not complete its current operation,
	 * because of an error or because the operation was cancelled.
	 * It includes information in the following extra keys:
	 * {@link #EXTRA_KEY_STATUS}, {@link #EXTRA_KEY_PLAYLIST_ID}, and {@link #EXTRA_KEY_FILENAME}.
	 */
	public static final String ACTION_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager.broadcast.ERROR";

	
	
	//---------------------------------------------------------------------------------
	// GLOBAL STATIC STATE
	//---------------------------------------------------------------------------------
	// The current playlist is shared through this static member; other components
	// can obtain it with getCurrentPlaylist().
	// ---------------------------------------------------------------------------------
	
	private static Playlist currentPlaylist;
	
	
	/** Returns the current playlist or null if none has been set. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	//---------------------------------------------------------------------------------
	// REAL STATE
	//---------------------------------------------------------------------------------
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL sets this, and this class never clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	

	//---------------------------------------------------------------------------------
	//  CONSTRUCTOR(S) 
	//---------------------------------------------------------------------------------
	
	/** Constructs a new Playlist Manager with default state. */
	public Audio320403_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio320403_PlaylistManager");
	}

	/**
	 * Loads a playlist from the specified filename. This method will block while
	 * the load is in progress.
	 * @param filenameOrURL The filename of the playlist file.
	 * @param maxAgeMillisecs The maximum age in milliseconds to allow for the playlist.
	 * If it is positive and the playlist is older than this, the load fails.
	 * @return The loaded playlist, or null if the load was cancelled or failed, or
	 * the playlist is stale.
	 */
	private Playlist loadPlaylist(String filenameOrURL, long maxAgeMillisecs) {
		PlaylistStatus errorStatus;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		Playlist playlist = null;
		try {
			// save time; used for determining staleness of
			// this playlist
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filenameOrURL);
			// A failure is recorded as ERROR_LOADING here. A cancel is left to onHandleIntent,
			// which records CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (!playlistLoader.isCancelled()) updateStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// a playlist older than the allowed age is rejected as stale
			long creationTime = playlistLoader.timestamp;
			long ageMS = now - creationTime;
			// A maxAgeMillisecs of zero or less disables the check. With the 86,400,000 ms
			// default, a playlist created 25 hours ago has an age of 90,000,000 and is STALE. A
			// negative age, meaning a creation time in the future, is also STALE.
			if (maxAgeMillisecs > 0 && (ageMS < 0 || ageMS > maxAgeMillisecs)) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			// Only a playlist that passed the age check is built, and FRESH is recorded after the
			// build.
			playlist = playlistLoader.read(this);
			updateStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {		
			errorStatus = PlaylistStatus.NOT_FOUND;
			updateStatus(errorStatus);
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
			updateStatus(errorStatus);
		}
		return playlist;
	}

	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match updateStatus.
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus name. The value is written only by updateStatus.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	
	/** 
	 * Sets the given playlist as the service's default/current playlist. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Attempts to save the given playlist using the given filename.
	 * If an error occurs during the save, then an error message is broadcasted.
	 * @param playlist The playlist to save
	 * @param filename The filename to save with
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save but still ends in
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// This reuses the playlistLoader field. onDestroy leaves it alone while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio320403_PlaylistManager.EXTRA_KEY_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached only on invalid arguments or an IOException, since a successful save
		// returns early.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Updates the service's status to the given value and also updates the value
	 * of the status in the service's preferences.
	 * @param newStatus The new status of the service
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set first so broadcastError reports the new status. commit() writes
		// synchronously, so readStatus sees the value once this returns.
		status = newStatus;
		SharedPreferences sp = 
				getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320403.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	

	/**
	 * The status extra is always present. The filename and playlist ID extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio320403_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio320403_PlaylistManager.EXTRA_KEY_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(Audio320403_PlaylistManager.EXTRA_KEY_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(Audio320403_PlaylistManager.EXTRA_KEY_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns whether the app is currently expanding a template playlist into a new 
	 * playlist.
	 * @return true if the persisted status value is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the app is currently loading a playlist. 
	 * @return true if the persisted status value is LOADING or EXPANDING, 
	 * false otherwise.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING also counts as loading.
		PlaylistStatus status = Audio320403_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Returns whether the app is currently saving a playlist.
	 * @return true if the persisted status value is SAVING or EXPANDING, false otherwise. 
	 * An expanded playlist may be saved after expanding if so requested with
	 * Intent extras in a call to {@link #startService(Intent)}.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		// After an expansion, the follow-up save is recorded as SAVING, not EXPANDING.
		PlaylistStatus status = Audio320403_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//---------------------------------------------------------------------------------
	//  LIFECYCLE METHODS 
	//---------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here. A running load is stopped by setting its
		// state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			// cancel an expansion still in progress
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	//---------------------------------------------------------------------------------
	//  SERVICE  
	//---------------------------------------------------------------------------------
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time, in arrival order, on its worker
		// thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				// if the Intent does not specify the maximum age, use 24 hours
				long defaultMaxAgeMillisecs = 24 * 60 * 60 * 1000;
				final String filenameOrURL = intent.getStringExtra(EXTRA_KEY_FILENAME);
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
				// A missing or empty filename fails with ERROR_LOADING without attempting a load.
				if (filenameOrURL != null && !"".equals(filenameOrURL)) {
					Playlist playlist = loadPlaylist(filenameOrURL, maxAgeMillisecs);
					// Any of the three cancellation signals wins over a result, so a playlist
					// loaded just before a cancel is discarded and currentPlaylist is left
					// unchanged.
					if (!cancelled && 
							(playlistLoader == null || !playlistLoader.isCancelled()) && 
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio320403_PlaylistManager.ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// receivers can get the loaded playlist with getCurrentPlaylist()
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Audio320403_PlaylistManager.EXTRA_KEY_FILENAME, filenameOrURL);
								// The broadcast goes out only after currentPlaylist is replaced,
								// so receivers read the new playlist.
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// NOT_LOADED covers stale, missing, unreadable and failed loads. The
							// status extra tells them apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio320403_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio320403_PlaylistManager.EXTRA_KEY_STATUS, status.name());
							broadcastIntent.putExtra(Audio320403_PlaylistManager.EXTRA_KEY_FILENAME, filenameOrURL);
							sendBroadcast(broadcastIntent);
						}
 					}
					else {
						// A cancelled load is reported through ACTION_ERROR, not
						// PLAYLIST_NOT_LOADED.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameOrURL, null);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameOrURL, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String templatePlaylistId = null;
				// The template is whatever playlist is current. If there is none, ERROR_EXPANDING
				// is broadcast with a null playlist ID.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					templatePlaylistId = templatePlaylist.id;
					// A missing extra yields 0, and getStringArray throws
					// Resources.NotFoundException for it; the expand then ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// The save needs the boolean extra set to true and a non-empty name. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else if (templatePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = 
									new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
							if (playlistExpander != null) {
								try {
									final String[] trackFileNames = resources.getStringArray(filesResId);
									final String[] trackTitles = resources.getStringArray(titlesResId);
									final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// copy the template playlist's properties to the expander
									playlistExpander.description = templatePlaylist.description;
									playlistExpander.author = templatePlaylist.author;
									playlistExpander.version = templatePlaylist.version;
									playlistExpander.sourceUrl = templatePlaylist.sourceUrl;
									playlist = playlistExpander.expand(
											trackFileNames, 
											trackTitles, 
											trackDescriptions, 
											trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
			   		// Cancellation is checked before the result, so a playlist built just before a
			   		// cancel is discarded and the template stays current.
			   		if (playlistExpander != null && playlistExpander.isCancelled()) {
			   			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			   			broadcastError(null, templatePlaylistId);
			   			return;
			   		}
					else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// notify receivers of the playlist ID; they can
							// get the expanded playlist with getCurrentPlaylist()
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id); 
							// currentPlaylist is replaced before sending, so receivers reading it
							// get the expanded playlist.
							sendBroadcast(broadcastIntent);
						}
						// The save follows the EXPANDED broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templatePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				// This sets SAVING before savePlaylist sets it again. With no current playlist,
				// savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while an earlier LOAD or EXPAND is still running in onHandleIntent.
            if (intent != null && Audio320403_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) 
            {
            	cancelled = true;
        		if (playlistLoader != null) 
        		{
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (playlistExpander != null) 
        		{ 
        			playlistExpander.cancel(); 
        		}
        		// This stops the service, so onDestroy runs and cancels any remaining loader or
        		// expander.
        		stopSelf();
            }
            // The call to super is required: it queues the intent for onHandleIntent, including a
            // cancel intent, which onHandleIntent then ignores.
            return super.onStartCommand(intent, flags, startId);

    }
}
