/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome with a broadcast. The last loaded or expanded playlist sits in a
 * static field that callers share through getCurrentPlaylist and setCurrentPlaylist. Every stage
 * writes its PlaylistStatus both to a volatile field and to private shared preferences, so other
 * components can poll isLoading, isSaving or isExpanding with their own context. CANCEL is acted
 * on in onStartCommand, on the main thread, by flagging whichever loader or expander the worker is
 * using, so a request already in progress can stop early.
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

/**
 * Loads, expands and saves playlists in an asynchronous manner.
 * This avoids file operations being carried out on the user interface thread.
 */
public class Audio320370_PlaylistManager extends IntentService {

	/** Broadcast actions */
	public static final String BROADCAST_ = "com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.broadcast.";

	/**
	 * Sent when EXPAND produced a playlist; carries the new playlist's id in EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_ + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_ + "PLAYLIST_LOADED";

	/**
	 * Sent when LOAD ended without a playlist and without being cancelled; carries EXTRA_STATUS
	 * and EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_ + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_ + "PLAYLIST_SAVED";

	/**
	 * Error broadcasts carry the status name current at send time, plus the file name or playlist
	 * id when known.
	 */
	public static final String BROADCAST_ERROR =
		BROADCAST_ + "ERROR";

	/** Extras for broadcasts */
	public static final String EXTRA_ = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.";

	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_ + "PLAYLIST_ID";

	public static final String EXTRA_FILENAME =
		EXTRA_ + "FILENAME";

	public static final String EXTRA_STATUS =
		EXTRA_ + "STATUS";

	/** Preference name */
	public static final String PREF_ = "com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager";

	/**
	 * Key inside the PREF_ preferences that holds the name of the last PlaylistStatus set.
	 */
	public static final String PREF_STATUS =
		"STATUS";

	public Audio320370_PlaylistManager() {
		super("Audio320370_PlaylistManager");
	}

	/**
	 * Cancellation flag
	 */
	private volatile boolean cancelled;

	/**
	 * Playlist expander
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Playlist loader
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Current playlist
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Mirrors the persisted status for this instance; onDestroy and the broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Opens the file first so its timestamp can be checked, and reads the body only when it is
	 * fresh enough. Returns null on a stale, missing, failed or cancelled load, and records the
	 * reason through setStatus.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist res = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {

			PlaylistStatus status = null;

			try {
				// The age is measured from before the open, so time spent opening does not count
				// against maxAge.
				long now = System.currentTimeMillis();

				this.loader.open(this, filename);

				// When the loader was cancelled but has not failed, neither branch matches and
				// status stays null.
				if (!this.loader.isCancelled() && ! this.loader.hasFailed()) {

					long age = now - this.loader.timestamp;

					// Example: maxAge 86400000 and a file written two hours ago gives age 7200000,
					// so it is read as FRESH. A maxAge of zero or less skips the check. A negative
					// age, meaning a timestamp later than now, counts as STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						res = this.loader.read(this);
						status = PlaylistStatus.FRESH;
					} else {
						// File is too old
						status = PlaylistStatus.STALE;
					}
				} else if (this.loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}

			} catch (FileNotFoundException e) {
				// Playlist file not found
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				// Playlist file loading error
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			// Status stays null when the loader was cancelled, so the LOADING status set
			// by the caller is kept.
			if (status != null) {
				setStatus(status);
			}
		}

		return res;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus res = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREF_, Context.MODE_PRIVATE);

		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				res = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return res;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING before any loader
	 * is made.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field lets CANCEL reach the save loader. onDestroy leaves it
			// alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null) {
				try {
					this.loader.save(this, filename);

					// Successfully saved the playlist
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcastIntent);

				} catch (IOException e) {
					// Playlist file saving error
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is current before the next step runs. The
	 * status must be non-null, or name() throws.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sp = getSharedPreferences(PREF_, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads this.status for EXTRA_STATUS, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if a playlist is being loaded or expanded.
	 *
	 * @return true if the playlist is currently being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if a playlist is being saved or expanded.
	 *
	 * @return true if the playlist is currently being saved or expanded
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (loader.isPending() || loader.isRunning()) {

					// Set loader as cancelled
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {

				// Set expander as cancelled
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String action;

		if (intent != null) {

			action = intent.getAction();

			// LOAD: LOADING is stored first, so readers polling isLoading see it for the whole
			// request.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours
				long maxAge = intent.getLongExtra(EXTRA_ + "MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist;

				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a playlist that was read is
					// still dropped if a cancel arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// User cancelled the request

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a playlist was actually
							// loaded.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}

					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds what loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty file name fails at once, without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Snapshot taken so the id used in later broadcasts does not change if
				// setCurrentPlaylist is called from another thread.
				Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;

				if (oldPlaylist != null) {

					oldPlaylistId = oldPlaylist.id;

					// All four ids must name string arrays. getStringArray throws
					// Resources.NotFoundException for Resources.ID_NULL, which ends in
					// ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_ + "FILES_RES_ID", Resources.ID_NULL);
					int titlesResId = intent.getIntExtra(EXTRA_ + "TITLES_RES_ID", Resources.ID_NULL);
					int descrResId = intent.getIntExtra(EXTRA_ + "DESCRIPTIONS_RES_ID", Resources.ID_NULL);
					int trackTypesResId = intent.getIntExtra(EXTRA_ + "TRACK_TYPES_RES_ID", Resources.ID_NULL);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name passes through, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						(("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_ + "SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						// User cancelled the request
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {

						if (oldPlaylist != null) {

							Resources res = getResources();

							if (res != null) {

								// The expander starts from the old playlist's id and name; the
								// other metadata is copied below, before expand runs.
								this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

								if (this.expander != null) {

									// Load files, titles, descriptions and track type lists
									try {
										String[] files = res.getStringArray(filesResId);
										String[] titles = res.getStringArray(titlesResId);
										String[] descriptions = res.getStringArray(descrResId);
										String[] trackTypeNames = res.getStringArray(trackTypesResId);

										this.expander.version = oldPlaylist.version;
										this.expander.sourceUrl = oldPlaylist.sourceUrl;
										this.expander.author = oldPlaylist.author;
										this.expander.description = oldPlaylist.description;

										// The four string arrays are handed to expand, and build
										// produces the new Playlist.
										playlist = this.expander.expand(files, titles, descriptions, trackTypeNames).build();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					// Checked after expansion, so a cancel that arrived during expand wins over
					// any result.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						// User cancelled the request
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);

						return;
					}

					if (playlist != null) {

						// Expanded playlist

						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {

							// The EXPANDED broadcast goes out before saving, so receivers get the
							// playlist id even if the save then fails.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}

					} else {

						// Error expanding the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}

				} else {

					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.action.SAVE".equals(action)) {

				// Trying to save the current playlist

				setStatus(PlaylistStatus.SAVING);

				// If currentPlaylist is null, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			// Runs on the main thread while the worker may be busy, so these flags take effect in
			// the middle of a request; stopSelf then ends the service.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320370.PlaylistManager.action.CANCEL".equals(action)) {
				// Set the cancelled flag to true
				cancelled = true;

				// Set the loader as cancelled
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Set the expander as cancelled
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Finish the service
				stopSelf();
			}
		}

		// The super call still queues the intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
