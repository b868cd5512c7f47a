/*
 * Runs playlist work on a background worker thread. LOAD reads a playlist file and rejects it when
 * it is older than a maximum age. EXPAND builds a new playlist from the current one plus four
 * string-array resources and can then save it, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is* helpers, and each outcome is announced by
 * a broadcast. A CANCEL intent is caught in onStartCommand, which flags the worker, cancels the
 * loader and expander, and stops the service.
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

public class Audio319027_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives the service instance. It is set after a successful load or expand or
	 * by setCurrentPlaylist, read by getCurrentPlaylist, and used by EXPAND as its source.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by onStartCommand on the main thread and read by the worker thread between steps, hence
	 * volatile.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Mirrors the last value written by setStatus; sendErrorBroadcast and the not-loaded broadcast
	 * put its name in their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced on each load or save; onStartCommand and onDestroy reach it from the main thread to
     * mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns the read playlist only when the file opened, was neither cancelled nor failed, and
     * is young enough; otherwise it returns null, and setStatus has stored the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
    	
		PlaylistStatus result = null;
		
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
                // The clock is read before open, so time spent opening is not counted in the age.
                final long nowMs = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
	                final long ageMs = nowMs - loader.timestamp;
	                // With maxAgeMillis 86400000, a file stamped 90000000 ms before now is STALE.
	                // A timestamp in the future gives a negative age and is also STALE, and a max
	                // age of 0 or less turns the check off.
	                if (maxAgeMillis > 0L && (ageMs < 0L || ageMs > maxAgeMillis)) {
	                	result = PlaylistStatus.STALE;
	                } else {
	                	playlist = loader.read(this);
						result = PlaylistStatus.FRESH;
					}
				}
				else if (loader.hasFailed()) {
					result = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e) {
				result = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			}
			// A cancelled file store leaves the status unchanged
			if (result != null) {
				setStatus(result);
			}
    	}
    	
    	return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus without needing a service instance, and returns
     * UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			final String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
    	return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * failed starts true, so a null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean failed = true;
    	
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
				try {
					loader.save(this, filename);
					failed = false;
					// SAVED is stored before the broadcast, so a receiver calling readStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);
					 
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	
    	if (failed) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	    	// filename may be null here; sendErrorBroadcast then leaves out the FILENAME extra.
	    	sendErrorBroadcast(filename, null);
    	}
    }
 
    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus right afterwards sees the new value; the calling thread waits for that write.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	 
	    SharedPreferences preferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
		    SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
		    }
	    }
    }
    
    /**
     * Always carries the current status name, so callers set the error status first. The filename
     * and id extras are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * LOADING and EXPANDING both count as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus statusRead = readStatus(contextWrapper);
    	return (statusRead == PlaylistStatus.LOADING || statusRead == PlaylistStatus.EXPANDING);
    }

    /**
     * True while the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus statusRead = readStatus(contextWrapper);
    	return (statusRead == PlaylistStatus.SAVING || statusRead == PlaylistStatus.EXPANDING);
    }

    
    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio319027_PlaylistManager() {
        super("Audio319027_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; otherwise a running or pending loader is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent workIntent) {
    	if (workIntent != null) {
    		String action = workIntent.getAction();
    		if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.action.LOAD".equals(action)) {
    			// Load the playlist from the given file:
    			 setStatus(PlaylistStatus.LOADING);
    			 final String filename = workIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
    			 // The default max age is 86400000 ms, one day; a caller passing 0 or less turns
    			 // off the age check in loadPlaylist.
    			 final long maxAgeMs = workIntent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			 Playlist playlist = null;

    			 if (filename != null && !"".equals(filename)) {
	    			 playlist = loadPlaylist(filename, maxAgeMs);
    			 }
    			 else {
    				 setStatus(PlaylistStatus.ERROR_LOADING);
    				 sendErrorBroadcast(filename, null);
    				 return;
    			 }
    			 
    			 // Cancellation is checked after loading, so a CANCEL that arrived during the read
    			 // discards the result. Any of three things counts: the flag from onStartCommand,
    			 // a loader marked CANCELLED, or a cancelled expander left over from an earlier
    			 // EXPAND.
    			 if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    				 setStatus(PlaylistStatus.CANCELLED_LOADING);
    				 sendErrorBroadcast(filename, null);
    				 return;
    			 }
    			 
    			 if (playlist != null) {
    				 if (playlist != null) {
		        		 Intent broadcastIntent = new Intent();
		        		 broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		 // Stored before sending, so receivers calling getCurrentPlaylist get the
		        		 // new playlist; the status stays FRESH as set in loadPlaylist.
		        		 currentPlaylist = playlist;
		        		 broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		        		 sendBroadcast(broadcastIntent);
    				 }
    			 }
    			 else {
	    			 // The STATUS extra says why: STALE, NOT_FOUND or ERROR_LOADING.
	    			 Intent broadcastIntent = new Intent();
	    			 broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    			 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			 broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
	    			 broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
	    			 sendBroadcast(broadcastIntent);
    			 }
    		}
    		else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.action.EXPAND".equals(action)) {
    			// Expand the current playlist with the entries of the given string-array resources:
    			 setStatus(PlaylistStatus.EXPANDING);
    			 // Takes a snapshot of the shared playlist, so the source stays fixed even if
    			 // setCurrentPlaylist runs meanwhile.
    			 Playlist sourcePlaylist = currentPlaylist;
    			 Playlist expandedPlaylist = null;
    			 String playlistId = null;
     			 if (sourcePlaylist != null) {
     				playlistId = sourcePlaylist.id;
	    			 
	    			 // All four ids are needed. 0 is never a valid resource id, and getStringArray
	    			 // throws Resources.NotFoundException for it, which ends in ERROR_EXPANDING.
	    			 int filesResId = workIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
	    			 int titlesResId = workIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			 int descriptionsResId = workIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			 int trackTypesResId = workIntent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			 String filename = workIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
	    			 // An empty filename turns saving off. With no FILENAME extra at all the test
	    			 // still passes, and savePlaylist then reports ERROR_SAVING.
	    			 boolean saveAfterExpanding = !"".equals(filename) &&
	    			 							  workIntent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			 
	        		// A CANCEL received before the resources are read stops here with
	        		// CANCELLED_EXPANDING and the source id.
	        		if (cancelRequested) {
	        			 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				 sendErrorBroadcast(null, sourcePlaylist.id);
	    				 return;
	        		}
	        		else if (sourcePlaylist != null) {
			    		Resources res = getResources();
			    		if (res != null) {
			    			// The expanded playlist keeps the source playlist's id and name.
			    			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			    			if (expander != null) {
					    		try {
						    		final String[] mediaUrls = res.getStringArray(filesResId);
						    		final String[] mediaTitles = res.getStringArray(titlesResId);
						    		final String[] mediaDescriptions = res.getStringArray(descriptionsResId);
						    		final String[] mediaTrackTypeStrings = res.getStringArray(trackTypesResId);
					    		
					    		
					        		// The four arrays go in the order URLs, titles, descriptions,
					        		// track types; build() yields the playlist that replaces the
					        		// current one.
					        		expandedPlaylist = expander.expand(
				        				mediaUrls,
				        				mediaTitles,
				        				mediaDescriptions,
				        				mediaTrackTypeStrings
					        		).build();
					    		}
					    		catch (Resources.NotFoundException e) {
					    			// Leaves expandedPlaylist null, which below becomes
					    			// ERROR_EXPANDING unless the expander was cancelled.
					    			e.printStackTrace();
					    		}
			    			}
			    		}
	        		}
	        		
		    		// Cancellation takes precedence over a playlist that was already built.
		    		if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				sendErrorBroadcast(null, sourcePlaylist.id);
		    			return;
		    		}
		    		else if (expandedPlaylist != null) {
		    			 setStatus(PlaylistStatus.EXPANDED);
		    			 if (expandedPlaylist != null) {
		    				 Intent broadcastIntent = new Intent();
		    				 broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				 // Stored before broadcasting, as in LOAD, so receivers read the
		    				 // expanded playlist.
		    				 currentPlaylist = expandedPlaylist;
		    				 broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		    				 sendBroadcast(broadcastIntent);
	    				 }
		    			 
		    			 // The save runs after the EXPANDED broadcast, so the status then moves on
		    			 // to SAVING and then SAVED or ERROR_SAVING.
		    			 if (saveAfterExpanding) {
		    				 savePlaylist(expandedPlaylist, filename);
		    			 }
		    		}
	        		else {
		        		 setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			 sendErrorBroadcast(null, playlistId);
	        		}
	        		 return;
	    		}
	    		else {
	    			 // Reached when there is no current playlist, so the error broadcast carries
	    			 // no playlist id.
	    			 setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			 sendErrorBroadcast(null, playlistId);
	    		}
	    		 return;
	    	}
    		else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.action.SAVE".equals(action)) {
    			// Save the current playlist to the given file:
    			 setStatus(PlaylistStatus.SAVING);
    			 // A null current playlist or a missing filename ends in ERROR_SAVING inside
    			 // savePlaylist.
    			 String filename = workIntent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
    			 savePlaylist(currentPlaylist, filename);
    			 return;
    		}
    		else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.action.CANCEL".equals(action)) {
    			// Cancelling is handled in onStartCommand.
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued for the worker, so a
    	// CANCEL reaches a busy worker at once instead of waiting its turn.
    	if (intent != null) {
        	String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319027.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
	    	   	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
				// Stopping leads to onDestroy, which cancels again. The super call below still
				// queues this CANCEL intent, and its branch in onHandleIntent does nothing.
				stopSelf();
			}
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
