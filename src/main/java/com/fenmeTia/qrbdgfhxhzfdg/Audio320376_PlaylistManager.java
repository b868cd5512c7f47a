/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A loaded or expanded playlist goes into a static field
 * that callers read with getPlaylist. Every status change is also written to private preferences,
 * so isLoading, isSaving and isExpanding can answer from any component. CANCEL takes effect in
 * onStartCommand on the main thread by setting flags that the worker checks after each step. A
 * broadcast that carries a status is always sent after setStatus, so it reports the state just
 * reached.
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
 * An {@link IntentService} subclass for handling playlist loading, expanding,
 * saving and cancelling in the background.
 */
public class Audio320376_PlaylistManager extends IntentService {
	
	/** The playlist */
	private static Playlist currentPlaylist;
	
	/** Current loader object */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Current expander object */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Stores cancel requests */
	private volatile boolean cancelled;
	
	/**
	 * The action, extra and broadcast names below must match exactly the strings that senders and
	 * receivers use. Changing one breaks that link without any error.
	 */
	public static final String LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.action.LOAD";
	public static final String EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.action.EXPAND";
	public static final String SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.action.SAVE";
	public static final String CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.action.CANCEL";

	/**
	 * FILENAME is read by LOAD, EXPAND (for the follow-up save) and SAVE, and is copied onto the
	 * result broadcasts so a receiver can tell which file a result belongs to.
	 */
	public static final String FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	/**
	 * The four *_RES_ID extras are int ids of string-array resources. Only EXPAND reads them, and
	 * each defaults to 0 when absent.
	 */
	public static final String FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * PLAYLIST_ID is only ever written, onto PLAYLIST_EXPANDED and onto the expand path's ERROR
	 * broadcasts. No request reads it.
	 */
	public static final String PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * STATUS carries a PlaylistStatus name on PLAYLIST_NOT_LOADED and ERROR broadcasts, and a
	 * receiver can turn it back with PlaylistStatus.valueOf.
	 */
	public static final String STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	/**
	 * MAX_AGE_MILLISECS is a long extra read by LOAD. A value of 0 or less turns off the age test
	 * in loadPlaylist.
	 */
	public static final String MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Every broadcast adds Intent.CATEGORY_DEFAULT. An intent matches a receiver's filter only if
	 * the filter lists all of the intent's categories, so receiver filters must include it.
	 */
	public static final String PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * ERROR comes from broadcastError, which is used for a bad filename, any cancellation, a
	 * failed expand and a failed save. A load that only finds nothing usable sends
	 * PLAYLIST_NOT_LOADED instead.
	 */
	public static final String ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.ERROR";
	
	/** Current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Creates the service and names its worker thread.
     */
    public Audio320376_PlaylistManager() {
        // The name labels the single worker thread. IntentService hands queued intents to
        // onHandleIntent on it one after another, so a SAVE queued behind a LOAD waits for it to
        // finish.
        super("Audio320376_PlaylistManager");
    }
    
    /**
     * This is static, so the playlist outlives any one service instance for as long as the process
     * lives.
     */
    static Playlist getPlaylist() {
    	// Null until a LOAD or EXPAND succeeds or setPlaylist is called.
    	return currentPlaylist;
    }
    
    /**
     * EXPAND and SAVE take their input from this field rather than from the intent, so the caller
     * must set it before starting the service.
     */
    static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status, so other components can query it without a running service.
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Starts as UNKNOWN, which is what the method returns when the key is absent or no
    	// preferences object is returned.
    	PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    	// The file name must match the one in setStatus, or the readers and the writer use
    	// different stores.
    	SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
        		String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        		savedStatus = PlaylistStatus.valueOf(status);
    		}
    	}
    	return savedStatus;
    }
    
    /**
     * Updates the volatile field and the preferences together. commit() writes synchronously, so a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is set first and unconditionally, so broadcasts built right after report the
    	// new status even if no editor is available.
    	status = newStatus;
    	SharedPreferences prefs = this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor e = prefs.edit();
    		if (e != null) {
    			e.putString("STATUS", newStatus.name());
    			e.commit();
    		}
    	}
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	// True only between the start of an EXPAND and its outcome. Afterwards the status is
    	// EXPANDED, CANCELLED_EXPANDING or ERROR_EXPANDING, or SAVING followed by a save result.
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context) {
    	// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
    	// finish with a save.
    	PlaylistStatus currentStatus = getStatus(context);
    	return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    /* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the saver (see savePlaylist), so it is not marked
		// cancelled then.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Only a loader that is still pending or running is marked, so a finished loader keeps
			// its final state.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// The expander is cancelled through its own method. The EXPAND branch sees this
			// through isCancelled once expand() returns.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so even a rejected request
            	// briefly makes isLoading report true.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Default maximum age is 86400000 ms, which is 24 hours.
                long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                // Both null and empty names are rejected. With null, broadcastError leaves out the
                // FILENAME extra.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // loadPlaylist records FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. It leaves
                // LOADING in place when the loader was cancelled during open.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
            	// Cancellation wins over any result. The flag is set by onStartCommand on the main
            	// thread while this runs on the worker thread.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		// Cancelled
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		// The ERROR broadcast carries CANCELLED_LOADING and the filename. Nothing from
            		// a load that was cancelled late is kept.
            		broadcastError(filename, null);
            		return;
            	}
            	if (loadedPlaylist != null) {
        			if (loadedPlaylist != null) {
        				Intent broadcast = new Intent();
        				broadcast.setAction(PLAYLIST_LOADED);
        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				// The shared playlist is replaced only when a load succeeds.
        				currentPlaylist = loadedPlaylist;
        				broadcast.putExtra(FILENAME, filename);
        			    // The status stays FRESH, as loadPlaylist set it; there is no separate
        			    // loaded status. The broadcast carries only the filename.
        			    sendBroadcast(broadcast);
        			}
                }
            	else {
    				// Reached when loadPlaylist returned null and no cancel was seen.
    				Intent broadcast = new Intent();
    				broadcast.setAction(PLAYLIST_NOT_LOADED);
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				// The status tells receivers why loading failed: STALE, NOT_FOUND or
    				// ERROR_LOADING.
    				broadcast.putExtra(STATUS, status.name());
    				broadcast.putExtra(FILENAME, filename);
    			    sendBroadcast(broadcast);
            	}
            } else if (EXPAND.equals(action)) {
            	// EXPANDING makes both isLoading and isSaving report true until a final status is
            	// written below.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
            	// Works on a snapshot, so a concurrent setPlaylist does not change the playlist
            	// mid-expand.
            	Playlist basicPlaylist = currentPlaylist;
        	    String playlistId = null;
            	if (basicPlaylist != null) {
	            	// The id is copied early so the error broadcasts below can name the playlist
	            	// even when expansion fails.
	            	playlistId = basicPlaylist.id;
	                // All four array resource ids must be supplied. A missing extra gives 0, which
	                // is not a valid resource id, so the expand ends in ERROR_EXPANDING.
	                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(FILENAME);
	                // A missing (null) filename passes this test. savePlaylist then rejects it
	                // with ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	            	if (cancelled) {
	            		// Cancelled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, basicPlaylist.id);
	            		return;
	            	}
	                else if (basicPlaylist != null) {
	    	            Resources resources = getResources();
	                    if (resources != null) {
		                	// The expander starts from only the id and name of the current
		                	// playlist. Its tracks come from the four resource arrays.
		                	expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
	                    	if (expander != null) {
		                        try {
			                        String[] resourceUrls = resources.getStringArray(filesResId);
			        	            String[] titles = resources.getStringArray(titlesResId);
			        	            String[] descriptions = resources.getStringArray(descriptionsResId);
			        	            String[] trackTypes = resources.getStringArray(trackTypesResId);
			        	        	// expand receives the arrays in the order files, titles,
			        	        	// descriptions, types, and build() turns its result into the
			        	        	// new Playlist.
			        	        	expandedPlaylist = expander.expand(resourceUrls, titles, descriptions, trackTypes).build();
		                        } catch (Resources.NotFoundException e) {
		                        	// The exception is only logged. expandedPlaylist stays null,
		                        	// so the request ends as ERROR_EXPANDING.
		                        	e.printStackTrace();
		                        }
	                    	}
	                    }
	                }
		            // Checked after expand() returns, so a cancel arriving during expansion
		            // discards the result.
		            if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, basicPlaylist.id);
		            	return;
		            }
		            if (expandedPlaylist != null) {
		            	// Load success
	            		setStatus(PlaylistStatus.EXPANDED);
		            	if (expandedPlaylist != null) {
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(PLAYLIST_EXPANDED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Set before broadcasting, so receivers that call getPlaylist() see
		    				// the expanded list.
		    				currentPlaylist = expandedPlaylist;
		    			    // The broadcast names the playlist by id only; receivers read the list
		    			    // itself through getPlaylist.
		    			    broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
		    			    sendBroadcast(broadcast);
		            	}
		            	// The save runs after the EXPANDED broadcast. Status then moves on to
		            	// SAVING and SAVED or ERROR_SAVING.
		            	if (saveAfterExpanding) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
		            }
		            else {
		            	// Error
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
            	}
            	else {
            		// Error
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// Reached when no playlist was set before EXPAND. The error carries neither a
            		// filename nor an id.
            		broadcastError(null, null);
            	}
            } else if (SAVE.equals(action)) {
            	// SAVING is set here and again inside savePlaylist. Bad input there turns it into
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                // Saves whatever playlist is current. If there is none, the result is ERROR_SAVING
                // plus an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL.equals(action)) {
            	// Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handled here because onStartCommand runs on the main thread right away. In
    	// onHandleIntent the cancel would wait behind the work it is meant to stop.
    	if (intent != null && CANCEL.equals(intent.getAction())) {
    		// cancelled is volatile, so the worker thread sees the change at its next check.
    		cancelled = true;
            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
            // Stopping the service makes onDestroy run, and it cancels the loader and expander
            // again.
            stopSelf();
    	}
        // The CANCEL intent is still queued. When it reaches onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from a file
     * 
     * @param filename the filename used to load the playlist
     * @param maxAgeMillis the maximum number of milliseconds the file data is allowed to be. If the data is older than
     * this, the file will not be loaded. A value less than or equal to 0 will allow loading of any data file (regardless
     * of age).
     * 
     * @return the loaded playlist (if found), or null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns null on cancellation, open failure, stale data, a missing file or an I/O error.
    	// The status records which one occurred.
    	Playlist playlist = null;
    	// Each call replaces the field with a new loader, so a cancel always reaches the loader of
    	// the load in progress.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	            // The clock is read before open(), so time spent opening does not count toward the
	            // data's age.
	            long now = System.currentTimeMillis();
	    		loader.open(this, filename);
	    		// A cancelled open leaves the status at LOADING. onHandleIntent then sees the
	    		// cancelled loader and records CANCELLED_LOADING.
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			if (loader.hasFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    			return playlist;
	    		}
	            long dataTimeMilliseconds = loader.timestamp;
	            // Example: a clock of 100000000 and a timestamp of 20000000 give an age of
	            // 80000000. That is under the 86400000 default, so the data loads.
	            long age = now - dataTimeMilliseconds;
	            // A future timestamp (negative age) is also rejected. For example, with a max of
	            // 86400000, data 90000000 ms old is STALE.
	            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	        		// Data is too old
	            	setStatus(PlaylistStatus.STALE);
	            	return playlist;
	            }
	    		// read is reached only after the file opened and passed the age test.
	    		playlist = loader.read(this);
	    		setStatus(PlaylistStatus.FRESH);
	    	} catch (FileNotFoundException e) {
	    		// No cached file
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		// Some sort of file loading error
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	// Null unless read was reached and returned a playlist.
    	return playlist;
    }
    
    /**
     * Saves a playlist to a file
     * 
     * @param playlist the playlist
     * @param filename the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Checked before any loader exists, so bad input never replaces the loader field.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// The loader field is reused for saving, which is what onDestroy's SAVING check depends
    	// on.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader != null) {
	    	try {
	    		// save throws IOException on failure. SAVED and the PLAYLIST_SAVED broadcast come
	    		// only after it returns.
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		// Playlist saved broadcast
	    		Intent broadcast = new Intent();
	    		broadcast.setAction(PLAYLIST_SAVED);
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra(FILENAME, filename);
	    	    sendBroadcast(broadcast);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		// Some sort of save error
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	    	}
    	}
    }
    
    /**
     * Broadcast an error response
     */
    private void broadcastError(String filename, String playlistId) {
		// Sent even when both extras are null, as for an expand with no playlist. The STATUS extra
		// is then the only detail.
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error carries the current status name so receivers can tell failures apart.
		broadcast.putExtra(STATUS, status.name());
		// Absent values are left out rather than stored as null extras.
		if (filename != null) {
		    broadcast.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
		    broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
	    sendBroadcast(broadcast);
    }
}
