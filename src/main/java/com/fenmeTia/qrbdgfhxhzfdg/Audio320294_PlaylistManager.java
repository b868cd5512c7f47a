/*
 * Loads, expands and saves one cached Playlist on the IntentService worker thread, choosing the
 * step from the action string of each queued Intent. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static getStatus helpers without binding to the service. Results go out as broadcasts
 * carrying the filename, the playlist id or the status name. EXPAND and SAVE work on the static
 * cached playlist, so a successful LOAD or a setPlaylist call must come first. A cancel intent is
 * seen in onStartCommand on the main thread, where it sets flags that the worker checks.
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
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320294_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that holds the status under PREFS_STATUS_KEY, so a status outlives
	 * the service instance that wrote it.
	 */
	static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager";

	// Actions
	static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.action.CANCEL";

	// Broadcasts

	static final String BROADCAST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.ERROR";

	// Keys for extended data 
	static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

	static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Caches the latest instance of the Playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Mirror of the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast
	 * read its name, and onDestroy on the main thread reads it while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The expander and loader are replaced by the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, so volatile lets cancellation reach the current instance.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * Only ever set to true, so after one cancel every later LOAD or EXPAND handled by this
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	public Audio320294_PlaylistManager() {
		super("Audio320294_PlaylistManager");
	}

	/**
	 * Static, so the cached playlist is shared by every service instance in the process.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets a caller seed the cache so that EXPAND or SAVE can run without a prior LOAD.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written; stored values come only from setStatus via
	 * name(), so valueOf round-trips them.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusPref = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			statusPref = PlaylistStatus.valueOf((prefs.getString(
					PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name())));
		}
		return statusPref;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusPref = getStatus(context);
		return ((statusPref == PlaylistStatus.SAVING) || (statusPref == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusPref = getStatus(context);
		return ((statusPref == PlaylistStatus.LOADING) || (statusPref == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist;
		String action;

		if (intent != null) {
			action = intent.getAction();
		} else {

			return;
		}

		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default age limit is 1000*60*60*24 = 86,400,000 ms, one day, which still fits in
			// int arithmetic before widening to long.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					(1000 * 60 * 60 * 24));

			// A null or empty filename fails at once; broadcastError drops a null filename, so
			// that error broadcast has no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillisecs);

			// The expander may be left over from an earlier EXPAND on this instance, and its
			// cancel state also marks this load as cancelled.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

			} else {

				// A null result without cancellation means loadPlaylist already set STALE,
				// NOT_FOUND or ERROR_LOADING, and that name travels in EXTRA_STATUS so receivers
				// can tell the cases apart.
				if (playlist != null) {
					currentPlaylist = playlist;

					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			playlist = currentPlaylist;

			String playlistId = null;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				playlistId = playlist.id;
			}

			// Missing resource ids default to 0, for which getStringArray throws
			// Resources.NotFoundException; the catch below then turns the result into
			// ERROR_EXPANDING.
			int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			boolean saveAfterExpanding = false;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename also passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if ((playlist != null) && (resources != null)) {

					// The expander takes id and name, then copies description, author and image,
					// and its built result replaces the cached playlist below.
					expander = new PlaylistExpander(playlist.id,
							playlist.name);
					if (expander != null) {
						try {
							String[] filesArray = resources
									.getStringArray(filesRes);
							String[] titlesArray = resources
									.getStringArray(titlesRes);
							String[] descriptionsArray = resources
									.getStringArray(descriptionsRes);
							String[] trackTypesArray = resources
									.getStringArray(trackTypesRes);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.image = playlist.image;
							playlist = expander.expand(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}

			// Cancellation is checked before success, so a cancelled expansion reports
			// CANCELLED_EXPANDING even when expand returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				if (playlist != null) {
					currentPlaylist = playlist;
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast, so receivers get EXPANDED before
				// SAVED or the error, and the status moves on from EXPANDED to SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is cached; an empty cache or a missing filename ends in ERROR_SAVING.
			playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {

		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel can interrupt a load or
	 * expand still running on the worker; the cancel intent is still handed to super and reaches
	 * onHandleIntent, where it has no effect.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destruction does not cancel a
		// write in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IO error. Failure sets
	 * ERROR_LOADING; cancel returns without setting a status and the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus;

		loader = new PlaylistLoader();

		if (loader == null) {
			return null;
		}
		try {

			// The timestamp is taken before open, so the age is measured from the start of the
			// load.
			long timestamp = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				return null;
			} else {
				// Example: with a max age of 86,400,000 and a file timestamp 25 hours old, the age
				// is 90,000,000 and the result is STALE; a negative age, meaning a timestamp in
				// the future, is also stale, and a max age of 0 or less skips the check.
				long ageMillisecs = timestamp - loader.timestamp;

				// check timestamp

				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.read(this);
					newStatus = PlaylistStatus.FRESH;
				}
			}

		} catch (FileNotFoundException ex) {
			// Caught before IOException because it is a subclass of it; a missing file is reported
			// as NOT_FOUND without a stack trace.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ex) {
			ex.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		// Reached only after a successful read or a caught exception; the early returns above set
		// their own status or leave it to the caller.
		setStatus(newStatus);
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader means a later cancel or onDestroy sees this saving
			// loader rather than the loading one.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so another component calling getStatus right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS_KEY, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads the status field for EXTRA_STATUS, so setStatus must be called before it; every caller
	 * in this class does so.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}
}
