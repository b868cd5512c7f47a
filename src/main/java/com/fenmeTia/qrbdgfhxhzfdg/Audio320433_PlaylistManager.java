package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@code IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio320433_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and outlives this service while the process lives;
	 * EXPAND and SAVE act on whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Fields are volatile because CANCEL sets them in onStartCommand on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	/**
	 * <p>Creates the playlist manager service.
	 */
	public Audio320433_PlaylistManager() {
		super ("Audio320433_PlaylistManager");

		// Stays UNKNOWN in memory until the first setStatus call; other components read the stored
		// copy through readStatus instead.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist () {
		return Audio320433_PlaylistManager.currentPlaylist;
	}

	/**
	 * Loads a playlist from a file.
	 * @param PLAYLISTFNAME The name of the playlist file to load.
	 * @param MAXPLAYLISTAGEINMILLISEC The age of playlist, in milliseconds, beyond which it should
	 * be considered "stale" (expired).  Pass 0 for this parameter to skip the staleness check.
	 * @return The loaded playlist, or {@code null} if it could not be loaded or was stale.
	 */
	private Playlist loadPlaylist (String PLAYLISTFNAME, long MAXPLAYLISTAGEINMILLISEC) {
		Playlist thePlaylist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (null != playlistFile) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first or
			// this will not compile.
			try {
				long currentTimeInMillisec = System.currentTimeMillis();
				playlistFile.open (this, PLAYLISTFNAME);

				// A cancelled load returns null and leaves the status as the caller set it; a
				// failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: timestamp 1,000 and now 86,401,000 give an age of 86,400,000, which
					// passes a one-day limit; a timestamp later than now gives a negative age and
					// counts as stale.
					long playlistAge = currentTimeInMillisec - playlistFile.timestamp;

					// Only check for staleness if the caller wants it.
					if (MAXPLAYLISTAGEINMILLISEC <= 0 || (playlistAge >= 0 && playlistAge <= MAXPLAYLISTAGEINMILLISEC)) {
						// Playlist hasn't expired.  Get a copy of it.
						thePlaylist = playlistFile.read (this);
						setStatus (PlaylistStatus.FRESH);
					} else {
						// Report back to the caller that we got a playlist, but that it was stale.
						setStatus (PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfEx) {
				// File wasn't found, don't print stack trace.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}

		return thePlaylist;
	}

	/**
	 * Reads the current {@link PlaylistStatus} from a stored preference.  Other classes that did not create
	 * this {@code PlaylistManager} will need to use this method to get the current status.
	 * @param ctxWrapper
	 */
	static PlaylistStatus readStatus (ContextWrapper ctxWrapper) {
		// Returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preference file name and the "STATUS" key must match the ones setStatus writes.
		SharedPreferences myPrefs = ctxWrapper.getSharedPreferences ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager", Context.MODE_PRIVATE);

		if (null != myPrefs && myPrefs.contains ("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name,
			// so renaming a PlaylistStatus constant breaks values already stored.
			status = PlaylistStatus.valueOf (myPrefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current playlist to be the playlist that's passed in.
	 * @param PLAYLIST
	 */
	static void setCurrentPlaylist (Playlist PLAYLIST) {
		Audio320433_PlaylistManager.currentPlaylist = PLAYLIST;
	}

	/**
	 * Store the current playlist in a file.
	 * @param INPLAYLIST The playlist to be stored.
	 * @param OUTFILENAME The file name to store the playlist in.
	 */
	private void savePlaylist (Playlist INPLAYLIST, String OUTFILENAME) {
		// A null playlist, null name or empty name skips the save and falls through to
		// ERROR_SAVING.
		if (INPLAYLIST != null && OUTFILENAME != null && !"".equals (OUTFILENAME)) {
			setStatus (PlaylistStatus.SAVING);

			try {
				// Kept in the field so onDestroy sees it; onDestroy does not mark it cancelled
				// while the status is SAVING.
				playlistFile = new Playlist.PlaylistLoader (INPLAYLIST);

				if (null != playlistFile) {
					playlistFile.save (this, OUTFILENAME);
					setStatus (PlaylistStatus.SAVED);

					// Send an Intent to let anyone listening know that a playlist was saved.
					Intent intent = new Intent();
					intent.setAction ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory (Intent.CATEGORY_DEFAULT);

					// Put a reference to the playlist file in the Intent.
					intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", OUTFILENAME);

					// Tell the OS to issue the Intent.
					sendBroadcast (intent);

					// Returning here skips the error status and error broadcast below.
					return;
				}
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}

		// This must come before broadcastError, which puts the current status in the Intent.
		setStatus (PlaylistStatus.ERROR_SAVING);

		// Set the filename property in case it's being
		//  used by the receiver to get status.
		broadcastError (OUTFILENAME, null);
	}

	/**
	 * Set the current status of the playlist manager.
	 * @param STATUS
	 */
	private void setStatus (PlaylistStatus STATUS) {
		this.status = STATUS;

		// Store the status so other classes (that did not create the
		//  playlist manager) can read the current status.
		SharedPreferences myPrefs = getSharedPreferences ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager", Context.MODE_PRIVATE);

		if (null != myPrefs) {
			SharedPreferences.Editor ed = myPrefs.edit();

			if (null != ed) {
				ed.putString ("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the next step runs;
				// this is called on the worker thread.
				ed.commit();
			}
		}
	}

	/**
	 * Sends a broadcast Intent informing listeners that an error has occurred.
	 * @param playlistFname
	 * @param playlistId
	 */
	private void broadcastError (String playlistFname, String playlistId) {
		Intent intent = new Intent();
		intent.setAction ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers set the error status before calling this.
		intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());

		if (null != playlistFname) {
			intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", playlistFname);
		}

		if (null != playlistId) {
			intent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast (intent);
	}

	// Utility and Convenience Functions

	/**
	 * Returns {@code true} if the playlist manager is currently constructing a playlist object,
	 * based on data read from a set of arrays.
	 * @param ctxWrapper
	 */
	static boolean isExpanding (ContextWrapper ctxWrapper) {
		return (readStatus (ctxWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns {@code true} if the playlist manager is currently loading a playlist file.
	 * @param ctxWrapper
	 */
	static boolean isLoading (ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus (ctxWrapper);

		// Also true during EXPANDING, so isLoading and isSaving both report true while a playlist
		// expands.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns {@code true} if the playlist manager is currently saving a playlist
	 * to a file, or if it is in the process of {@link PlaylistStatus#EXPANDING expanding}
	 * a playlist.
	 * @param ctxWrapper
	 */
	static boolean isSaving (ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus (ctxWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// IntentService Overrides
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (null != playlistBuilder && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null Intent is ignored.
		if (null != intent) {
			final String ACTION = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.action.LOAD".equals (ACTION)) {
				// Loading a playlist file.
				setStatus (PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86,400,000 ms); a value of 0 or less turns the staleness
				// check off.
				long maxPlaylistAge = intent.getLongExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (null != fileName && !"".equals (fileName)) {
					// Null covers stale, not found, load error and cancel; the status set inside
					// tells them apart for the broadcasts below.
					Playlist loadedPlaylist = loadPlaylist (fileName, maxPlaylistAge);

					// If loading or expanding was cancelled, don't send the "playlist loaded" Intent.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// Report that the process was cancelled.
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (fileName, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Send an Intent to let anyone listening know that a playlist was loaded.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

								// Set the newly loaded playlist as the current playlist.
								Audio320433_PlaylistManager.setCurrentPlaylist (loadedPlaylist);

								// Put a reference to the newly loaded playlist in the Intent.
								broadcastIntent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);

								// Tell the OS to issue the Intent.
								sendBroadcast (broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing was loaded, for example STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);

							sendBroadcast (broadcastIntent);
						}
					}
				} else {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (fileName, null);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.action.EXPAND".equals (ACTION)) {
				// Expanding a playlist file from a set of arrays (resources).
				setStatus (PlaylistStatus.EXPANDING);

				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
				Playlist pl = Audio320433_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPl = null;

				if (null != pl) {
					// Captured so the error broadcasts below can still name the playlist.
					final String PLAYLISTID = pl.id;
					// All four resource extras must be supplied; a missing one gives 0, which is
					// not a valid resource ID, and getStringArray then throws
					// Resources.NotFoundException, which ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");

					// A missing FILENAME gives null, which passes this check; savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals (filename) && intent.getBooleanExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// If the expansion process was cancelled before it started, don't
					//  even try to load the arrays.
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, pl.id);
						return;
					} else {
						if (pl != null) {
							Resources myRes = getResources();

							if (null != myRes) {
								// Kept in the field so a CANCEL or onDestroy can cancel it while
								// it builds.
								playlistBuilder = new Playlist.PlaylistExpander (pl.id, pl.name);

								if (null != playlistBuilder) {
									try {
										String[] files = myRes.getStringArray (filesResId);
										String[] titles = myRes.getStringArray (titlesResId);
										String[] descriptions = myRes.getStringArray (descriptionsResId);
										String[] trackTypes = myRes.getStringArray (trackTypesResId);

										Playlist.PlaylistExpander builder = playlistBuilder;
										builder.description = pl.description;
										builder.version = pl.version;
										builder.author = pl.author;
										builder.created = pl.created;

										expandedPl = builder.expand (files, titles, descriptions, trackTypes).build();
									}
									catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					// If the builder was cancelled, report that; otherwise send the result.
					if (null != playlistBuilder && playlistBuilder.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, PLAYLISTID);
					} else {
						if (expandedPl != null) {
							// Set before the broadcast and any save; a save then moves the status
							// on to SAVING and SAVED or ERROR_SAVING.
							setStatus (PlaylistStatus.EXPANDED);

							if (expandedPl != null) {
								// Send an Intent to let anyone listening know that the playlist has expanded.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

								// Set the newly expanded playlist as the current playlist.
								Audio320433_PlaylistManager.setCurrentPlaylist (expandedPl);

								// Put a reference to the newly expanded playlist in the Intent.
								broadcastIntent.putExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);

								// Tell the OS to issue the Intent.
								sendBroadcast (broadcastIntent);
							}

							// Saving happens after the PLAYLIST_EXPANDED broadcast, so receivers
							// get that first and PLAYLIST_SAVED later.
							if (saveAfterExpanding) {
								savePlaylist (expandedPl, filename);
							}
						} else {
							setStatus (PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, PLAYLISTID);
						}
					}
				} else {
					// There's no current playlist.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					// No playlist means there is no ID to report.
					broadcastError (null, null);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.action.SAVE".equals (ACTION)) {
				setStatus (PlaylistStatus.SAVING);

				Playlist currentPl = Audio320433_PlaylistManager.getCurrentPlaylist();

				// A missing FILENAME extra gives null, which savePlaylist reports as ERROR_SAVING.
				savePlaylist (currentPl, intent.getStringExtra ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread rather than queued, so it can reach work
		// already running in onHandleIntent.
		if (null != intent && "com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.action.CANCEL".equals (intent.getAction())) {
			// Cancel the asynchronous processing.
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}

			this.stopSelf();
		}

		// The CANCEL Intent is still queued; onHandleIntent matches no action for it and does
		// nothing.
		return super.onStartCommand (intent, flags, startId);
	}
}
