/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from string-array resources, and SAVE writes it back to a file.
 * The playlist those actions act on sits in a static field, so one action builds on what an
 * earlier one left there. Each step records a PlaylistStatus both in memory and in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Each
 * finished action reports through a broadcast, and every failure goes out as the ERROR broadcast.
 * CANCEL is acted on early, in onStartCommand, which sets flags that the worker thread checks
 * between steps.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320312_PlaylistManager extends IntentService {
	/**
	 * Intent actions and extra keys understood by this service; callers set the action and extras,
	 * and the broadcast actions below tell them how a request ended.
	 */
	public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager.action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager.action.CANCEL";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Private preferences file and key that hold the last status name, shared by writeStatus and
	 * readStatus.
	 */
	private static final String PREFERENCES_FILE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320312.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and replaces these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio320312_PlaylistManager() {
		super("Audio320312_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so destroying the service does not
		// mark a save as cancelled; otherwise a running or pending loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a load stopped partway reports
				// CANCELLED_LOADING rather than NOT_LOADED. The cancelled flag is only ever set to
				// true, so once set, every later LOAD or EXPAND this instance handles ends as
				// cancelled.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// EXTRA_STATUS carries what loadPlaylist wrote: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					final Intent doneIntent = new Intent();
					doneIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra(EXTRA_STATUS, status.name());
					doneIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(doneIntent);
					return;
				}
				if (playlist != null) {
					final Intent doneIntent = new Intent();
					doneIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a failed or stale load keeps
					// the previous playlist.
					currentPlaylist = playlist;
					doneIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(doneIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here so the error broadcasts below still name the playlist
				// that expansion started from.
				final String playlistId = currentPlaylist.id;
				// A missing extra gives id 0, and getStringArray(0) throws
				// Resources.NotFoundException, which ends the expansion in ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename gives null, and null is not equal to the empty string, so
				// this test passes. savePlaylist then rejects the null name with ERROR_SAVING, but
				// only after the EXPANDED broadcast has already gone out.
				final boolean saveAfterExpanding = (!"".equals(saveAfterExpandingFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled || currentPlaylist == null) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander receives only id and name, so the other metadata is copied
						// from the current playlist before expand is called.
						playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (playlistBuilder != null) {
							try {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistBuilder.description = currentPlaylist.description;
								playlistBuilder.author = currentPlaylist.author;
								playlistBuilder.version = currentPlaylist.version;
								playlistBuilder.created = currentPlaylist.created;
								playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// The cancel check comes before the null check, so a cancelled expansion reports
				// CANCELLED_EXPANDING and not ERROR_EXPANDING.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				writeStatus(PlaylistStatus.EXPANDED);
				currentPlaylist = playlist;
				if (currentPlaylist != null) {
					final Intent doneIntent = new Intent();
					doneIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					sendBroadcast(doneIntent);
				}
				// The save goes through the same savePlaylist path as ACTION_SAVE, so it sends its
				// own SAVED or ERROR broadcast after the EXPANDED one.
				if (saveAfterExpanding) {
					savePlaylist(currentPlaylist, saveAfterExpandingFilename);
					return;
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file opens, is fresh enough and reads without an
	 * IOException; every other outcome returns null. On those paths, except cancellation, the
	 * reason is stored as STALE, NOT_FOUND or ERROR_LOADING. A cancelled open writes no status and
	 * is left for onHandleIntent's cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - playlistStore.timestamp;
				// A maxAge of zero or less turns the age check off. Otherwise a timestamp in the
				// future (negative age) or an older one is stale. For example, with the default
				// one day, a file stamped 90,000,000 ms ago is STALE.
				if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.read(this);
				writeStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet; a stored string must match a
	 * PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is written again here because after EXPAND the status is EXPANDED when this is
		// reached.
		writeStatus(PlaylistStatus.SAVING);
		// The loader is built around the playlist to be written and kept in playlistStore, where
		// onDestroy and CANCEL can reach it.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				final Intent doneIntent = new Intent();
				doneIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(doneIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void writeStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new status.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever writeStatus last set, so callers must write the failure
		// status before broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading for this check.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expansion can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag and the loader and expander states are set on the main thread, where
				// the worker thread sees them between its steps.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any running or pending loader
				// (unless saving) and expander.
				stopSelf();
			}
		}
		// The super call also queues this intent for onHandleIntent, where ACTION_CANCEL does
		// nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
