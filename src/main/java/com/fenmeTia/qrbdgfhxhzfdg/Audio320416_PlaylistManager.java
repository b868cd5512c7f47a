/*
 * Runs playlist work on IntentService's single worker thread: LOAD reads a file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as broadcasts, and the newest playlist is kept in a
 * static field that other code reads through getCurrentPlaylist. Each status change is committed
 * to SharedPreferences, so the static helpers such as isLoading can query it from any
 * ContextWrapper. CANCEL is acted on in onStartCommand on the main thread, where it sets a flag
 * and signals the loader and expander while the worker may still be busy.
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

public class Audio320416_PlaylistManager extends IntentService {
	/**
	 * Action strings matched in onHandleIntent and onStartCommand; the broadcast and extra names
	 * below form the reply protocol that receivers filter on.
	 */
	protected static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.action.LOAD";
	protected static final String PLAYLIST_MANAGER_STATUS_SHARED_PREFS = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_SHARED_PREFS_KEY = "STATUS";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.action.CANCEL";
	protected static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.ERROR";
	protected static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	protected static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	protected static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	protected static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// long maxAgeMillisecs -- if negative or zero, no age checking
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives a single service instance; it is replaced only after a successful load
	 * or expansion, and SAVE and EXPAND both work on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last persisted status; sendErrorBroadcast and the NOT_LOADED broadcast
	 * read it, so setStatus must run before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;

	public Audio320416_PlaylistManager() {
		super("Audio320416_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IO error. Sets FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING. On cancel it sets no status, so LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		PlaylistStatus newStatus;

		if (loader != null) {
			try {
				// grab the time before loading
				long start = System.currentTimeMillis();
				// load the playlist file
				loader.open(this, filename);

				if (!loader.isCancelled()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						// Example: maxAgeMillisecs of one day (86400000) and a timestamp two hours
						// before start gives age 7200000, which passes and reads the file as
						// FRESH; a timestamp later than start gives a negative age and counts as
						// STALE.
						long age = start - loader.timestamp;

						if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
							result = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
							result = null;
						}
					}
				}

				return result;
			} catch (FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}

		return result;
	}

	/**
	 * Reads what setStatus last committed; the stored text is always an enum name written by
	 * setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_STATUS_SHARED_PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_SHARED_PREFS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING with an error broadcast; the filename extra is added only when it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader built from the playlist replaces any load-time loader; while the
			// status is SAVING, onDestroy leaves it running.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast successful save, including filename
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// all done with save
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted when the service is destroyed; loads and
		// expansions are signalled to stop.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				// signal the loader to cancel
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			// signal the expander to cancel
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a caller of getStatus on another thread sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// persist status in SharedPreferences

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_SHARED_PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS_SHARED_PREFS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistID);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);

		// EXPANDING counts as both loading and saving for these queries, since an expansion can
		// end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD always starts by persisting LOADING; if the loader is cancelled inside
			// loadPlaylist, no other status is set there and the cancellation branch below
			// replaces it with CANCELLED_LOADING.
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// load the specified playlist
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Any of three signals marks the load as cancelled: the CANCEL flag, the
					// current loader's state, or an expander left from an earlier request.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// broadcast PLAYLIST_LOADED
							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast goes out, so a
								// receiver calling getCurrentPlaylist sees the new one.
								setCurrentPlaylist(playlist);
								loaded.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
								sendBroadcast(loaded);
							}
						} else {
							// Reached when loadPlaylist returned null without cancellation; the
							// status extra tells receivers whether the file was STALE, NOT_FOUND
							// or failed with ERROR_LOADING.
							Intent notLoaded = new Intent();
							notLoaded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							notLoaded.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on a playlist already held in the static field; with none, it
				// ends in ERROR_EXPANDING and an error broadcast with neither filename nor ID.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					// The ID is captured here because the playlist variable is set to null on
					// failure, and the error broadcasts below still need to carry it.
					String playlistID = playlist.id;
					// All four IDs must be supplied. 0 is not a resource ID, and getStringArray(0)
					// throws Resources.NotFoundException, which ends in ERROR_EXPANDING.
					int filesResID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A null filename still allows saving here because only the empty string is
					// excluded; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);

							if (expander != null) {
								try {
									String[] files = res.getStringArray(filesResID);
									String[] titles = res.getStringArray(titlesResID);
									String[] descriptions = res
											.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);
									// The expander was built with only the ID and name, so the
									// remaining metadata is copied from the source playlist before
									// build produces the replacement.
									this.expander.description = playlist.description;
									this.expander.version = playlist.version;
									this.expander.author = playlist.author;
									this.expander.created = playlist.created;
									playlist = expander.expand(files, titles, descriptions,
											trackTypes).build();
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

					// A cancelled expander wins over any result it produced, so a partially
					// expanded playlist is never stored or broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// broadcast expanded playlist
							Intent expanded = new Intent();
							expanded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expanded.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expanded);
						}

						// Saving runs after the EXPANDED broadcast and moves the persisted status
						// on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not remain
						// as the final status.
						if (saveAfterExpanding) {
							// save the expanded playlist to filename
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Nothing to do here: cancellation already happened in onStartCommand before this
				// queued intent reached the worker.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Handled here rather than in onHandleIntent because the worker thread processes
			// intents one at a time and would reach CANCEL only after the running job finished.
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					// signal the loader to cancel as soon as possible.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null) {
					// signal the expander to cancel as soon as possible
					this.expander.cancel();
				}

				stopSelf();
			}
		}
		// Calling super still enqueues every intent, CANCEL included, for onHandleIntent on the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
