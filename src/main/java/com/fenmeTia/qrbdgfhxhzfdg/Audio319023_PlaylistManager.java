/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around a single static current playlist that load and expand replace and save writes out. Expand
 * and save act on whatever a successful load or setCurrentPlaylist left there, so one of those
 * must come first. Each step records a PlaylistStatus in a field and in private shared
 * preferences, which the static getStatus and is* helpers read without binding. Results go out as
 * default-category broadcasts, and a cancel request is caught in onStartCommand so it reaches the
 * operation in flight through the volatile fields.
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

public class Audio319023_PlaylistManager extends IntentService {

	/**
	 * Actions this service accepts: LOAD, EXPAND and SAVE are handled in onHandleIntent, and
	 * CANCEL in onStartCommand.
	 */
	static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.action.SAVE";

	static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.action.LOAD";

	static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.action.EXPAND";

	static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.action.CANCEL";

	/**
	 * ERROR carries EXTRA_STATUS plus whichever of the filename or playlist id the failing step
	 * knew.
	 */
	static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.ERROR";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

	static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * A value of zero or less turns the age check in loadPlaylist off; if the extra is absent,
	 * DEFAULT_MAX_AGE applies.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio319023.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";
	
	private static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours * 60 minutes * 60 seconds * 1000 milliseconds

	/**
	 * Static, so it outlives the service instance that set it; load and expand replace it only on
	 * success.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread, can
	 * reach the loader in flight.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Once set it stays true for this instance, so any later load or expand it handles ends as
	 * cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio319023_PlaylistManager() {

		super("Audio319023_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file is FRESH; otherwise returns null with status
	 * NOT_FOUND, STALE or ERROR_LOADING. A cancelled open leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		PlaylistStatus statusAfterLoad = PlaylistStatus.ERROR_LOADING;

		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// Taken before opening, so age is measured from the request; a timestamp in the
				// future gives a negative age, which counts as stale.
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {

					// A failed open sets ERROR_LOADING; a cancelled one leaves the status unchanged.
					if (loader.hasFailed()) {

						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				} else {

					long playlistAge = now - loader.timestamp;

					// Example: maxAge 86400000 and a file written 25 hours ago gives an age of
					// 90000000, so STALE and nothing is read; maxAge 0 always reads.
					if ((maxAgeMillisecs > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs))) {

						statusAfterLoad = PlaylistStatus.STALE;
					} else {

						loadedPlaylist = loader.read(this);

						statusAfterLoad = PlaylistStatus.FRESH;
					}
				}
			} catch (FileNotFoundException fnfe) {

				// Caught before IOException because it is a subclass; swapping the order would
				// report missing files as ERROR_LOADING.
				statusAfterLoad = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {

				statusAfterLoad = PlaylistStatus.ERROR_LOADING;
				ioe.printStackTrace();
			}

			setStatus(statusAfterLoad);
		}

		return loadedPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREFS_STATUS)) {

			// Only setStatus writes this key, always with a constant's name(), so valueOf maps it
			// back.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Lets callers supply the playlist that later EXPAND or SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {

		// A null playlist or a null or empty name fails at once, broadcasting ERROR_SAVING with
		// the filename, possibly null.
		if ((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// While status is SAVING, onDestroy leaves this loader uncancelled; a CANCEL request still
		// marks it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {

			try {

				loader.save(this, playlistFileName);

				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();

				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, playlistFileName);

				sendBroadcast(savedIntent);

				// Skips the error path below, which is reached only when save throws IOException.
				return;

			} catch (IOException ioe) {

				ioe.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// commit writes synchronously on the worker thread, so getStatus sees the new value once
		// this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {

				prefsEditor.putString(PREFS_STATUS, status.name());

				prefsEditor.commit();
			}

		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so every caller sets the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {

			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expand.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A running or pending loader is marked cancelled unless a save is under way; a running or
		// pending expander is always cancelled.
		if ((status != PlaylistStatus.SAVING)
		    && ((loader != null) && (loader.isRunning() || loader.isPending()))) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Set before checking the filename, so an empty name moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if ((filename == null) || ("".equals(filename))) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// Any cancel flag outranks the result: even a freshly read playlist is dropped. A
				// cancelled expander left from an earlier expand also counts here.
				if (cancelled
				    || ((loader != null) && loader.isCancelled())
				    || ((expander != null) && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				} else if (loadedPlaylist == null) {

					// Carries the status loadPlaylist set, such as NOT_FOUND, STALE or
					// ERROR_LOADING, so receivers can tell why.
					Intent intentToBroadcast = new Intent();

					intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentToBroadcast.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(intentToBroadcast);

					return;
				} else {

					if (loadedPlaylist != null) {

						Intent intentToBroadcast = new Intent();

						intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before broadcasting so receivers can fetch it through
						// getCurrentPlaylist; the status stays FRESH.
						currentPlaylist = loadedPlaylist;

						intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentToBroadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, used for the rest of the expand even if the field
				// changes.
				Playlist playlistToExpand = currentPlaylist;
				Playlist playlist;
				boolean saveAfterExpanding = false;

				if (playlistToExpand == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				String playlistId = playlistToExpand.id;
				// All four array ids must be supplied; the default 0 is rejected by
				// getStringArray, which ends in ERROR_EXPANDING.
				int namesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Only an empty string is excluded; with a null filename the flag is still read,
				// and savePlaylist then rejects the null name with ERROR_SAVING.
				if (("".equals(filename) != true)) {

					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);

					playlist = null;
					return;
				} else if (playlistToExpand == null) {

					playlist = null;
				} else {

					Resources resources = getResources();

					if (resources == null) {

						playlist = null;
					} else {

						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] types = null;

						// Stored in the field so a CANCEL request or onDestroy can cancel it
						// mid-expand.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.name);

						if (expander == null) {

							playlist = null;
						} else {

							try {
								files = resources
										.getStringArray(namesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(typesResId);

								// Copies the source playlist's metadata onto the expander so the
								// built playlist keeps it.
								expander.description = playlistToExpand.description;
								expander.category = playlistToExpand.category;
								expander.author = playlistToExpand.author;
								expander.image = playlistToExpand.image;

										playlist = expander.expand(files, titles, descriptions, types).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								playlist = null;
							}
						}
					}
				}

				// Checked after expanding, so a cancel during expand discards any built playlist
				// with CANCELLED_EXPANDING.
				if ((expander != null) && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				} else if (playlist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

					return;
				} else {

					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {

						Intent intentToBroadcast = new Intent();

						intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast, so receivers reading getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = playlist;

						intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(intentToBroadcast);
					}

					// Runs after the expanded broadcast, so receivers get EXPANDED first and then
					// SAVED or an error, as the status moves on to SAVING.
					if (saveAfterExpanding) {

						savePlaylist(playlist, filename);
					}

					return;
				}

			} else if (ACTION_SAVE.equals(action)) {

				// With no current playlist, savePlaylist reports ERROR_SAVING and an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as the intent arrives, so cancel takes effect while the worker
		// is still busy with an earlier request.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {

				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent later does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
