/*
 * Loads, expands and saves one playlist on the IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE intents, and reports each outcome by broadcast. Every step records a status both in a
 * volatile field and in SharedPreferences under "STATUS", so other components can poll it through
 * the static getStatus and is* helpers. The playlist itself lives in a static field: LOAD and
 * EXPAND write it, and EXPAND and SAVE read it, so a LOAD or setPlaylist must come first. CANCEL
 * is acted on in onStartCommand on the calling thread, while the worker thread may still be busy.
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

public class Audio320436_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy for as long
	 * as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * creates and uses these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError and onDestroy read this field rather than
	 * the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio320436_PlaylistManager() {
		super("Audio320436_PlaylistManager");
	}

	static  Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, failure, a stale file, a missing file or a read error. On cancel
	 * after open, the status is left unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(
			String filename, long maxAgeInMilliSecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return playlist;

		PlaylistStatus _status = PlaylistStatus.UNKNOWN;

		try {
			// The time is taken before open, so a slow open makes the file look younger, not
			// older.
			long now = System.currentTimeMillis();
		  loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
	    	return playlist;
			}
			// With the default maxAge of 86,400,000 ms and a file stamped 25 hours ago, fileAge is
			// 90,000,000 and the load stops as STALE. A future timestamp gives a negative age and
			// is also STALE, and a maxAge of 0 or below turns the check off.
			long fileAge = now - loader.timestamp;
			if (0 < maxAgeInMilliSecs && ((fileAge < 0) || (fileAge > maxAgeInMilliSecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.read(this);
			_status = PlaylistStatus.FRESH;
		} catch (FileNotFoundException e) {
			_status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			_status = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(_status);
  	return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This must match the name used in setStatus, or the status written there is never seen
		// here.
		String prefsName = "com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager";

		SharedPreferences sp = contextWrapper.getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for any stored string that is not a constant
			// name; setStatus only ever writes name().
			status = PlaylistStatus.valueOf(sp.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		boolean empty = (playlist == null) 
			|| (filename == null)
			|| "".equals(filename);

		if (empty) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError sends the status field, so ERROR_SAVING has to be set before this
			// call.
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader means that a CANCEL arriving during the save targets the saver,
		// while onDestroy leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus _status) {

		status = _status;

		String prefsName = "com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager";

		SharedPreferences sp = this
			.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", _status.name());
				// commit writes synchronously, so the new status is readable through getStatus
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

	  Intent intent = new Intent();
		intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

  static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

  static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as both loading and saving.
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

  static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
 	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A running save is not cancelled on destroy; only loads are.
		boolean saving = (status == PlaylistStatus.SAVING);

		/* Cancel a running loader, then a running expander. */
		if (!saving && 
				(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		String action  = intent.getAction();

		if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			// The default is 24 hours, 1000*60*60*24 = 86,400,000 ms, which still fits in an int
			// before it is widened to long.
			long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
			boolean empty = (filename == null) || "".equals(filename);
			if (empty) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

 			Playlist playlist = loadPlaylist(filename, maxAge);
	    // Cancellation is tested before the null result, because a cancelled load also returns
	    // null and would otherwise be reported as PLAYLIST_NOT_LOADED.
	    if (cancelled || 
					(((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
			  broadcastError(filename, null);
			} else if (playlist == null) {
			  Intent broadcast = new Intent();
				broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// This is STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} else if (playlist != null){
			  Intent broadcast = new Intent();
				broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Singleton.
				Audio320436_PlaylistManager.currentPlaylist = playlist;
				broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
			return;
		} 
		if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND needs a playlist already set by LOAD, setPlaylist or an earlier EXPAND;
			// without one it fails straight away.
			Playlist oldPlaylist = Audio320436_PlaylistManager.currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
			  broadcastError(null, null);
			  return;
			}
			String filename = null;
			String oldPlaylistId = oldPlaylist.id;
			Playlist newPlaylist = null;

			// An id missing from the intent defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException; that ends in ERROR_EXPANDING.
			int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			// An empty filename turns off the save. A null filename passes this test, but
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) 
				&& intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			  	broadcastError(null, oldPlaylist.id);
			  	newPlaylist = null;
			  	return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							try {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(
									 descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The author, description and image are carried over from the old
								// playlist, and its id and name go to the constructor.
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.image = oldPlaylist.image;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
			// Tested before newPlaylist is checked for null, so a cancelled expand reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
			}
			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			if (newPlaylist != null){
			  Intent broadcast = new Intent();
				broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Singleton.
				Audio320436_PlaylistManager.currentPlaylist = newPlaylist;
				broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				sendBroadcast(broadcast);
			}
			// The save runs after the EXPANDED broadcast, so the status goes EXPANDED, then
			// SAVING, then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(newPlaylist, filename);
			}
			return;
		}

		if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist may replace this SAVING status with ERROR_SAVING when there is no
			// current playlist or no filename.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");

			savePlaylist(Audio320436_PlaylistManager.currentPlaylist, 
					filename);
			return;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action  = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320436.PlaylistManager.action.CANCEL".equals(action)) {

			// Read by the LOAD and EXPAND branches on the worker thread, and never cleared
			// afterwards.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy. The CANCEL intent is still passed to super
			// below and queued, but onHandleIntent matches no branch for it.
			stopSelf();
			}
		}
 		return super.onStartCommand(intent, flags, startId);
	}
}
