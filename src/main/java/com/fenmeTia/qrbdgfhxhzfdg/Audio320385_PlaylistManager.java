/*
 * Runs background jobs that load, expand and save a single playlist, and reports the results
 * through broadcasts and a static shared playlist reference. Each LOAD, EXPAND or SAVE request
 * runs in onHandleIntent on the IntentService worker thread. Every step records its progress in
 * the status field and in private SharedPreferences under "STATUS", so the static readStatus
 * helpers can report it from any context. A successful load or expand stores its result in
 * sharedPlaylist before broadcasting, and a later EXPAND or SAVE reads it from there. CANCEL is
 * handled in onStartCommand on the main thread, which flags the request and cancels the active
 * loader or expander.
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

public class Audio320385_PlaylistManager extends IntentService {

	/**
	 * Returns the playlist last stored by a successful load, a successful expand or
	 * setSharedPlaylist; it is null until one of those runs.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Audio320385_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio320385_PlaylistManager() {
		super("Audio320385_PlaylistManager");
	}

	/**
	 * These checks read the persisted status rather than a service field, so they work without a
	 * running instance. When no status was ever written they see UNKNOWN and return false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the STATUS key is absent. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in setStatus, or this method never sees the
		// status the service writes.
		SharedPreferences prefs =
				context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager",
									Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status_string = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(status_string);
			}
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is marked cancelled only when the status is not SAVING, because savePlaylist
	 * reuses the loader field. This lets a save that is in progress finish while a load is cut
	 * short.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL can reach a request
	 * that is already running on the worker thread through the volatile fields.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			
				if (expander != null) {
					expander.cancel();
				}
			
				// Asking the service to stop leads to onDestroy and its cancellation checks.
				// onHandleIntent has no branch for the CANCEL action.
				stopSelf();
			}
		}

		// this will run onHandleIntent() if not otherwise destroyed
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Intents arrive here one at a time on the worker thread, so only one load, expand or save
	 * runs at once.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				// A null or empty filename is rejected before any loader is made, and the error
				// broadcast carries that filename if it is non-null.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					
				} else {
					playlist = loadPlaylist(filename,maxAgeMillis);
					// Cancellation is checked after loading because a CANCEL can arrive while the
					// load runs. A playlist that was read is then discarded. The expander check
					// covers one left from an earlier expand on this instance.
					if (cancelRequested ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);

					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before sendBroadcast so that receivers
							// calling getSharedPlaylist already find it.
							sharedPlaylist = playlist;
							broadcast.putExtra(BROADCAST_EXTRA_FILENAME,filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is the one loadPlaylist set, so receivers can tell
						// an old file from a missing or unreadable one.
						broadcast.putExtra(BROADCAST_EXTRA_STATUS,status.name());
						broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The expansion starts from the playlist already in memory, and copies its id,
				// name, category, author, description and version.
				Playlist existing = sharedPlaylist;
				if (existing == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				// The id is kept so that every later error broadcast names the playlist that
				// failed to expand.
				String playlist_id = existing.id;
				// A missing id extra leaves 0, which is not a valid resource id, so getStringArray
				// throws Resources.NotFoundException and the expand ends in ERROR_EXPANDING.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,     0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,    0);
				int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save after expanding happens only if the extra is true and the filename is not
				// empty. A null filename passes this check, but savePlaylist then reports
				// ERROR_SAVING.
				boolean save_after = (! "".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) :
															   false;

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,existing.id);
					return;

				} else if (existing != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(existing.id,existing.name);

						if (expander != null) {
							try {
								// If any of the four resource ids cannot be resolved, the catch
								// below leaves playlist null, and the request ends in
								// ERROR_EXPANDING.
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descripResId);
								String[] types = resources.getStringArray(typesResId);
								Playlist.PlaylistExpander local_expander = expander;

								local_expander.category = existing.category;
								local_expander.author = existing.author;
								local_expander.description = existing.description;
								local_expander.version = existing.version;
								playlist = local_expander.expand(filenames,titles,descriptions,types).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// The expander can be cancelled from onStartCommand or onDestroy while expand
				// runs. This is checked before success so that a cancelled result is not
				// published.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlist_id);

				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,playlist.id);
						sendBroadcast(broadcast);
					}

					// The save sends its own PLAYLIST_SAVED or error broadcast after EXPANDED, and
					// leaves the status at SAVED or ERROR_SAVING.
					if (save_after) {
						savePlaylist(playlist,filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlist_id);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever the last load or expand left in sharedPlaylist. If that is
				// null, the request ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist,filename);
			}
		}
	}

	/**
	 * The playlist is read only when the file opens and its timestamp is within maxAgeMillis. For
	 * example, with the default 86400000 and a file from two hours ago, delta_millis is 7200000,
	 * so it is read and marked FRESH. A timestamp in the future gives a negative delta, which is
	 * STALE unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.open(this,filename);
				// If open ends cancelled without failing, no status is set here. The status stays
				// LOADING, null is returned, and the caller's cancel check turns it into
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long delta_millis = now - loader.timestamp;
					if (maxAgeMillis <= 0 ||
						((delta_millis >= 0) && (delta_millis <= maxAgeMillis))) {

						playlist = loader.read(this);
						// FRESH is set only after read returns. An IOException from read skips it,
						// and the catch sets ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		final boolean error_saving =
			(playlist == null) ||
			(filename == null) ||
			"".equals(filename);

		if (! error_saving) {
			setStatus(PlaylistStatus.SAVING);
		
			// The save goes through the loader field, so onDestroy can see SAVING and leave this
			// loader alone.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(BROADCAST_EXTRA_FILENAME,filename);
					sendBroadcast(broadcast);
				
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	/**
	 * The field is set first for this instance's broadcasts. commit() writes synchronously, so
	 * readStatus sees the new value once this method returns.
	 */
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;

		SharedPreferences prefs =
				this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager",
									Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("STATUS",new_status.name());
				edit.commit();
			}
		}
	}

	// Sends an error broadcast carrying the current status and, when given,
	// the filename and playlist id of the failed request.
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BROADCAST_EXTRA_STATUS,status.name());

		if (filename != null) {
			broadcast.putExtra(BROADCAST_EXTRA_FILENAME,filename);
		}

		if (playlist_id != null) {
			broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,playlist_id);
		}

		sendBroadcast(broadcast);
	}

	/**
	 * These fields are volatile because the worker thread writes them and the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;

	/**
	 * Being static, this survives between service instances for as long as the process lives.
	 */
	private static Playlist sharedPlaylist;

	static final String ACTION_LOAD       = "com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE       = "com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND     = "com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL     = "com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.action.CANCEL";

	/**
	 * The request extra for the filename uses the same key as BROADCAST_EXTRA_FILENAME, so one key
	 * names the file in both directions.
	 */
	static final String EXTRA_FILENAME    = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID        = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID       = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID  = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS    = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String BROADCAST_EXTRA_FILENAME    = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_EXTRA_STATUS      = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

	/**
	 * Receivers match these actions with CATEGORY_DEFAULT, which every broadcast here adds.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED      = "com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED       = "com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR       = "com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
}
