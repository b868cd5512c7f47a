package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled one at a time on a worker thread. Status is also written to shared
 * preferences, so other components can read it through getStatus without binding to the service.
 */
public class Audio320397_PlaylistManager extends IntentService {
	public static final String ACTION_BASE =
    		"com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.action.";

    /**
     * Name of preference file.
     */
	private static final String PREFS_NAME =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager";

	/**
	 * Preference name for {@link PlaylistStatus} of active playlist loading or expansion.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";

    /**
	 * Name of file from which to load or write playlist.
	 */
	public static final String EXTRA_FILENAME =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum age (in milliseconds) of a playlist file before it should be expanded instead
	 * of reloaded from a saved file.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    
	public static final String BROADCAST_BASE =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.";
	public static final String BROADCAST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	public static final String EXTRA_BASE =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Indicates the status of active playlist loading or expansion.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Whether loading or expansion has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * PlaylistLoader used to load from or save to a file.
	 */
	private volatile Playlist.PlaylistLoader storage;

	/**
	 * PlaylistExpander used to expand a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The current playlist, if any, that has been loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * @return      current playlist, or null if nothing loaded or expanded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the status of the currently active loading or expansion attempt, if any.
	 * @param context      context from which to retrieve shared preferences
	 * @return             status of current playlist loading or expansion, or
	 *                       {@code PlaylistStatus.UNKNOWN} if none
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PLAYLIST_STATUS)) {
				// valueOf throws IllegalArgumentException for a string that is not a
				// PlaylistStatus name, so this key must only ever be written by updateStatus.
				result = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist      current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Stores the status of playlist loading or expansion.
	 * @param status      the status
	 */
	private void updateStatus(PlaylistStatus status) {
		// Broadcasts read this field; the preference copy is for other components.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				// commit writes synchronously, so a getStatus call right after this returns the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Indicates whether playlist expansion is currently active.
	 * @param context      context from which to retrieve shared preferences
	 * @return             {@code true} if playlist expansion is in progress, otherwise
	 *                      {@code false}
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates whether playlist loading or expansion is currently active.
	 * @param context      context from which to retrieve shared preferences
	 * @return             {@code true} if playlist loading or expansion is in progress, otherwise
	 *                      {@code false}
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, since an expansion may end in a save.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Indicates whether playlist saving or expansion is currently active.
	 * @param context      context from which to retrieve shared preferences
	 * @return             {@code true} if playlist saving or expansion is in progress, otherwise
	 *                      {@code false}
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	public Audio320397_PlaylistManager() {
		super("Audio320397_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled, except while status is SAVING, so
		// a save in progress is not cut off when the service is destroyed.
		if ((status != PlaylistStatus.SAVING)
			&& (storage != null)
			&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 3600 * 1000 = 86,400,000 ms, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if ((filename == null) || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A CANCEL handled by onStartCommand on the main thread may have flagged the
				// service, loader or expander while loadPlaylist ran, so this is checked after it
				// returns.
				if (cancelled
						|| ((storage != null) && storage.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;						
				}
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast our success.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before broadcasting, so receivers calling
						// getCurrentPlaylist see the new list.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Broadcast our failure.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. Receivers tell these cases apart by this extra.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the current playlist, so it needs a successful LOAD or a
				// setCurrentPlaylist call first.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;						
				}
				
				// The id is kept here so that error broadcasts can carry it.
				String playlistId = basePlaylist.id;
				
				// Resource ids default to 0. getStringArray throws Resources.NotFoundException for
				// an id with no array, and the expand ends in ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding =
						(!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist playlist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								basePlaylist.id,
								basePlaylist.name);
						if (expander != null) {
							// Expand the playlist.
							try {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descs = resources.getStringArray(descsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.folder = basePlaylist.folder;
								expander.sourceUrl = basePlaylist.sourceUrl;
								expander.author = basePlaylist.author;
								playlist = expander.expand(
										files, titles, descs, types).build();
							}
							catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}						
					}
				}
				
				// This catches a cancel made while expand() was running.
				if ((expander != null) && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						// Broadcast our success.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// The save happens after the EXPANDED broadcast, so status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing much to do.
			}
		}
	}

	/**
	 * Loads a playlist from file.
	 * @param filename      name of file from which to read playlist or playlist data
	 * @param maxAge        maximum age, in milliseconds, of the file specified by
	 *                       {@code filename} before it should be expanded instead of reloaded
	 * @return              playlist read from file, or null if file not found, too old,
	 *                       or another error
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try {
				final long now = System.currentTimeMillis();
				storage.open(this, filename);
				// A cancelled open returns null and leaves the status unchanged; a failed one
				// sets ERROR_LOADING.
				if (!storage.isCancelled()
					&& !storage.hasFailed()) {
					final long playlistAge = now - storage.timestamp;
					// A maxAge of 0 or less turns off the age check. A negative age means
					// lastModified is in the future, and that counts as stale. For example, with
					// maxAge 86,400,000 a file modified 90,000,000 ms ago is STALE and null is
					// returned, so the caller should expand instead.
					if ((maxAge <= 0) || ((playlistAge >= 0)
								&& (playlistAge <= maxAge))) {
						result = storage.read(this);
						updateStatus(PlaylistStatus.FRESH);
						return result;
					}
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				if (storage.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separately from other I/O errors.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(newStatus);
		}
		return result;
	}

	/**
	 * Saves a playlist to file.
	 * @param playlist      playlist to save
	 * @param filename      name of file to which to write playlist data
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	
		updateStatus(PlaylistStatus.SAVING);		
		// storage now holds the saver, so a CANCEL acts on the save. onDestroy skips it while
		// status is SAVING.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) return;
		
		try {
			storage.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);	
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Broadcasts an error condition.
	 * @param filename        name of the playlist file involved, or null
	 * @param playlistId      id of the playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast our result.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status at the time of the error, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// another intent is still being handled. The queued CANCEL itself does nothing in
		// onHandleIntent.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even with intents still queued;
			// onDestroy then cancels any remaining work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
