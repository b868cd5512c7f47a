/*
 * Runs playlist work on a background queue: load a playlist file, build an expanded playlist from
 * string-array resources, or save the current one. onHandleIntent handles one action per request,
 * and onStartCommand checks for cancel before the request is queued. Results go into the static
 * current playlist and are announced through broadcasts. Each step records a PlaylistStatus in
 * private SharedPreferences so other components can poll it with readStatus and the is… helpers.
 * Expand and save act on the current playlist, so they depend on an earlier load or expand having
 * set it.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320390_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, and it also names the preferences
	 * file that holds the status.
	 */
	static final String BASE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320390.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts
	static final String EXTRA_BASE = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager";
	static final String ACTION_LOAD_PLAYLIST = BASE + ".action." + "LOAD";
	static final String ACTION_EXPAND_PLAYLIST = BASE + ".action." + "EXPAND";
	static final String ACTION_SAVE_PLAYLIST = BASE + ".action." + "SAVE";
	static final String ACTION_CANCEL = BASE + ".action." + "CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = BASE + ".broadcast."
			+ "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + ".broadcast."
			+ "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BASE + ".broadcast." + "ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = BASE + ".broadcast."
			+ "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BASE + ".broadcast."
			+ "PLAYLIST_SAVED";
	static final String EXTRA_FILENAME = EXTRA_BASE + ".extra." + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra."
			+ "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra." + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra." + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra."
			+ "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra."
			+ "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra."
			+ "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra."
			+ "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_BASE + ".extra." + "STATUS";
	static final String PREFS_NAME = BASE;
	static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives one service instance and can be read by any caller through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, which is why these fields are volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status, kept in step with the stored one by setStatus, and sent
	 * in the STATUS extra of error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null if the file is missing, unreadable, stale, cancelled or failed. On cancel the
	 * status is left as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening the file is not counted
				// in the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns off the age check. Otherwise the file must
					// not be dated in the future. For example, with the default 86400000 ms, a
					// file written two hours ago has age 7200000 and loads as FRESH, while one 25
					// hours old is STALE and returns null.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.read(this);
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

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name, but setStatus only ever writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			savedStatus = PlaylistStatus.valueOf(prefs.getString(
					PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return savedStatus;
	}

	public Audio320390_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio320390_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty playlist or filename skips the write and reports ERROR_SAVING; in the
		// save action this happens when nothing has been loaded or expanded yet.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers must call setStatus before this to
	 * report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		// Expanding counts as loading here and as saving in isSaving, because an expand request
		// can end with a save.
		return (savedStatus == PlaylistStatus.LOADING)
				|| (savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		return (savedStatus == PlaylistStatus.SAVING)
				|| (savedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cancel a write
		// in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING stays stored if the loader is cancelled inside loadPlaylist, until it is
				// replaced with CANCELLED_LOADING below.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel flagged by onStartCommand, or a cancelled loader or expander, takes
					// priority over whatever loadPlaylist returned.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before sending, so receivers calling
						// getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expanding works on whatever playlist an earlier load or expand left here.
				// Resource ids default to 0, which names no array and ends in ERROR_EXPANDING.
				Playlist inputPlaylist = getCurrentPlaylist();
				if (inputPlaylist != null) {
					// The id is captured up front so the cancel and error broadcasts below can
					// name the input playlist.
					final String id = inputPlaylist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so save can be true without a
					// filename; savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else {
						if (inputPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										inputPlaylist.id, inputPlaylist.name);
								if (expander != null) {
									try {
										final String[] urls = resources
												.getStringArray(filesResId);
										final String[] titles = resources
												.getStringArray(titlesResId);
										final String[] descriptions = resources
												.getStringArray(descriptionsResId);
										final String[] trackTypes = resources
												.getStringArray(trackTypesResId);

										// Metadata is copied from the input playlist; only the
										// track lists come from the resource arrays.
										expander.description = inputPlaylist.description;
										expander.image = inputPlaylist.image;
										expander.author = inputPlaylist.author;
										expander.category = inputPlaylist.category;

										playlist = expander.expand(urls, titles,
												descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					// This status can only come from the cancel branch above, which has already
					// broadcast, so nothing is sent twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before expanding
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs only after EXPANDED has been broadcast and the current
						// playlist replaced, so the saved file matches what receivers were told
						// about.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current; with none, savePlaylist records ERROR_SAVING
				// and broadcasts an error.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running on the worker thread.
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
		return super.onStartCommand(intent, flags, startId);
	}

}
