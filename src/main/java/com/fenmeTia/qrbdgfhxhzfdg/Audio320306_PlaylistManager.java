/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, reporting each outcome by broadcast and saving the latest status name in private shared
 * preferences so the static readers can poll it. LOAD reads a file through a loader and, if the
 * file is recent enough, makes it the process-wide current playlist. EXPAND rebuilds the current
 * playlist from four string-array resources and can then save it. SAVE writes the current playlist
 * to a named file. CANCEL is handled on the main thread in onStartCommand, and the worker sees it
 * through the volatile loader, expander and cancelled fields.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 */
public class Audio320306_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance for as long as the process lives; it is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status set; broadcastError reads this field, so each caller sets
	 * the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by CANCEL and never cleared in this instance, so a later LOAD or
	 * EXPAND handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio320306_PlaylistManager() {
		super("Audio320306_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; setStatus only stores enum names, so the stored
	 * value parses back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * True only while a load or expansion is in progress; for example, a stored FRESH gives false
	 * and a stored EXPANDING gives true.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While a save is in progress, the loader field holds the saving loader, so it is not
	 * cancelled; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Stop anything in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancellation takes effect
		// at once instead of waiting behind the work in progress; the CANCEL intent is still
		// passed on and later reaches onHandleIntent, which ignores it.
		if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			// Stop anything in progress
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours
				long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A missing or empty filename fails before any file access, and the error
				// broadcast then carries no filename extra when the filename is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist from the file system
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns, and it wins even over a
				// successful read, so the loaded playlist is discarded.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// On success the status is left at FRESH, which loadPlaylist set.
				if (playlist != null) {
					// Successfully loaded playlist, broadcast success
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Playlist didn't load, broadcast failure
					Intent broadcastIntent = new Intent();
					// STATUS says why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Captured before playlist can be replaced by null, so failure and
					// cancellation broadcasts can still name the playlist.
					final String playlistId = playlist.id;
					Resources resources = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					String newFilename = null;
					boolean save = false;
					
					// The ids default to 0, so each must name a real string-array resource, or
					// getStringArray throws and the expansion ends in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					newFilename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// A missing filename gives null, which does not equal the empty string, so the
					// save flag is still read; savePlaylist then rejects the null name with
					// ERROR_SAVING.
					if (!("".equals(newFilename))) {
						save = intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// A fresh expander is made for each expansion and kept in the field so
							// that onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								try {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.sourceUrl = playlist.sourceUrl;
									expander.author = playlist.author;
									expander.version = playlist.version;
									// Only Resources.NotFoundException is caught here, and it
									// turns the result into null, which leads to ERROR_EXPANDING
									// below.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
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
					// As with loading, cancellation is checked after expand returns and takes
					// priority over its result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// Successfully expanded playlist, broadcast success
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Do we need to save the playlist too?
						if (save) {
							// Save the playlist
							savePlaylist(playlist, newFilename);
						}
					} else {
						// Playlist didn't expand, broadcast failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand, broadcast failure
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String newFilename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, newFilename);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The field is updated before the preferences, and commit writes synchronously, so a
	 * readStatus call from another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when the file opens cleanly and is young enough; otherwise it
	 * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status. For example, with the
	 * default maxAge of 86400000 ms and a file stamped 25 hours before the load began, fileAge is
	 * 90000000, which exceeds maxAge, so the result is STALE. A maxAge of zero or less turns off
	 * the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;
		PlaylistStatus errorStatus = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				final long loadStartTime = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled without failing, no error status is set and status
				// stays LOADING; onHandleIntent then sees the cancellation and reports it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long timestamp = loader.timestamp;
					final long fileAge = loadStartTime - timestamp;
					// A timestamp later than the start time gives a negative age, which counts as
					// stale unless the age check is off.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						ret = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);					
					}
				} else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				ret = null;
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				ret = null;
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return ret;
	}

	/**
	 * Wraps the playlist in a new loader kept in the loader field, broadcasts PLAYLIST_SAVED on
	 * success, and on an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again here because the EXPAND path arrives with EXPANDED status; onDestroy relies on
		// SAVING to leave this save's loader running.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Playlist has been saved, broadcast success
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// There was an error while saving the playlist, broadcast failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The STATUS extra comes from the status field, while filename and playlist id are added only
	 * when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
