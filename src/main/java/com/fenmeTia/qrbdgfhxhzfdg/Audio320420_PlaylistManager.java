/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, choosing the
 * work by the intent action in onHandleIntent. Each step records a PlaylistStatus in the volatile
 * field and in a private SharedPreferences entry under "STATUS", so the static status queries can
 * read progress without the service. Outcomes go out as default-category broadcasts: loaded, not
 * loaded, expanded, saved, or an error carrying the status name. The static currentPlaylist is
 * shared state: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it. CANCEL is
 * acted on in onStartCommand, so it can reach a loader or expander that is already running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320420_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast read it, so a
	 * status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the most recent loader and expander so onStartCommand and onDestroy, which run on the
	 * main thread, can cancel work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a CANCEL sets this, nothing here clears it, so later LOAD and EXPAND intents to the
	 * same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is reachable through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	public Audio320420_PlaylistManager() {
		super("Audio320420_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns null for a stale file, a missing file, an I/O error, or a loader that is done or
	 * aborted right after open. A failed loader sets ERROR_LOADING; a cancelled one sets no status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before open, so age is measured from the start of the call.
			long now = System.currentTimeMillis();
		    loader.open(this, filename);
		    if (loader.isCancelled() || loader.hasFailed()) {
		    	if (loader.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
		    	return null;
		    }
		    // Example with the LOAD default maxAge of 86,400,000: a timestamp 90,000,000 ms old
		    // gives age above maxAge and STALE; a timestamp in the future gives a negative age and
		    // is also STALE. A maxAge of 0 or less skips the check.
		    long age = now - loader.timestamp;
		    if (maxAge > 0 && (age < 0 || age > maxAge)) {
		    	setStatus(PlaylistStatus.STALE);
		      	return null;
		    }
		    playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
		    return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Reached only after an exception, so playlist is still null.
		return playlist;
	}
	/**
	 * Gives UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Storing a new loader lets a CANCEL flag the save, while onDestroy leaves it alone
		// because the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent data = new Intent();
			data.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			data.addCategory(Intent.CATEGORY_DEFAULT);
			data.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(data);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    /**
     * The field is written first, then commit writes the preference synchronously, so a reader
     * sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    /**
     * Filename and id extras are added only when non-null; EXPAND errors pass only the id, LOAD
     * and SAVE errors only the filename.
     */
    private void broadcastError(String filename, String id) {
		Intent data = new Intent();
		data.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.ERROR"); 
		data.addCategory(Intent.CATEGORY_DEFAULT);
		data.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			data.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			data.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(data);
    }
	/**
	 * These read the stored value, not the field, so they still report the last status after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		 return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; a pending or running loader for another task is
    	// flagged cancelled by setting its state directly.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		    final Playlist playlist = loadPlaylist(filename, maxAge);
		    // A loader reporting isCancelled after the load is treated as cancelled here, as is a
		    // cancelled expander.
		    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
		    } else if (playlist == null) {
				Intent data = new Intent();
				data.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
				data.addCategory(Intent.CATEGORY_DEFAULT);
				data.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
				data.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(data);
		    } else if (playlist != null) {
				Intent data = new Intent();
				data.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
				data.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on success; the status stays FRESH as set by
				// loadPlaylist.
				currentPlaylist = playlist;
				data.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(data);
		    }
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy keeps the source fixed even if setCurrentPlaylist runs during the
			// expansion.
			final Playlist from = currentPlaylist;
			if (from == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		    // Kept for the error broadcasts below.
		    final String id = from.id;
			// The IDs default to 0, and getStringArray throws Resources.NotFoundException for an
			// ID that does not exist, which ends in ERROR_EXPANDING.
			final int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			// Saving needs the flag set and a non-empty filename; a missing filename is null,
			// passes this check, and savePlaylist then reports ERROR_SAVING.
			final boolean save = !"".equals(filename) &&intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = null;
		    if (cancelled) {
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, from.id);
				return;
		    } else if (from != null) {
			    final Resources res = getResources();
			    if (res != null) {
			    	expander = new Playlist.PlaylistExpander(from.id, from.name);
				    if (expander != null) {
				    	try {
				    		final String[] files = res.getStringArray(filesResId);
				    		final String[] titles = res.getStringArray(titlesResId);
				    		final String[] descriptions = res.getStringArray(descriptionsResId);
				    		final String[] trackTypes = res.getStringArray(trackTypesResId);
				    		// These carry the source's details over to the built playlist.
				    		expander.version = from.version;
				    		expander.category = from.category;
				    		expander.playlistId = from.id;
				    		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				    	} catch (Resources.NotFoundException e) {
				    		e.printStackTrace();
				    	}
				    }
			    }
		    }
		    // Cancellation wins over the other outcomes, even when a playlist was built.
		    if (expander != null && expander.isCancelled()) {
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
		    } else if (playlist == null) {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
		    } else if (playlist != null) {
		    	setStatus(PlaylistStatus.EXPANDED);
				Intent data = new Intent();
				data.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
				data.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before saving, so savePlaylist writes the expanded playlist; the broadcast
				// carries the new playlist's id.
				currentPlaylist = playlist;
				data.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				sendBroadcast(data);
			    if (save) {
			    	savePlaylist(playlist, filename);
			    }
		    }
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
		    // Saves whatever currentPlaylist holds; when it is null this ends as ERROR_SAVING.
		    savePlaylist(currentPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
 		// Runs on the main thread when each intent arrives, before it is queued, so it can flag
 		// work that onHandleIntent is busy with; stopSelf then also leads to onDestroy's cancel
 		// checks.
 		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320420.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Passing every intent on queues it for onHandleIntent, including CANCEL, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
