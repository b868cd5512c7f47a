/*
 * An IntentService that loads, expands and saves a playlist on its worker thread in response to
 * LOAD, EXPAND, SAVE and CANCEL action intents, and reports each outcome as a broadcast. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can query progress through the static helpers without binding to the service. A
 * successfully loaded or expanded playlist goes into a static field, and SAVE writes whatever that
 * field holds. CANCEL is acted on in onStartCommand on the main thread, which flags the loader and
 * expander the worker thread may be using.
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

public class Audio319025_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives one service instance; set here only after a successful load or
	 * expansion, and read by EXPAND as its base and by SAVE as its source.
	 */
	private static Playlist currentPlaylist;
    
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status set; broadcastError reads it for the STATUS extra and
     * onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

	public Audio319025_PlaylistManager() {
		super("Audio319025_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file opens and its timestamp is within maxAge, otherwise
	 * null with the reason left in status. Example: with the default maxAge of 86400000 and a file
	 * saved 172800000 ms ago, age exceeds maxAge, so STALE and null. A maxAge of zero or less
	 * skips the age check; a timestamp in the future gives a negative age, which is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		        // Sampled before open, so time spent opening is not counted in the age.
		        long now = System.currentTimeMillis();

				loader.open(this, filename);
				// A cancelled open leaves the status as the caller set it and returns null; a
				// failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
			        long age = now - loader.timestamp;
			        if (maxAge <= 0L  ||  age >= 0  &&  age <= maxAge) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
			        } else {
						setStatus(PlaylistStatus.STALE);
			        }
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Works from any ContextWrapper, such as an activity, even while the service is not running;
	 * with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains("STATUS")) {
			status =
				PlaylistStatus.valueOf(prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio319025_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
	 * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null  
				||  filename == null  ||  "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, but onDestroy skips cancelling it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedEvent = new Intent();
					savedEvent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedEvent.addCategory(Intent.CATEGORY_DEFAULT);
					savedEvent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedEvent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is already updated when the following
	 * broadcast is sent and a receiver calling getStoredStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
			getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failing status before
	 * calling this; a null filename or id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent event = new Intent();
		event.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.broadcast.ERROR");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			event.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			event.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(event);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
			Audio319025_PlaylistManager.getStoredStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
			Audio319025_PlaylistManager.getStoredStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expansion.
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
			Audio319025_PlaylistManager.getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled by writing its state directly, while a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null  &&  (loader.isPending()  ||  loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending()  ||  expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = 
					intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				long maxAge = 
					intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
				
				if (filename == null  ||  "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation wins over the result: even if a playlist was read, it is
					// dropped and currentPlaylist is left unchanged.
					if (cancelled	
							||  loader != null  &&  loader.isCancelled()
							||  expander != null  &&  expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent event = new Intent();
						event.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						event.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						event.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
						event.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(event);
					} else if (playlist != null) {
						Intent event = new Intent();
						event.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.broadcast.PLAYLIST_LOADED");
						event.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						setCurrentPlaylist(playlist);
						event.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(event);
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expansion = null;
				
				// Expansion builds on the current static playlist; with none, the outer else
				// reports ERROR_EXPANDING with no ids.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					
					// Ids default to 0, and 0 is never a valid resource id, so getStringArray
					// throws Resources.NotFoundException when an extra is missing, which ends in
					// ERROR_EXPANDING.
					int filesResId = 
						intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 
						intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = 
						intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = 
						intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String savedPlaylistFilename = 
						intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing filename with the flag true still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(savedPlaylistFilename)
						  &&  intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								  false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before the arrays are read, so a CANCEL
							// arriving during expand can reach it through expander.cancel().
							expander = 
								new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								try {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
								
									// Copies the base playlist's metadata so the expansion keeps
									// its source, author, description and URL.
									expander.source = basePlaylist.source;
									expander.author = basePlaylist.author;
									expander.description = basePlaylist.description;
									expander.sourceUrl = basePlaylist.sourceUrl;
								
									expansion = 
										expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding began, and already reported above.
					} else if (expander != null  &&  expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expansion != null) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent event = new Intent();
						event.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						event.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expansion);
						event.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expansion.id);
						sendBroadcast(event);

						// Runs after the EXPANDED broadcast, so status moves on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expansion, savedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; when no load or expansion has set it,
				// savePlaylist gets null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = 
					intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.action.CANCEL".equals(action)) {
				// Already set a flag in onStartCommand, so just ignore here.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
	 * so a CANCEL takes effect while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319025.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// After flagging the active loader and expander, asks the system to stop the
				// service, which leads to onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
