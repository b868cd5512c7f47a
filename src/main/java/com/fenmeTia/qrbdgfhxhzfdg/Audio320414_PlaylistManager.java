/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one intent at a
 * time, and reports results by broadcast. Each step's status goes both into a volatile field and
 * into private SharedPreferences, so the static helpers can read it through any context. The last
 * successfully loaded or expanded playlist is kept in a static field, so an expand or save acts on
 * whatever an earlier load, expand or setPlaylist left there. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the loader and expander the worker thread is
 * using.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static com.fenmeTia.qrbdgfhxhzfdg.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320414_PlaylistManager extends IntentService {
	
	// Prefs constants
	private static final String PREF_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager";
	/**
	 * Holds the status enum's name; readStatus turns it back with valueOf, so a stored string that
	 * matches no constant throws IllegalArgumentException.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	// Flags and objects that might need to be cancelled
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError reads this field, so every error path sets
	 * the status before broadcasting.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	// Statics for all other classes to access
	static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	/**
	 * Defaults to one day in onHandleIntent; zero or a negative value turns the age check off.
	 */
	static final String EXTRA_MAX_AGE = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four ids name string-array resources read with getStringArray; a missing one (0) ends
	 * an expand in ERROR_EXPANDING.
	 */
	static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string; a missing filename still lets the flag
	 * through, and the save then ends in ERROR_SAVING.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Every result broadcast carries CATEGORY_DEFAULT, and error broadcasts also carry
	 * EXTRA_STATUS.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320414.PlaylistManager.broadcast.ERROR";
	
	public Audio320414_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio320414_PlaylistManager");
	}
	
	// Tells whether or not the playlist is currently being expanded
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}
	
	// Tells whether or not the playlist is currently being loaded or expanded
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, so callers treat an expand as a busy load.
		return status == LOADING || status == EXPANDING;
	}	
	
	// Returns the current playlist
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	// Sets the current playlist
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Returns the playlist manager's current status
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		// A missing key leaves the result at UNKNOWN.
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	// Tells whether or not the playlist is currently being saved or expanded
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts here too, since an expand may be followed by a save.
		return status == SAVING || status == EXPANDING;
	}
	
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {		
		Playlist playlist = null;
		try {
			storage = new Playlist.PlaylistLoader();
			if (storage != null) {
				// The time is taken before open, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				storage.open(this, playlistFile);
				// If open was cancelled without failing, no status is set here and null is
				// returned; onHandleIntent then reports CANCELLED_LOADING.
				if (!storage.hasFailed() && !storage.isCancelled()) {
					// If playlist has expired, ignore it
					final long age = now - storage.timestamp;
					// Example with the one-day default of 86400000 ms: a file stamped 90000000 ms
					// ago gives age 90000000, which exceeds the limit, so it is STALE and null is
					// returned without reading; a timestamp in the future gives a negative age and
					// is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(STALE);
						return null;
					}
					playlist = storage.read(this);
					setStatus(FRESH);
				} else if (storage.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught first because it is a subclass of IOException.
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return playlist;
	}
		
	private void savePlaylist(Playlist playlist, String playlistFile) {
		// An empty path or missing playlist fails at once, with an error broadcast that may carry
		// a null filename.
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			setStatus(ERROR_SAVING);
			broadcastError(playlistFile, null);
		} else {
			setStatus(SAVING);
			// Stored in the shared field so onDestroy can see it; onDestroy leaves it alone while
			// the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, playlistFile);
					setStatus(SAVED);
					
					// Broadcast that playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(playlistFile, null);
				}
			}
		}		
	}
	
	// Sets the playlist manager's status
	private void setStatus(PlaylistStatus status) {
		// The field is updated first so a following broadcastError reports the new status; commit
		// writes synchronously, so readStatus sees the change as soon as this returns.
		this.status = status;
		final SharedPreferences prefs= getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	// Broadcasts error messages
	private void broadcastError(String loadFilename, String expandPlaylistId) {
		// Broadcast an error
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (loadFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
		if (expandPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylistId);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent returns without touching the status.
		if (intent == null)
			return;
		
		Playlist playlist = null;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so even a rejected request
			// passes through it.
			setStatus(LOADING);
			
			// Get filename including path and the max age a saved playlist may have
			final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);			
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			
			// If filename was empty or null, don't bother trying to load playlist
			if (playlistFile == null || "".equals(playlistFile)) {
				playlist = null;
				setStatus(ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			} else {
				// Load playlist file
				playlist = loadPlaylist(playlistFile, maxAgeMillis);
			}
			
			// Make sure this task hasn't been cancelled
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(playlistFile, null);
			} else if (playlist != null) {
				
				// Broadcast that playlist has been loaded
				final Intent broadcastIntent = new Intent();
				if (playlist != null) {
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Keep a reference to the playlist for when it is expanded and/or saved
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
					sendBroadcast(broadcastIntent);
				}
			} else {
				// Broadcast that playlist couldn't be loaded
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
				sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			// Expanding needs a playlist from an earlier load, expand or setPlaylist; without one,
			// the final else reports ERROR_EXPANDING with no id.
			playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id; 
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Only the empty string turns saving off here; any other value defers to the
				// boolean extra.
				boolean savePlaylist = "".equals(playlistFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Resources res;
				// Make sure this task hasn't been cancelled
				if (cancelled) {
					playlist = null;
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null && (res = getResources()) != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						try {
							// All four arrays are read before expanding, so a bad id for any of
							// them skips the expand and ends in ERROR_EXPANDING.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] tracktypes = res.getStringArray(tracktypesResId);
							// The constructor takes only the id and name, so the remaining
							// metadata is copied across by hand before building.
							expander.created = playlist.created;
							expander.sourceUrl = playlist.sourceUrl;
							expander.source = playlist.source;
							playlist = expander.expand(files, titles, descriptions, tracktypes).build();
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
				
				// Make sure this task hasn't been cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(EXPANDED);
					
					// Broadcast that playlist has been expanded
					final Intent broadcastIntent = new Intent();
					if (playlist != null) {
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Keep a reference to the playlist for when it is expanded and/or saved
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					
					// Save the newly expanded playlist if specified
					if (savePlaylist) {
						savePlaylist(playlist, playlistFile);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(ERROR_EXPANDING);
				// With no current playlist there is no id to report, so the error carries neither
				// a filename nor an id.
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(SAVING);
			// A null current playlist or filename makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so a cancel takes effect
		// mid-task; the intent is still passed on and queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				// The loader is cancelled by setting its state directly; open and the cancellation
				// checks in onHandleIntent then see it as cancelled.
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a save already in progress is not
		// flagged when the service is destroyed.
		if (status != SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
