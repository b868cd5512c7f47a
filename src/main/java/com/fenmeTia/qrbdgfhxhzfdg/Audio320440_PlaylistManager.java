/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, records
 * each step's status in shared preferences and reports each outcome by broadcast. onHandleIntent
 * sends LOAD through loadPlaylist. EXPAND builds a new playlist from the current one plus four
 * string-array resources, and can then chain into savePlaylist. The static currentPlaylist passes
 * work between actions: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it.
 * CANCEL is acted on in onStartCommand on the main thread by flagging the field and the active
 * loader or expander, which the worker checks afterwards.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. 
 */
public class Audio320440_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty. EXPAND and SAVE act on whatever playlist is held here.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these while
	 * the worker thread creates and uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status set. Error and NOT_LOADED broadcasts read this field,
	 * while the static queries read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so once set it also ends every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled = false;
	
	public Audio320440_PlaylistManager() {
		super("Audio320440_PlaylistManager");
	}
	
	/**
	 * Returns the last loaded, expanded or externally set playlist, or null if there is none.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The header is read first so a stale file is rejected before the playlist body is read.
	 * Returns null when the header read is cancelled or failed, when the file is stale, or when it
	 * cannot be read. A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		PlaylistStatus errorStatus = null;
		Playlist playlist = null;
		loader = new PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before open, so the age is measured from the time of the request. For
				// example, now=1,000,000 and timestamp=900,000 give an age of 100,000.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// With the default maxAge of 86,400,000 ms, an age of 100,000 is fresh. A negative
				// age, from a file timestamp ahead of the clock, counts as stale.
				long age = (now - loader.timestamp);
				// Only an age check against a positive maxAge can mark the file as stale
				if (maxAge > 0 && 
						((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Applied after the try, so an exception's status replaces any status set inside it.
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not an enum name. The preferences name must match the one used in
	 * setStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. A
	 * successful save gives SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(errorStatus);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		
		// Replaces the loader field, so a CANCEL from onStartCommand marks this save loader.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Send broadcast that it finished saving
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException.
		setStatus(errorStatus);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the caller's thread. commit writes synchronously, so getStatus called right after
	 * returns the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status; 
		
		// Save to shared prefs
		SharedPreferences prefs = getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must call setStatus first.
	 */
	private void broadcastError(final String filename, 
			final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", 
				status.name());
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

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// Defaults to one day. A zero or negative value turns off the staleness check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = null;
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns, so a cancelled load reports
				// CANCELLED_LOADING instead of NOT_LOADED. The expander check also catches an
				// expander left over from an earlier EXPAND.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getPlaylist see the new
						// playlist. The status stays as loadPlaylist set it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", 
							status.name());
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
							filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expanded = null;
				final String listId;
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the playlist, so later changes to currentPlaylist do not affect this
				// expansion.
				final Playlist source = currentPlaylist;
				if (source != null) {
					listId = source.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four ids must be supplied. A missing one defaults to 0, and getStringArray
				// throws Resources.NotFoundException for it, which ends in ERROR_EXPANDING.
				int previousIdListResId  = intent.getIntExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId  = intent.getIntExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descResId    = intent.getIntExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId   = intent.getIntExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// Saving needs the extra to be true and the filename not empty. A null filename
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					save = true;
				}
				// Checked before any resources are read, so a flag left by an earlier CANCEL ends
				// this expansion immediately.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Only the id and name go to the constructor. The other metadata is copied
						// onto the expander below.
						expander = new PlaylistExpander(
								source.id, 
								source.name);
						if (expander != null) {
							try {
								String[] previousIdList = 
									resources.getStringArray(previousIdListResId);
								String[] titles = 
									resources.getStringArray(titlesResId);
								String[] descriptions = 
									resources.getStringArray(descResId);
								String[] types = 
									resources.getStringArray(typesResId);
								expander.description = source.description;
								expander.category = source.category;
								expander.author = source.author;
								expander.image = source.image;
								expanded = expander.expand(previousIdList, titles, 
										descriptions, types).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// A cancel that arrives during expand takes precedence over any result that was
				// built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the current playlist before broadcasting, as LOAD does.
						currentPlaylist = expanded;
						broadcastIntent.putExtra(
								"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", 
								expanded.id);
						sendBroadcast(broadcastIntent);
					}
					if (save) {
						// Saves only after the PLAYLIST_EXPANDED broadcast, and the save's own
						// status and broadcast follow.
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist, unless its input checks fail
				// first.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The CANCEL intent is still queued through super and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
		// The loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || 
				expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
