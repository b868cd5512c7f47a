/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying the filename, playlist id or status. A CANCEL
 * request is acted on at once in onStartCommand on the main thread: it sets flags and cancels the
 * active loader or expander, which the worker checks after each step. The latest playlist lives in
 * a static field that LOAD and EXPAND replace on success and SAVE writes out, so EXPAND and SAVE
 * need a playlist loaded or set beforehand. Each status change is also committed to private shared
 * preferences, which the static status helpers read.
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
 * Background service that loads, expands and saves the current playlist and
 * reports the outcome of each step through broadcasts.
 */
public class Audio320274_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it only when they
	 * succeed.
	 */
	private static Playlist currentPlaylist;
	
	private String intentFilterName = "com.fenmeTia.qrbdgfhxhzfdg.Audio320274.PlaylistManager";
	private String playlistSavedAction = intentFilterName + ".broadcast.PLAYLIST_SAVED";
	private String playlistLoadedAction = intentFilterName + ".broadcast.PLAYLIST_LOADED";
	private String playlistNotLoadedAction = intentFilterName + ".broadcast.PLAYLIST_NOT_LOADED";
	private String playlistExpandedAction = intentFilterName + ".broadcast.PLAYLIST_EXPANDED";
	private String playlistManagerErrorAction = intentFilterName + ".broadcast.ERROR";
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * readStatus uses the literal key and preference file name rather than this field, so both
	 * must stay in step with setStatus.
	 */
	private final String statusSharedPreference = "STATUS";
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by the same
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320274.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320274.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320274.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320274.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	
	public Audio320274_PlaylistManager() { super("Audio320274_PlaylistManager"); }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored string that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320274.PlaylistManager", MODE_PRIVATE);
		if(null != prefs && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller sees an expansion as
	 * both.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null on cancel, failure, stale, missing file or read error. A cancelled open leaves
	 * the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(null != loader) {
			try {
				// Taken before open, so the age is measured from the file's timestamp to the start
				// of this load.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// Loading canceled or did not complete
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long ageMS = now - loader.timestamp;
				// A maxAgeMS of zero or less turns the check off; a timestamp in the future
				// (negative age) also counts as stale. With the default of 86400000 and a file
				// stamped 90000000 ms before now, the age exceeds the limit and STALE is returned.
				if(maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all fail without touching the
		// file, and the error broadcast carries whichever filename arrived, possibly null.
		if(null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field, which onDestroy leaves alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(null == loader)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(playlistSavedAction);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Uses commit rather than apply, so the new status is on disk before the broadcast that
	 * follows, and readStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320274.PlaylistManager", MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(null != prefsEditor) {
				prefsEditor.putString(statusSharedPreference, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(playlistManagerErrorAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed, because every error shares one
		// action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only while no save is under way, so a destroy during a save
		// still lets the save run to the end.
		if(status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(null != expander && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				Playlist loadedPlaylist = null;
				if(null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylist(filename, maxAge);
				// Checked before the null result so that a cancelled load reports
				// CANCELLED_LOADING and not NOT_LOADED.
				if(cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(null == loadedPlaylist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(playlistNotLoadedAction);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason, which is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				if(null != loadedPlaylist) {
					// Broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(playlistLoadedAction);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast so receivers calling getCurrentPlaylist get
					// the new playlist; the status stays FRESH from loadPlaylist.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist  = null;
				String playlistId = null;
				if(null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				playlistId = playlist.id;
				// A missing extra gives 0, which getStringArray rejects with NotFoundException;
				// the catch below leaves expandedPlaylist null, so the result is ERROR_EXPANDING.
				int filesResource = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				int titlesResource = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				String existingFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so with the flag set savePlaylist is
				// reached and fails with ERROR_SAVING after the EXPANDED broadcast.
				boolean saveAfterExpanding = (false == "".equals(existingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (null != playlist) {
					Resources resources = getResources();
					if(null != resources) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(null != expander) {
							try {
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);
								// Copies the source playlist's metadata onto the expander so the
								// built playlist keeps it.
								expander.name = playlist.name;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.version = playlist.version;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Tested before the null result so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if(null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(null == expandedPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(playlistExpandedAction);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(expandedPlaylist, existingFilename);
			} else if(ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist, so the status reads SAVING even when
				// savePlaylist rejects its input and sets ERROR_SAVING straight away.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * already running on the worker thread; the CANCEL intent itself is then queued and ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(null != loader)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(null != expander)
					expander.cancel();
				// Asks the service to stop once the loader and expander have been told to cancel;
				// onDestroy cancels any one still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
