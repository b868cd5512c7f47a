/*
 * Runs playlist work on a background worker thread, one intent at a time. A LOAD action reads a
 * playlist file and makes it current. An EXPAND action builds a fuller playlist from four
 * string-array resources and may save it. A SAVE action writes the current playlist to a file.
 * Every step records a status both in a field and in private shared preferences, so other
 * components can poll it through the static query helpers, and each outcome is announced with a
 * broadcast. CANCEL is acted on in onStartCommand on the main thread by flagging and cancelling
 * the loader or expander the worker is using.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320289_PlaylistManager extends IntentService {

	/**
	 * Background service that loads, expands and saves playlists.
	 */
	
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	/**
	 * Set by a CANCEL in onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status given to writeStatus. Both error broadcasts and the not-loaded broadcast
	 * report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio320289_PlaylistManager() {
		super(Audio320289_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns the playlist which is now current.
	 * @return current playlist (may be <code>null</code>)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opens without failure or cancellation and is fresh enough. A
	 * maxAgeMillis of zero or less turns off the age check. For example, with a maximum of
	 * 86400000 and a file stamped 90000000 ms ago, the status becomes STALE and null is returned.
	 * A timestamp in the future gives a negative age, which is also treated as stale. A cancelled
	 * open writes no status, so LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long ageMillis = now - loader.timestamp;
					if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis))) {
						playlist = loader.read(this);
						writeStatus(PlaylistStatus.FRESH);
					}
					else
						writeStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					writeStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status from the same preferences file that writeStatus uses. It gives UNKNOWN if
	 * no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus prefStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			prefStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return prefStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		writeStatus(PlaylistStatus.SAVING);
		// The wrapping loader replaces any earlier one. onDestroy leaves it alone while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		
		// Keep the status in memory as well as in the shared preferences
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers must call writeStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Used to tell whether the in-memory playlist is about to change.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus prefStatus = readStatus(context);
		return (prefStatus == PlaylistStatus.LOADING) || (prefStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus prefStatus = readStatus(context);
		return (prefStatus == PlaylistStatus.SAVING) || (prefStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// While saving, the loader is not marked cancelled. Only a pending or running load is.
		if (status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				// Load from the specified playlist file
				final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The loader or expander can be cancelled from the main thread while loadPlaylist
				// runs, so this check comes after it.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Here status may be STALE, NOT_FOUND or ERROR_LOADING, so receivers read the
				// STATUS extra to tell why.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				}
				// If we get here we've just created a populated Playlist object
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so a receiver calling
					// getCurrentPlaylist sees it.
					currentPlaylist = playlist;
					broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot switch
				// the source partway through expanding.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourcePlaylistId = sourcePlaylist.id;
				// Get the needed string arrays from the specified resource IDs
				int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String expandedSourceFilename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test. If the flag is also set,
				// savePlaylist then rejects it with ERROR_SAVING after the expansion succeeds.
				boolean saveAfterExpanding = !"".equals(expandedSourceFilename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							try {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// A CANCEL arriving during expand takes precedence over any result it produced.
				if ((expander != null) && (expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					writeStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is swapped before broadcasting, for the same reason
						// as the loaded case.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, expandedSourceFilename);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.action.SAVE".equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				// Save to the specified playlist file
				final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// If no playlist is current, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued. That lets CANCEL reach
			// running work at once instead of waiting behind it.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320289.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The superclass queues every intent, CANCEL included. A CANCEL then reaches the empty
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
}
