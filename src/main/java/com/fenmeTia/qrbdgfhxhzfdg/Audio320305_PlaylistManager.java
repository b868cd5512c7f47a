/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the intent action. loadPlaylist and
 * savePlaylist go through a Playlist.PlaylistLoader, while expansion builds a new playlist from
 * the current one plus four string-array resources. A successful load or expand replaces the
 * static currentPlaylist, which a later EXPAND or SAVE reads, so those need an earlier LOAD or a
 * setCurrentPlaylist call. Each step records a PlaylistStatus in a private preference file that
 * other components read through readStatus and the is* helpers.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320305_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service in the process; null until a load,
	 * an expand or setCurrentPlaylist sets it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last status written by saveStatus. It is volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread. broadcastError sends it, so it must be set before an
	 * error is broadcast.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL in onStartCommand; nothing in this class clears it, so it stays set for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Hold the loader of the current request so onStartCommand and onDestroy, on the main thread,
	 * can cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio320305_PlaylistManager() {
		super("Audio320305_PlaylistManager");
		
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or invalid file. Every case except
	 * cancelled records its own status first.
	 */
	private Playlist loadPlaylist(String pathElsewhere, long maxAge) {
		
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before open, so time spent inside open does not add to the age.
				long now = System.currentTimeMillis();
				this.loader.open(this, pathElsewhere);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// With the default maxAge of 86,400,000 ms, a file stamped 90,000,000 ms
					// before now is STALE, and so is one stamped in the future (negative age). A
					// maxAge of 0 or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						saveStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.read(this);
					// FRESH is recorded only after read returns without throwing.
					saveStatus(PlaylistStatus.FRESH);
				} else if (this.loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// A cancelled load returns null without a status; onHandleIntent's
					// cancellation check then records CANCELLED_LOADING.
					playlist = null;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must come first to yield
				// NOT_FOUND rather than ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Status goes SAVING, then SAVED plus a PLAYLIST_SAVED broadcast carrying the file name. A
	 * null playlist, a null or empty path, or an IOException from save records ERROR_SAVING and
	 * broadcasts an error instead.
	 */
	private void savePlaylist(Playlist playlist, String pathElsewhere) {
		
		if (playlist == null || pathElsewhere == null || "".equals(pathElsewhere)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathElsewhere, null);
			return;
		}
		
		saveStatus(PlaylistStatus.SAVING);
		
		// Storing this loader in the field while status is SAVING makes onDestroy leave the save
		// running.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			this.loader.save(this, pathElsewhere);
			saveStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
				pathElsewhere);
			sendBroadcast(intent);
			// Returning here skips the error path below, which is reached only when save throws.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathElsewhere, null);
	}

	/**
	 * Sets the field, then writes the enum name under STATUS. commit writes synchronously, so a
	 * readStatus call after this returns sees the new value.
	 */
	private void saveStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
			"com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status, plus the file name and playlist id when non-null, so
	 * receivers can tell which request failed.
	 */
	private void broadcastError(String pathElsewhere, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
		if (pathElsewhere != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", pathElsewhere);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
			"com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
				"STATUS", 
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as loading and in isSaving as saving, because an expansion can end
		// in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && 
			(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && 
			(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.action.LOAD".equals(action)) {
			
			// LOADING is recorded before the filename is validated, so status changes even for a
			// request that is then rejected.
			saveStatus(PlaylistStatus.LOADING);

			String pathElsewhere = intent.getStringExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			long maxAge = 
				intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);

			if (pathElsewhere == null || "".equals(pathElsewhere)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(pathElsewhere, null);
				return;
			}
			Playlist playlist = loadPlaylist(pathElsewhere, maxAge);
			// This check runs after loading because a CANCEL can arrive on the main thread while
			// loadPlaylist runs. Any cancel flag overrides a playlist that was read.
			if (cancelled || (this.loader != null && this.loader.isCancelled()) || 
				(this.expander != null && this.expander.isCancelled())) {
				
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(pathElsewhere, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent result = new Intent();
					result.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
						pathElsewhere);
					sendBroadcast(result);
				}
			} else {
				Intent result = new Intent();
				result.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist recorded.
				result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS",
					this.status.name());
				result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
					pathElsewhere);
				sendBroadcast(result);
			}
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.action.EXPAND".equals(action)) {

			saveStatus(PlaylistStatus.EXPANDING);
			
			// The shared playlist is read once here, and the rest of this branch uses this local.
			Playlist source = currentPlaylist;
			if (source == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = source.id;
			// Each resource id defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException, which ends the expansion in ERROR_EXPANDING.
			int filesId = intent.getIntExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 
				0);
			int titlesId = intent.getIntExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 
				0);
			int descriptionsId = intent.getIntExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				0);
			int trackTypesId = intent.getIntExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				0);
			String pathElsewhere = intent.getStringExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			// A null FILENAME passes this test, so saveAfter can be true with no path;
			// savePlaylist then records ERROR_SAVING.
			boolean saveAfter = !"".equals(pathElsewhere) && 
				intent.getBooleanExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
			Playlist playlist = null;
			
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the source's id and name. Version, folder and options are
					// copied from the source below, before expand runs.
					this.expander = new Playlist.PlaylistExpander(source.id,
						source.name);
					if (this.expander != null) {
						try {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] tt = res.getStringArray(trackTypesId);
							Playlist.PlaylistExpander builder = this.expander;
							// values adopted from the underlying playlist
							builder.version = source.version;
							builder.folder = source.folder;
							builder.options = source.options;
							playlist = builder.expand(files, titles, descriptions, tt)
								.build();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// A cancel during expansion discards any built playlist and leaves currentPlaylist
			// unchanged.
			if (this.expander != null && this.expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;				
			}
			
			if (playlist != null) {
				saveStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent result = new Intent();
					result.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
					sendBroadcast(result);
				}
					
				// Runs after EXPANDED is broadcast, so status then moves on to SAVING and then to
				// SAVED or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(playlist, pathElsewhere);
				}
			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.action.SAVE".equals(action)) {

			saveStatus(PlaylistStatus.SAVING);
			
			String pathElsewhere = 
				intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			// If no playlist is current, savePlaylist records ERROR_SAVING.
			savePlaylist(currentPlaylist, pathElsewhere);
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy on the worker thread. It
			// sets the flag, cancels the live loader and expander, then stops the service, which
			// leads to onDestroy.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320305.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, goes to the superclass, which queues it for
		// onHandleIntent. That method ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
