package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. It records each
 * step's status in shared preferences so other components can poll it through readStatus().
 */
public class Audio320347_PlaylistManager extends IntentService {

	// the actions that this class can be called with
	static final String
		ACTION_LOAD   = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.action.LOAD";
	static final String
		ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.action.EXPAND";
	static final String
		ACTION_SAVE   = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.action.SAVE";
	static final String
		ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.action.CANCEL";

	// the parameters which need to be supplied via the parent intent
	static final String
		EXTRA_FILENAME                 = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	static final String
		EXTRA_PLAYLIST_ID              = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	static final String
		EXTRA_FILES_RES_ID             = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	static final String
		EXTRA_TITLES_RES_ID            = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	static final String
		EXTRA_DESCRIPTIONS_RES_ID      = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String
		EXTRA_TRACK_TYPES_RES_ID       = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String
		EXTRA_SAVE_AFTER_EXPANDING     = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String
		EXTRA_MAX_AGE_MILLISECS        = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// status sent with ERROR and PLAYLIST_NOT_LOADED broadcasts
	static final String
		EXTRA_STATUS                   = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

	// the broadcast messages that this class can send
	static final String
		BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String
		BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String
		BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String
		BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String
		BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.ERROR";

	// preference stores
	static final String
		PREFS_NAME  = "com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager";
	static final String
		PREFS_STATUS = "STATUS";

	/**
	 * Static so callers can fetch results with getSharedPlaylist(). Broadcasts carry only a
	 * filename or id, never the playlist itself.
	 */
	private static Playlist sharedPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// set here for possible cancellation
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set only by a CANCEL in onStartCommand() on the main thread and read on the worker thread,
	 * hence volatile. Nothing in this class clears it.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Constructor
	 */
	public Audio320347_PlaylistManager() {
		super("Audio320347_PlaylistManager");
	}

	/**
	 * Returns the playlist last loaded or expanded by this service.
	 *
	 * @return the shared playlist, or null if none has been set
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Loads a playlist from disk.
	 *
	 * @param filename file to read the playlist from
	 * @param maxAgeMillis maximum permissable age of the file
	 * @return the loaded playlist, or null if it could not be used
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// The serializer is kept in a field so that onStartCommand() and onDestroy() can mark it
		// CANCELLED while it runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file yields NOT_FOUND rather than ERROR_LOADING.
			try {

				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);

				// stop if the read was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed read that was not cancelled is marked ERROR_LOADING. A cancel
					// leaves the status as the caller set it (LOADING) for the caller to report.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// do we have an absolute expiry that would mean discarding
				// this file, even if it successfully deserialized?
				final long diff = now - loader.timestamp;
				// A maxAgeMillis of zero or less disables the check. A timestamp in the future
				// (diff < 0) also counts as stale. With the 24h default of 86,400,000 ms, a file
				// written 25h ago gives diff 90,000,000 and is discarded.
				if ( maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis) ) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.read(this);

				// note use of FRESH status to indicate that the playlist loaded
				setStatus(PlaylistStatus.FRESH);

			} catch (FileNotFoundException ex) {
				// if no file then flip status
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex){
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the current IntentService status from the shared prefs. This is
	 * used both as a check on whether the IntentService is busy as well as
	 * for whether or not a LOAD/SAVE/EXPAND operation has completed,
	 * consequently whether broadcast messages can be expected.
	 *
	 * @return status of the IntentService
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf() throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the shared playlist.
	 *
	 * @param playlist
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Save the passed playlist to file
	 *
	 * If successful, sets our status to SAVED
	 * and broadcasts a BROADCAST_PLAYLIST_SAVED
	 *
	 * @param pendingPlaylist -- to save
	 * @param filename -- target - doesn't have to exist
	 */
	private void savePlaylist(Playlist pendingPlaylist, String filename) {
		// Starts true so a null playlist, an empty filename or an IOException all end in
		// ERROR_SAVING plus an error broadcast.
		boolean error = true;
		if (pendingPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pendingPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				error = false;
				// Status is set before the broadcast so a receiver calling readStatus() already
				// sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(result);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets our status to the parameter supplied
	 *
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREFS_STATUS, status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before any broadcast that follows.
				prefEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with an appropriate message
	 *
	 * @param filename
	 * @param playlist_id
	 */
	private void broadcastError (String filename, String playlist_id) {
		// Callers must call setStatus() first, because the status name is the only thing telling
		// one error from another.
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(Audio320347_PlaylistManager.BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// use status to differentiate between errors
		errorBroadcast.putExtra(Audio320347_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorBroadcast.putExtra(Audio320347_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			errorBroadcast.putExtra(Audio320347_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(errorBroadcast);
	}

	/**
	 * Is the IntentService currently expanding a playlist
	 *
	 * @return true if the status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the IntentService currently loading (or expanding)
	 *
	 * @return true if the status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return (status == PlaylistStatus.LOADING
					|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the IntentService currently saving (or expanding)
	 *
	 * @return true if the status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		// EXPANDING counts as saving because an expand may end with a save.
		return (status == PlaylistStatus.SAVING
					|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Passes through to the parent
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels any loader or expander that is still running
	 */
	@Override
	public void onDestroy() {
		// cancel any in-flight load unless we are saving
		if (this.status != PlaylistStatus.SAVING) {
			// A write in progress is not marked CANCELLED, so a save is allowed to finish.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Implements an intent loop on the basis of an incoming action parameter
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD action
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24h (24 × 60 × 60 × 1000 = 86,400,000 ms). Pass 0 or less to
				// accept a file of any age.
				final long maxage_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				// ensure filename exists
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// try to load the playlist
				Playlist loadedPlaylist = loadPlaylist(filename, maxage_ms);
				// Checked before the null result, so a cancelled load is reported as
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())
					) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (loadedPlaylist == null) {
					// EXTRA_STATUS carries STALE, NOT_FOUND or ERROR_LOADING, the last also when
					// the read failed.
					Intent errorBroadcast = new Intent();
					errorBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
					errorBroadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(errorBroadcast);
					return;
				}
				// otherwise notify the listener with a broadcast message
				// supplying the filename; the playlist itself is kept as the
				// shared playlist rather than passed in the broadcast
				if (loadedPlaylist != null) {
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver can read it at once with
					// getSharedPlaylist().
					setSharedPlaylist(loadedPlaylist);
					result.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(result);
				}
				return;
			}
			// EXPAND action
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is currently shared. An earlier LOAD or
				// setSharedPlaylist() must have supplied one.
				final Playlist pendingPlaylist = sharedPlaylist;
				if (pendingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String pendingPlaylistId = pendingPlaylist.id;
				Playlist newPlaylist = null;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Each id defaults to 0, and Resources.getStringArray(0) throws
				// Resources.NotFoundException, which ends in ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				// A null filename passes this test. savePlaylist() then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pendingPlaylist.id);
					return;
				} else if (pendingPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Kept in a field so that a CANCEL arriving in onStartCommand() can reach
						// it mid-expand.
						expander = new Playlist.PlaylistExpander(pendingPlaylist.id, pendingPlaylist.name);
						if (expander != null) {
							try {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] track_types = res.getStringArray(trackTypesResId);
								// synchronise the following fields with the pending playlist
								expander.name = pendingPlaylist.name;
								expander.category = pendingPlaylist.category;
								expander.description = pendingPlaylist.description;
								expander.version = pendingPlaylist.version;
								newPlaylist = expander
											.expand(files, titles
													, descriptions, track_types)
											.build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Checked before the result, so a cancelled expand never replaces the shared
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pendingPlaylistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// update the shared playlist and notify the subscribed listener
					if (newPlaylist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						setSharedPlaylist(newPlaylist);
						result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(result);
					}

					// check if we need to save the playlist
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers get a separate SAVED or
						// ERROR broadcast for the save.
						savePlaylist(newPlaylist, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, pendingPlaylistId);
				return;
			}
			// SAVE action
			else if (ACTION_SAVE.equals(action)) {
				// save the shared playlist
				setStatus(PlaylistStatus.SAVING);
				// A null shared playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(
					sharedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
				return;
			}
			// CANCEL action
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing - cancel is handled in onStartCommand()
				return;
			}
		}
	}

	/**
	 * Overriden to capture the incoming intent before it is added to the queue
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// trap an incoming CANCEL before it is queued so we can cleanup the in-progress
		// loader and expander
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand() runs on the main thread while onHandleIntent() may be busy.
			// Catching CANCEL here reaches the running work instead of waiting in the queue. The
			// intent is still queued and reaches onHandleIntent() as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Leads to onDestroy(), which cancels any loader or expander still pending or
				// running.
				stopSelf();
			}
		}
		// pass on to parent
		return super.onStartCommand(intent, flags, startId);
	}
}
