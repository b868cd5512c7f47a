/*
 * Loads, expands and saves one shared playlist in the background, driven by LOAD, EXPAND, SAVE and
 * CANCEL intent actions. Requests run one at a time on the IntentService worker thread through
 * onHandleIntent, which calls loadPlaylist or savePlaylist and reports outcomes as broadcasts.
 * CANCEL is intercepted earlier in onStartCommand on the main thread, so it can flag a request
 * that is already running. Progress is recorded by setStatus both in a field and in private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving work without a
 * service instance. The resulting playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE read.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320327_PlaylistManager extends IntentService {
	
	public Audio320327_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio320327_PlaylistManager");
	}
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError reports its current value, so callers set the status first.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile like expander, since onStartCommand and onDestroy cancel whichever loader or
	 * expander the worker thread last created.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL action and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service; LOAD and EXPAND replace it on success, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	
	/**
	 * Returns the playlist read from filename, or null when it is stale, missing, failed or
	 * cancelled. The outcome is recorded with setStatus, so the caller can read it from the status
	 * field.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
			try {
				
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);	
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// The age is measured from the time taken before open, not after it.
					long age = now - loader.timestamp;
					
					// With the default maxAge of 86400000 ms, a timestamp 25 hours old gives age
					// 90000000, which is above the limit, so the result is STALE. A future
					// timestamp gives a negative age and is also STALE. A maxAge of 0 or less
					// turns the check off.
					if ( maxAge > 0 && ( age < 0 || age > maxAge )) {
						
						setStatus(PlaylistStatus.STALE);
						
						return null;
						
					} else {
						
						// The file is read only after its timestamp passes the age check. The
						// local status stays UNKNOWN here, so FRESH is not overwritten below.
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					
					status = PlaylistStatus.ERROR_LOADING;
				} 

			} catch (FileNotFoundException fnfe) {
				
				status = PlaylistStatus.NOT_FOUND;
				
			} catch (IOException ioe) {
				
				ioe.printStackTrace();
				
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			// A cancelled load that throws nothing leaves the status at LOADING.
			if (status != PlaylistStatus.UNKNOWN) {
				
				setStatus(status);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the status that setStatus persisted. Mode 0 is the value of MODE_PRIVATE, so this
	 * opens the same file. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences =
			context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager",
					0);
		
		if ( preferences != null ) {
			
			if ( preferences.contains("STATUS")) {
				
				String status = preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name());
				
				// Enum.valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				result = PlaylistStatus.valueOf(status);
			}
		}
		
		return result;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * EXPANDING also counts as loading, so this is true for LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * EXPANDING also counts as saving, so isLoading and isSaving are both true during an
	 * expansion.
	 */
	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) { 
		
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves only when the playlist is non-null and filename is non-empty. Any other input, or an
	 * IOException from save, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				
				try {

					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					
					intent.setAction(
							"com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.broadcast.PLAYLIST_SAVED");
					
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
							filename);
					
					sendBroadcast(intent);
					
					// Returning here keeps success from falling through to the error path below.
					return;
					
				} catch (IOException ioe) {
					
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// filename may be null here; broadcastError then leaves the FILENAME extra out.
		broadcastError(filename, null);
	}
	
	
	/**
	 * Updates both the in-memory field and the persisted copy. commit writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		this.status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
			
			SharedPreferences.Editor prefsEditor = preferences.edit();
			
			if (prefsEditor != null) {
				
				prefsEditor.putString("STATUS", newStatus.name());
				
				prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * @param filename il nome del file per il quale non è stato possibile
	 * caricare o salvare la playlist
	 * @param playlistId l'<code>Id</code> della playlist che non è stato
	 * possibile espandere
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		
		intent.setAction(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.broadcast.ERROR");
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reports the status field, so the STATUS extra holds whatever setStatus stored last.
		intent.putExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS",
				status.name());
		
		if (filename != null) {
			intent.putExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
					filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(
					"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();	
	}
	
	
	@Override
	public void onDestroy() {
		
		// A loader that is saving is left running, so closing the service does not mark an
		// in-progress save as cancelled.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// The check runs here, before the intent is queued, so a request already running on the
		// worker thread sees the flags. The CANCEL intent is still passed to super.onStartCommand,
		// and onHandleIntent does nothing with it.
		if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			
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
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.action.LOAD".equals(action)) {
				
				// The status stays LOADING through loadPlaylist unless that method sets another
				// one.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				
				// A missing extra defaults to 86400000 ms.
				final long maxAge = intent.getLongExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L); // 24 ore
				
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation takes precedence over any playlist that loadPlaylist returned.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);

					} else {

						if (playlist != null) {
							
							if (playlist != null) {
								
								Intent loaded = new Intent();
								
								loaded.setAction(
										"com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.broadcast.PLAYLIST_LOADED");
								
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The loaded playlist replaces currentPlaylist before the
								// broadcast is sent, so receivers can fetch it through
								// getCurrentPlaylist. The status stays FRESH.
								currentPlaylist = playlist;
								
								loaded.putExtra(
										"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
										filename);
								
								sendBroadcast(loaded);
							}
							
						} else {
							
							Intent notLoaded = new Intent();
							
							notLoaded.setAction(
									"com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoaded.putExtra(
									"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS",
									status.name());
							
							notLoaded.putExtra(
									"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
									filename);
							
							sendBroadcast(notLoaded);
						}
					}
					
				} else {
				
					// A null or empty filename fails the load without opening any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.action.EXPAND".equals(action)) {
				
				// EXPAND works on currentPlaylist and rebuilds it from four string-array resources
				// named by the intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
				
					// The id is captured before expansion so the error broadcasts below can still
					// name the playlist after playlist is set to null.
					String playlistId = playlist.id;
					
					// A missing resource-id extra defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which ends the expansion in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					
					final int titlesResId = intent.getIntExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					
					final int descriptionsResId = intent.getIntExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					
					final int trackTypesResId = intent.getIntExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					
					// A null filename passes the empty-string test, and savePlaylist then ends in
					// ERROR_SAVING.
					final boolean save = (
							!"".equals(filename) &&
							intent.getBooleanExtra(
									"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					
					// Checked before any resource is read, so a cancelled request does no
					// expansion work.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						
						return;
						
					} else {
						
						if ((playlist != null)) {
							
							Resources resources = getResources();
							
							if (resources != null) {
								
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								
								if (expander != null) {
									
									try {
										String[] files = resources
												.getStringArray(filesResId);
									
										String[] titles = resources
												.getStringArray(titlesResId);
									
										String[] descriptions = resources
												.getStringArray(descriptionsResId);
									
										String[] trackTypes = resources
												.getStringArray(trackTypesResId);
									
										// These fields are copied from the current playlist, so
										// the expanded playlist keeps them.
										expander.description = playlist.description;
										expander.author = playlist.author;
										expander.category = playlist.category;
										expander.image = playlist.image;
									
										playlist = expander
												.expand(files, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
										playlist = null;
									}
									
								} else {
									
									playlist = null;
								}
								
							} else {
								
								playlist = null;
							}
						}
					}
					
					// If the expander was cancelled, any result it built is discarded.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
					} else {
						
						if (playlist != null) {
							
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null) {
								
								Intent expanded = new Intent();
								
								expanded.setAction(
										"com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								
								// As with LOAD, currentPlaylist is replaced before the broadcast
								// is sent.
								currentPlaylist = playlist;
								
								expanded.putExtra(
										"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								
								sendBroadcast(expanded);
							}
							
							// Saving goes through savePlaylist, so the persisted status ends as
							// SAVED or ERROR_SAVING rather than EXPANDED.
							if (save) {
								
								savePlaylist(playlist, filename);
							}
							
						} else {
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, playlistId);
						}
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// No current playlist exists, so the broadcast carries neither a filename nor
					// a playlist id.
					broadcastError(null, null);
				}
				
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.action.SAVE".equals(action)) {
				
				// savePlaylist sets SAVING again. With no current playlist, the request ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				
				String filename = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
				
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320327.PlaylistManager.action.CANCEL".equals(action)) {
				
				// l'annullamento è gestito in onStartCommand
			}
		}
	}


}
