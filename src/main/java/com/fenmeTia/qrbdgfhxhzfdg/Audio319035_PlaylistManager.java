/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, chosen by the action of each incoming intent. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, so other components can poll it through the static
 * readStatus and isLoading/isExpanding/isSaving helpers. Outcomes are announced with broadcasts,
 * and the result is kept in a static current playlist that expand and save then use. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach the loader or expander of a
 * request that is still running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319035_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is set by a successful load or expand and
	 * read by expand and save.
	 */
	private static Playlist            currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the load or save in progress, so the main thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader   cache;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean           cancelled;
	
	
	
	public Audio319035_PlaylistManager() {
		super("Audio319035_PlaylistManager");
	}
	
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.action.LOAD".equals(action)) {
				/* Save the status so anyone else in the app knows we're busy. */
				saveStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// A missing max age defaults to one day in milliseconds.
				final long   maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancel overrides a playlist
					// that did load.
					if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							currentPlaylist = result;
							sendBroadcast(new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_LOADED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename));
						}
					} else {
						// The status extra carries the reason loadPlaylist saved, such as STALE or
						// NOT_FOUND.
						sendBroadcast(new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name())
                        .putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename));
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.action.EXPAND".equals(action)) {
				/* Save the status so anyone else in the app knows we're busy. */
				saveStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				String   id;
				
				if (playlist != null) {
					id = playlist.id;
					
					Playlist expanded;
					
					// A missing id stays 0, and getStringArray(0) throws NotFoundException, which
					// ends as ERROR_EXPANDING.
					int fileResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					int itemTitlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					int itemDescsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) &&
					               intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						expanded = null;
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
								expander.description = playlist.description;
								expander.sourceUrl   = playlist.sourceUrl;
								expander.author      = playlist.author;
								expander.image       = playlist.image;
								
								try {
									expanded = expander
									           .expand(res.getStringArray(fileResId),
										        res.getStringArray(itemTitlesResId),
										        res.getStringArray(itemDescsResId),
										        res.getStringArray(trackTypesResId))
									           .build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
									expanded = null;
								}
							} else
								expanded = null;
						} else
							expanded = null;
					} else
						expanded = null;
					
					// The expander's cancel flag is checked first, so a cancelled expand is never
					// reported as expanded.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null) {
							currentPlaylist = expanded;
							sendBroadcast(new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expanded.id));	
							
							// Saving happens after the expanded broadcast, moving the status from
							// EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
							if (save)
								savePlaylist(expanded, filename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.action.SAVE".equals(action)) {
				/* Save the status so anyone else in the app knows we're busy. */
				saveStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// With no current playlist or no filename, this ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.action.CANCEL".equals(action)) {
				//Nothing to do.
			}
		}
	}
	
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy, so cancelling here stops
		// running work instead of waiting in the queue. The CANCEL intent is still queued by
		// super, and onHandleIntent ignores it.
		if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (cache != null)
				cache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	
	@Override public void onDestroy() {
		// A running save is not cancelled when the service is destroyed, so a write already in
		// progress can finish.
		if (status != PlaylistStatus.SAVING) {
			if (cache != null && (cache.isPending() || cache.isRunning()))
				cache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		cache = new Playlist.PlaylistLoader();
		
		if (cache != null) {
			Playlist result = null;
			
			try {
				// The time is taken before opening, so the age measures the file against the
				// moment the load began.
				long now = System.currentTimeMillis();
				
				cache.open(this, playlistFile);
				
				if (cache.isCancelled()) return result;
				
				// A failed open sets ERROR_LOADING, while a cancelled one leaves the status for
				// onHandleIntent to set.
				if (cache.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				
				// For example, with a timestamp of 1000 and now 5000 the age is 4000 ms, well
				// under the one-day default, so the file is read. A negative age means a timestamp
				// in the future and also counts as stale; a max age of 0 or less turns the check
				// off.
				long playlistAge = now - cache.timestamp;
				
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
					saveStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = cache.read(this);
				saveStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			return result;
		} else
			return null;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			saveStatus(PlaylistStatus.SAVING);
			// Replacing cache lets onStartCommand reach this save, though onDestroy leaves it
			// running.
			cache = new Playlist.PlaylistLoader(playlist);
			
			if (cache != null) {
				try {
					cache.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					sendBroadcast(new Intent().setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.PLAYLIST_SAVED")
					              .addCategory(Intent.CATEGORY_DEFAULT)
					              .putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename));
				} catch (IOException e) {
					e.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	/**
	 * commit writes synchronously, so the new status can be read back before any broadcast that
	 * follows.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			Editor edits = prefs.edit();
			
			if (edits != null) {
				edits.putString("STATUS", status.name());
				edits.commit();
			}
		}
	}
	
	
	/**
	 * The status extra is taken from the field, so the caller must save the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319035.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			
		if (playlistId != null)
			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		sendBroadcast(broadcast);
	}
}
