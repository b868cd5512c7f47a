/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. The playlist in use sits in a static field that
 * callers and the EXPAND and SAVE actions share, and a successful load or expand replaces it.
 * Every status change is written to private SharedPreferences, so other components can poll
 * progress through the static is… helpers. A CANCEL intent acts in onStartCommand on the main
 * thread before it is queued, and flags the running loader or expander through the volatile fields
 * below.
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

public class Audio320466_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers; set only after a successful load or expand,
	 * and read as the source for EXPAND and the target for SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work. The loader field is reused for both loading and
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, LOAD or EXPAND intents still queued in this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio320466_PlaylistManager() {
		
		super("Audio320466_PlaylistManager");
		
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}

	/**
	 * Reads the status last persisted by setStatus and falls back to UNKNOWN when none was stored.
	 * Values are written with name(), so valueOf round-trips them.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {

			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
			
		}
		
		return result;

	}

	static boolean isExpanding(ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
	}

	static void setCurrentPlaylist(Playlist playlist) {
	
		Audio320466_PlaylistManager.currentPlaylist = playlist;
		
	}
	
	/**
	 * The STATUS extra lets receivers tell failures apart, e.g. CANCELLED_LOADING from
	 * ERROR_SAVING. Filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
    	broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		
    		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
    		
    	}
    	if (playlistId != null) {
    		
    		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    		
    	}
    	sendBroadcast(broadcast);
		
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish, so a file is not abandoned midway, while a pending
		// or running load is flagged cancelled. An expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null && (loader.isPending() || loader.isRunning())) { 
			
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			}
			
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			
			expander.cancel();
			
		}
		
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			// IntentService still queues CANCEL after onStartCommand has handled it, so it must be
			// accepted here and ignored.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.action.CANCEL".equals(action)) {
			
				// handled in onStartCommand
			
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.action.EXPAND".equals(action)) {

				// Persisted first so isExpanding reports true for the whole expansion.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					
					String sourcePlaylistId = sourcePlaylist.id;
					
					// Ids default to 0; getStringArray then throws Resources.NotFoundException,
					// which is caught below and leaves playlist null, ending in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameAfterExpanding = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING; an empty filename skips the save entirely.
					boolean savePlaylistAfterExpanding = !"".equals(filenameAfterExpanding) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						
					} else if (sourcePlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {

							// Kept in the field so a CANCEL or onDestroy can stop it mid-expand.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							
							if (expander != null) {

								try {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
								
									// Only files, titles, descriptions and track types come from
									// resources; author, category and options carry over from the
									// source playlist.
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									expander.options = sourcePlaylist.options;
								
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
								
							}
						
						}
						
					}

					// Outcomes are checked in order: cancelled before starting, cancelled during
					// expand, success, otherwise error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						
						; // already reported as CANCELLED_EXPANDING above
						
					} else if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {

							Intent broadcast = new Intent();
							broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							Audio320466_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(broadcast);
							
						}
						
						// Runs on the same worker thread, so status moves EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							
							savePlaylist(playlist, filenameAfterExpanding);
							
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						
					}
					
				} else {
					
					// No current playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
				
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86,400,000 ms, i.e. 24 × 60 × 60 × 1000, one day.
				long maxAgeMillisecs = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				
				} else {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancelled load leaves status at LOADING inside loadPlaylist; it becomes
					// CANCELLED_LOADING here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					
					} else if (playlist != null) {
						
						if (playlist != null) {

							Intent broadcast = new Intent();
	    					broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    
						    // Stored before broadcasting so receivers see the loaded playlist.
						    Audio320466_PlaylistManager.setCurrentPlaylist(playlist);
						    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						    this.sendBroadcast(broadcast);
							
						}
						
					} else {

						// STATUS tells receivers why, as last set by loadPlaylist: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
    					broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
					    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					    this.sendBroadcast(broadcast);
						
					}

				}
			
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
				
			}
			
		}
		
	}
	
	/**
	 * Returns null on cancellation, failure, staleness or a missing file, with status recording
	 * the reason. Age is the time at start minus the loader's timestamp after open: start
	 * 1,000,000 and timestamp 900,000 give 100,000 ms, within a one-day limit, so the file is read
	 * and marked FRESH. A negative age, meaning a timestamp in the future, counts as STALE, and a
	 * maxAgeMillisecs of zero or less turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist result = null;
		
		// Assigned to the field before opening so a CANCEL during open or read can flag it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {

				long start = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					
				} else {
					
					long loadAgeMillisecs = start - loader.timestamp;
					if (maxAgeMillisecs > 0 && (loadAgeMillisecs < 0 || loadAgeMillisecs > maxAgeMillisecs)) {
						
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
					}
					
				}
				
			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return result;
		
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the intent already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;
				
				if (loader != null) {
					
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				}
				
				if (expander != null) {
					
					expander.cancel();
					
				}
				
				// Stopping also triggers onDestroy, which cancels any loader or expander still
				// pending or running.
				stopSelf();
				
			}
			
		}
		
		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a fresh loader, replacing the loader field, and writes it; with status
	 * SAVING, onDestroy leaves that write alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	
		boolean error;

		if (playlist == null) {
			
			error = true;
			
		} else if (filename == null || "".equals(filename)) {
			
			error = true;
			
		} else {
			
			error = false;
			
		}
		
		if (!error) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				
				boolean saved = true;
				
				try {

					loader.save(this, filename);

				} catch (IOException e) {

					e.printStackTrace();
					saved = false;
					
				}
				
				if (saved) {

					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				    this.sendBroadcast(broadcast);
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);

				}

			}

		} else {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
				
		}

	}
    
	/**
	 * Uses commit rather than apply, so the value is on disk before the next step and any
	 * broadcast; this blocks only the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320466.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString("STATUS", status.name());

				editor.commit();
				
			}
			
		}
		
	}

}
