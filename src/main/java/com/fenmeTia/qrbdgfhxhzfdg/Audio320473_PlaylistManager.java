package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the shared playlist in the background and
 * reports the results by broadcast.  The current status is also kept in
 * the shared preferences so that other components can query it.
 */
public class Audio320473_PlaylistManager extends IntentService {
	
	// ===========================================================	
    // SharedPreferences	
	// ===========================================================	
    private static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name, and readStatus() turns it
     * back with valueOf(). Renaming a PlaylistStatus constant makes an already stored value
     * unreadable.
     */
    private static final String KEY_STATUS = "STATUS";
    
	// ===========================================================	
    // Actions (used in intent sent to service)
	// ===========================================================	

    /** loads the playlist from the file named by EXTRA_FILENAME */
    public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.action.LOAD";

    /** expands the loaded playlist with the tracks given by the resource id extras */
    public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.action.EXPAND";

    /** saves the loaded playlist to the file named by EXTRA_FILENAME */
    public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.action.SAVE";

    /** cancels the running operation and stops the service */
    public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.action.CANCEL";
    
	// ===========================================================	
    // Extras (used in intent sent to service)
	// ===========================================================	

    /** an extra used to specify the filename of the playlist */
    public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

    /** used with the LOAD action, this extra is used to check how old the 
     * playlist file may be; otherwise, it is considered out of date.  a
     * value of 0 or less means that any existing file is good. 
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** used with the EXPAND action, this extra tells whether the expanded
     * playlist should be saved under the filename given by EXTRA_FILENAME
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** used with the EXPAND action, this extra is used to specify the
     * resource id for the tracks to expand.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID"; 

    /** used with the EXPAND action, this extra is used to specify the
     * resource id for the titles that accompany the tracks to expand.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    
    /** used with the EXPAND action, this extra is used to specify the
     * resource id for the descriptions that accompany the tracks to 
     * expand.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** used with the EXPAND action, this extra is used to specify the
     * resource id for the list of track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** sent with the broadcasts, holds the name of the current status */
    public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    /** sent with the broadcasts, holds the id of the playlist */
    public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	
    // ===========================================================	
    // Broadcast Messages
	// ===========================================================	

    /** broadcast by the service when it has successfully loaded the 
     * playlist
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** broadcast by the service when it could not load the playlist
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** broadcast by the service when it has successfully saved the
     * playlist
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** broadcast by the service when it has successfully expanded the 
     * playlist
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** broadcast by the service when an action fails or is cancelled
     */
    public static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320473.PlaylistManager.broadcast.ERROR";
    
    // ===========================================================	
    // Playlist states
	// ===========================================================	
    static final PlaylistStatus UNKNOWN = PlaylistStatus.UNKNOWN;
    static final PlaylistStatus ERROR_LOADING = PlaylistStatus.ERROR_LOADING;
    static final PlaylistStatus ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
    static final PlaylistStatus ERROR_SAVING = PlaylistStatus.ERROR_SAVING;
    static final PlaylistStatus LOADING = PlaylistStatus.LOADING;
    static final PlaylistStatus FRESH = PlaylistStatus.FRESH;
    static final PlaylistStatus STALE = PlaylistStatus.STALE;
    static final PlaylistStatus NOT_FOUND = PlaylistStatus.NOT_FOUND;
    static final PlaylistStatus EXPANDING = PlaylistStatus.EXPANDING;
    static final PlaylistStatus EXPANDED = PlaylistStatus.EXPANDED;
    static final PlaylistStatus SAVING = PlaylistStatus.SAVING;
    static final PlaylistStatus SAVED = PlaylistStatus.SAVED;
    static final PlaylistStatus CANCELLED_EXPANDING = PlaylistStatus.CANCELLED_EXPANDING;
    static final PlaylistStatus CANCELLED_LOADING = PlaylistStatus.CANCELLED_LOADING;
    

    /**
     * Volatile because onHandleIntent() writes it on the worker thread, while onDestroy() reads it
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Volatile because onStartCommand() and onDestroy() cancel these from the main thread while
	 * onHandleIntent() is using them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Once set, this stays true for the rest of this service instance, so every later LOAD or
	 * EXPAND it handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller in the
	 * process.
	 */
	private static Playlist loadedPlaylist;
	
	/** returns the playlist that was last loaded or expanded */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rc = UNKNOWN;
        
        // get the shared preferences object (which may be null)
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf() throws IllegalArgumentException if the stored string is not the name of a
            // current constant.
            rc = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, UNKNOWN.name()));
        }
        return rc;    	
    }
    
    /** returns true if status is SAVING or EXPANDING */
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean rc = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here as well as in isLoading(), so a running expansion reports both as
        // busy.
        if (status == SAVING || status == EXPANDING) {
        	rc = true;
        }
        return rc;    	
    }
    
    /** returns true if status is LOADING or EXPANDING */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean rc = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == LOADING || status == EXPANDING) {
        	rc = true;
        }
        return rc;    	
    }
    
    /** returns true if status is EXPANDING */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean rc = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == EXPANDING) {
        	rc = true;
        }
        return rc;    	
    }
	
	public Audio320473_PlaylistManager() {
		super("Audio320473_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// if the playlist data is not being saved and the loader is 
		// still busy, cancel it
		if (status != SAVING && loader != null) {
			// Nothing is cancelled while the status is SAVING, so a running write can finish after
			// the service is destroyed.
			if (loader.isPending() || loader.isRunning()) loader.state = LoaderState.CANCELLED;
		}
		// if the expander object is currently working, cancel it so that 
		// no work takes place after the service is stopped
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	/** handle startService() requests
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL must be handled here because IntentService runs queued intents one at a time.
            // A CANCEL handled in onHandleIntent() would only run after the work it is meant to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
				// mark the loader as cancelled
				if (loader != null) loader.state = LoaderState.CANCELLED;

				// if there is an expander, cancel it
				if (expander != null) expander.cancel();

				stopSelf();
    		}
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		PlaylistStatus errorStatus;
		String filename;
		String playlistId;
		Resources resources;
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, which is 24 hours (24 * 60 * 60 * 1000), if the
				// extra is absent. A value of 0 or less accepts a file of any age.
				long mostRecentFileTimeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist newPlaylist = null;

				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, mostRecentFileTimeMsecs);
					// Cancellation is checked after the read and wins over any result. The
					// playlist is then discarded and the status becomes CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {

							if (newPlaylist != null) {
								// announce that the playlist has been loaded
								Intent newIntent = new Intent();

								newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is stored before the broadcast, so a receiver that
								// calls getLoadedPlaylist() sees the new playlist.
								setLoadedPlaylist(newPlaylist);
								newIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(newIntent);
							}
						} else {
							// loadPlaylist() has already set STALE, NOT_FOUND or ERROR_LOADING.
							errorStatus = status;

							// announce that the playlist could not be loaded
							Intent newIntent = new Intent();

							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra(EXTRA_STATUS, errorStatus.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(newIntent);
						}
					} else {
						errorStatus = CANCELLED_LOADING;
						setStatus(errorStatus);
						broadcastError(filename, null);
					}
				} else {
					// This path is for a null or empty filename.
					errorStatus = ERROR_LOADING;
					setStatus(errorStatus);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    // The id is kept here because the error broadcasts below still need it after
                    // playlist has been set to null.
                    playlistId = playlist.id;
    				
    				// resource ids of the lists that make up the expanded playlist
    				int playlistResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int playlistTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int playlistDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int playlistTracktypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				
    				filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist() then rejects it, sets
                    // ERROR_SAVING and broadcasts an error.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
					resources = null;

                    if (cancelled) {
						errorStatus = CANCELLED_EXPANDING;
						setStatus(errorStatus);
						broadcastError((String) null, playlist.id);
						playlist = null;
						return;
					} else {
						if (playlist != null) {
							resources = getResources();
					    	if (resources != null) {
								// The expander is stored in the field so that onStartCommand() and
								// onDestroy() can cancel it while it works.
								expander = new PlaylistExpander(playlist.id, playlist.name);

	        					if (expander != null) {
									// grab the lists that will fill out the playlist
	        						try {
				                        String[] files = resources.getStringArray(playlistResourceId);
	        						
		        						String[] titles = resources.getStringArray(playlistTitlesResourceId);
		        						String[] descriptions = resources.getStringArray(playlistDescriptionsResourceId);
		        						String[] tracktypes = resources.getStringArray(playlistTracktypesResourceId);
	        						
		                                // carry the playlist's properties over to the expanded one
		                                expander.author = playlist.author;
		                                expander.description = playlist.description;
		                                expander.image = playlist.image;
	
		                                playlist = expander.expand(files, titles, descriptions, tracktypes).build();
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
						} else {
							playlist = null;
						}
					}

                    // A cancel is checked before the result is used. A cancelled expansion never
                    // replaces loadedPlaylist, even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
						errorStatus = CANCELLED_EXPANDING;
						setStatus(errorStatus);
						broadcastError((String) null, playlistId);
					} else if (playlist != null) {
						setStatus(EXPANDED);

						if (playlist != null) {
							// announce that the playlist has been expanded
                            Intent newIntent = new Intent();

	                        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                        setLoadedPlaylist(playlist);
	                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        sendBroadcast(newIntent);
						}

                        // The save runs after the EXPANDED broadcast. The final stored status is
                        // then SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveAfterExpanding) {
                        	savePlaylist(playlist, filename);
                        }
					} else {
                        errorStatus = ERROR_EXPANDING;
                        setStatus(errorStatus);
                        broadcastError((String) null, playlistId);
                    }
				} else {
                    errorStatus = ERROR_EXPANDING;
                    setStatus(errorStatus);
                    broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
            	// If no playlist has been loaded, savePlaylist() reports ERROR_SAVING.
            	setStatus(SAVING);
        		filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist handles error reporting by itself
            	savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
            	// nothing to do here; cancelling is handled in onStartCommand()
        	} 
		}		
	}
    
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so onDestroy() sees the new status even before the preferences
        // are written.
        this.status = status;
        
        // get the shared preferences object (which may be null)
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit() writes synchronously. readStatus() in other components therefore sees
                // the new value once this returns, and blocking is acceptable on the worker
                // thread.
                editor.commit();
            }
        }
    }

	/** loads the playlist from a file.  If an error occurs or the file is 
     * too old, return null - it's up to the calling method to send the 
     * matching message.
     */
	private Playlist loadPlaylist(String filename, long mostRecentFileTimeMsecs) {
		Playlist playlist = null;
		
		// A new loader replaces the field on each call, and cancel requests reach only the newest
		// one.
		loader = new PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// The time is taken before the read, so the time spent reading does not count
				// toward the file's age.
				long currentEpochTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long loadedEpochTime = loader.timestamp;

					// check how old the playlist is
					long ageLoadedPlaylistMsecs = currentEpochTime - loadedEpochTime;

					// A negative age (file time in the future) is treated as stale unless there is
					// no limit. For example, with a limit of 86400000, a file written 2 h ago has
					// age 7200000, so it is FRESH.
					if (mostRecentFileTimeMsecs <= 0L || (ageLoadedPlaylistMsecs >= 0L && ageLoadedPlaylistMsecs <= mostRecentFileTimeMsecs)) {

						playlist = loader.read(this);
						setStatus(FRESH);
					} else {
						setStatus(STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException ex) {
				errorStatus = NOT_FOUND;
				setStatus(errorStatus);
			} catch (java.io.IOException ex) {
				// just report that we couldn't load it and don't give a reason
				ex.printStackTrace();
				errorStatus = ERROR_LOADING;
				setStatus(errorStatus);
			}
		}
		// The result is null for a stale, missing, unreadable, cancelled or failed file. For a
		// cancelled read the status is left at LOADING.
		return playlist;
	}
	
    /** saves the playlist to the given file and broadcasts the result
     */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus errorStatus; 
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
    		
			// The writer replaces the loader field. onDestroy() leaves it running because the
			// status is now SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(SAVED);

				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(newIntent);
				// Only success returns here. A bad argument or an IOException falls through to
				// ERROR_SAVING below.
				return;
			} catch (java.io.IOException ex) {
				// just report that we couldn't save it and don't give a reason
				ex.printStackTrace();
			}
		} 
		
		errorStatus = ERROR_SAVING;
		setStatus(errorStatus);	
		broadcastError(filename, null);
	}
	
	/**
	 * EXTRA_STATUS is taken from the current status field, so callers must call setStatus() before
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(intent);		
	}
}
