/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * by broadcast. LOAD reads a file into the static currentPlaylist if it is fresh enough, EXPAND
 * rebuilds currentPlaylist from four string-array resources and may then save it, and SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, which the static helpers read back for other components. CANCEL is acted on in
 * onStartCommand, where it sets a flag, cancels the active loader or expander and stops the
 * service.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audio320364_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Public so other components can open the same preferences file; the status lives under the
	 * PREFERENCES_STATUS key.
	 */
	public static final String PLAYLIST_MANAGER_PREFERENCES_FILE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320364.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	
	
	/**
	 * Static, so it outlives each service instance; it is replaced only by a successful load or
	 * expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch loader and expander on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this, so once set, every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error. On cancel the
	 * status is left unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// Taken before open(), so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				// A cancelled load returns here without a new status, so the caller's LOADING
				// stays in place.
				if (loader.isCancelled() || loader.hasFailed()) { return result; }
				long age = now - loader.timestamp;
				// With the default maxAgeMillis of 86,400,000 and a timestamp 90,000,000 ms old,
				// age exceeds the limit and the result is STALE; a timestamp in the future
				// (negative age) is stale too, and maxAgeMillis <= 0 turns the check off.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					result = null;
				} else {
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (java.io.FileNotFoundException fnex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILE, MODE_PRIVATE);
		if (p != null && p.contains(PREFERENCES_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(p.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	private void savePlaylist(Playlist pl, String fileName) {
		// Null or empty input broadcasts an error carrying ERROR_SAVING and sends no SAVED
		// broadcast.
		if (pl == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field; onDestroy does not mark it cancelled while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(i);
				} catch (java.io.IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	// The status is also persisted so that other components can query it.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences p = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILE, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(PREFERENCES_STATUS, newStatus.name());
				// commit() writes synchronously, which is acceptable because this runs on the
				// worker thread.
				e.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper c) { return getStatus(c) == PlaylistStatus.EXPANDING; }
	/**
	 * EXPANDING counts as loading here, so callers see a load in progress throughout an expansion.
	 */
	static boolean isLoading(ContextWrapper c) { PlaylistStatus status = getStatus(c); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper c) { PlaylistStatus status = getStatus(c); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
	
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure cause from the status name set just before this call.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) { i.putExtra(EXTRA_FILENAME, fileName); }
		if (playlistId != null) { i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		sendBroadcast(i);
	}
	
	public Audio320364_PlaylistManager() { super("Audio320364_PlaylistManager"); }

	@Override
	public void onCreate() { super.onCreate(); }
	
	@Override
	public void onDestroy() {
		// Skipped while SAVING so that an in-progress write is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation so that status reads LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);	// default to 1 day
				Playlist playlist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loadPlaylist returns; an expander cancelled earlier in this
					// instance also makes this load report CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist == null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// From loadPlaylist this is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, this.status.name());
							i.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(i);
						} else {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sendBroadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(i);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on currentPlaylist, so a successful LOAD or a setCurrentPlaylist call must
				// come first; otherwise the outer else reports ERROR_EXPANDING.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					String playlistId = pl.id;
					String trackTypes[] = null, files[] = null, titles[] = null, descriptions[] = null;
					Playlist resultPlaylist = null;
					// The resource ids default to 0; getStringArray with an invalid id throws
					// Resources.NotFoundException, which is caught below and leaves resultPlaylist
					// null, ending in ERROR_EXPANDING.
					int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null fileName also passes this test, so the flag is read and savePlaylist
					// later rejects the null with ERROR_SAVING.
					if (!"".equals(fileName)) { saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); }

					// Cancellation is checked before any resources are read or an expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand() runs.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								try {
									files = resources.getStringArray(fileResId);
									titles = resources.getStringArray(titleResId);
									descriptions = resources.getStringArray(descriptionResId);
									trackTypes = resources.getStringArray(trackTypeId);

									// The source playlist's id and name go to the constructor;
									// author, description and image are copied here so the
									// expanded playlist keeps them.
									expander.author = pl.author;
									expander.description = pl.description;
									expander.image = pl.image;
									resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// A cancellation during expansion takes precedence over any result built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (resultPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (resultPlaylist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers see the expanded playlist.
								currentPlaylist = resultPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
								sendBroadcast(i);
							}
							// Runs after the EXPANDED broadcast, so status moves on to SAVING and
							// then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) { savePlaylist(resultPlaylist, fileName); }
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING on a null
				// playlist or file name.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// takes effect while the worker is still busy; the CANCEL intent is still passed to super
		// and later reaches onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// Setting the state directly marks the loader cancelled; loadPlaylist then checks
			// isCancelled() after open() and returns null.
			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
