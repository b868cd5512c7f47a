/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the most recently loaded or expanded playlist in a static field that the other
 * requests read. onHandleIntent dispatches on the intent action: LOAD reads a file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources and can then save it,
 * and SAVE writes the current playlist. Each step records a PlaylistStatus in a volatile field and
 * in private shared preferences, which the static is* helpers read back. CANCEL is handled in
 * onStartCommand on the main thread, which marks the running loader and expander cancelled;
 * results go out as broadcasts.
 */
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
 * Background service that handles the LOAD, EXPAND, SAVE and CANCEL playlist
 * requests. Callers are notified of the completion (or failure) of the
 * operations via broadcasts, and the current status is kept in the shared
 * preferences.
 */
public class Audio320388_PlaylistManager extends IntentService {

	public Audio320388_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio320388_PlaylistManager");
	}

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * so it is volatile, like the other instance fields.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander builder;

	/**
	 * broadcastError and the NOT_LOADED broadcast read this field, so it must be set before either
	 * is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Not volatile or synchronized; LOAD and EXPAND replace it only on success, and SAVE writes
	 * whatever it holds.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio320388_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		// EXPANDING also counts as loading, so callers that wait on loading also wait on an
		// expand.
		return (currentStatus == PlaylistStatus.LOADING 
				|| currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		// EXPANDING counts as saving as well, since an expand may end in a save.
		return (currentStatus == PlaylistStatus.SAVING 
				|| currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return the current status of this playlist management service. 
	 * or {@link PlaylistStatus#UNKNOWN} if no status can be determined. 
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager", Context.MODE_PRIVATE);
		// With no key stored, the result stays UNKNOWN; a stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		if (sp != null && sp.contains(PREF_STATUS)){
			String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			rc = PlaylistStatus.valueOf(statusName);
		}
		return rc;
	}

	/**
	 * Sets the status of this service both in a field and in the shared
	 * preferences, where other components of the application can read it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The same preferences file that readStatus opens, so both must keep this name in step.
		SharedPreferences sp = getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before this method
				// returns and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Returns null when the load was cancelled, failed, was stale, was not found or hit an I/O
	 * error. If the loader is cancelled, the status is left unchanged at LOADING; if it failed,
	 * the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, 
			final long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

			try {

				// The time is taken before open so that the age reflects when the request started.
				long currentTimeMillis = System.currentTimeMillis();

				loader.open(this, playlistFilename);

				if (loader.isCancelled() || 
				    loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// For example, with the default limit of 86400000 ms and a timestamp 90000000 ms
				// before now, the age exceeds the limit and the file is STALE.
				long ageMillis = currentTimeMillis - loader.timestamp;

				// A limit of zero or less turns off the age check entirely.
				if (maxAgeMillis > 0 
						&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					// The last-modified date is in the future or 
					// the file is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				} 
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;

			} catch (FileNotFoundException e) {

				errorStatus = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {

				e.printStackTrace();
			}
			setStatus(errorStatus);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {

		// A SAVE issued before any successful LOAD or EXPAND reaches here with a null playlist and
		// reports ERROR_SAVING.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This constructor wraps an existing playlist for writing, whereas loadPlaylist creates an
		// empty loader to read into.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, playlistFilename);
			// broadcast completion
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Includes the status field's current name, so callers set the error status first; either
	 * extra is left out when its argument is null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		// broadcast error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	public static final String ACTION_PREFIX = 
	    "com.fenmeTia.qrbdgfhxhzfdg.Audio320388.PlaylistManager.action.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * The extra and broadcast prefixes differ from the action prefix; receivers must use these
	 * constants, not build the strings themselves.
	 */
	public static final String EXTRA_PREFIX = 
		"com.fenmeTia.qrbdgfhxhzfdg." + "PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String BROADCAST_PREFIX = 
		"com.fenmeTia.qrbdgfhxhzfdg.Audio320388." + "PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_ERROR = 
		BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader is not marked cancelled, so a save in progress is
		// not interrupted from here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		String action = intent.getAction();

		/*
		 * Handle the LOAD action
		 */
		if (ACTION_LOAD.equals(action)) {

			// Set before the filename is validated, so the stored status briefly reads LOADING
			// even for a request that fails at once.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// the maximum age defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// stop here if the request was cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// broadcast completion
			if (playlist != null) {
				if (playlist != null) {

					Intent completionIntent = new Intent();
					completionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast, so receivers that call getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = playlist;
					completionIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(completionIntent);
				}
			} else {
				Intent completionIntent = new Intent();
				completionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason (STALE, NOT_FOUND or ERROR_LOADING) so receivers can tell
				// why nothing was loaded.
				completionIntent.putExtra(EXTRA_STATUS, status.name());
				completionIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(completionIntent);
			}
			return;
		}

		/*
		 * Handle the EXPAND action
		 */
		if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			String filename = null;
			boolean saveWhenFinished = false;
			String playlistId = null;
			// EXPAND works only on a playlist already held from an earlier LOAD or EXPAND.
			Playlist playlist = currentPlaylist;

			if (playlist != null ) {
				playlistId = playlist.id;
				// The default of 0 for a missing array id makes getStringArray throw
				// Resources.NotFoundException, and the expand ends in ERROR_EXPANDING.
				int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, not "", so the save flag can still be read;
				// savePlaylist then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveWhenFinished = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
							false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources resources = 
						playlist != null ? getResources() : null;
					if (resources != null) {
						// The new expander copies the identity and descriptive fields from the
						// current playlist, so only the tracks come from the resource arrays.
						builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (builder != null) {
							builder.author = playlist.author;
							builder.category = playlist.category;
							builder.description = playlist.description;
							builder.version = playlist.version;
						}
						try {
							playlist = builder != null 
								? builder
								.expand(resources.getStringArray(filesResId),
									resources.getStringArray(titlesResId),
								resources.getStringArray(descriptionsResId),
								resources.getStringArray(trackTypesResId))
								.build()
													: null;
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// stop here if the request was cancelled
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// broadcast completion
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {

					Intent completionIntent = new Intent();
					completionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(completionIntent);
				}
				// Saving happens after the EXPANDED broadcast, so receivers can see EXPANDED and
				// then later SAVED or an error.
				if (saveWhenFinished) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		/*
		 * Handle the SAVE action
		 */
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The filename is not checked here; savePlaylist handles a null or empty name.
			savePlaylist(currentPlaylist, filename);
			return;
		}

		/*
		 * Handle cancel.
		 */
		if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// This runs on the main thread as soon as the intent arrives, whereas onHandleIntent
			// would run it only after the current request finishes.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// The cancelled flag makes the running request stop with a CANCELLED status
				// instead of broadcasting a result.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on, so it is queued like any other request.
		return super.onStartCommand(intent, flags, startId);
	}
}
