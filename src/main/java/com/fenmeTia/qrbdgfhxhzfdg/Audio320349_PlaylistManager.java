/*
 * Runs playlist work one request at a time on the service's background thread. A load request
 * opens a stored playlist file, rejects it as stale by its timestamp, then reads it. An expand
 * request rebuilds the current playlist from four string-array resources. A save request writes
 * the current playlist to a file. Each outcome goes out as a default-category broadcast, and every
 * step records a PlaylistStatus in a volatile field and in private shared preferences, which the
 * static readers poll. A CANCEL intent is handled in onStartCommand on the main thread, so it can
 * flag the loader or expander while queued work is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio320349_PlaylistManager extends IntentService {

	/**
	 * Loader of the latest load or save; volatile because onStartCommand and onDestroy set its
	 * state from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander of the latest expand request, cancelled from the main thread in the same way as the
	 * loader.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared, so once set, every later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; SAVE and EXPAND read it, and successful loads
	 * and expands replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last status passed to updateStatus; broadcasts read it so their STATUS extra matches the
	 * stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio320349_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio320349_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so a cancel reaches work already in progress; the
		// CANCEL intent is still queued through super, and onHandleIntent then ignores it.
		if(
				intent != null &&
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.action.CANCEL".equals(intent.getAction())
		) {
			cancelled = true;
			if(loader != null) {
				// The loader is cancelled by setting its state directly, which its isCancelled
				// check later reports.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Actions that match none of the branches below fall through and do nothing.
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if( "com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.action.LOAD".equals(action) ) {
			// Written first so isLoading reports true for the whole file operation.
			updateStatus(PlaylistStatus.LOADING);
			final String filename =
					intent.getStringExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME" );
			final long maxAge = intent.getLongExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L  // 1 day
			);
			if(filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist newPlaylist = loadPlaylist(filename, maxAge);
			// Checked only after loadPlaylist returns, so a playlist read while a cancel arrived
			// is dropped and the current playlist is kept; a cancelled expander left from earlier
			// also counts.
			if(
					cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())
					) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if(newPlaylist != null) {
				if(newPlaylist != null) {
					// broadcast the loaded playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_LOADED" );
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist; the FRESH status was already written by loadPlaylist.
					setCurrentPlaylist(newPlaylist);
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name() );
				broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
		} else if( "com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.action.EXPAND".equals(action) ) {
			updateStatus(PlaylistStatus.EXPANDING);
			final Playlist playlistToExpand = getCurrentPlaylist();
			if(playlistToExpand == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured early so every later error broadcast can name the playlist.
			final String playlistId = playlistToExpand.id;
			// Each of the four resource ids defaults to 0, which getStringArray cannot resolve; its
			// NotFoundException ends in ERROR_EXPANDING.
			final int filesResId = intent.getIntExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
					0
			);
			final int titlesResId = intent.getIntExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
					0
			);
			final int descriptionsResId = intent.getIntExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0
			);
			final int trackTypesResId = intent.getIntExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0
			);
			final String filename =
					intent.getStringExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME" );
			// A null filename with the flag set passes this test and is then rejected by
			// savePlaylist with ERROR_SAVING.
			final boolean saveAfter = !"".equals(filename) &&
					intent.getBooleanExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
			Playlist expandedPlaylist;
			// The cancel flag is checked before any resource is read, so a cancelled request never
			// touches resources.
			if(cancelled) {
				expandedPlaylist = null;
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if(playlistToExpand == null) {
				expandedPlaylist = null;
			} else {
				final Resources resources = getResources();
				if(resources == null) {
					expandedPlaylist = null;
				} else {
					expander = new Playlist.PlaylistExpander(
							playlistToExpand.id,
							playlistToExpand.name
					);
					if(expander != null) {
						try {
							// Arrays are read in this order, and the first one that cannot be
							// resolved throws NotFoundException, caught below as a null result.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the source metadata so the built playlist keeps its
							// description, version, author and creation time.
							expander.description = playlistToExpand.description;
							expander.version = playlistToExpand.version;
							expander.author = playlistToExpand.author;
							expander.created = playlistToExpand.created;
							expandedPlaylist = expander.expand(
									files,
									titles,
									descriptions,
									trackTypes
							)
									.build()
							;
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
			}
			// Expander cancellation is checked after expand returns and takes precedence over any
			// result it built.
			if( (expander != null && expander.isCancelled()) ) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				if(expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting so receivers see the expanded playlist.
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id
					);
					sendBroadcast(broadcastIntent);
				}
				// Saving happens after the EXPANDED broadcast, and its SAVED or ERROR_SAVING
				// status then replaces EXPANDED.
				if(saveAfter) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if( "com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.action.SAVE".equals(action) ) {
			updateStatus(PlaylistStatus.SAVING);
			final String filename =
					intent.getStringExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME" );
			// Saves whatever the static field holds; when it is null, savePlaylist records
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if( "com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.action.CANCEL".equals(action) ) {
			// cancelling is handled in onStartCommand
		}
	}  //  onHandleIntent


	/**
	 * This returns null when loading is cancelled, fails, or the file is stale, missing or
	 * unreadable. Each case except cancelled also records its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// For example, with maxAge 86400000 and a timestamp 90000000 ms before now, age
				// exceeds maxAge and the file is STALE; a future timestamp gives a negative age
				// and is stale too, and a maxAge of zero or less skips the check.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open returns null without writing a status, leaving LOADING until
				// onHandleIntent writes CANCELLED_LOADING.
				if(  loader.isCancelled() || loader.hasFailed()  ) {
					if(loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long age = now - loader.timestamp;
				if(
					maxAge > 0 &&
					(
						age < 0 ||
						age > maxAge
					)
				) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				updateStatus(PlaylistStatus.FRESH);
				return playlist;
			} catch(FileNotFoundException fe) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException ie) {
				ie.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(errorStatus);
		}

		return playlist;
	}  //  loadPlaylist


	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails at once with an error broadcast.
		if(
			playlist == null ||
			filename == null ||
			"".equals(filename)
		) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field, so a CANCEL during saving flags this loader, while
		// onDestroy leaves it alone as long as status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(  this, filename  );
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename );
			sendBroadcast(broadcastIntent);
		} catch(IOException ie) {
			ie.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

	}  //  savePlaylist


	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set before the preferences write so broadcasts sent next carry the new
		// status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager",
				MODE_PRIVATE
		);
		if(prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) {
			return;
		}
		editor.putString( "STATUS", newStatus.name() );
		// commit writes synchronously, so the status is stored before the next step of the request
		// runs.
		editor.commit();
	}  //  updateStatus


	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers call updateStatus first; the filename and
		// playlist id extras are added only when non-null.
		broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename );
		}
		if(playlistId != null) {
			broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast(broadcastIntent);
	}  //  broadcastError


	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads the same preferences file and key that updateStatus writes; an absent key gives
		// UNKNOWN, and only names written by updateStatus are expected, since valueOf rejects
		// others.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320349.PlaylistManager",
				MODE_PRIVATE
		);
		if(prefs == null) {
			return PlaylistStatus.UNKNOWN;
		}
		final PlaylistStatus status;
		if( prefs.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()
					)
			);
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}  //  readStatus


	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// An expansion in progress also counts as loading.
		return (
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
		);
	}


	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// Reports true for an expansion as well as a save.
		return (
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
		);
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onDestroy() {
		// Pending or running loads are cancelled on destruction unless the status is SAVING, so a
		// save already under way is left to finish.
		if(
			status != PlaylistStatus.SAVING &&  //  the only operation we don't cancel in onDestroy
			loader != null &&
			(loader.isPending() || loader.isRunning())
		) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null) {
			// Only a pending or running expander is cancelled; a finished one is left as it is.
			if( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

}  //  Audio320349_PlaylistManager
