/*
 * Loads a playlist from a file, builds an expanded playlist from four string-array resources, or
 * saves the current playlist, and reports each outcome with a broadcast. The static
 * currentPlaylist is the hand-off point: callers place a playlist there with setCurrentPlaylist
 * before SAVE or EXPAND, and LOADED or EXPANDED receivers read the new one through
 * getCurrentPlaylist. Each step writes a PlaylistStatus to a field and to private
 * SharedPreferences, so readStatus and the isLoading, isSaving and isExpanding helpers can answer
 * from any context, even after the service has stopped. CANCEL flags the current loader and
 * expander, so the step being handled ends in CANCELLED_LOADING or CANCELLED_EXPANDING.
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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so the worker-owned fields it touches are
 * volatile.
 */
public class Audio320378_PlaylistManager extends IntentService {
	/**
	 * Replaced by every loadPlaylist and savePlaylist call, so onDestroy and a CANCEL act on
	 * whichever loader was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by expand and kept afterwards, so a later LOAD on the same instance also checks
	 * whether this expander was cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to updateStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so it must be updated before those are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class. Once it is set,
	 * every LOAD and EXPAND this instance handles afterwards reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every instance of the service and by callers through the static accessors. LOAD
	 * and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
    public Audio320378_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio320378_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores a value.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns null if the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * open leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist result = null;
    	// Each load gets a new loader, so its cancelled and failed states never carry over from an
    	// earlier intent.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
        		// Taken before open so the time spent opening does not count toward the age.
        		final long now = System.currentTimeMillis();
    	    	// open fills timestamp and sets the cancelled or failed state that the checks
    	    	// below read. read is called only after the age check passes.
    	    	loader.open(this, filename);
    	    	// A cancelled open changes no status here. onHandleIntent then sees
    	    	// loader.isCancelled() and reports CANCELLED_LOADING.
    	    	if (!loader.isCancelled() && !loader.hasFailed()) {
    		    	// Example: now 100,000,000 and timestamp 20,000,000 give an age of 80,000,000
    		    	// ms, which is within the 86,400,000 ms default, so the file is read.
    		    	long age = now - loader.timestamp;
    		    	// A maxAge of 0 or less disables the age check. A negative age, meaning a
    		    	// timestamp in the future, is treated as stale. Example: with the 86,400,000
    		    	// ms default, a file written 25 hours ago is STALE.
    		    	if (maxAge <= 0 || age >= 0 && age <= maxAge) {
    		    		result = loader.read(this);
    	    			updateStatus(PlaylistStatus.FRESH);
    		    	} else {
    	    			updateStatus(PlaylistStatus.STALE);
    		    	}
    	    	} else if (loader.hasFailed()) {
    	    		updateStatus(PlaylistStatus.ERROR_LOADING);
    	    	}
			} catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so it has to be caught first
    			// to be reported as NOT_FOUND instead of ERROR_LOADING.
    			updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			updateStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return result;
    }

    /**
     * Reads the status that updateStatus persisted, so callers outside the service can query it.
     * Returns UNKNOWN if nothing has been stored yet. valueOf throws if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The same file name and "STATUS" key that updateStatus writes. Both must change together,
		// or readers fall back to UNKNOWN.
		final SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// contains was checked first, so the UNKNOWN default only keeps the argument non-null.
			result =  PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
    
    
	/**
	 * The worker reads currentPlaylist when it handles the intent, not when the intent is queued,
	 * so a later call here before that point changes what is saved or expanded.
	 */
	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}
 
	/**
	 * A null or empty filename, or a failed write, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	// Written again even when onHandleIntent already set SAVING. This also covers a save
	    	// that follows an EXPAND.
	    	updateStatus(PlaylistStatus.SAVING);
	    	// Wraps the playlist to write and replaces any loader left from an earlier LOAD, so
	    	// onDestroy now sees this save's loader.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
					loader.save(this, filename);
			    	// SAVED is persisted before the PLAYLIST_SAVED broadcast, so a receiver that
			    	// calls readStatus already sees it.
			    	updateStatus(PlaylistStatus.SAVED);
			    	
			        final Intent broadcast = new Intent();
			        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_SAVED");                
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(broadcast);

	    			// Skips the error status and broadcast below.
	    			return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
		}
    	// Reached on a null playlist, an empty or null filename, or a failed write. The error
    	// broadcast carries the filename, which is left out when null.
    	updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
    /**
     * commit() writes synchronously, so readStatus sees the new value before any broadcast that
     * follows. broadcastError reads the status field, so callers update it first.
     */
    private void updateStatus(final PlaylistStatus value) {
    	status = value;
	    // Same preferences file as readStatus. MODE_PRIVATE limits it to this app.
	    final SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null) {
		    final SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	// Stored by enum name, which readStatus turns back into a value with valueOf.
		    	// Renaming a PlaylistStatus constant makes an already stored value throw there.
		    	editor.putString("STATUS", value.name());
		    	editor.commit();
		    }
	    }
    }

    /**
     * The STATUS extra is always present. FILENAME and PLAYLIST_ID are added only when their
     * arguments are non-null.
     */
    private void broadcastError(final String savedFilename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.ERROR");                
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if (savedFilename != null) {
        	broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", savedFilename);
        }
        if (playlistId != null) {
        	broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(broadcast);
	}
    
    static boolean isExpanding(final ContextWrapper context) { 
    	// Uses the persisted status, so the answer reflects the last step of any instance,
    	// including one that has already stopped.
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }
    
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
   
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
	public void onDestroy() {
		// A write in progress is not cancelled while SAVING, so the save can finish. The expander
		// is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancellation is signalled by setting the loader's state. The worker sees it
				// through isCancelled on its next check.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent does nothing, and no status is written.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.action.LOAD".equals(action)) {
		    	// LOADING is persisted first, so readers see it for the whole load. A cancelled
		    	// open leaves it in place until CANCELLED_LOADING below replaces it.
		    	updateStatus(PlaylistStatus.LOADING);

		    	final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
								
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
		    		// Cancellation is checked before the result, so a playlist read just before a
		    		// cancel is discarded.
		    		if (this.cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
		    	    	updateStatus(PlaylistStatus.CANCELLED_LOADING);
		    	    	broadcastError(filename, null);
		    		} else if (playlist != null) {
		    			if (playlist != null) {
		    		        // currentPlaylist changes only on this success path. Stale, missing,
		    		        // failed or cancelled loads keep the previous playlist.
		    		        final Intent broadcast = new Intent();
		    		        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_LOADED");                
		    		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		        // Set before the broadcast so receivers calling getCurrentPlaylist get
		    		        // the new playlist.
		    		        currentPlaylist = playlist;
		    		        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		    		        sendBroadcast(broadcast);
		    			}
		    		} else {
		    	        final Intent broadcast = new Intent();
		    	        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");                
		    	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	        // Carries STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
		    	        // left.
		    	        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		    	        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		    	        sendBroadcast(broadcast);
		    		}
				} else {
	    	    	updateStatus(PlaylistStatus.ERROR_LOADING);
	    	    	broadcastError(filename, null);
				}

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.action.EXPAND".equals(action)) {
				// Persisted first, and isLoading and isSaving both report true while it stays set.
				updateStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a setCurrentPlaylist call during the expansion does
				// not change the source.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
			    	// Taken from the source, so the error broadcasts can name the playlist even
			    	// when expansion returns null.
			    	final String playlistId = playlist.id;
					// All four resource ids are expected. Each defaults to 0 when absent, which ends in
					// ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
			    	// Only an empty filename forces false. A null filename still reads the flag,
			    	// and savePlaylist then reports ERROR_SAVING.
			    	final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
		    		Playlist expandedPlaylist;
		    		// Checked before expanding. A cancel that arrives during expand is seen
		    		// through expander.isCancelled() below instead.
		    		if (cancelled) {
		    			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		} else {
		    			// expand creates a new expander, so the isCancelled check below refers to
		    			// this run's expander.
		    			expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
		    		}
			    	
		    		if (expander != null && expander.isCancelled()) {
		    			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);

		    		} else if (expandedPlaylist != null) {
		    			// Persisted before the broadcast. A following save then moves the status
		    			// on to SAVING and then to SAVED or ERROR_SAVING.
		    			updateStatus(PlaylistStatus.EXPANDED);
		    			if (expandedPlaylist != null) {
		    				final Intent broadcast = new Intent();
		    				broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");                
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	        // Replaced before the broadcast, and before any save, so receivers see
			    	        // the expanded playlist.
			    	        currentPlaylist = expandedPlaylist;
		    				broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		    				sendBroadcast(broadcast);
		    			}
		    			if (saveAfterExpanding) {
		    				// Runs on the same worker thread after the broadcast, so the file gets
		    				// exactly the playlist that was just published.
		    				savePlaylist(expandedPlaylist, filename);
		    			}
		    		} else {
		    	    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
		    	    	broadcastError(null, playlistId);
		    		}
				} else {
	    	    	// With no current playlist there is no id or name to copy, so the error
	    	    	// broadcast carries neither a filename nor a playlist id.
	    	    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
	    	    	broadcastError(null, null);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.action.SAVE".equals(action)) {
		    	// Setting SAVING first keeps onDestroy from cancelling the loader during the
		    	// write.
		    	updateStatus(PlaylistStatus.SAVING);
		    	// Saves whatever currentPlaylist holds when this intent is handled. A null
		    	// playlist ends in ERROR_SAVING.
		    	savePlaylist(currentPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			} 
		}
    }
	
	private Playlist expand(
			final Playlist playlist, 
			final int filesResId, 
			final int titlesResId, 
			final int descriptionsResId,
			final int trackTypesResId) {
		// Returns null when no Resources object is available or any of the four array ids is not
		// found.
		Playlist result = null;
		final Resources resources = getResources();
		if (resources != null) {
			// Copies the source playlist's id, title and metadata. Tracks come only from the four
			// resource arrays.
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null) {
				try {
					// An id of 0 names no resource, so getStringArray throws NotFoundException and
					// the catch turns the request into a null result.
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
			    	expander.description = playlist.description;
			    	expander.image = playlist.image;
			    	expander.author = playlist.author;
					expander.sourceUrl = playlist.sourceUrl;	
					// The copied fields are set on the expander before expand and build, so the
					// built playlist carries them.
					result = expander.expand(files, titles, descriptions, trackTypes).build();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
     
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Handled here because onHandleIntent would not see CANCEL until the queued work ahead
			// of it finished. The intent is still passed to super and reaches onHandleIntent as a
			// no-op.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320378.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy and its cancel checks. The intent being
				// handled still finishes on the worker and sees the flags set above.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
	
}
