/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. LOAD reads a file through PlaylistLoader and rejects it
 * when it is older than a maximum age. EXPAND builds a fuller playlist from four string-array
 * resources through PlaylistExpander, and SAVE writes the current playlist to a file. Results pass
 * between requests through a static current playlist, so an expand or save needs an earlier load
 * or setCurrentPlaylist. Each step records a PlaylistStatus in memory and in private shared
 * preferences, which the static helpers read from any context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319022_PlaylistManager extends IntentService {
	/**
	 * Shared-preferences file that holds the status under the key "STATUS"; setStatus writes it
	 * and readStatus reads it.
	 */
	public static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager";

	/**
	 * Request actions dispatched in onHandleIntent; CANCEL is also acted on in onStartCommand as
	 * soon as it arrives.
	 */
	public static final String LOAD_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts; ERROR carries EXTRA_STATUS and, when known, the filename or playlist id.
	 */
	public static final String PLAYLIST_LOADED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys shared by requests and broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and stays
	 * available to later EXPAND and SAVE requests and to callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reference to the PlaylistLoader instance used to load and save the playlist
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Reference to the PlaylistExpander instance used to expand the playlist
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Set to true to indicate that the current task was cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * The current status of the playlist task
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio319022_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio319022_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, or the loader was cancelled or
	 * failed. Every path except the cancelled open also records a status.
	 */
	private Playlist loadPlaylist(String sFile, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				PlaylistStatus plStatus;
				// Taken before open, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.open(this, sFile);
				// A cancelled open leaves the status at LOADING; onHandleIntent then reports
				// CANCELLED_LOADING.
				if (loader.isCancelled()) return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with the default maxAge of 86400000 and a timestamp 90000000 ms before
				// now, age exceeds maxAge and the result is STALE with a null playlist. A
				// timestamp later than now gives a negative age, which is also STALE.
				long age = now - loader.timestamp;
				// A non-positive max age disables the staleness check
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					plStatus = PlaylistStatus.STALE;
				} else {
					// The only path that returns a non-null playlist.
					playlist = loader.read(this);
					plStatus = PlaylistStatus.FRESH;
				}
				setStatus(plStatus);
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
	 * Lets other components see the last recorded status; with no stored key the result is
	 * UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String sFile) {
		if ((playlist == null) || (sFile == null) || "".equals(sFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		try {
			// Replaces the loader field, so onDestroy then checks this save loader.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				loader.save(this, sFile);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(com.fenmeTia.qrbdgfhxhzfdg.Audio319022_PlaylistManager.PLAYLIST_SAVED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, sFile);
				sendBroadcast(broadcastIntent);
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sFile, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status is in the field, so each caller calls setStatus first.
	 */
	private void broadcastError(String sFile, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (sFile != null) broadcastIntent.putExtra(EXTRA_FILENAME, sFile);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only a load is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String sFile = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra given, a playlist older than one day counts as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((sFile == null) || "".equals(sFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(sFile, null);
				return;
			}
			Playlist playlist = loadPlaylist(sFile, maxAge);
			// Checked before the result, so a cancel wins even if loadPlaylist returned a playlist
			// or recorded another status.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(sFile, null);
				return;
			} else if (playlist == null) {
				// The status here is STALE, NOT_FOUND or ERROR_LOADING as recorded by
				// loadPlaylist.
				Intent sendIntent = new Intent();
				sendIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sendIntent.putExtra(EXTRA_STATUS, status.name());
				sendIntent.putExtra(EXTRA_FILENAME, sFile);
				sendBroadcast(sendIntent);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers can fetch it through
				// getCurrentPlaylist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, sFile);
				sendBroadcast(broadcastIntent);
				return;
			}
			return;
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist result = null;
			String playlistId = playlist.id;
			// All four resource ids must be supplied. The default 0 is not a valid resource id,
			// and getStringArray throws for it, which ends in ERROR_EXPANDING.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String sFile = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, which passes the empty test; with the flag true,
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(sFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before the work starts so onStartCommand and onDestroy
					// can cancel it.
					expander = new PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						try {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);
							expander.description = playlist.description;
							expander.image = playlist.image;
							expander.author = playlist.author;
							expander.category = playlist.category;
							// A missing resource is caught below and leaves result null, which
							// ends in ERROR_EXPANDING.
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// A cancelled expander is reported even when it produced a result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before receivers are told.
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so the stored status moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(result, sFile);
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (SAVE_ACTION.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// filename.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String sFile = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, sFile);
			return;
		} else if (CANCEL_ACTION.equals(action)) {
			// Already handled in onStartCommand; nothing is left to do on the worker.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the request arrives, while the worker may be busy. A
		// CANCEL that waited in the queue would reach onHandleIntent only after the running task
		// had finished.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
