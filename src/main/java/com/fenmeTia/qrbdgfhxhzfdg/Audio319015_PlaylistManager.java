/*
 * An IntentService that loads, expands and saves a playlist, handling one request intent at a time
 * on its worker thread. The static current playlist is shared state between requests: a successful
 * load or expand replaces it, and expand and save read it, so an expand needs an earlier load or
 * setCurrentPlaylist. Each step writes its status to private shared preferences, which the static
 * getStatus and is* helpers read back from any context. Results go out as broadcasts in the
 * default category, and a CANCEL action stops the loader or expander that is running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/********************************************************************
 * <p>This is the publicly available Android service entry-point class
 * of the playlist expansion and management service component.</p>
 * 
 ********************************************************************/
public class Audio319015_PlaylistManager extends IntentService {
	public Audio319015_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio319015_PlaylistManager");
	}
	// the Playlist object that is currently in memory
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	// indicates current processing status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Stores the in-memory value and also persists the enum name with a synchronous commit, so
	 * getStatus called from another component sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences mSP = 
			getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager", MODE_PRIVATE);
		if (mSP != null) {
			final SharedPreferences.Editor ed = mSP.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences mSP = context.
			getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager", MODE_PRIVATE);
		if (mSP != null && mSP.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(mSP.getString(
				"STATUS", PlaylistStatus.UNKNOWN.
				name()));
		}
		return retval;
	}
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus currStatus = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand request
		// can end with a save.
		return (currStatus == PlaylistStatus.LOADING || 
			currStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus currStatus = getStatus(context);
		return (currStatus == PlaylistStatus.SAVING || 
			currStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	private void broadcastError(final String filename, final String 
		playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell which kind of failure or
		// cancellation produced this single ERROR action.
		broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
				filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", 
				playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Set on the main thread by CANCEL and read on the worker thread; nothing in this class resets
	 * it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final 
		int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
		// load or expand that is still running. The CANCEL intent is still passed to super and
		// queued, but no branch in onHandleIntent matches it.
		if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.action.CANCEL".
			equals(intent.getAction())) {
			cancelled = true;
			// cancel the loader process if it's working
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// .. or the expander process
			if (expander != null) {
				expander.cancel();
			}
			// stop the service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// ensure we don't leak resources
		// cancel the loader process if it's working
		if (status != PlaylistStatus.SAVING && loader != null && (
			loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// .. or the expander process
		if (expander != null && (expander.isRunning() || 
			expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently, while the UI thread continues
     * normal operation.
     *
     * @param intent the Intent to be processed
     * @see android.app.IntentService#onHandleIntent
     */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMS = intent.
					getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// attempt to load the specified cached playlist
					final Playlist loadedPlaylist = loadPlaylist(filename, 
						maxAgeMS);
					// Cancellation is checked after loadPlaylist returns and overrides whatever
					// status it set.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// otherwise broadcast that no playlist was loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						// if we loaded a playlist, then broadcast it
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a change to the static field during this run does not
				// affect it.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlistToExpand.id;
					// Missing resource ids default to 0; getStringArray then throws
					// NotFoundException, which is caught, leaving expandedPlaylist null and giving
					// ERROR_EXPANDING.
					final int filesResId = intent.
						getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.
						getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.
						getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.
						getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.
						getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// A null fileName passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean shouldSave = (!"".equals(
						fileName) && intent.getBooleanExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					// attempt to expand the specified playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand is running.
							expander = new Playlist.PlaylistExpander(
								playlistToExpand.id,
								playlistToExpand.name);
							if (expander != null) {
								try {
									final String[] fileStrings = res.
										getStringArray(filesResId);
									final String[] titleStrings = res.
										getStringArray(titlesResId);
									final String[] descrStrings = res.
										getStringArray(descrsResId);
									final String[] typeStrings = res.
										getStringArray(typesResId);
									// Only the track arrays come from resources; folder, category
									// and options are carried over from the source playlist.
									expander.folder = playlistToExpand.folder;
									expander.category = playlistToExpand.category;
									expander.options = playlistToExpand.options;
									expandedPlaylist = expander.expand(fileStrings,
										titleStrings, descrStrings, typeStrings).
										build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander is reported as
					// cancelled whatever expand returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast the expanded playlist
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.
							CATEGORY_DEFAULT);
						// Assigned before the broadcast, as in the load branch.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.
							id);
						sendBroadcast(broadcastIntent);
						// Saving runs in the same request after the expanded broadcast, so the
						// status moves from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, 
								fileName);
						}
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing file name ends in ERROR_SAVING with an
				// error broadcast.
				savePlaylist(currentPlaylist,
					intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Volatile because the worker thread replaces it on each load or save while the main thread
	 * reads it to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private void savePlaylist(final Playlist playlist, 
		final String fileName) {
		// save the specified cached playlist
		if (playlist != null && fileName != null && !""
			.equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, which onDestroy skips cancelling while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;//nothing we can do
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// if we saved a playlist, then broadcast it
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.fenmeTia.qrbdgfhxhzfdg.Audio319015.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private Playlist loadPlaylist(final String fileName, final long 
		maxAgeInMillisecs) {
		// Returns a playlist only when the file opens, the loader is neither cancelled nor failed,
		// and the cache is fresh; otherwise it returns null with the status explaining why.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from when the request started.
				final long timeNow = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timeNow - loader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 90000000 ms old, age
					// exceeds maxAge, so the status is STALE and nothing is read. A negative age,
					// from a timestamp ahead of the clock, also counts as stale, and a maxAge of 0
					// or less turns the check off.
					if (maxAgeInMillisecs > 0 && (age < 0 ||
						age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Volatile so the main thread's cancel in onStartCommand and onDestroy sees the expander made
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
}
