/*
 * Runs playlist work on the single worker thread of an IntentService. LOAD reads a playlist file
 * through a Playlist.PlaylistLoader and rejects it when it is too old. EXPAND rebuilds the shared
 * playlist from four string-array resources with a Playlist.PlaylistExpander, and SAVE writes the
 * shared playlist through a loader. CANCEL is acted on at once in onStartCommand on the main
 * thread, by flagging the running loader or expander and stopping the service. Results reach
 * callers as broadcasts, and each status change is persisted in private preferences so the static
 * query methods can report progress without a service instance.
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
 * Background service that loads, expands and saves the shared playlist.
 * <p>
 * Every request is queued and will be processed sequentially.
 */
public class Audio320438_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent and never cleared, so once set, each later LOAD or EXPAND
	 * handled by this instance ends as cancelled. It is volatile because the main thread writes it
	 * and the worker thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load and each save, and kept so the cancel path and onDestroy can flag it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced by each EXPAND and not reset afterwards, so the LOAD cancel check can also see an
	 * expander from an earlier request.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last value passed to setStatus. Broadcasts carry its name, and onDestroy reads it to leave a
	 * save's loader alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Process-wide playlist, replaced by a successful LOAD or EXPAND and read as the input of
	 * EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;

	static Playlist getPlaylist() {
		return sharedPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/** Just call super constructor. */
	public Audio320438_PlaylistManager() {
		super("Audio320438_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs when the queue is empty or after stopSelf. It only flags the workers and does not wait
	 * for them.
	 */
	@Override
	public void onDestroy() {
		// Try to stop any operation.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// While SAVING the loader is not flagged, so destroying the service does not mark a
			// save as cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
	 * running on the worker thread. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Just stop this service when the cancel intent has been received. This calls onDestroy() on this same service.
		if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

	/**
	 * Runs on the worker thread, one intent at a time in arrival order. Error paths set their
	 * final status before broadcastError, because the broadcast carries the current status name.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.action.LOAD".equals(action)) {

				final Playlist playlist;

				// Load the playlist.

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day. A value of 0 or below turns the
				// age check off in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Start the loader and load the playlist.
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel can arrive at any point during loadPlaylist, so it is checked
				// afterwards. A cancelled run reports CANCELLED_LOADING even if a playlist was
				// read, and the shared playlist is left unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {

					// Error loading the playlist.
					Intent i = new Intent();
					i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING. It
					// stays LOADING when the loader was cancelled.
					i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.action.EXPAND".equals(action)) {

				// Expand the current shared playlist.

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs an earlier LOAD or setPlaylist call, and with no shared playlist it
				// fails at once.
				Playlist oldPlaylist = Audio320438_PlaylistManager.getPlaylist();
				Playlist expandedPlaylist = null;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;

				// Resource ids of the string arrays holding the tracks.
				int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
				// A missing extra gives 0, which is never a valid resource id, so getStringArray
				// throws Resources.NotFoundException, which ends in ERROR_EXPANDING.
				int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so with the flag set the save is attempted and
				// fails in savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {

					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before expand() runs, so a cancel
						// can reach it.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							try {
								String[] fileUrls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(typesResId);

								// Set old overall information to the expander to build a new playlist.
								expander.author = oldPlaylist.author;
								expander.created = oldPlaylist.created;
								expander.description = oldPlaylist.description;
								expander.image = oldPlaylist.image;
								// If any resource is missing, the exception comes before expand(),
								// which leaves expandedPlaylist null and leads to ERROR_EXPANDING
								// below.
								expandedPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// A null expander counts as not cancelled, and a cancelled expander wins over a
				// built playlist.
				if (expander == null || !expander.isCancelled()) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers calling getPlaylist() get the expanded one.
							Audio320438_PlaylistManager.setPlaylist(expandedPlaylist);
							i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// Saves within this same call, so the status moves from EXPANDED to
							// SAVING, then to SAVED or ERROR_SAVING, with a second broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancelling is handled in onStartCommand().
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.action.SAVE".equals(action)) {

				// Save the playlist.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared when this intent is handled, including the
				// result of an earlier queued LOAD or EXPAND.
				savePlaylist(Audio320438_PlaylistManager.getPlaylist(),
						intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh. Otherwise it returns null and leaves NOT_FOUND, STALE or ERROR_LOADING in status; a
	 * cancel leaves the status unchanged. The time is read before open(), so time spent opening is
	 * not counted in the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTimeMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed loader gives ERROR_LOADING. A cancelled one sets no status here.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				} else {

					// The playlist is stale when it is older than the maximum age or its age is negative.
					boolean stale = false;
					// With a max age of 86400000, a timestamp 3600000 ms old is fresh and one
					// 90000000 ms old is stale. One 5000 ms in the future gives -5000, which is
					// stale unless the max age is 0 or below.
					long timeDiff = currentTimeMillisecs - loader.timestamp;

					if (maxAgeMillisecs <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMillisecs)) {
						stale = false;
					} else {
						stale = true;
					}
					if (!stale) {
						ret = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
						ret = null;
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				ret = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Writes the playlist through a new loader that wraps it. Storing that loader in the field
	 * lets a cancel arriving during the save flag it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again because the EXPAND branch calls this directly, without the SAVE branch's
		// setStatus.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {

			// This "loader" is never null.
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			// It's saved. Broadcast it.
			Intent i = new Intent();
			i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Replaces the shared playlist before broadcasting. A null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			Audio320438_PlaylistManager.setPlaylist(playlist);
			i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		}
	}

	/**
	 * FILENAME and PLAYLIST_ID are added only when they are not null. STATUS is whatever the last
	 * setStatus left.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns has the new
	 * value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		// Persist the status.
		SharedPreferences preferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when nothing is stored. The value outlives the service and stays at the last
	 * status, such as SAVED. valueOf throws IllegalArgumentException for a stored name that is not
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// Read the status.
		SharedPreferences preferences = ctx.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320438.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading as well as LOADING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts here, so isLoading and isSaving are both true while expanding.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
