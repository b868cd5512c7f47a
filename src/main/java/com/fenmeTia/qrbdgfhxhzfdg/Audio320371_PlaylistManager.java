/*
 * Loads, expands and saves one process-wide playlist on the IntentService worker thread, and
 * reports each result through broadcasts. A LOAD intent reads a file through loadPlaylist into the
 * static currentPlaylist. An EXPAND intent builds a new playlist from currentPlaylist plus four
 * string-array resources, and can then save it. A SAVE intent writes currentPlaylist through
 * savePlaylist. Each step first writes a PlaylistStatus to shared preferences, so other components
 * can poll it through the static helpers. A CANCEL intent is handled in onStartCommand on the main
 * thread, so it can flag the loader and expander while another intent is still being handled.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320371_PlaylistManager extends IntentService {
	/**
	 * Static, so a loaded or expanded playlist stays available to getCurrentPlaylist after this
	 * service instance is destroyed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while the worker
	 * thread replaces this field and the expander for each intent.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander; 
	/**
	 * In-memory copy of the last status written by setStatus, used in broadcast extras; the
	 * persisted copy is what getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and checked by the LOAD and EXPAND branches after their work.
	 */
	private volatile boolean cancelled; 

	public Audio320371_PlaylistManager() {
		super("Audio320371_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the parsed playlist only when the file opens and is fresh enough; otherwise it
	 * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A maxage of zero or
	 * less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		boolean notFound = false;  
		boolean errorLoading = false;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
		    try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age. For example, with maxage 86400000 and a timestamp 90000000 ms before now,
				// age is over maxage and the result is STALE.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if ((maxage > 0) && (age < 0 || age > maxage)) {
						// file is too old or its age cannot be determined
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					errorLoading = true;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, and
				// a missing file needs its own NOT_FOUND status.
				notFound = true;
			} catch (IOException e) {
				e.printStackTrace();
				errorLoading = true;
			}
		}
		// If the loader was cancelled without throwing, the status stays as the caller set it.
		if (notFound) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} else if (errorLoading) {
			setStatus(PlaylistStatus.ERROR_LOADING);
		}					
		return playlist;
	}

	/**
	 * Reads the persisted status so any component holding a context can see the service's
	 * progress; it falls back to UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips the save and goes straight to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) { 
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try { 
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// notify listeners that the playlist has been saved
				Intent intent = new Intent();
				intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returns early so that a successful save never reaches the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    SharedPreferences settings = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager", MODE_PRIVATE);
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
	    }
	}

	/**
	 * Takes the status from the field, so callers must call setStatus before this to report the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}		
		sendBroadcast(intent);		
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value each time instead of the field, because callers are outside
		// this service.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false; 		
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}	
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		// EXPANDING also counts as saving here, because an expand intent may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy () {
		// A loader that is saving is left alone so a write in progress is not cut off; the
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}			
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {  
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				long maxage = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				boolean error = false;
				if (filename == null || "".equals(filename)) {
					error = true;
				} else {
					playlist = loadPlaylist(filename, maxage);
					// Cancellation is checked after loading, because a cancel that arrives during
					// the read only flags the loader and the service; any playlist that was read
					// is then discarded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}					
				}
				if (error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on success, so a failed load keeps
						// the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// No playlist and no cancel: the status (STALE, NOT_FOUND or ERROR_LOADING)
					// tells receivers why.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				boolean error = false; 
				// The current playlist is read once into a local, so a concurrent
				// setCurrentPlaylist cannot change the source in the middle of an expansion.
				Playlist temp = currentPlaylist;
				if (temp != null) {
					String playlistId = temp.id;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId; 
					// Each ID defaults to 0 when missing; getStringArray then throws
					// NotFoundException, which is caught, leaves expandedPlaylist null and leads
					// to ERROR_EXPANDING.
					filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedPlaylistFilename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false; 
					// A null filename still passes this check, and a later save then fails in
					// savePlaylist with ERROR_SAVING.
					if (!"".equals(expandedPlaylistFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					}					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, temp.id);
						return;
					} else if (temp != null) {
						Resources resources = getResources(); 
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(temp.id, temp.name);
							if (playlistExpander != null) {
								try {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = temp.description;
									playlistExpander.created = temp.created;
									playlistExpander.author = temp.author;
									playlistExpander.version = temp.version;
									// The expander's metadata is copied from the source before
									// expand, so the built playlist keeps its description,
									// creation time, author and version.
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// A cancel during expansion wins over a result, so a playlist built before the
					// cancel was seen is never published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return; 
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers learn of
							// the new playlist even if saving fails.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, expandedPlaylistFilename);
							}
						}	else {
							error = true;
						}
					}
					if (error) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE uses whatever currentPlaylist holds, which may be the result of the last
				// LOAD or EXPAND, or null if neither has succeeded.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing.  Handling of cancel handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320371.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf lets onDestroy also cancel any loader or expander that starts after the
				// flags above were set.
				stopSelf();
			}
		}
		// CANCEL intents are still queued here and reach onHandleIntent, which ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
