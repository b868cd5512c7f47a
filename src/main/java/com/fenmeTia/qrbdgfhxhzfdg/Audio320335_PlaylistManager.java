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
 * This {@link IntentService} loads, expands and saves playlists.
 */
public class Audio320335_PlaylistManager extends IntentService {

	/**
	 * Status is kept in this SharedPreferences file as well as in a field, so other components can
	 * query it through readStatus without binding to the service.
	 */
	private final static String PREF_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager";

	// key of the status value in the SharedPreferences
	private final static String STATUS = "STATUS";

	// this service is intended to only ever use ONE PlaylistLoader and ONE PlaylistExpander object at a time.
	// To cancel whatever it is doing, the calling program can submit an ACTION_CANCEL Intent or directly call onDestroy()
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	//
	// INTENT ACTIONS
	//

	// intent actions that this service handles
	static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.action.SAVE";

	//
	// EXTRAS
	//
	
	// keys for the extra data that may be supplied in the Intents submitted to this service
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	//
	// BROADCAST INTENT ACTIONS
	//

	// intent actions for broadcasts
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320335.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The Playlist loaded by this service.
	 * From outside the Intent system, access the Playlist via getCurrentPlaylist()
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Creates an IntentService. Invoked by your subclass's constructor.
	 */
	public Audio320335_PlaylistManager() {
		super("Audio320335_PlaylistManager");
	}
	
	/**
	 * Gets a reference to the Playlist that is currently loaded by this class.
	 * May be null. Changing the contents of this Playlist will change the reference returned by
	 * subsequent calls to this method.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//
	// I/O
	//
	
	/**
	 * Loads a Playlist from the internal storage device.
	 * Performs no checks for null or invalid filenames or IO access rights.
	 * This method will update the PlaylistStatus field.
	 * @param filename The name of the file to load from. Will not be null or empty
	 * @param maxFileAge If >0, the file must have been saved less than this many milliseconds ago. If the file exists but doesn't meet this criterion, PlaylistStatus.STALE will be set
	 * @return The Playlist that was loaded, or null if the Playlist could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxFileAge) {
		// Stays null on every path except a successful read within the age limit.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the time taken before the read, so time spent reading
					// does not count. A negative age (saved time later than now) is treated as
					// stale. Example: with maxFileAge 86,400,000 and a file saved 25 hours ago,
					// fileAge is 90,000,000, so STALE is set and null is returned.
					long fileAge = now - loader.timestamp;
					if (maxFileAge > 0) {
						if (fileAge < 0 || fileAge > maxFileAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// data restored ok and within maxFileAge
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// playlist not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the specified Playlist to the internal storage device.
	 * This method will update the PlaylistStatus field and broadcast an error if saving failed.
	 * @param playlist The Playlist to save. May be null, in which case nothing is saved
	 * @param filename The name of the file to save to. May be null or empty, in which case nothing is saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The writer is stored in the loader field so that ACTION_CANCEL can reach it too.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
	
					// broadcast that the playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every path that did not write ends here: null playlist, null or empty filename, or an
		// IOException. Each sets ERROR_SAVING and broadcasts an ERROR that carries the filename.
		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	//
	// UTILITY METHODS
	//

	/**
	 * Gets an estimate of the status (stale/fresh) and activity (none, loading, expanding, saving)
	 * of the Playlist. Does not guarantee the result.
	 * @param cw The Context from which SharedPreferences will be read
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// The stored string must be the name() of a PlaylistStatus constant, as written by
				// setStatus.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Updates the current Playlist field. No data integrity checks are performed.
	 * @param playlist The new Playlist. May be null
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified status value as the current status.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit() writes the value before returning, so a readStatus call made afterwards
				// sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current PlaylistStatus value as a broadcast Intent with the action ERROR.
	 * The current status should be one of the ERROR_ or CANCELLED_ values.
	 * @param errorFilename If the error was related to a filename, it should be specified here. May be null or empty
	 * @param playlistId If the error was related to a Playlist, the Playlist ID (Playlist.id) should be specified here. May be null or empty
	 */
	private void broadcastError(String errorFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (errorFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, errorFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	//
	// STATUS QUERIES
	//
	
	/**
	 * Gets an estimate of whether this service is expanding something.
	 * @param cw The Context from which SharedPreferences will be read
	 * @return true if the service is currently expanding a Playlist, otherwise false
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets an estimate of whether this service is loading or expanding something.
	 * @param cw The Context from which SharedPreferences will be read
	 * @return true if the service is currently loading or expanding a Playlist, otherwise false
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets an estimate of whether this service is saving or expanding something.
	 * @param cw The Context from which SharedPreferences will be read
	 * @return true if the service is currently saving or expanding a Playlist, otherwise false
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	//
	// ANDROID LIFECYCLE
	//

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels any in-progress load (unless a save is running) or expand operation.
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish. Only a load is cancelled here, because savePlaylist
		// reuses the same loader field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles incoming Intents to load, save, or expand a Playlist.
	 * See the intent actions defined above.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD [expects filename extra] broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 1000*60*60*24 = 86,400,000 ms, one day. A value of 0 or
				// less turns the age check off in loadPlaylist.
				Long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns and wins over the result. A
					// playlist read in the meantime is discarded, and currentPlaylist keeps its
					// previous value.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) { // successfully loaded
	
						if (playlist != null) {
							// broadcast that the playlist has been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
	
					} else { // failed to load anything at all
						// broadcast that the playlist has not been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
	
				} else { // failed to capture a filename to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			// EXPAND [expects the resource id extras] broadcasts PLAYLIST_EXPANDED
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is read once, so the whole expansion works from the same source
				// playlist even if setCurrentPlaylist is called meanwhile.
				Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {
					// The id is kept so error broadcasts after expansion can still name the source
					// playlist.
					String originalPlaylistId = originalPlaylist.id;
					
					// get the expansion details
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean bSave = false;
					// A save after expanding is requested only when filename is not the empty
					// string. savePlaylist still rejects a null filename and reports ERROR_SAVING.
					if ("".equals(filename) == false) {
						bSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, originalPlaylist.id);
						return;
						
						
					} else if (originalPlaylist != null) {

						// expand the originalPlaylist
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								try {
									String[] files = r.getStringArray(filesResourceId);
									String[] titles = r.getStringArray(titlesResourceId);
									String[] descriptions = r.getStringArray(descriptionsResourceId);
									String[] trackTypes = r.getStringArray(trackTypesResourceId);
								
									// A local reference ensures all settings and expand() apply to the
									// same expander, even if the volatile field is reassigned.
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.category = originalPlaylist.category;
									currentExpander.author = originalPlaylist.author;
									currentExpander.description = originalPlaylist.description;
									currentExpander.image = originalPlaylist.image;
									playlist = currentExpander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// the expander was cancelled, e.g. by onDestroy()
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}


					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							// broadcast that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						if (bSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else
			// SAVE [expects filename extra] broadcasts PLAYLIST_SAVED
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Recognizes only the ACTION_CANCEL action, which will force this service to cease
	 * whatever it is doing.
	 * @param intent The Intent containing the action
	 * @param flags
	 * @param startId
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService runs onHandleIntent on one worker thread, one intent at a time, while
			// onStartCommand runs on the main thread. Handling CANCEL here lets it reach the
			// loader or expander that is already running.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// cancel any loader/expander tasks that may be in progress
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
