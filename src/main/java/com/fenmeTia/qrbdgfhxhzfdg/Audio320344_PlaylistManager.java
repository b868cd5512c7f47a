/*
 * Loads, expands and saves one playlist on the IntentService's worker thread, one intent at a
 * time, while a CANCEL intent acts at once from onStartCommand on the main thread. Every step
 * records a PlaylistStatus both in the volatile status field and in a private SharedPreferences
 * file, so other components can poll it through readStatus and the is… helpers. Results go out as
 * broadcasts. The playlist produced by a successful load or expand is kept in a static field. A
 * later EXPAND or SAVE works on that field, so LOAD (or setCurrentPlaylist) must come first.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320344_PlaylistManager extends IntentService {

	/**
	 * LOAD, SAVE and EXPAND are dispatched in onHandleIntent. CANCEL is acted on in onStartCommand
	 * and then ignored when it reaches the queue.
	 */
	public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.action.CANCEL";
	/**
	 * These keys are read from incoming intents and also written into outgoing broadcasts.
	 * EXTRA_STATUS always holds a PlaylistStatus name.
	 */
	private static final String EXTRA_PREFIX = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Every broadcast carries CATEGORY_DEFAULT. BCAST_PARSE_ERROR is sent for all failures and
	 * cancellations, not only parse problems.
	 */
	private static final String BCAST_PREFIX = "com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager.broadcast.";
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BCAST_PARSE_ERROR = BCAST_PREFIX + "ERROR";

	/**
	 * The file holds a single key with the last status name.
	 */
	private static final String PREFS_FILE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320344.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each intent and can be read through getCurrentPlaylist. It is only
	 * replaced after a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so any later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	

	public Audio320344_PlaylistManager() {
		super("Audio320344_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for the saving loader, so it is left alone while
		// SAVING to let the save finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				Playlist playlist = null;
				// A missing or empty name fails before any loader is created. The error broadcast
				// then carries that null or empty name.
				if (fileName == null || "".equals(fileName)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is dropped.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
				} else if (playlist == null) {
					// notify about it
					Intent si = new Intent();
					si.setAction(BCAST_PLAYLIST_NOT_LOADED);
					si.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist wrote (STALE, NOT_FOUND or ERROR_LOADING).
					si.putExtra(EXTRA_STATUS, status.name());
					si.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(si);
				} else {
					// send message that the playlist was loaded
					if (playlist != null) {
						Intent si = new Intent();
						si.setAction(BCAST_PLAYLIST_LOADED);
						si.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is only replaced on success; a failed load keeps the
						// previous one.
						currentPlaylist = playlist;
						si.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(si);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on the playlist already held, so without a prior LOAD or
				// setCurrentPlaylist it fails with ERROR_EXPANDING.
				Playlist origPlaylist = Audio320344_PlaylistManager.currentPlaylist;
				if (origPlaylist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String playlistId = origPlaylist.id;
				// An absent resource id defaults to 0. getStringArray(0) throws NotFoundException,
				// which is caught below and leaves playlist null, giving ERROR_EXPANDING.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string test. If saving was requested,
				// savePlaylist then rejects the null name with ERROR_SAVING.
				final boolean saveAfter = 
						(!"".equals(fileName)) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, origPlaylist.id);
					return;
				} else {
					if (origPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before any work starts, so
							// onStartCommand or onDestroy can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								try {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									expander.name = origPlaylist.name;
									expander.author = origPlaylist.author;
									expander.description = origPlaylist.description;
									// give the files data to the expander and get the finished playlist object
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				// check whether expanding was cancelled
				if (this.expander != null && this.expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				} else if (playlist != null) {
					// When saveAfter is set, savePlaylist later overwrites this status with SAVING
					// and then SAVED or ERROR_SAVING.
					writeStatus(PlaylistStatus.EXPANDED);
					// send message that the playlist was expanded
					if (playlist != null) {
						Intent si = new Intent();
						si.setAction(BCAST_PLAYLIST_EXPANDED);
						si.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						si.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(si);
					}
					if (saveAfter) {
						savePlaylist(playlist, fileName);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(Audio320344_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is currently held; a null playlist or a missing name
				// gives ERROR_SAVING.
				savePlaylist(Audio320344_PlaylistManager.currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * All three helpers read the persisted status rather than the instance field, so callers need
	 * no reference to the service. EXPANDING counts as both loading and saving here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio320344_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio320344_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * @param maxAgeMs
	 *            maximum age of the playlist file; if it is older (or its
	 *            timestamp lies in the future), loading fails with status
	 *            STALE. A value of 0 or less disables the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// now is sampled before open, so time spent opening the file does not add to the
				// age.
				final long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				// A failed header writes ERROR_LOADING; a cancel writes nothing, the caller reports it.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
				// passes a 86,400,000 limit. A timestamp of 1,100,000 gives an age of −100,000,
				// which is STALE.
				final long age = now - this.loader.timestamp;
				if ((maxAgeMs > 0L) && (age < 0L || age > maxAgeMs)) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				result = this.loader.read(this);
				writeStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, final String fileName) {
		// A null or empty name fails here before the loader field is replaced.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		} else {
			writeStatus(PlaylistStatus.SAVING);
		}
		// Replacing the shared loader field is why onDestroy skips cancelling while the status is
		// SAVING.
		if (null == (this.loader = new Playlist.PlaylistLoader(playlist))) {
			return;
		}
		try {
			this.loader.save(this, fileName);
			writeStatus(PlaylistStatus.SAVED);
			Intent si = new Intent();
			si.setAction(BCAST_PLAYLIST_SAVED);
			si.addCategory(Intent.CATEGORY_DEFAULT);
			si.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(si);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException.
		writeStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	/**
	 * The field is set first so an error broadcast sent next reports this status. commit() writes
	 * synchronously, so readStatus sees the value at once.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_STATUS)) {
			String name = sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	/**
	 * The broadcast reports the current status field, so callers must call writeStatus before
	 * this. The requirement argument is the file name when one is known.
	 */
	private void sendErrorBroadcast(String requirement, String playlistId) {
		Intent si = new Intent();
		si.setAction(Audio320344_PlaylistManager.BCAST_PARSE_ERROR);
		si.addCategory(Intent.CATEGORY_DEFAULT);
		String status = this.status.name();
		si.putExtra(Audio320344_PlaylistManager.EXTRA_STATUS, status);
		if (requirement != null) {
			si.putExtra(Audio320344_PlaylistManager.EXTRA_FILENAME, requirement);
		}
		if (playlistId != null) {
			si.putExtra(Audio320344_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(si);
	}
}
