/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying a file name,
 * playlist id or status name. A load reads a saved playlist only if its timestamp is within a
 * maximum age. An expand fills the current playlist from four string-array resources, and a save
 * writes it to a named file. The last loaded or expanded playlist sits in a static field that
 * expand and save read. Every status change is also committed to shared preferences so other
 * components can query it through the static helpers, while a cancel intent acts in onStartCommand
 * on the running loader or expander.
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
 * Dedicated thread for loading, expanding and saving Playlists.
 */
public class Audio320342_PlaylistManager extends IntentService {

	/**
	 * The static getters read this same preferences file, so both sides must keep using this name.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320342.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service run while the process lives, letting an expand or
	 * save act on a playlist loaded earlier.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread; savePlaylist also stores its writing loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;

	public Audio320342_PlaylistManager() {
		super(Audio320342_PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
				// An absent or empty file name fails at once with ERROR_LOADING, without creating
				// a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a cancel can arrive while loadPlaylist runs;
					// an expander left cancelled by an earlier expand also counts.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast goes out, so
								// receivers calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(newPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached when the file was stale, missing or failed to load; the
							// status name in the extra tells receivers which.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Overwrites whatever status loadPlaylist left, so a cancelled load
						// reports CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					Playlist completedPlaylist = null;
					// All four ids are required; a missing id reads as 0, which names no resource,
					// so getStringArray throws and the expand ends in ERROR_EXPANDING.
					final int owningDataResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int ownerResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int scopeResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test, so after expanding, savePlaylist rejects it
					// and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this intent was handled stops the expand before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so a cancel from onStartCommand
							// or onDestroy can reach it mid-expand.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								try {
									final String[] titles = res.getStringArray(ownerResId);
									final String[] descriptions = res.getStringArray(scopeResId);
									final String[] files = res.getStringArray(owningDataResId);
									final String[] types = res.getStringArray(typeResId);
									// The expander is built from id and name only, so the
									// remaining metadata is copied over; the arrays go in as
									// files, titles, descriptions, types.
									expander.name = playlistToExpand.name;
									expander.author = playlistToExpand.author;
									expander.description = playlistToExpand.description;
									expander.source = playlistToExpand.source;
									completedPlaylist = expander.expand(files, titles, descriptions, types).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Cancellation wins over a result: a cancelled expander reports
					// CANCELLED_EXPANDING and its playlist is not made current.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (completedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (completedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(completedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, completedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED followed by
						// SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(completedPlaylist, playlistName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current now; none, or an absent name, becomes
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During a save the field holds the saving loader, and the SAVING check keeps that write
		// from being flagged as cancelled.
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
		// Runs on the main thread as soon as the intent arrives, so cancellation reaches work in
		// progress instead of queueing behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell failures apart, such as CANCELLED_EXPANDING from
		// ERROR_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long whenTried = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The time is taken before opening; with the default 86400000 ms limit, a file
					// stamped 1000 ms earlier gives ageMillis 1000 and is read.
					final long ageMillis = whenTried - loader.timestamp;
					// A limit of zero or less accepts any timestamp; a timestamp later than the
					// attempt gives a negative age and counts as STALE, returning null.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		boolean error = false;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		// A null playlist, an absent or empty name and a failed write all end in one ERROR_SAVING
		// broadcast.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes synchronously, so getStatus called afterwards sees the new value; the
		// field copy feeds broadcast extras.
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads preferences rather than the instance field, so it needs no running service; UNKNOWN if
	 * nothing was stored, and valueOf throws on text matching no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				returnStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnStatus;
	}
	
	/**
	 * Expansion counts as loading too.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = Audio320342_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return Audio320342_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also true during EXPANDING.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = Audio320342_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Null until a load or expand succeeds in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
}
